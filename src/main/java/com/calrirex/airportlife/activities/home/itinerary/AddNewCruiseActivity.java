/*
 * Lets the user create a cruise in an itinerary or edit one of its cruises, from inside an
 * ActivityStack parent. onCreate loads the itinerary by the id in the intent, then either finds
 * the cruise by id or makes a blank inner Cruise, and updateUI fills the form from it. The line
 * picker and the date dialogs write straight into the shared cruise field, but the text fields are
 * copied into it only when Save is pressed. saveCruise runs the update or insert on a background
 * task, then pops this screen on success or shows the service's last error.
 */
package com.calrirex.airportlife.activities.home.itinerary;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.stackoverflow.creativecommons.ActivityStack;
import com.calrirex.airportlife.R;
import com.calrirex.airportlife.data.AirportLifeServiceFactory;
import com.calrirex.airportlife.data.DatabaseFetcher;
import com.calrirex.airportlife.data.Itinerary;
import com.calrirex.airportlife.data.Itinerary.Cruise;
import com.calrirex.airportlife.util.ActivityResultListener;
import com.calrirex.airportlife.util.DateTimeSelectionDialog;
import com.calrirex.airportlife.util.FlurryActivity;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Dialogs, toasts and pickers all go through getParent(), which is cast to ActivityStack after a
 * save. Pickers are started on the parent, so their results reach this screen through the public
 * ActivityResultListener onActivityResult.
 */
public class AddNewCruiseActivity extends FlurryActivity implements View.OnClickListener, ActivityResultListener {

	/**
	 * Intent extra keys read in onCreate. A missing itinerary or cruise id falls back to -1, and a
	 * missing editing flag means a new cruise.
	 */
	public static final String ITINERARY_ID_EXTRA = "itinerary_id";
	public static final String CRUISE_ID_EXTRA = "cruise_id";
	public static final String IS_EDITING_EXTRA = "is_editing";
	
	Button btnSave;
	EditText etConfirmationNo, etName, etPort;
	View btnLineSelection;
	TextView tvLine;
	
	View btnDepartureDate;
	View btnArrivalDate;
	TextView tvDepartureDate;
	TextView tvArrivalDate;
	
