package com.calrirex.airportlife.activities.home;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.stackoverflow.creativecommons.ActivityStack;
import com.calrirex.airportlife.R;
import com.calrirex.airportlife.activities.home.airportwall.AirportWallDetailActivity;
import com.calrirex.airportlife.data.Airport;
import com.calrirex.airportlife.data.DatabaseFetcher;
import com.calrirex.airportlife.util.ActivityUtils;
import com.calrirex.airportlife.util.AirportLocationArrayAdatper;
import com.calrirex.airportlife.util.FlurryActivity;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Airport wall activity.  This activity shows a list of nearby airports, which can be filtered
 * with the search box
 *
 */
public class AirportWallActivity extends FlurryActivity implements TextView.OnEditorActionListener, View.OnClickListener, 
TextWatcher, AdapterView.OnItemClickListener {

  /** Array adapter to show airport data */
  AirportLocationArrayAdatper adapter;
  
  TextView tvTitle;
  ListView lvNearbyAirports;
  EditText searchBox;
  View searchBoxLayout;
  ImageButton searchButton;
  
  /** The loading dialog and the listener that waits for a location fix; onDestroy ends both */
  ProgressDialog dialog;
  LocationListener locationListener;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.header_and_listview);
    
    // Set up the UI
    tvTitle = (TextView)findViewById(R.id.tvTitle);
    lvNearbyAirports = (ListView)findViewById(R.id.lvListView);
    tvTitle.setText("Nearby Airports");
    
    // Set up the search box and magnifying glass icon
    searchBoxLayout = findViewById(R.id.searchBox);
    searchBox = (EditText)searchBoxLayout.findViewById(R.id.etSearch);
    searchButton = (ImageButton)searchBoxLayout.findViewById(R.id.ibSearchIcon);
    
    searchBox.setOnEditorActionListener(this);
    searchBox.addTextChangedListener(this);
    searchButton.setOnClickListener(this);
    
    // Load the adapter
    adapter = new AirportLocationArrayAdatper(this);
    lvNearbyAirports.setAdapter(adapter);
    lvNearbyAirports.setOnItemClickListener(this);
    
    // Start looking for nearby airports
    findNearbyAirports();
  }
  
  /**
   * Returns the distance in kilometers between two locations
   */
  private double distance(Location l1, Location l2) {
    // distanceTo returns metres; dividing by 1000 gives kilometres, e.g. 2500 m becomes 2.5.
    return l1.distanceTo(l2)/ 1000f;
  }
  
  /**
   * Return whether or not the network connection is available
   */
  private boolean isNetworkAvailable() { 
    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
    return activeNetworkInfo != null && activeNetworkInfo.isAvailable();
  }
  
  /**
   * Attempts to find nearby airports by determining the user's current location.
   */
  private void findNearbyAirports() {
    // Without a network nothing is loaded and the list stays empty; the user must reopen the
    // screen.
    if (!isNetworkAvailable()) {
      Toast.makeText(this, "No internet connection. Please return once you have a valid network connection.", Toast.LENGTH_LONG).show();
      return;
    }
    
    // The dialog is attached to the parent activity rather than this embedded child.
    dialog = new ProgressDialog(getParent());
    dialog.setTitle("Loading nearby airports");
    dialog.setMessage("Requesting GPS lock");
    
    // Create a new AsyncTask to load airport data
    AsyncTask<Location, Void, List<Airport>> nearbyAirportsTask = 
      new AsyncTask<Location, Void, List<Airport>>() {
      
      // Stored in doInBackground so the comparator and onPostExecute measure from the same point.
      private Location currentLocation;
      
        @Override
        protected List<Airport> doInBackground(Location... params) {
          currentLocation = params[0];
          List<Airport> airports = DatabaseFetcher.fetchFlightstatsAirports();
          
          // sort by distance from current location
          Collections.sort(airports, new Comparator<Airport>() {
            @Override
            public int compare(Airport lhs, Airport rhs) {
              // One Location is reused for both airports to avoid allocating two per comparison.
              Location loc = new Location((String)null);
              loc.setLatitude(lhs.getLatitude());
              loc.setLongitude(lhs.getLongitude());
              double lhsDistance = distance(currentLocation, loc);
              loc.setLatitude(rhs.getLatitude());
              loc.setLongitude(rhs.getLongitude());
              double rhsDistance = distance(currentLocation, loc);
              // Compares the distances themselves, so airports less than 1 km apart keep their order.
              return Double.compare(lhsDistance, rhsDistance);
            }
          });
          
          return airports;
        }
        
        @Override
        protected void onPostExecute(List<Airport> results) {
          Location loc = new Location((String)null);
          for (Airport apt : results) {
            loc.setLatitude(apt.getLatitude());
            loc.setLongitude(apt.getLongitude());
            // Distances are recomputed here because sorting kept only the order, not the values.
            adapter.add(apt, distance(currentLocation, loc));
          }
          adapter.notifyDataSetChanged();
          
          // Guarded because the dialog may already be gone by the time results arrive.
          if (dialog.isShowing()) {
            dialog.dismiss();
          }
        }
    };
    
    // Shown before the location check so both the cached and the waiting path display progress.
    dialog.show();
    
    // Try to use the last known network location if it is recent enough.  If it isn't, wait for a
    // location update before fetching airports
    LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
    if (locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) != null) {
      Location lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
      // 1800000 ms is 30 minutes; an older fix is ignored and a fresh update is awaited.
      if (Math.abs(System.currentTimeMillis() - lastLocation.getTime()) < 1800000) {
        dialog.setMessage("Fetching airports");
        nearbyAirportsTask.execute(lastLocation);
        return;
      }
    }
    
    // request updates from the network provider
    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1800000, 1000, locationListener = new LocationListener() {
     
      @Override
      public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.e("AirportWallActivity", "Status changed: " + provider + " status: " + status);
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
        // An AsyncTask runs only once, so removing updates here keeps a second fix from executing
        // it again.
        nearbyAirportsTask.execute(location);
        locationManager.removeUpdates(this);
      }
    });
  }

  @Override
  protected void onDestroy() {
    // Left before a fix came: stop waiting for one, and close the dialog that waited with it
    if (locationListener != null) {
      ((LocationManager)getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
      dialog.dismiss();
    }
    super.onDestroy();
  }

  /*
   * (non-Javadoc)
   * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
   */
  @Override
  public void afterTextChanged(Editable s) {
    // Every keystroke re-filters the adapter with the full current text.
    adapter.filter(s.toString());
  }

  /*
   * (non-Javadoc)
   * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence, int, int, int)
   */
  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    // No-op
  }

  /*
   * (non-Javadoc)
   * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int, int, int)
   */
  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
    // No-op
  }

  /*
   * (non-Javadoc)
   * @see android.view.View.OnClickListener#onClick(android.view.View)
   */
  @Override
  public void onClick(View v) {
    if (v == searchButton) {
      ActivityUtils.hideKeyboard(this);
    }
  }

  /*
   * (non-Javadoc)
   * @see android.widget.TextView.OnEditorActionListener#onEditorAction(android.widget.TextView, int, android.view.KeyEvent)
   */
  @Override
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    boolean handled = false;
    
    // Done on the soft keyboard or a hardware Enter both just close the keyboard; the filter
    // already follows typing.
    if (actionId == EditorInfo.IME_ACTION_DONE
        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
      ActivityUtils.hideKeyboard(this);
      handled = true;
    }
    
    return handled;
  }

  /*
   * (non-Javadoc)
   * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
   */
  @Override
  public void onItemClick(AdapterView<?> listView, View view, int pos, long id) {
    // The position is read straight from this adapter, as there are no header rows.
    Airport item = adapter.getItem(pos);
    Intent detailsIntent = new Intent(this, AirportWallDetailActivity.class);
    detailsIntent.putExtra("airport_id", item.getId());
    ActivityStack stack = (ActivityStack)getParent();
    stack.push("AirportWallDetailActivity", detailsIntent);
  }
  
}
