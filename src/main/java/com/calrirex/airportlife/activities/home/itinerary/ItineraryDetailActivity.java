/*
 * Shows one saved itinerary as a single scrolling list with flight, lodging, rental car and cruise
 * sections, and lets the user add, edit, delete and share entries. onCreate loads the itinerary by
 * the id in the launching intent. It then stacks a header, an editable row adapter and an add cell
 * for each kind, in that order, into one MergeAdapter. Each onResume fills every section first
 * from offline data and then from a background fetch, showing a section's header only while it has
 * rows. Deletes run in the background and reload only the affected section, and the parent
 * ActivityStack handles every screen change except the share chooser.
 */
package com.calrirex.airportlife.activities.home.itinerary;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.commonsware.cwac.merge.MergeAdapter;
import com.stackoverflow.creativecommons.ActivityStack;
import com.calrirex.airportlife.R;
import com.calrirex.airportlife.activities.home.airport.AirportDetailsActivity;
import com.calrirex.airportlife.data.Airport;
import com.calrirex.airportlife.data.AirportLifeServiceFactory;
import com.calrirex.airportlife.data.DatabaseFetcher;
import com.calrirex.airportlife.data.Itinerary;
import com.calrirex.airportlife.util.EditableListAdapter;
import com.calrirex.airportlife.util.FlurryActivity;

import java.text.DateFormat;
import java.util.LinkedList;
import java.util.List;

/**
 * getParent() must be an ActivityStack, because every push and pop below casts it; the parent is
 * also the context for every toast except the delete-failure ones.
 */
