/*
 * Creates or edits one lodging entry of an itinerary. onCreate fetches the itinerary named by the
 * intent, then either finds the lodging to edit or makes a blank one, and fills the form from it
 * through updateUI. The date buttons write their picks straight into the lodging. Save copies the
 * text fields in and stores the lodging on a background task. On success it pops the parent
 * ActivityStack; on failure it shows a toast. The dialogs, the toast and the stack are all reached
 * through getParent(), so this screen must run hosted in such a parent.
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

public class AddNewLodgingActivity extends FlurryActivity implements View.OnClickListener{
	/**
	 * Intent extra keys read in onCreate; a missing itinerary or lodging id is read as -1.
	 */
	public static final String ITINERARY_ID_EXTRA = "itinerary_id";
	public static final String IS_EDITING_EXTRA = "is_editing";
	public static final String LODGING_ID_EXTRA = "lodging_id";
	Itinerary itinerary;
	/**
	 * Holds the form's state: the date pickers write into it at once, but the text fields reach it
	 * only when Save is pressed.
	 */
	Itinerary.Lodging lodging;
	EditText etName, etConfirmationNo, etRoomNo;
	View btnCheckinDate, btnCheckoutDate;
	TextView tvCheckinDate, tvCheckoutDate;
	Button btnSave;
	/**
	 * Chooses between updating the existing lodging and adding a new one when saving.
	 */
	boolean editing;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.itinerary_details_add_lodging);
		
		editing = getIntent().getBooleanExtra(IS_EDITING_EXTRA, false);
		itinerary = DatabaseFetcher.fetchItineraryById(getIntent().getIntExtra(ITINERARY_ID_EXTRA, -1));
		// When editing, the lodging is looked up by id in the fetched itinerary; otherwise a blank
		// Lodging tied to this itinerary is made, so updateUI shows empty fields.
		if(editing)
			lodging = itinerary.findLodging(getIntent().getIntExtra(LODGING_ID_EXTRA, -1));
		
		else
			lodging = itinerary.new Lodging();
		
		etName = (EditText) findViewById(R.id.etName);
		etConfirmationNo = (EditText) findViewById(R.id.etConfirmationNumber);
		etRoomNo = (EditText) findViewById(R.id.etRoomNumber);
		btnSave = (Button) findViewById(R.id.btnSave);
		btnCheckinDate = findViewById(R.id.btnCheckinDate);
		btnCheckoutDate = findViewById(R.id.btnCheckoutDate);
		tvCheckinDate = (TextView) findViewById(R.id.tvCheckinDate);
		tvCheckoutDate = (TextView) findViewById(R.id.tvCheckoutDate);
		
		// All three buttons share one listener, and onClick tells them apart by comparing the view
		// instances.
		btnSave.setOnClickListener(this);
		btnCheckinDate.setOnClickListener(this);
		btnCheckoutDate.setOnClickListener(this);
		
		updateUI();
	}
	
	
	private void updateUI(){
		etName.setText(lodging.getName());
		etConfirmationNo.setText(lodging.getConfirmationNumber());
		etRoomNo.setText(lodging.getRoomNumber());
		// A null date shows an empty label; a set date is shown date-only, in the default locale's
		// format.
		tvCheckinDate.setText(lodging.getCheckinDate() == null ? "" : DateFormat.getDateInstance().format(lodging.getCheckinDate()));
		tvCheckoutDate.setText(lodging.getCheckoutDate() == null ? "" : DateFormat.getDateInstance().format(lodging.getCheckoutDate()));
	}

	private void saveLodging(){
		// The fields are read here on the UI thread before the task starts, so the background work
		// uses only values already copied into the lodging.
		lodging.setName(etName.getText().toString());
		lodging.setConfirmationNumber(etConfirmationNo.getText().toString());
		lodging.setRoomNumber(etRoomNo.getText().toString());
		// The dialog cannot be cancelled, so the user waits until onPostExecute dismisses it.
		final ProgressDialog progress = ProgressDialog.show(getParent(), "Saving...", null); 
		progress.setCancelable(false);
		
		AsyncTask<Void, Void, Boolean> saveTask = new AsyncTask<Void, Void, Boolean>() {
			protected Boolean doInBackground(Void... params) {
				// An edit updates the stored lodging itself; a new lodging is added from its field
				// values, and it counts as saved only when addLodging returns a non-null lodging.
				if(editing){
					return itinerary.updateLodging(lodging);
				}
				else{
					Itinerary.Lodging l = itinerary.addLodging(lodging.getName(), 
							lodging.getConfirmationNumber(), 
							lodging.getRoomNumber(), 
							lodging.getCheckinDate(), 
							lodging.getCheckoutDate());
					return l != null;
				}
			}
			
			protected void onPostExecute(Boolean result) {
				progress.dismiss();
				// On success the screen leaves by popping the parent stack. On failure it stays
				// open, and the service's last error text is appended to the toast.
				if(result){
					ActivityStack stack = (ActivityStack) getParent();
					stack.pop();
				}
				else {
					Toast.makeText(getParent(), "Failed to save lodging: " + AirportLifeServiceFactory.createService().getLastErrorMessage(),
							Toast.LENGTH_LONG).show();
				}
			}
		};
		
		saveTask.execute();

	}	

	public void onClick(View v) {
		if(v == btnSave)
			saveLodging();
		
		if(v == btnCheckinDate){
			// The check-in dialog opens at the current time. Its callback sets the date on the
			// lodging and updates only that label.
			DateTimeSelectionDialog dialog = new DateTimeSelectionDialog(getParent(), Calendar.getInstance().getTime(), null, new DateTimeSelectionDialog.Delegate() {
				public void onDateTimeSelected(DateTimeSelectionDialog dialog, Date selectedDate) {
					lodging.setCheckinDate(selectedDate);
					tvCheckinDate.setText(DateFormat.getDateInstance().format(selectedDate));
				}
			}, true);
			dialog.show();
		}
		if(v == btnCheckoutDate){
			// Check-out can be picked only after check-in is set, and its dialog starts at the
			// check-in date; with no check-in date, the tap does nothing.
			if(lodging.getCheckinDate() != null){
				DateTimeSelectionDialog dialog = new DateTimeSelectionDialog(getParent(), lodging.getCheckinDate(), null, new DateTimeSelectionDialog.Delegate() {
					public void onDateTimeSelected(DateTimeSelectionDialog dialog, Date selectedDate) {
						lodging.setCheckoutDate(selectedDate);
						tvCheckoutDate.setText(DateFormat.getDateInstance().format(selectedDate));
					}
				}, true);
				dialog.show();
			}
		}
	}	
	
	

}
