/*
 * Shows airports ordered by distance from the device, each with its distance in kilometres, and
 * opens a details screen for a tapped airport. While airports are not marked as loaded, onResume
 * calls findNearbyAirports. When a network is available, that method shows a cancellable progress
 * dialog and gets a location, either from a network fix under 30 minutes old or from a single
 * network update. It hands the location to a background task, which fetches airports and keeps the
 * closest one plus every airport on the logged-in user's itineraries. The task sorts them by
 * distance and refills the shared adapter on the UI thread.
 */
package com.calrirex.airportlife.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.stackoverflow.creativecommons.ActivityStack;
import com.calrirex.airportlife.R;
import com.calrirex.airportlife.activities.home.airport.AirportDetailsActivity;
import com.calrirex.airportlife.data.Airport;
import com.calrirex.airportlife.data.AirportLifeLoginManager;
import com.calrirex.airportlife.data.AirportLifeLoginManagerFactory;
import com.calrirex.airportlife.data.DatabaseFetcher;
import com.calrirex.airportlife.data.Itinerary;
import com.calrirex.airportlife.util.AirportLocationArrayAdatper;
import com.calrirex.airportlife.util.FlurryActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class FlightActivity extends FlurryActivity implements AdapterView.OnItemClickListener {
	AirportLifeLoginManager loginMgr = AirportLifeLoginManagerFactory.createLoginManager();
	ListView lvAirports;
	AirportLocationArrayAdatper adapter;
	/**
	 * Read in onResume: while it is false, each resume starts a new nearby-airport lookup.
	 */
	boolean hasLoadedAirports = false;
	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.flight);

		lvAirports = (ListView)this.findViewById(R.id.lvAirports);
		adapter = new AirportLocationArrayAdatper(this);
		lvAirports.setAdapter(adapter);
		lvAirports.setOnItemClickListener(this);
	}
	
	/**
	 * Converts the metres that distanceTo returns into kilometres, so 2500 m becomes 2.5.
	 */
	private double distance(Location l1, Location l2) {
		return l1.distanceTo(l2)/1000f;
	}
	
	/**
	 * With no active network, getActiveNetworkInfo returns null and the result is false; otherwise
	 * it is true only if that network reports itself available.
	 */
	private boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null && activeNetworkInfo.isAvailable();
	}
	
	private void findNearbyAirports() {
		if(isNetworkAvailable()) {
			// The dialog is built on the parent activity. Cancelling it does not stop the
			// background task; it only affects location updates, as set up below.
			final ProgressDialog dialog = new ProgressDialog(this.getParent());
			dialog.setTitle("Loading nearby airports");
			dialog.setMessage("Requesting GPS lock");
			dialog.setCancelable(true);
			
			final LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
			final AsyncTask<Location, Void, List<Airport>> nearbyAirportsTask = new AsyncTask<Location, Void, List<Airport>>() {
				// Set at the start of doInBackground and read again in onPostExecute to work out
				// the distance shown on each row.
				private Location currentLocation;
				
				@Override
				protected List<Airport> doInBackground(Location... locations) {
					currentLocation = locations[0];
					
					List<Airport> airports = DatabaseFetcher.fetchFlightstatsAirports();
					// Orders airports by ascending distance from currentLocation. One scratch
					// Location is reused for both airports, so each comparison computes two fresh
					// distances.
					Comparator<Airport> c = new Comparator<Airport>() {
						@Override
						public int compare(Airport airport1, Airport airport2) {
							Location loc = new Location((String)null);
							
							loc.setLatitude(airport1.getLatitude());
							loc.setLongitude(airport1.getLongitude());
							double dis1 = distance(currentLocation,loc);
							
							loc.setLatitude(airport2.getLatitude());
							loc.setLongitude(airport2.getLongitude());
							double dis2 = distance(currentLocation,loc);
							
							return Double.compare(dis1, dis2);
						}
					};
					Collections.sort(airports,c);
					
					// An empty fetch yields an empty list rather than null, so onPostExecute only
					// clears the adapter.
					if(airports.size()==0) {
						return new ArrayList<Airport>(1);
					} else {
						// Closest airport plus every airport on the user's itineraries
						Airport apt = airports.get(0);
						List<Airport> allAirports = new LinkedList<Airport>();
						allAirports.add(apt);
						// Itinerary airports are added only if the list does not already contain
						// them, so an airport used on several flights appears once. A null
						// itinerary list or null flight list is skipped.
						if(loginMgr.isLoggedIn()){
							List<Itinerary> itins = loginMgr.fetchCurrentUser().getItineraries();
							if(itins != null){
								for(Itinerary i : itins){
									List<Itinerary.Flight> flights = i.getFlights();
									if(flights != null){
										for(Itinerary.Flight f : flights){
											if(!allAirports.contains(f.getOriginAirport())) 
												allAirports.add(f.getOriginAirport());
											if(!allAirports.contains(f.getDestinationAirport())) 
												allAirports.add(f.getDestinationAirport());
										}
									}
												
								}
							}
						}
						
						// Sorting again places the appended itinerary airports around the closest
						// airport by distance, instead of leaving them in itinerary order after
						// it.
						Collections.sort(allAirports, c);
						return allAirports;
					}
				}
				
				@Override
				protected void onPostExecute(List<Airport> results) {
					// Runs on the UI thread. The adapter is cleared first, so a repeated lookup
					// replaces the rows instead of adding to them, and each airport is added with
					// its distance in kilometres.
					Location loc = new Location((String)null);
					adapter.clear();
					for(Airport apt : results) {
						loc.setLatitude(apt.getLatitude());
						loc.setLongitude(apt.getLongitude());
						adapter.add(apt, distance(currentLocation,loc));
					}
					adapter.notifyDataSetChanged();
					dialog.dismiss();
				}
			};

			// The first fix starts the task and then removes this listener. An AsyncTask instance
			// can be executed only once, so the task is never started a second time from here.
			final LocationListener listener = new LocationListener() {
				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
					Log.e("AirportWallActivity", "Status changed: "+provider+" status: "+status);
				}
				@Override
				public void onProviderEnabled(String provider) {
				}
				@Override
				public void onProviderDisabled(String provider) {
				}
				
				@Override
				public void onLocationChanged(Location location) {
					dialog.setMessage("Fetching airports");
					nearbyAirportsTask.execute(location);
					locationManager.removeUpdates(this);
				}
			};
			
			// Cancelling unregisters the location listener only while the fetch is not running.
			// Once the fetch is running, the task still finishes and fills the list.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					if(nearbyAirportsTask.getStatus()!=AsyncTask.Status.RUNNING) {
						locationManager.removeUpdates(listener);
					}
				}
			});
			dialog.show();
			
			// Reuse a network location younger than 30 minutes, otherwise wait for a fresh one
			boolean foundRecentLocation = false;
			if(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)!=null) {
				Location lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				// 30*60*1000 = 1,800,000 ms. Because of the absolute value, a fix stamped slightly
				// in the future also counts as recent.
				if(Math.abs((System.currentTimeMillis()-lastLocation.getTime())) < 30*60*1000) {
					foundRecentLocation = true;
					dialog.setMessage("Fetching airports");
					nearbyAirportsTask.execute(lastLocation);
				}
			}
			if(!foundRecentLocation) {
				// Requests network-provider updates at most every 5*60*1000 = 300,000 ms or after
				// 1000 m of movement. The listener removes itself after its first fix.
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5*60*1000, 1000, listener);
			}
		} else {
			Toast.makeText(this, "No internet connection. Please return once you have a valid network connection.", Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(!hasLoadedAirports) {
			findNearbyAirports();
		}
	}
	
	/**
	 * Back presses go to the parent activity instead of finishing this one.
	 */
	@Override public void onBackPressed() {
    	getParent().onBackPressed();
    }

	@Override
	public void onItemClick(AdapterView<?> listview, View view, int position,
			long id) {
		// The row's airport is taken from the adapter by position, and a null item opens nothing.
		// The airport id travels as the airport_id extra, and the details screen is pushed onto
		// the parent ActivityStack instead of being started directly.
		Airport airport = adapter.getItem(position);
		if(airport != null){
			Intent nextActivity = new Intent(this, AirportDetailsActivity.class);
			nextActivity.putExtra("airport_id", airport.getId());
			((com.stackoverflow.creativecommons.ActivityStack)getParent()).push("AirportDetailsActivity", nextActivity);
		}
	}
}