@SuppressLint("NewApi")
public class ItineraryDetailActivity extends FlurryActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	
	// Private classes
	
	private class AirportDetailClickListener implements View.OnClickListener {

		/**
		 * Airport whose details open on click; fixed when the listener is created for a row.
		 */
		Airport target;
		
		public AirportDetailClickListener(Airport apt) {
			target = apt;
		}
		
		@Override
		public void onClick(View v) {
			// The details screen receives only the airport id, so it must load the airport itself;
			// the entry is pushed on the parent stack under the name "AirportDetailsActivity".
			Intent airportDetailsIntent = new Intent(ItineraryDetailActivity.this, AirportDetailsActivity.class);
			airportDetailsIntent.putExtra("airport_id", target.getId());
			((ActivityStack)getParent()).push("AirportDetailsActivity", airportDetailsIntent);
		}
		
	}

	/**
	 * Fills each flight row and handles row deletion on behalf of flightAdapter, which calls
	 * configureView for every bound row and onRowDelete for a row being removed.
	 */
	private class FlightAdapterDelegate implements EditableListAdapter.Delegate<Itinerary.Flight> {
		
		/**
		 * Returns the value's text, or "TBD" when the value is null, its text is empty, or its
		 * text is literally "null"; for example a gate of 12 gives "12" and a null terminal gives
		 * "TBD".
		 */
		private <T> String toStringOrTBD(T inp) {
			if (inp != null) {
				String input = inp.toString();
				if (input != null && input.length() != 0 && !input.equals("null")) {
					return input;
				}
			}
			return "TBD";
		}

		@Override
		public void configureView(View view, Itinerary.Flight item) {
			TextView tvAirlineTitle = (TextView)view.findViewById(R.id.tvAirlineTitle);
			TextView tvToFrom = (TextView)view.findViewById(R.id.tvToFrom);
			TextView tvFlightNo = (TextView)view.findViewById(R.id.tvFlightNo);
			TextView tvDepartureAirport = (TextView)view.findViewById(R.id.tvDepartureAirport);
			TextView tvDepartureDate = (TextView)view.findViewById(R.id.tvDepartureDate);
			TextView tvDepartureTime = (TextView)view.findViewById(R.id.tvDepartureTime);
			TextView tvDepartureTerminal = (TextView)view.findViewById(R.id.tvDepartureTerminalValue);
			TextView tvDepartureGate = (TextView)view.findViewById(R.id.tvDepartureGateValue);
			TextView tvArrivalAirport = (TextView)view.findViewById(R.id.tvArrivalAirport);
			TextView tvArrivalDate = (TextView)view.findViewById(R.id.tvArrivalDate);
			TextView tvArrivalTime = (TextView)view.findViewById(R.id.tvArrivalTime);
			TextView tvArrivalTerminal = (TextView)view.findViewById(R.id.tvArrivalTerminalValue);
			TextView tvArrivalGate = (TextView)view.findViewById(R.id.tvArrivalGateValue);
			Button btnDestinationAirport = (Button)view.findViewById(R.id.btnDestinationAirport);
			Button btnOriginAirport = (Button)view.findViewById(R.id.btnArrivalAirport);
			
			// New listeners are set on every bind, so the buttons always open this item's airports
			// even if the view last showed another flight.
			btnDestinationAirport.setOnClickListener(new AirportDetailClickListener(item.getDestinationAirport()));
			btnOriginAirport.setOnClickListener(new AirportDetailClickListener(item.getOriginAirport()));
			
			tvAirlineTitle.setText(item.getAirline().getAirlineName());
			tvFlightNo.setText(Integer.toString(item.getFlightNumber()));
			// The two airport codes joined, for example origin JFK and destination LAX give "JFK
			// to LAX".
			tvToFrom.setText(item.getOriginAirport().getAirportCode() + " to " + item.getDestinationAirport().getAirportCode());
			
			tvDepartureAirport.setText(item.getOriginAirport().getAirportCode());
			// Colour and typeface are reset on every bind because the cancelled branch below turns
			// them red and bold; without this, a view reused after a cancelled flight would keep
			// that style.
			tvDepartureAirport.setTextColor(Color.BLACK);
			tvDepartureAirport.setTypeface(Typeface.DEFAULT);
			// Date and time come from the same final departure Date, formatted separately as a
			// MEDIUM date and a SHORT time in the default locale; a null date shows "N/A" in both
			// fields.
			tvDepartureDate.setText(item.getFinalDepartureDate() == null ? "N/A" : 
				java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM).format(
						item.getFinalDepartureDate()));
			// Each field has its own dirty flag on the flight, and a dirty field is drawn red and
			// a clean one black, so both cases must set the colour.
			tvDepartureDate.setTextColor(item.isDepartureDateDirty() ? Color.RED : Color.BLACK);
			tvDepartureTime.setText(item.getFinalDepartureDate() == null ? "N/A" : 
				java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(
						item.getFinalDepartureDate()));
			tvDepartureTime.setTextColor(item.isDepartureTimeDirty() ? Color.RED : Color.BLACK);
			tvDepartureTerminal.setText(toStringOrTBD(item.getDepartureTerminal()));
			tvDepartureTerminal.setTextColor(item.isDepartureTerminalDirty() ? Color.RED : Color.BLACK);
			tvDepartureGate.setText(toStringOrTBD(item.getDepartureGate()));
			tvDepartureGate.setTextColor(item.isDepartureGateDirty() ? Color.RED : Color.BLACK);
			
			// Arrival airport gets the same reset as departure, for the same reason.
			tvArrivalAirport.setText(item.getDestinationAirport().getAirportCode());
			tvArrivalAirport.setTextColor(Color.BLACK);
			tvArrivalAirport.setTypeface(Typeface.DEFAULT);
			// Arrival date and time follow the same null-to-"N/A" rule as departure.
			tvArrivalDate.setText(item.getFinalArrivalDate() == null ? "N/A" : 
				java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM).format(
						item.getFinalArrivalDate()));
			tvArrivalDate.setTextColor(item.isArrivalDateDirty() ? Color.RED : Color.BLACK);
			tvArrivalTime.setText(item.getFinalArrivalDate() == null ? "N/A" : 
				java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(
						item.getFinalArrivalDate()));
			tvArrivalTime.setTextColor(item.isArrivalTimeDirty() ? Color.RED : Color.BLACK);
			tvArrivalTerminal.setText(toStringOrTBD(item.getArrivalTerminal()));
			tvArrivalTerminal.setTextColor(item.isArrivalTerminalDirty() ? Color.RED : Color.BLACK);
			tvArrivalGate.setText(toStringOrTBD(item.getArrivalGate()));
			tvArrivalGate.setTextColor(item.isArrivalGateDirty() ? Color.RED : Color.BLACK);
			
			// Runs after the normal setters so it can overwrite both airport labels; only the
			// exact status code "C" counts, and the null check comes first so a missing status
			// leaves the codes shown.
			if ((item.getStatusCode() != null) && item.getStatusCode().equals("C")) {
				tvDepartureAirport.setText("CANCELLED");
				tvDepartureAirport.setTextColor(Color.RED);
				tvDepartureAirport.setTypeface(Typeface.DEFAULT_BOLD);
				
				tvArrivalAirport.setText("CANCELLED");
				tvArrivalAirport.setTextColor(Color.RED);
				tvArrivalAirport.setTypeface(Typeface.DEFAULT_BOLD);
			}
		}

		/**
		 * Called for a flight being removed; the removal itself runs on the AsyncTask background
		 * thread and the list is refreshed on the UI thread.
		 */
		@Override
		public void onRowDelete(final Itinerary.Flight item) {
			// Need to call deleteFlight in background
			AsyncTask<Void, Void, Boolean> deleteTask = new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... params) {
					// Uses the outer itinerary field, so this can only run after onCreate found a
					// non-null itinerary.
					return itinerary.deleteFlight(item);
				}
	
				@Override
				protected void onPostExecute(Boolean result) {
					// A true result reloads only the flight section, from offline data and then
					// from the background fetch; false keeps the rows unchanged and shows the
					// service's last error message.
					if (result) {
						loadFlights();
					}
					else {
						// A fresh service instance from the factory supplies the message text.
						Toast.makeText(getParent(), "There was an error deleting the flight: " + AirportLifeServiceFactory.createService().getLastErrorMessage(), Toast.LENGTH_LONG).show();
					}
				}
			};
			
			deleteTask.execute();
		}
	}

	/**
	 * Fills lodging rows and deletes lodging entries, with the same background-delete pattern as
	 * the flight delegate.
	 */
	private class LodgingAdapterDelegate implements EditableListAdapter.Delegate<Itinerary.Lodging> {

		@Override
		public void configureView(View view, Itinerary.Lodging item) {
			TextView tvHotelName = (TextView)view.findViewById(R.id.tvHotelName);
			TextView tvCheckIn = (TextView)view.findViewById(R.id.tvCheckIn);
			TextView tvCheckOut = (TextView)view.findViewById(R.id.tvCheckOut);
			TextView tvConfirmationNo = (TextView)view.findViewById(R.id.tvConfirmationNo);
			TextView tvRoomNo = (TextView)view.findViewById(R.id.tvRoomNo);
			
			tvHotelName.setText(item.getName());
			// Check-in and check-out use the default date style with no time part and, unlike
			// flight dates, have no null check, so both dates must be set.
			tvCheckIn.setText(java.text.DateFormat.getDateInstance().format(item.getCheckinDate()));
			tvCheckOut.setText(java.text.DateFormat.getDateInstance().format(item.getCheckoutDate()));
			tvConfirmationNo.setText(item.getConfirmationNumber());
			tvRoomNo.setText(item.getRoomNumber());
		}

		/**
		 * Removes one lodging entry off the UI thread, then reloads only the lodging section or
		 * shows the service's error.
		 */
		@Override
		public void onRowDelete(final Itinerary.Lodging item) {
			// Need to call deleteLodging in background
			AsyncTask<Void, Void, Boolean> deleteTask = new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... params) {
					return itinerary.deleteLodging(item);
				}
	
				@Override
				protected void onPostExecute(Boolean result) {
					// Same result handling as the flight delete: true reloads, false shows a long
					// toast.
					if (result) {
						loadLodging();
					}
					else {
						Toast.makeText(getParent(), "There was an error deleting the lodging: " + AirportLifeServiceFactory.createService().getLastErrorMessage(), Toast.LENGTH_LONG).show();
					}
				}
			};
			
			deleteTask.execute();
		}
	}

	/**
	 * Fills rental car rows; pickup and return show a MEDIUM date plus SHORT time, or "N/A" when
	 * null.
	 */
	private class RentalCarAdapterDelegate implements EditableListAdapter.Delegate<Itinerary.RentalCar> {
		@Override
		public void configureView(View view, Itinerary.RentalCar item) {
			TextView tvRentalName = (TextView)view.findViewById(R.id.tvRentalName);
			TextView tvPickup = (TextView)view.findViewById(R.id.tvPickupDate);
			TextView tvReturn = (TextView)view.findViewById(R.id.tvReturnDate);
			TextView tvConfirmation = (TextView)view.findViewById(R.id.tvConfirmationNo);
			
			tvRentalName.setText(item.getName());
			tvPickup.setText(item.getPickupDate() == null ? "N/A" : 
				java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT).format(
						item.getPickupDate()));
			tvReturn.setText(item.getReturnDate() == null ? "N/A" : 
				java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT).format(
						item.getReturnDate()));
			tvConfirmation.setText(item.getConfirmationNumber());
		}

		/**
		 * Removes one rental car off the UI thread, then reloads only the rental section or shows
		 * the service's error.
		 */
		@Override
		public void onRowDelete(final Itinerary.RentalCar item) {
			// Need to call deleteRentalCar in background
			AsyncTask<Void, Void, Boolean> deleteTask = new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... params) {
					return itinerary.deleteRentalCar(item);
				}
	
				@Override
				protected void onPostExecute(Boolean result) {
					// True reloads the rental section; false leaves the rows as they were and
					// reports the last error.
					if (result) {
						loadRentals();
					}
					else {
						Toast.makeText(getParent(), "There was an error deleting the rental car: " + AirportLifeServiceFactory.createService().getLastErrorMessage(), Toast.LENGTH_LONG).show();
					}
				}
			};
			
			deleteTask.execute();
		}
	}
	
	/**
	 * Fills cruise rows: name, line, port, confirmation number, and departure and arrival as
	 * MEDIUM date plus SHORT time, or "N/A" when null.
	 */
	private class CruiseAdapterDelegate implements EditableListAdapter.Delegate<Itinerary.Cruise> {

		@Override
		public void configureView(View view, Itinerary.Cruise item) {
			TextView tvCruiseName = (TextView)view.findViewById(R.id.tvCruiseName);
			TextView tvCruiseLine = (TextView)view.findViewById(R.id.tvCruiseLine);
			TextView tvCruisePort = (TextView)view.findViewById(R.id.tvCruisePort);
			TextView tvCruiseDeparture = (TextView)view.findViewById(R.id.tvCruiseDeparture);
			TextView tvCruiseArrival = (TextView)view.findViewById(R.id.tvCruiseArrival);
			TextView tvConfirmationNumber = (TextView)view.findViewById(R.id.tvCruiseConfirmationNo);
			
			tvCruiseName.setText(item.getName());
			tvCruiseLine.setText(item.getLine());
			tvCruisePort.setText(item.getPort());
			
			tvCruiseDeparture.setText(item.getDepartureDate() == null ? "N/A" :
				java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT).format(
						item.getDepartureDate()));
			tvCruiseArrival.setText(item.getArrivalDate() == null ? "N/A" :
				java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT).format(
						item.getArrivalDate()));
			tvConfirmationNumber.setText(item.getConfirmationNumber());
		}

		/**
		 * Removes one cruise off the UI thread, then reloads only the cruise section or shows the
		 * service's error.
		 */
		@Override
		public void onRowDelete(final Itinerary.Cruise item) {
			// Need to call deleteCruise in background
			AsyncTask<Void, Void, Boolean> deleteTask = new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... params) {
					return itinerary.deleteCruise(item);
				}
	
				@Override
				protected void onPostExecute(Boolean result) {
					// True reloads the cruise section; false leaves the rows as they were and
					// reports the last error.
					if (result) {
						loadCruises();
					}
					else {
						Toast.makeText(getParent(), "There was an error deleting the cruise: " + AirportLifeServiceFactory.createService().getLastErrorMessage(), Toast.LENGTH_LONG).show();
					}
				}
			};
			
			deleteTask.execute();
		}
	}

	// Member fields
	
	public static final String ITINERARY_ID_EXTRA = "itinerary_id";
	
	final Handler handler = new Handler();
	
	/**
	 * Null only when the id lookup in onCreate failed; in that case none of the views or adapters
	 * below are set up.
	 */
	Itinerary itinerary;
	
	ListView lvItineraryDetails;
	Button btnEdit;
	Button btnShare;
	/**
	 * Single adapter given to the ListView; its row order is flight header, flights, add-flight
	 * cell, and then the same three parts for lodging, rentals and cruises.
	 */
	MergeAdapter adapter;
	/**
	 * Each typed adapter holds the rows for one section, and the share text and edit toggle read
	 * these same adapters.
	 */
	EditableListAdapter<Itinerary.Flight> flightAdapter;
	EditableListAdapter<Itinerary.Lodging> lodgingAdapter;
	EditableListAdapter<Itinerary.RentalCar> rentalAdapter;
	EditableListAdapter<Itinerary.Cruise> cruiseAdapter;
	/**
	 * Section headers, shown only while their section has at least one row.
	 */
	View flightAdapterHeader;
	View lodgingAdapterHeader;
	View rentalAdapterHeader;
	View cruiseAdapterHeader;
	/**
	 * Add cells are matched by object identity in onItemClick, so these exact inflated views must
	 * be the ones added to the merge adapter.
	 */
	View addFlightCell;
	View addLodgingCell;
	View addRentalCell;
	View addCruiseCell;
	TextView tvTitle;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.itinerary_details);
		
		lvItineraryDetails = (ListView)findViewById(R.id.lvItineraryDetails);
		tvTitle = (TextView)findViewById(R.id.tvTitle);
		btnEdit = (Button)findViewById(R.id.btnEdit);
		btnShare = (Button)findViewById(R.id.btnShare);
		
		// Load itinerary detail content
		int itineraryId = getIntent().getIntExtra(ITINERARY_ID_EXTRA, -1);
		// A missing extra gives -1, which goes to the lookup like any other id; a null result
		// triggers the bail-out below.
		itinerary = DatabaseFetcher.fetchItineraryById(itineraryId);
		
		// Bail out if we haven't got an itinerary to show
		if (itinerary == null) {
			((ActivityStack)getParent()).pop();
			// The toast uses the parent as context because this activity has just been popped.
			Toast.makeText(getParent(), "Invalid itinerary detected. Please try again. If this persists, attempt to re-launch the app.", Toast.LENGTH_LONG).show();
		}
		else {
			// Otherwise, finish initializing
			tvTitle.setText(itinerary.getName());
			
			// Everything from here on runs only for a valid itinerary, which is why onResume
			// checks itinerary before touching the adapters.
			adapter = new MergeAdapter();
			
			LayoutInflater inflater = getLayoutInflater();
			
			// Inflated with no parent view so the merge adapter can place it as a standalone list
			// row.
			flightAdapterHeader = inflater.inflate(R.layout.itinerary_details_listview_flight_header, null);
			// Every section adapter starts with an empty LinkedList; rows arrive only when
			// onResume calls the load methods.
			flightAdapter = new EditableListAdapter<Itinerary.Flight>(this, R.layout.itinerary_details_listview_flight_cell, R.id.btnDelete, new LinkedList<Itinerary.Flight>(), new FlightAdapterDelegate());
			addFlightCell = inflater.inflate(R.layout.itinerary_details_listview_flight_add, null);
	
			lodgingAdapterHeader = inflater.inflate(R.layout.itinerary_details_listview_lodging_header, null);
			lodgingAdapter = new EditableListAdapter<Itinerary.Lodging>(this, R.layout.itinerary_details_listview_lodging_cell, R.id.btnDelete, new LinkedList<Itinerary.Lodging>(), new LodgingAdapterDelegate());
			addLodgingCell = inflater.inflate(R.layout.itinerary_details_listview_lodging_add, null);
	
			rentalAdapterHeader = inflater.inflate(R.layout.itinerary_details_listview_rental_header, null);
			rentalAdapter = new EditableListAdapter<Itinerary.RentalCar>(this, R.layout.itinerary_details_listview_rental_cell, R.id.btnDelete, new LinkedList<Itinerary.RentalCar>(), new RentalCarAdapterDelegate());
			addRentalCell = inflater.inflate(R.layout.itinerary_details_listview_rental_add, null);
	
			cruiseAdapterHeader = inflater.inflate(R.layout.itinerary_details_listview_cruise_header, null);
			cruiseAdapter = new EditableListAdapter<Itinerary.Cruise>(this, R.layout.itinerary_details_listview_cruise_cell, R.id.btnDelete, new LinkedList<Itinerary.Cruise>(), new CruiseAdapterDelegate());
			addCruiseCell = inflater.inflate(R.layout.itinerary_details_listview_cruise_add, null);
			
			// Each header starts hidden, so an empty section shows only its add cell until a load
			// finds rows.
			adapter.addView(flightAdapterHeader);
			adapter.hideView(flightAdapterHeader);
			adapter.addAdapter(flightAdapter);
			// The true flag marks the add cell enabled, so tapping it reaches onItemClick; headers
			// are added without it.
			adapter.addView(addFlightCell, true);
	
			adapter.addView(lodgingAdapterHeader);
			adapter.hideView(lodgingAdapterHeader);
			adapter.addAdapter(lodgingAdapter);
			adapter.addView(addLodgingCell, true);
	
			adapter.addView(rentalAdapterHeader);
			adapter.hideView(rentalAdapterHeader);
			adapter.addAdapter(rentalAdapter);
			adapter.addView(addRentalCell, true);
	
			adapter.addView(cruiseAdapterHeader);
			adapter.hideView(cruiseAdapterHeader);
			adapter.addAdapter(cruiseAdapter);
			adapter.addView(addCruiseCell, true);
	
			// Row clicks for all four sections and all add cells go to this activity's single
			// onItemClick.
			lvItineraryDetails.setAdapter(adapter);
			lvItineraryDetails.setOnItemClickListener(this);
			// A null divider removes the separator lines between rows.
			lvItineraryDetails.setDivider(null);
			btnEdit.setOnClickListener(this);
	        btnShare.setOnClickListener(this);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Skipped when onCreate bailed out, because the adapters were never created in that case.
		if (itinerary != null) {
			loadFlights();
			loadLodging();
			loadRentals();
			loadCruises();
		}
	}
	
	/**
	 * Refreshes the flight section in two passes: first a synchronous offline read, then a
	 * background fetch whose result replaces the offline rows.
	 */
	private void loadFlights() {
		AsyncTask<Void, Void, List<Itinerary.Flight>> fetchFlightsTask = new AsyncTask<Void, Void, List<Itinerary.Flight>>() {
			@Override
			protected java.util.List<Itinerary.Flight> doInBackground(Void... params) {
				// Runs off the UI thread, so the fetch may be slow without blocking the screen.
				return itinerary.getFlights();
			}
			
			// Runs on the UI thread and overwrites whatever the offline pass showed; the header
			// follows the fetched list, so an empty or null result hides it again.
			public void onPostExecute(List<Itinerary.Flight> result) {
				flightAdapter.clear();
				flightAdapter.addAll(result);
				
				if (result != null && result.size() > 0) { adapter.showView(flightAdapterHeader); }
				else { adapter.hideView(flightAdapterHeader); }
			}
		};

		// Filled synchronously on the UI thread before the fetch starts, so the section shows
		// stored flights straight away.
		flightAdapter.clear();
		flightAdapter.addAll(DatabaseFetcher.fetchOfflineFlights(itinerary));
		// The header visibility follows the adapter count after the offline fill.
		if (flightAdapter.getCount() > 0) { adapter.showView(flightAdapterHeader); }
		else { adapter.hideView(flightAdapterHeader); }
		
		// Started last, so its onPostExecute always runs after the offline rows are in place.
		fetchFlightsTask.execute();
	}
	
	/**
	 * Same two-pass refresh as loadFlights: offline lodging first, then the fetched lodging
	 * replaces it.
	 */
	private void loadLodging() {
		AsyncTask<Void, Void, List<Itinerary.Lodging>> fetchLodgingTask = new AsyncTask<Void, Void, List<Itinerary.Lodging>>() {
			@Override
			protected java.util.List<Itinerary.Lodging> doInBackground(Void... params) {
				return itinerary.getLodging();
			}
			
			// Replaces the offline lodging rows with the fetched ones and sets the header
			// visibility from the result.
			public void onPostExecute(List<Itinerary.Lodging> result) {
				lodgingAdapter.clear();
				lodgingAdapter.addAll(result);
				
				if (result != null && result.size() > 0) { adapter.showView(lodgingAdapterHeader); }
				else { adapter.hideView(lodgingAdapterHeader); }
			}
		};

		// Offline lodging is shown right away on the UI thread.
		lodgingAdapter.clear();
		lodgingAdapter.addAll(DatabaseFetcher.fetchOfflineLodging(itinerary));
		if (lodgingAdapter.getCount() > 0) { adapter.showView(lodgingAdapterHeader); }
		else { adapter.hideView(lodgingAdapterHeader); }
		
		fetchLodgingTask.execute();
	}

	/**
	 * Same two-pass refresh for rental cars.
	 */
	private void loadRentals() {
		AsyncTask<Void, Void, List<Itinerary.RentalCar>> fetchRentalTask = new AsyncTask<Void, Void, List<Itinerary.RentalCar>>() {
			@Override
			protected java.util.List<Itinerary.RentalCar> doInBackground(Void... params) {
				return itinerary.getRentals();
			}
			
			// Replaces the offline rental rows with the fetched ones and sets the header
			// visibility from the result.
			public void onPostExecute(List<Itinerary.RentalCar> result) {
				rentalAdapter.clear();
				rentalAdapter.addAll(result);
				
				if (result != null && result.size() > 0) { adapter.showView(rentalAdapterHeader); }
				else { adapter.hideView(rentalAdapterHeader); }
			}
		};

		// Offline rentals are shown right away on the UI thread.
		rentalAdapter.clear();
		rentalAdapter.addAll(DatabaseFetcher.fetchOfflineRentalCars(itinerary));
		if (rentalAdapter.getCount() > 0) { adapter.showView(rentalAdapterHeader); }
		else { adapter.hideView(rentalAdapterHeader); }
		
		fetchRentalTask.execute();
	}

	/**
	 * Same two-pass refresh for cruises.
	 */
	private void loadCruises() {
		AsyncTask<Void, Void, List<Itinerary.Cruise>> fetchCruiseTask = new AsyncTask<Void, Void, List<Itinerary.Cruise>>() {
			@Override
			protected java.util.List<Itinerary.Cruise> doInBackground(Void... params) {
				return itinerary.getCruises();
			}
			
			// Replaces the offline cruise rows with the fetched ones and sets the header
			// visibility from the result.
			public void onPostExecute(List<Itinerary.Cruise> result) {
				cruiseAdapter.clear();
				cruiseAdapter.addAll(result);
				
				if (result != null && result.size() > 0) { adapter.showView(cruiseAdapterHeader); }
				else { adapter.hideView(cruiseAdapterHeader); }
			}
		};

		// Offline cruises are shown right away on the UI thread.
		cruiseAdapter.clear();
		cruiseAdapter.addAll(DatabaseFetcher.fetchOfflineCruises(itinerary));
		if (cruiseAdapter.getCount() > 0) { adapter.showView(cruiseAdapterHeader); }
		else { adapter.hideView(cruiseAdapterHeader); }
		
		fetchCruiseTask.execute();
	}
	
	/**
	 * Handles both toolbar buttons; each branch tests the clicked view by identity.
	 */
	@Override
	public void onClick(View v) {
		if (v == btnEdit) {
			// The button's own label holds the mode: the edit_title label means not editing, so a
			// tap switches all four sections into editing and relabels the button as done.
			if (btnEdit.getText().equals(getString(R.string.edit_title))) {
				btnEdit.setText(R.string.done_title);
				
				// All four adapters are switched together, so every section is always in the same
				// mode.
				flightAdapter.setEditing(true);
				lodgingAdapter.setEditing(true);
				rentalAdapter.setEditing(true);
				cruiseAdapter.setEditing(true);
			}
			else {
				// Any label other than edit_title counts as editing, so a tap switches every
				// section back.
				btnEdit.setText(R.string.edit_title);
				flightAdapter.setEditing(false);
				lodgingAdapter.setEditing(false);
				rentalAdapter.setEditing(false);
				cruiseAdapter.setEditing(false);
			}
		}
		// A separate test rather than an else, because each click comes from only one of the two
		// buttons.
		if (v == btnShare)
	    {
	        // Sends the itinerary as rich text: the HTML from getItineraryString is turned into a
	        // Spanned by Html.fromHtml and offered through a chooser titled "Share...".
	        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
	        shareIntent.setType("text/html");
	        shareIntent.putExtra(android.content.Intent.EXTRA_TITLE, "Itinerary Details");
	        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(getItineraryString()));
	        startActivity(Intent.createChooser(shareIntent, "Share..."));
	
	    }
	}
	
	/**
	 * Builds an HTML page from the rows the four adapters hold right now, with no fresh fetch, and
	 * skips any section with zero rows. For example, one flight by an airline named N with number
	 * 101 from JFK, gate 4, to LAX with null gate and terminal becomes "<h3>N flight 101</h3>JFK
	 * gate 4 terminal TBD to LAX gate TBD terminal TBD<br/>" followed by the date range.
	 */
	public String getItineraryString()
	{
		StringBuilder builder = new StringBuilder();
		// One formatter, MEDIUM date plus SHORT time, is shared by every section. As in the row
		// views, a null flight, rental or cruise date shows as "N/A"; lodging dates are required.
		java.text.DateFormat formatter = java.text.DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
		
		builder.append("<html><body>");
	        builder.append("<h1>This is my itinerary:</h1>");
		
	    	// An empty flight section adds neither a heading nor any rows.
	    	if (flightAdapter.getCount() > 0)
	    	{	
	    		builder.append("<h2>Flight information:</h2>");
	    		for (int i = 0; i < flightAdapter.getCount(); i++)
	    		{
	    			Itinerary.Flight item = flightAdapter.getItem(i);
	    			builder.append("<h3>");
	    			builder.append(item.getAirline().getAirlineName());
	    			builder.append(" flight ");
	    			// The flight number is an int here, so it is appended as a plain number.
	    			builder.append(item.getFlightNumber());
	    			builder.append("</h3>");
	    			builder.append(item.getOriginAirport().getAirportCode());
	    			builder.append(" gate ");
	    			// Only a null gate or terminal becomes "TBD" here; unlike toStringOrTBD in the
	    			// row view, an empty value is appended as it is.
	    			builder.append((item.getDepartureGate() == null) ? "TBD" : item.getDepartureGate());
	    			builder.append(" terminal ");
				builder.append((item.getDepartureTerminal() == null) ? "TBD" : item.getDepartureTerminal());
				builder.append(" to ");
				builder.append(item.getDestinationAirport().getAirportCode());
				builder.append(" gate ");
				builder.append((item.getArrivalGate() == null) ? "TBD" : item.getArrivalGate());
				builder.append(" terminal ");
				builder.append((item.getArrivalTerminal() == null) ? "TBD" : item.getArrivalTerminal());
				builder.append("<br/>");
				// Departure and arrival are joined as "start - end", with "N/A" standing in for
				// either missing side.
				builder.append(item.getFinalDepartureDate() == null ? "N/A" : formatter.format(item.getFinalDepartureDate()));
				builder.append(" - ");
				builder.append(item.getFinalArrivalDate() == null ? "N/A" : formatter.format(item.getFinalArrivalDate()));
				builder.append("<br/>");
				builder.append("<br/>");
	    		}
	    	}
	    	
	    	if (lodgingAdapter.getCount() > 0)
	    	{
	    		// Each lodging entry shows its name, room number and a check-in to check-out
	    		// range, with dates and times from the shared formatter.
	    		builder.append("<h2>Lodging information:</h2><br/>");
	    		for (int i = 0; i < lodgingAdapter.getCount(); i++)
	    		{
	    			Itinerary.Lodging item = lodgingAdapter.getItem(i);
	    			builder.append("<h3>");
	    			builder.append(item.getName());
	    			builder.append("</h3>");
	    			builder.append("Room No: ");
	    			builder.append(item.getRoomNumber());
	    			builder.append("<br/>");
	    			builder.append(formatter.format(item.getCheckinDate()));
	    			builder.append(" - ");
	    			builder.append(formatter.format(item.getCheckoutDate()));
	    			builder.append("<br/>");
	    		}
	    	}
	    	
	    	// Rental entries have no h3 heading; the name is a plain line followed by the
	    	// confirmation number and the pickup-to-return range.
	    	if (rentalAdapter.getCount() > 0)
	    	{
	    		builder.append("<h2>Rental Car Information</h2><br/>");
	    		for (int i = 0; i < rentalAdapter.getCount(); i++)
	    		{
	    			Itinerary.RentalCar item = rentalAdapter.getItem(i);
	    			builder.append(item.getName());
	    			builder.append("<br/>");
	    			builder.append("Confirmation No: ");
	    			builder.append(item.getConfirmationNumber());
	    			builder.append("<br/>");
	    			builder.append(item.getPickupDate() == null ? "N/A" : formatter.format(item.getPickupDate()));
	    			builder.append(" - ");
	    			builder.append(item.getReturnDate() == null ? "N/A" : formatter.format(item.getReturnDate()));
	    			builder.append("<br/>");
	    			builder.append("<br/>");
	    		}
	    	}
	    	
	    	// Cruise entries show name, line and port, confirmation number, and a
	    	// departure-to-arrival range.
	    	if (cruiseAdapter.getCount() > 0)
	    	{
	    		builder.append("<h2>Cruise Information</h2><br/>");
	    		for (int i = 0; i < cruiseAdapter.getCount(); i++)
	    		{
	    			Itinerary.Cruise item = cruiseAdapter.getItem(i);
	    			builder.append("<h3>");
	    			builder.append(item.getName());
	    			builder.append("</h3>");
	    			builder.append("<br/>");
	    			builder.append(item.getLine());
	    			builder.append(" port ");
	    			builder.append(item.getPort());
	    			builder.append("<br/>");
	    			builder.append("Confirmation No: ");
	    			builder.append(item.getConfirmationNumber());
	    			builder.append("<br/>");
	    			builder.append(item.getDepartureDate() == null ? "N/A" : formatter.format(item.getDepartureDate()));
	    			builder.append(" - ");
	    			builder.append(item.getArrivalDate() == null ? "N/A" : formatter.format(item.getArrivalDate()));
	    			builder.append("<br/>");
	    			builder.append("<br/>");
	    		}
	    	}
	    	// The page is closed once after all sections, whether or not any section had rows.
	    	builder.append("</body></html>");
	    	return builder.toString();
	}

	/**
	 * Add cells are matched by view identity and open a blank add screen; any row that holds an
	 * itinerary entry opens that entry's screen for editing.
	 */
	@Override
	public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
		if (view == addFlightCell) {
			Intent addIntent = new Intent(this, AddNewFlightActivity.class);
			// A new entry's screen receives only the itinerary id, so it knows which itinerary the
			// entry belongs to.
			addIntent.putExtra(ITINERARY_ID_EXTRA, itinerary.getId());
			((ActivityStack)getParent()).push("AddNewFlightActivity", addIntent);
		}
		if (view == addLodgingCell) {
			Intent addIntent = new Intent(this, AddNewLodgingActivity.class);
			addIntent.putExtra(ITINERARY_ID_EXTRA, itinerary.getId());
			((ActivityStack)getParent()).push("AddNewLodgingActivity", addIntent);
		}
		if (view == addRentalCell) {
			Intent addIntent = new Intent(this, AddNewRentalCarActivity.class);
			addIntent.putExtra(ITINERARY_ID_EXTRA, itinerary.getId());
			((ActivityStack)getParent()).push("AddNewRentalActivity", addIntent);
		}
		if (view == addCruiseCell) {
			Intent addIntent = new Intent(this, AddNewCruiseActivity.class);
			addIntent.putExtra(ITINERARY_ID_EXTRA, itinerary.getId());
			((ActivityStack)getParent()).push("AddNewCruiseActivity", addIntent);
		}
		// A tapped row opens its add screen in editing mode; every add screen reads "is_editing".
		Object item = listView.getItemAtPosition(position);
		// Stays null when the tapped position holds none of the four entry types, for example a
		// header or an add cell.
		Intent editIntent = null;
		if (item instanceof Itinerary.Flight)
			editIntent = new Intent(this, AddNewFlightActivity.class).putExtra(AddNewFlightActivity.FLIGHT_ID_EXTRA, ((Itinerary.Flight) item).getId());
		if (item instanceof Itinerary.Lodging)
			editIntent = new Intent(this, AddNewLodgingActivity.class).putExtra(AddNewLodgingActivity.LODGING_ID_EXTRA, ((Itinerary.Lodging) item).getId());
		if (item instanceof Itinerary.RentalCar)
			editIntent = new Intent(this, AddNewRentalCarActivity.class).putExtra(AddNewRentalCarActivity.RENTAL_ID_EXTRA, ((Itinerary.RentalCar) item).getId());
		if (item instanceof Itinerary.Cruise)
			editIntent = new Intent(this, AddNewCruiseActivity.class).putExtra(AddNewCruiseActivity.CRUISE_ID_EXTRA, ((Itinerary.Cruise) item).getId());
		if (editIntent != null) {
			// The itinerary id is sent as well, and the stack entry is named after the target
			// screen's class, taken from the intent's component.
			editIntent.putExtra(ITINERARY_ID_EXTRA, itinerary.getId()).putExtra(AddNewFlightActivity.IS_EDITING_EXTRA, true);
			((ActivityStack)getParent()).push(editIntent.getComponent().getClassName(), editIntent);
		}
	}
}
