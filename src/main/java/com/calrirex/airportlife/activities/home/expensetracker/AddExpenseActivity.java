package com.calrirex.airportlife.activities.home.expensetracker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.calrirex.airportlife.R;
import com.calrirex.airportlife.util.FlurryActivity;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Started for a result by the Expense Tracker's stack. Returns RESULT_OK with the extras "date"
 * (yyyy-MM-dd, the day the expense list groups by and sorts on), "category" (int, 0 meals,
 * 1 transportation, 2 misc, as Expense reads it), "amount" (double) and "description". Back
 * returns RESULT_CANCELED.
 */
public class AddExpenseActivity extends FlurryActivity implements View.OnClickListener {
	public static final String DATE_EXTRA = "date";
	public static final String CATEGORY_EXTRA = "category";
	public static final String AMOUNT_EXTRA = "amount";
	public static final String DESCRIPTION_EXTRA = "description";

	// Sorts as text in date order, which the list's "Date DESC" query relies on.
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

	DatePicker dpDate;
	Spinner spCategory;
	EditText etAmount;
	EditText etDescription;
	Button btnSave;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_expense);

		dpDate = (DatePicker) findViewById(R.id.dpDate);
		spCategory = (Spinner) findViewById(R.id.spCategory);
		etAmount = (EditText) findViewById(R.id.etAmount);
		etDescription = (EditText) findViewById(R.id.etDescription);
		btnSave = (Button) findViewById(R.id.btnSave);

		// The array's order is the category code: position 0 meals, 1 transportation, 2 misc.
		ArrayAdapter<CharSequence> categories = ArrayAdapter.createFromResource(this,
				R.array.add_expense_categories, android.R.layout.simple_spinner_item);
		categories.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spCategory.setAdapter(categories);

		btnSave.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == btnSave) {
			double amount;
			try {
				// Trimmed so spaces around the number still parse. Empty or non-numeric text shows
				// a toast and keeps the screen open. parseDouble also accepts a sign, an exponent,
				// "NaN" and "Infinity".
				amount = Double.parseDouble(etAmount.getText().toString().trim());
			} catch (NumberFormatException ex) {
				Toast.makeText(this, R.string.add_expense_bad_amount, Toast.LENGTH_SHORT).show();
				return;
			}

			// DatePicker and GregorianCalendar both count months from 0, so month 0 is January and
			// formats as 01. The time is midnight in the default time zone.
			GregorianCalendar date = new GregorianCalendar(dpDate.getYear(), dpDate.getMonth(), dpDate.getDayOfMonth());

			Intent result = new Intent();
			result.putExtra(DATE_EXTRA, dateFormat.format(date.getTime()));
			result.putExtra(CATEGORY_EXTRA, spCategory.getSelectedItemPosition());
			result.putExtra(AMOUNT_EXTRA, amount);
			// The description may be empty; the amount is the only field checked.
			result.putExtra(DESCRIPTION_EXTRA, etDescription.getText().toString().trim());
			// Only Save returns RESULT_OK; leaving by Back keeps the default RESULT_CANCELED.
			setResult(Activity.RESULT_OK, result);
			finish();
		}
	}
}
