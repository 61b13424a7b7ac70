/*
 * Lets the user pick an airport from a searchable, sectioned list and returns its id as the
 * activity result. onCreate sets the title and click listener, reads recently picked airport codes
 * from a private file, and fetches all airports on a background task behind a progress dialog. The
 * finished list is wrapped in an AlphabeticalSearchMergeAdapter, which asks this class for
 * sections, row contents and search matches. A pick records the airport code and returns
 * RESULT_SUCCESS with its id. finish keeps only the last five codes and saves them.
 */
package com.calrirex.airportlife.activities.home.itinerary;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.calrirex.airportlife.R;
import com.calrirex.airportlife.data.Airport;
import com.calrirex.airportlife.data.DatabaseFetcher;
import com.calrirex.airportlife.util.ActivityUtils;
import com.calrirex.airportlife.util.AlphabeticalSearchMergeAdapter;
import com.calrirex.airportlife.util.FileUtils;
import com.calrirex.airportlife.util.FlurryActivity;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class AirportSelectionActivity extends FlurryActivity implements AlphabeticalSearchMergeAdapter.Delegate<Airport>, AdapterView.OnItemClickListener{

	/**
	 * The extra key and result code a caller reads after a successful pick.
	 */
	public static final String RESULT_AIRPORT_ID = "airport_id";
	public static final int RESULT_SUCCESS = 100;
	public static final int RESULT_FAILURE = 101;
	
	TextView tvTitle;
	ListView lvAirports;
	AlphabeticalSearchMergeAdapter<Airport> adapter;
	
	File favoritesFile;
	/**
	 * Airport codes picked before, oldest first; favoritesFile stores them between visits.
	 */
	List<String> favorites;
	/** The list's loading dialog and task; onDestroy ends both when the screen goes first */
	ProgressDialog dialog;
	AsyncTask<Void, Void, List<Airport>> fetchAirportsTask;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.header_and_listview);
		
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		lvAirports = (ListView) findViewById(R.id.lvListView);
		
		tvTitle.setText("Select an airport");
		lvAirports.setOnItemClickListener(this);
		
		loadFavorites();
		loadAirports();
	}

	private void loadFavorites(){
		// The directory is named after this class, so this screen's favorites.dat is kept apart
		// from other screens'. An empty LinkedList is the default passed to objectFromFile.
		favoritesFile = new File(getDir(getClass().getName(),0), "favorites.dat");
		favorites = FileUtils.objectFromFile(favoritesFile, new LinkedList<String>());
	}
	
	private void loadAirports(){
		dialog = new ProgressDialog(this);
		dialog.setTitle("Loading airports...");
		
		fetchAirportsTask = new AsyncTask<Void, Void, List<Airport>>() {
			protected List<Airport> doInBackground(Void... params) {
				return DatabaseFetcher.fetchFlightstatsAirports();
			}
			
			protected void onPostExecute(List<Airport> result) {

				dialog.dismiss();
				// The adapter is built only when the fetch completes, so a click handler reading
				// it depends on the list being loaded. It receives the list view, the search box,
				// and this activity as its delegate.
				adapter = new AlphabeticalSearchMergeAdapter<Airport>(AirportSelectionActivity.this, 
						lvAirports, 
						R.layout.airport_listview_cell, 
						result, 
						AirportSelectionActivity.this, 
						findViewById(R.id.searchBox));
			}
			
		};
		
		// The dialog is shown before execute, so it covers the whole fetch.
		dialog.show();
		fetchAirportsTask.execute();
	}

	@Override
	protected void onDestroy() {
		// Closed or turned while the list loads: the dialog goes with the screen, and the list
		// is not bound to its views
		dialog.dismiss();
		fetchAirportsTask.cancel(false);
		super.onDestroy();
	}
	
	private void saveFavorites(){
		// Drops entries from the front until five remain; for example, eight stored codes lose the
		// oldest three. Repeated picks each take a slot.
		while(favorites.size() > 5)
			favorites.remove(0);
		FileUtils.writeObjectToFile(favoritesFile, favorites);
	}

	public void onItemClick(AdapterView<?> listView, View rowView, int position, long id) {
		Airport airport = adapter.getItemByPositionAndId(position, id);
		// A null airport records nothing and keeps the screen open.
		if(airport != null){
			favorites.add(airport.getAirportCode());
			this.setResult(RESULT_SUCCESS, new Intent().putExtra(RESULT_AIRPORT_ID, airport.getId()));
			finish();
		}
	}

	public String getSection(Airport input) {
		// Recently picked airports go into one section whose name begins with a NUL character,
		// below any letter in string order. The rest are grouped under the upper-cased first
		// letter of their name, and names starting with a non-letter fall under A.
		if(favorites.contains(input.getAirportCode()))
			return "\0You Recently Selected";
		
		char firstLetter = input.getAirportName().charAt(0);
		if(!Character.isLetter(firstLetter))
			return "A";
		else
			return Character.toString(Character.toUpperCase(firstLetter));

	}

	public void configureView(View view, Airport input) {
		TextView tvAirportName = (TextView) view.findViewById(R.id.tvAirportName);
		TextView tvAirportCode = (TextView) view.findViewById(R.id.tvAirportCode);
		tvAirportName.setText(input.getAirportName());
		tvAirportCode.setText(input.getAirportCode());
		
		
	}

	public boolean isInFilter(Airport input, CharSequence sequence) {
		String airportNameLowercase = input.getAirportName().toLowerCase();
		String airportCodeLowercase = input.getAirportCode().toLowerCase();
		String airportCityLowercase = input.getCity().toLowerCase();
		String filterLowercase = sequence.toString().toLowerCase();
		// A case-insensitive substring test on code, name or city, so a city fragment finds every
		// airport in it; an empty filter matches all airports.
		return 	airportCodeLowercase.contains(filterLowercase) ||
				airportNameLowercase.contains(filterLowercase) ||
				airportCityLowercase.contains(filterLowercase);
	}

	@Override
	public void onBackPressed() {
		// Back returns RESULT_CANCELED with no data, and it still goes through finish, so
		// favorites are saved.
		this.setResult(Activity.RESULT_CANCELED);
		finish();
		super.onBackPressed();
	}

	@Override
	public void finish() {
		// Both a pick and the back key end here, so the favorites are trimmed and written and the
		// keyboard hidden before closing.
		saveFavorites();
		ActivityUtils.hideKeyboard(this);
		super.finish();
	}
}
