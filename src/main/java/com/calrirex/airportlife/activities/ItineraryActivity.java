package com.calrirex.airportlife.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.stackoverflow.creativecommons.ActivityStack;
import com.calrirex.airportlife.R;
import com.calrirex.airportlife.activities.home.itinerary.ItineraryDetailActivity;
import com.calrirex.airportlife.activities.login.LoginActivity;
import com.calrirex.airportlife.data.AirportLifeLoginManager;
import com.calrirex.airportlife.data.AirportLifeLoginManagerFactory;
import com.calrirex.airportlife.data.Itinerary;
import com.calrirex.airportlife.util.ActivityResultListener;
import com.calrirex.airportlife.util.EditableListAdapter;
import com.calrirex.airportlife.util.FlurryActivity;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Tab content for the "Current Itinerary" tab, hosted inside an ActivityStack, so back presses and
 * pushes go through getParent().
 */
public class ItineraryActivity extends FlurryActivity 
	implements ActivityResultListener, EditableListAdapter.Delegate<Itinerary>, AdapterView.OnItemClickListener {

	ListView lvItineraries;
    TextView tvNoItems;
	EditableListAdapter<Itinerary> adapter;
	AirportLifeLoginManager loginMgr = AirportLifeLoginManagerFactory.createLoginManager();

    /**
     * Set in onActivityResult so the onResume that follows the login screen closing does not
     * launch login again.
     */
    boolean isResumingFromDialog = false;
    boolean isPushing = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.itinerary);
        lvItineraries = (ListView)findViewById(R.id.lvItineraries);
		
		// Delete button id is wired, but onRowDelete only logs; rows here are meant to be opened,
		// not removed.
		adapter = new EditableListAdapter<Itinerary>(this, R.layout.itinerary_listview_cell, R.id.btnDelete, null, this);
        lvItineraries.setAdapter(adapter);
        lvItineraries.setOnItemClickListener(this);
	}
	
    @Override
    public void onBackPressed() {
        // Delegates to the parent stack so back pops within the tab instead of finishing this
        // activity.
        getParent().onBackPressed();
    }

    /**
     * Compares calendar day only, ignoring time; uses the deprecated local-time getters, so the
     * result follows the device time zone.
     */
    private boolean datesEqual(Date d1, Date d2) {
        return d1.getYear() == d2.getYear() &&
               d1.getMonth() == d2.getMonth() &&
               d1.getDate() == d2.getDate();
    }

    /**
     * True when cmp falls on the same day as either end, or strictly between them. False when d1 or
     * d2 is null (rental cars and cruises may be saved without dates).
     */
    private boolean datesOrdered(Date d1, Date cmp, Date d2) {
        return d1 != null && d2 != null && (datesEqual(d1, cmp) || datesEqual(d2, cmp) || (d1.compareTo(cmp) <= 0 && d2.compareTo(cmp) >= 0));
    }

	@Override
	protected void onResume() {
		super.onResume();
        if (isResumingFromDialog) {
            // Getting resumed from the creation of the log-in dialog; do nothing so that we aren't infinitely
            // getting spawned.
            isResumingFromDialog = false;
            return;
        }
		// Login is started from the parent so it is pushed like the detail screens; its result
		// comes back through onActivityResult.
		if (!loginMgr.isLoggedIn()) {
            Intent logInIntent = new Intent(this, LoginActivity.class);
		    //hack to push this into the stack like the detail activities
		    getParent().startActivityForResult(logInIntent, 0);
        }
        else {
		    updateUI();
        }
	}
	
	private void updateUI() {
		if (!isFinishing()) {
            if (isPushing) {
                // reset the flag set when the details activity was pushed, and stay on the list
                // that was loaded before it (back from the details screen)
                isPushing = false;
                return;
            }

	        // The dialog is built on the parent because this activity is embedded and has no
	        // window token of its own.
	        final ProgressDialog loadingDialog = new ProgressDialog(getParent());
		    loadingDialog.setTitle("Loading...");
		
		    AsyncTask<Void, Void, List<Itinerary> > fetchValidItinerariesTask = new AsyncTask<Void, Void, List<Itinerary> >() {
			    protected List<Itinerary> doInBackground(Void... params) {
				    // Runs off the UI thread; a network or database fetch here must not touch
				    // views.
				    List<Itinerary> candidates = loginMgr.fetchCurrentUser().getItineraries();
				
                    if (candidates == null) {
                        candidates = null;
                    }
                    else {
                        Date currentDate = new Date();
                        // "set" current date to 12:00:00 AM, so that if a flight is
                        // technically the same day, but different times, will still
                        // be valid
                        currentDate.setHours(0);
                        currentDate.setMinutes(0);
                        currentDate.setSeconds(0);

				        Iterator<Itinerary> iter = candidates.iterator();
				        // An itinerary is kept as soon as any one flight, lodging, rental or
				        // cruise spans today; continue itinLoop skips the removal below.
				        itinLoop:
				        while (iter.hasNext()) {
					        Itinerary itin = iter.next();
					        // get flights
					        List<Itinerary.Flight> flights = itin.getFlights();
					        if (flights != null) {
						        for (Itinerary.Flight f : flights) {
							        Date departDate = f.getDepartureDate();
							        Date arrivalDate = f.getArrivalDate();
							        if (datesOrdered(departDate, currentDate, arrivalDate)) {
								        continue itinLoop;
							        }
						        }
					        }
					
					        // get lodgings
					        List<Itinerary.Lodging> lodgings = itin.getLodging();
					        if (lodgings != null) {
						        for (Itinerary.Lodging l : lodgings) {
							        Date checkinDate = l.getCheckinDate();
							        Date checkoutDate = l.getCheckoutDate();
							        if (datesOrdered(checkinDate, currentDate, checkoutDate)) {
								        continue itinLoop;
							        }
						        }
					        }
						
					        // get rentals
					        List<Itinerary.RentalCar> rentals = itin.getRentals();
					        if (rentals != null) {
						        for (Itinerary.RentalCar rc : rentals) {
							        Date pickupDate = rc.getPickupDate();
							        Date returnDate = rc.getReturnDate();
							        if (datesOrdered(pickupDate, currentDate, returnDate)) {
								        continue itinLoop;
							        }
						        }
					        }
					
					        // get cruises
					        List<Itinerary.Cruise> cruises = itin.getCruises();
					        if (cruises != null) {
						        for (Itinerary.Cruise c : cruises) {
							        Date departDate = c.getDepartureDate();
							        Date arriveDate = c.getArrivalDate();
							        if (datesOrdered(departDate, currentDate, arriveDate)) {
								        continue itinLoop;
							        }
						        }
					        }
					
					        // if we've gotten here, then we've checked all the
					        // dates and we can't satisfy that the currentDate
					        // is within a valid range,
					        // so we remove this itinerary.
					        iter.remove();
				        }

                    }
				
				    return candidates;
			    }
			
			    @Override
			    public void onPostExecute(List<Itinerary> results) {
				    loadingDialog.dismiss();
				    adapter.clear();
				    if (results == null || results.size() == 0) {
					    Toast.makeText(getParent(), "There are no itineraries for the current date. Please try adding an itinerary, and then return.", Toast.LENGTH_LONG).show();
				    }
				    else {
					    adapter.clear();
					    adapter.addAll(results);
                        // Opens the first valid itinerary right away; view is null here, which
                        // onItemClick does not use.
                        onItemClick(lvItineraries, null, 0, 0);
				    }
			    }
		    };
		
		    loadingDialog.show();
		    fetchValidItinerariesTask.execute();
        }
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Set before updateUI so the resume after the login screen returns is ignored.
        isResumingFromDialog = true;

	    if (resultCode == LoginActivity.RESULT_LOGIN_SUCCESS) {
		    updateUI();
	    }
        else {
		    Toast.makeText(getParent(), "Cannot show itineraries without log-in!", Toast.LENGTH_LONG).show();
	    }
	}

    @Override
    public void onItemClick(AdapterView<?> listView, View view, int pos, long id) {
        // Called with pos 0 after loading, so the adapter must hold at least one item at that
        // point.
        Itinerary item = adapter.getItem(pos);
        if (item != null) {
            Intent detailsIntent = new Intent(this, ItineraryDetailActivity.class);
            detailsIntent.putExtra("itinerary_id", item.getId());
	        ((ActivityStack)getParent()).push("ItineraryDetailsActivity", detailsIntent);
            // Marks that a detail screen was pushed; the next updateUI clears it and skips the load.
            isPushing = true;
        }
    }

	@Override
	public void configureView(View view, Itinerary item) {
		TextView tvItineraryName = (TextView)view.findViewById(R.id.tvItineraryName);
		tvItineraryName.setText(item.getName());
	}

	@Override
	public void onRowDelete(Itinerary item) {
		// nothing should call this; however, we are raising an error if it somehow happens
		Log.e("ItineraryActivity", "Delete was called on itinerary with id: " + item.getId() + " but it shouldn't have been!");
	}

}