	Itinerary itinerary;
	/**
	 * Pickers update this object at once; the name, line, port and confirmation number are copied
	 * into it only in saveCruise.
	 */
	Cruise cruise;
	/**
	 * Set once in onCreate; saveCruise uses it to choose between updateCruise and addCruise.
	 */
	boolean editing;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.itinerary_details_add_cruise);
		
		int itineraryId = getIntent().getIntExtra(ITINERARY_ID_EXTRA, -1);
		itinerary = DatabaseFetcher.fetchItineraryById(itineraryId);
		
		editing = getIntent().getBooleanExtra(IS_EDITING_EXTRA, false);
		if (editing) {
			// Editing looks the existing cruise up in the loaded itinerary by the CRUISE_ID_EXTRA
			// id.
			cruise = itinerary.findCruise(getIntent().getIntExtra(CRUISE_ID_EXTRA, -1));
		} else {
			// A new cruise is an inner instance of the loaded itinerary and is stored only later,
			// through addCruise.
			cruise = itinerary.new Cruise();
		}
		
		etName = (EditText)findViewById(R.id.cruiseName);
		tvLine = (TextView)findViewById(R.id.cruiseLine);
		etPort = (EditText)findViewById(R.id.cruisePort);
		etConfirmationNo = (EditText)findViewById(R.id.cruiseConfirmationNumber);
		btnLineSelection = findViewById(R.id.btnCruiseLineSelection);
		btnSave = (Button)findViewById(R.id.btnSave);
		
		btnDepartureDate = findViewById(R.id.btnDepartureDate);
		btnArrivalDate = findViewById(R.id.btnArrivalDate);
		tvDepartureDate = (TextView)findViewById(R.id.tvDepartureDate);
		tvArrivalDate = (TextView)findViewById(R.id.tvArrivalDate);
		
		
		btnLineSelection.setOnClickListener(this);
		btnSave.setOnClickListener(this);
		btnDepartureDate.setOnClickListener(this);
		btnArrivalDate.setOnClickListener(this);
		
		// The form starts from the cruise's current values, so an edit shows what was stored.
		updateUI();
		
	}
	
	private void updateUI() {
		etName.setText(cruise.getName());
		tvLine.setText(cruise.getLine());
		etPort.setText(cruise.getPort());
		etConfirmationNo.setText(cruise.getConfirmationNumber());
		// A null date shows as an empty label; otherwise the date uses the medium style and the
		// time the short style of the default locale.
		tvDepartureDate.setText(cruise.getDepartureDate() == null ? "" : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(cruise.getDepartureDate()));
		tvArrivalDate.setText(cruise.getArrivalDate() == null ? "" : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(cruise.getArrivalDate()));
		
	}
	
	private void saveCruise() {
		// Dates were already set by the picker callbacks, so once these four fields are copied the
		// cruise holds everything the background save reads.
		cruise.setName(etName.getText().toString());
		cruise.setLine(tvLine.getText().toString());
		cruise.setPort(etPort.getText().toString());
		cruise.setConfirmationNumber(etConfirmationNo.getText().toString());
		
		// The dialog sits on the parent and cannot be cancelled, so no second save can start
		// before onPostExecute dismisses it.
		final ProgressDialog progress = ProgressDialog.show(getParent(), "Saving", null);
		progress.setCancelable(false);
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				
				boolean saveSucceeded;
				// Runs off the UI thread. An add passes the fields to addCruise and counts a null
				// result as failure; an edit uses updateCruise's boolean.
				if (editing) {
					saveSucceeded = itinerary.updateCruise(cruise);
				} else {
					Cruise result = itinerary.addCruise(cruise.getName(), cruise.getLine(), cruise.getPort(), cruise.getConfirmationNumber(),
							cruise.getDepartureDate(), cruise.getArrivalDate());
					saveSucceeded = (result != null);
				}
				
				return saveSucceeded;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				
				progress.dismiss();
				if (result) {
					ActivityStack stack = (ActivityStack)getParent();
					if (editing) {
						stack.pop();
					} else {
						stack.pop();
					}
				} else {
					// The screen stays open with the entered values, and the message comes from a
					// newly created service's getLastErrorMessage.
					Toast.makeText(getParent(), "Failed to save cruise: " + AirportLifeServiceFactory.createService().getLastErrorMessage(), Toast.LENGTH_LONG).show();
				}
			}
		};
		
		task.execute();
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the line picker from onClick; any other result leaves the label alone,
		// and the chosen line is stored in the cruise only by saveCruise.
		if ((requestCode == 1) && (resultCode == RESULT_OK)) {
			tvLine.setText(data.getStringExtra("line_name"));
		}
		
	}

	@Override
	public void onClick(View v) {
		if (v == btnSave) {
			saveCruise();
		}
		
		if (v == btnLineSelection) {
			Intent lineSelectionIntent = new Intent(this, CruiseLineSelectionActivity.class);
			// Request code 1 here must match the check in onActivityResult.
			getParent().startActivityForResult(lineSelectionIntent, 1);
		}
		
		if (v == btnDepartureDate) {
			// The departure dialog starts at the current time; the chosen date goes straight into
			// the cruise and its label.
			DateTimeSelectionDialog dialog = new DateTimeSelectionDialog(getParent(), Calendar.getInstance().getTime(), null, new DateTimeSelectionDialog.Delegate() {
				public void onDateTimeSelected(DateTimeSelectionDialog dialog, Date selectedDate) {
					cruise.setDepartureDate(selectedDate);
					tvDepartureDate.setText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(selectedDate));
				}
			});
			dialog.show();
		}
		
		// The arrival dialog opens only once a departure date exists, and it starts at that
		// departure date.
		if (v == btnArrivalDate && cruise.getDepartureDate() != null) {
			DateTimeSelectionDialog dialog = new DateTimeSelectionDialog(getParent(), cruise.getDepartureDate(), null, new DateTimeSelectionDialog.Delegate() {
				public void onDateTimeSelected(DateTimeSelectionDialog dialog, Date selectedDate) {
					cruise.setArrivalDate(selectedDate);
					tvArrivalDate.setText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(selectedDate));
				}
			});
			dialog.show();
		}
	}
	
	
	
}
