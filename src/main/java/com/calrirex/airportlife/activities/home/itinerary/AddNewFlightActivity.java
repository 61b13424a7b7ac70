/*
 * Lets the user add a flight to an itinerary or edit one of its flights, from inside an
 * ActivityStack parent. onCreate loads the itinerary and either finds the flight by id or builds a
 * blank inner Flight, then updateUI copies the flight into the labels. The airline and airport
 * pickers report back through onActivityResult by request code, the dates come from
 * DateTimeSelectionDialog callbacks, and the flight number is parsed from its text field on every
 * click. saveFlight then runs the update or insert in the background and pops the screen on
 * success.
 */
package com.calrirex.airportlife.activities.home.itinerary;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.stackoverflow.creativecommons.ActivityStack;
import com.calrirex.airportlife.R;
import com.calrirex.airportlife.data.AirportLifeLoginManagerFactory;
import com.calrirex.airportlife.data.AirportLifeServiceFactory;
import com.calrirex.airportlife.data.DatabaseFetcher;
import com.calrirex.airportlife.data.Itinerary;
import com.calrirex.airportlife.data.Itinerary.Flight;
import com.calrirex.airportlife.util.ActivityResultListener;
import com.calrirex.airportlife.util.ActivityUtils;
import com.calrirex.airportlife.util.DateTimeSelectionDialog;
import com.calrirex.airportlife.util.FlurryActivity;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Used to add a new flight or edit an existing flight. To edit an existing flight, include the IS_EDITING extra with 
 * a value of true in the intent. 
 *
 */
public class AddNewFlightActivity extends FlurryActivity implements View.OnClickListener, ActivityResultListener {
	
	/**
	 * Intent extra keys. Missing ids fall back to -1, and a missing editing flag means a new
	 * flight.
	 */
	public static final String ITINERARY_ID_EXTRA = "itinerary_id";
	public static final String FLIGHT_ID_EXTRA = "flight_id";
	public static final String IS_EDITING_EXTRA = "is_editing";
	
	Button btnSave;
	View btnSelectAirline, btnSelectOriginAirport, btnSelectDestinationAirport;
	TextView tvAirline;
	TextView tvOriginAirport;
	TextView tvDestinationAirport;
	View btnArrivalDate;
	TextView tvArrivalDate;
	View btnDepartureDate;
	TextView tvDepartureDate;
	EditText etFlightNo;
	
