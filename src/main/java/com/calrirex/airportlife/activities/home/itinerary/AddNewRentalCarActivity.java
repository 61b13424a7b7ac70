/*
 * Creates or edits one rental car entry of an itinerary. onCreate binds the views, fetches the
 * itinerary named by the intent, then finds the rental to edit or makes a blank one, and fills the
 * form through updateUI. Pickup and return pickers write their picks straight into the rental, and
 * the labels show both date and time. Save copies the name and confirmation number in and stores
 * the rental on a background task. On success it pops the parent ActivityStack; on failure it
 * shows an error toast.
 */
package com.calrirex.airportlife.activities.home.itinerary;

import android.app.ProgressDialog;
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
import com.calrirex.airportlife.util.DateTimeSelectionDialog;
import com.calrirex.airportlife.util.FlurryActivity;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class AddNewRentalCarActivity extends FlurryActivity implements View.OnClickListener{
	/**
	 * Intent extra keys read in onCreate; a missing itinerary or rental id is read as -1.
	 */
	public static final String IS_EDITING_EXTRA = "is_editing";
	public static final String ITINERARY_ID_EXTRA = "itinerary_id";
	public static final String RENTAL_ID_EXTRA = "rental_id";
	
	
	boolean editing;
	Itinerary itinerary;
	/**
	 * Holds the form's state: the date pickers write into it at once, but the text fields reach it
	 * only when Save is pressed.
	 */
	Itinerary.RentalCar rental;
	
	EditText etName;
	EditText etConfirmationNo;
	View btnPickupDate, btnReturnDate;
	TextView tvPickupDate, tvReturnDate;
	Button btnSave;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.itinerary_details_add_rental);
		
		// Views are bound before the extras are read, but updateUI runs last, so the order only
		// matters if it is moved earlier.
		etName = (EditText) findViewById(R.id.rentalName);
		etConfirmationNo = (EditText) findViewById(R.id.rentalConfirmationNumber);
		btnSave = (Button) findViewById(R.id.btnSave);
		
		btnPickupDate = findViewById(R.id.btnPickupDate);
		btnReturnDate = findViewById(R.id.btnReturnDate);
		tvPickupDate = (TextView) findViewById(R.id.tvPickupDate);
		tvReturnDate = (TextView) findViewById(R.id.tvReturnDate);
		
		editing = getIntent().getBooleanExtra(IS_EDITING_EXTRA, false);
		itinerary = DatabaseFetcher.fetchItineraryById(getIntent().getIntExtra(ITINERARY_ID_EXTRA, -1));
		// When editing, the rental is looked up by id in the fetched itinerary; otherwise a blank
		// RentalCar tied to this itinerary starts with empty fields.
		if(editing)
			rental = itinerary.findRentalCar(getIntent().getIntExtra(RENTAL_ID_EXTRA, -1));
		
		else
			rental = itinerary.new RentalCar();
		
		// One listener serves all three buttons; onClick compares the view instances.
		btnSave.setOnClickListener(this);
		btnPickupDate.setOnClickListener(this);
		btnReturnDate.setOnClickListener(this);
		
		updateUI();
	}
	
	private void updateUI(){
		etName.setText(rental.getName());
		etConfirmationNo.setText(rental.getConfirmationNumber());
		// Dates show in medium date and short time format for the default locale; a null date
		// leaves the label empty.
		tvPickupDate.setText(rental.getPickupDate() == null ? "" : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(rental.getPickupDate()));
		tvReturnDate.setText(rental.getReturnDate() == null ? "" : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(rental.getReturnDate()));
	}

	private void saveRental(){
		// The text is copied on the UI thread before the task runs, so doInBackground reads only
		// the rental object.
		rental.setName(etName.getText().toString());
		rental.setConfirmationNumber(etConfirmationNo.getText().toString());
		final ProgressDialog progress = ProgressDialog.show(getParent(), "Saving...", null); 
		// The dialog cannot be cancelled and stays up until onPostExecute dismisses it.
		progress.setCancelable(false);
		
		AsyncTask<Void, Void, Boolean> saveTask = new AsyncTask<Void, Void, Boolean>() {
			protected Boolean doInBackground(Void... params) {
				// An edit updates the stored rental; a new one is added from its fields, and it
				// succeeds only if addRentalCar returns a non-null rental.
				if(editing){
					return itinerary.updateRentalCar(rental);
				}
				else{
					Itinerary.RentalCar results = itinerary.addRentalCar(
							rental.getName(),
							rental.getConfirmationNumber(),
							rental.getPickupDate(),
							rental.getReturnDate()
					);
					return results != null;
				}
			}
			
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				
				progress.dismiss();
				// On success the parent stack is popped to leave the screen; on failure the screen
				// stays, with the service's last error message in the toast.
				if(result){
					ActivityStack stack = (ActivityStack) getParent();
					stack.pop();
				}
				else {
					Toast.makeText(getParent(), "Failed to save rental car: " + AirportLifeServiceFactory.createService().getLastErrorMessage(),
							Toast.LENGTH_LONG).show();
				}
			}
		};
		
		saveTask.execute();
	}

	public void onClick(View v) {
		if(v == btnSave)
			saveRental();
		
		if(v == btnPickupDate){
			// The pickup dialog opens at the current time; its callback stores the date on the
			// rental and refreshes only that label.
			DateTimeSelectionDialog dialog = new DateTimeSelectionDialog(getParent(), Calendar.getInstance().getTime(), null, new DateTimeSelectionDialog.Delegate() {
				public void onDateTimeSelected(DateTimeSelectionDialog dialog, Date selectedDate) {
					rental.setPickupDate(selectedDate);
					tvPickupDate.setText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(selectedDate));
				}
			});
			dialog.show();
		}
		if(v == btnReturnDate){
			// The return time can be chosen only once pickup is set, and its dialog starts at the
			// pickup time; otherwise the tap is ignored.
			if(rental.getPickupDate() != null){
				DateTimeSelectionDialog dialog = new DateTimeSelectionDialog(getParent(), rental.getPickupDate(), null, new DateTimeSelectionDialog.Delegate() {
					public void onDateTimeSelected(DateTimeSelectionDialog dialog, Date selectedDate) {
						rental.setReturnDate(selectedDate);
						tvReturnDate.setText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(selectedDate));
					}
				});
				dialog.show();
			}
		}
	}

}