	Itinerary itinerary;
	/**
	 * The flight on screen. Pickers, date callbacks and the parsed flight number all write into it
	 * before saveFlight reads it.
	 */
	Flight flight;
	boolean editing;

	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.itinerary_details_add_flight);
		
		int itineraryId = getIntent().getIntExtra(ITINERARY_ID_EXTRA, -1);
		itinerary = DatabaseFetcher.fetchItineraryById(itineraryId);
		// Set once here; it decides between updateFlight and addFlight in saveFlight.
		editing = getIntent().getBooleanExtra(IS_EDITING_EXTRA, false);
		if (editing) {
			int flightId = getIntent().getIntExtra(FLIGHT_ID_EXTRA, -1);
			flight = itinerary.findFlight(flightId);
		} else {
			// updateUI shows a flight number of 0, and a null airline, airport or date, as empty.
			flight = itinerary.new Flight();
		}
		
		tvAirline = (TextView)findViewById(R.id.tvAirlineCode);
		btnSelectAirline = findViewById(R.id.btnSelectAirline);
		
		etFlightNo = (EditText)findViewById(R.id.etFlightNo);
		// Done or Enter in the flight number field only hides the keyboard and consumes the
		// action; the number itself is read in onClick.
		etFlightNo.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				
				// The event argument can be null for IME actions, so it is checked before its key
				// code is read.
				if ((actionId == EditorInfo.IME_ACTION_DONE) ||
					(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					ActivityUtils.hideKeyboard(AddNewFlightActivity.this);
					handled = true;
				}
				
				return handled;
			}
		});
		
		tvOriginAirport = (TextView)findViewById(R.id.tvOriginAirport);
		btnSelectOriginAirport = findViewById(R.id.btnOriginSelection);
		
		tvDestinationAirport = (TextView)findViewById(R.id.tvDestinationAirport);
		btnSelectDestinationAirport = findViewById(R.id.btnDestinationSelection);
		
		btnDepartureDate = findViewById(R.id.btnDepartureDate);
		btnArrivalDate = findViewById(R.id.btnArrivalDate);
		tvArrivalDate = (TextView)findViewById(R.id.tvArrivalDate);
		tvDepartureDate = (TextView)findViewById(R.id.tvDepartureDate);
		
		btnSave = (Button)findViewById(R.id.btnSave);
		
		btnSelectAirline.setOnClickListener(this);
		btnSelectOriginAirport.setOnClickListener(this);
		btnSelectDestinationAirport.setOnClickListener(this);
		btnDepartureDate.setOnClickListener(this);
		btnArrivalDate.setOnClickListener(this);
		btnSave.setOnClickListener(this);
		
		// For a subscribed user the departure row gets the itinerary_cell_background drawable and
		// the arrival row is removed from the layout, so only the departure is picked.
		if (AirportLifeLoginManagerFactory.createLoginManager().fetchCurrentUser().isSubscribed()) {
			btnDepartureDate.setBackgroundResource(R.drawable.itinerary_cell_background);
			btnArrivalDate.setVisibility(View.GONE);
		}
			
		updateUI();
	}

	
	private void saveFlight() {
		// The dialog sits on the parent and cannot be cancelled, which blocks a second save until
		// onPostExecute dismisses it.
		final ProgressDialog dialog = ProgressDialog.show(getParent(), "Saving...", null);
		dialog.setCancelable(false);
		
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				
				boolean saveSucceeded;
				
				// Runs off the UI thread. An edit uses updateFlight's boolean; an add passes each
				// field to addFlight and counts a null result as failure.
				if (editing) {
					saveSucceeded = itinerary.updateFlight(flight);
				}
				else {
					Flight addedFlight = itinerary.addFlight(flight.getFlightNumber(), flight.getAirline(), flight.getOriginAirport(), flight.getDestinationAirport(), flight.getDepartureDate(), flight.getArrivalDate());
					saveSucceeded = (addedFlight != null);
				}
				
				return saveSucceeded;
			}
			
			protected void onPostExecute(Boolean result) {
				// Runs on the UI thread, so the dialog and the parent stack are changed here.
				dialog.dismiss();
				if (result) {
					ActivityStack stack = (ActivityStack)getParent();
					if (editing) {
						stack.pop();
					} else {
						// pop off this activity 
						stack.pop();
					}	
				} else {
					// The screen stays open with the entered values, and the error text comes from
					// a newly created service.
					Toast.makeText(getParent(), "Failed to update flight information: " + AirportLifeServiceFactory.createService().getLastErrorMessage(), Toast.LENGTH_LONG).show();
				}
			}
		};
		
		// Save changes
		task.execute();
	}
	
	private void updateUI() {
		// Each label falls back to an empty string when its field is null. A flight number of 0
		// clears the text field, while 123 shows as "123".
		tvAirline.setText(flight.getAirline() == null ? "" : flight.getAirline().getAirlineName());
		etFlightNo.setText(flight.getFlightNumber() == 0 ? null : Integer.toString(flight.getFlightNumber()));
		tvOriginAirport.setText(flight.getOriginAirport() == null ? "" : flight.getOriginAirport().getAirportCode());
		tvDestinationAirport.setText(flight.getDestinationAirport() == null ? "" : flight.getDestinationAirport().getAirportCode());
		// Always uses medium date and short time, even for subscribed users, whose date callbacks
		// below show the date only.
		tvArrivalDate.setText(flight.getArrivalDate() == null ? "" : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(flight.getArrivalDate()));
		tvDepartureDate.setText(flight.getDepartureDate() == null ? "" : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(flight.getDepartureDate()));
	}


	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Pickers answer with their RESULT_SUCCESS instead of RESULT_OK. Request 1 is the airline, 2
		// the origin airport and 3 the destination airport.
		if ((requestCode == 1) && (resultCode == AirlineSelectionActivity.RESULT_SUCCESS)) {
			// The airline comes back as an airline_id, -1 if missing, and is reloaded from the
			// database before updateUI refreshes every label.
			flight.setAirline(DatabaseFetcher.fetchAirlineById(data.getIntExtra("airline_id", -1)));
			updateUI();
		}
		
		if ((requestCode == 2) && (resultCode == AirportSelectionActivity.RESULT_SUCCESS)) {
			// Origin and destination share one airport picker; only the request code, 2 or 3,
			// decides which field gets the airport.
			flight.setOriginAirport(DatabaseFetcher.fetchAirportById(data.getIntExtra("airport_id", -1)));
			updateUI();
		}
		
		if ((requestCode == 3) && (resultCode == AirportSelectionActivity.RESULT_SUCCESS)) {
			flight.setDestinationAirport(DatabaseFetcher.fetchAirportById(data.getIntExtra("airport_id", -1)));
			updateUI();
		}
	}

	
	public void onClick(View v) {
		// put the flight no into the flight
		if ((etFlightNo.getText() != null) && (etFlightNo.getText().length() != 0)) {
			try {
				flight.setFlightNumber(Integer.parseInt(etFlightNo.getText().toString()));
			} catch (NumberFormatException ex) {
				Log.i("AddNewFlightActivity", "Failed to parse flight no - probably wasn't entered correctly" + ex);
			}
		}
		
		if (v == btnSave) {
			saveFlight();	
		}
		
		if (v == btnSelectAirline) {
			Intent selectionActivityIntent = new Intent(this, AirlineSelectionActivity.class);
			// Started on the parent with request code 1, which onActivityResult maps to the
			// airline.
			getParent().startActivityForResult(selectionActivityIntent, 1);
		}
		
		if (v == btnSelectOriginAirport) {
			Intent selectionAirportIntent = new Intent(this, AirportSelectionActivity.class);
			// Request code 2 means the origin airport.
			getParent().startActivityForResult(selectionAirportIntent, 2);
		}
		
		if (v == btnSelectDestinationAirport) {
			Intent selectionAirportIntent = new Intent(this, AirportSelectionActivity.class);
			// Request code 3 means the destination airport.
			getParent().startActivityForResult(selectionAirportIntent, 3);
		}
		
		// Arrival can be picked only after a departure date is set. The dialog starts at the
		// current time, and its last argument is the user's subscription flag.
		if (v == btnArrivalDate && flight.getDepartureDate() != null) {
			DateTimeSelectionDialog dialog = new DateTimeSelectionDialog(getParent(), Calendar.getInstance().getTime(), null, new DateTimeSelectionDialog.Delegate() {
				public void onDateTimeSelected(DateTimeSelectionDialog dialog, Date selectedDate) {
					flight.setArrivalDate(selectedDate);
					// Subscribed users see only the date in the label, others the date and the
					// time.
					if (itinerary.getUser().isSubscribed()) {
						tvArrivalDate.setText(DateFormat.getDateInstance().format(selectedDate));
					} else {
						tvArrivalDate.setText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(selectedDate));
					}
				}
			}, itinerary.getUser().isSubscribed());
			dialog.show();
		}
		
		// The departure dialog starts at the current time and takes the same subscription flag;
		// the chosen date goes into the flight at once.
		if (v == btnDepartureDate) {
			DateTimeSelectionDialog dialog = new DateTimeSelectionDialog(getParent(), Calendar.getInstance().getTime(), null, new DateTimeSelectionDialog.Delegate() {
				public void onDateTimeSelected(DateTimeSelectionDialog dialog, Date selectedDate) {
					flight.setDepartureDate(selectedDate);
					if (itinerary.getUser().isSubscribed()) {
						tvDepartureDate.setText(DateFormat.getDateInstance().format(selectedDate));
					} else {
						tvDepartureDate.setText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(selectedDate));
					}
				}
			}, itinerary.getUser().isSubscribed());
			dialog.show();
		}
	}

}
