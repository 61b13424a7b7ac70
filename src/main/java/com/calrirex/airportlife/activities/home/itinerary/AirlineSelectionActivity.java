/*
 * Lets the user pick an airline from a searchable, sectioned list and returns its id as the
 * activity result. onCreate reads recently picked airline codes from a private file, then fetches
 * all airlines on a background task behind a progress dialog. When the list arrives, an
 * AlphabeticalSearchMergeAdapter is built over it, and it calls back into this class for section
 * names, row contents and search matches. Picking a row records its code and returns
 * RESULT_SUCCESS with the airline's id. finish trims the recent codes to five and writes them
 * back.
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
import com.calrirex.airportlife.data.Airline;
import com.calrirex.airportlife.data.DatabaseFetcher;
import com.calrirex.airportlife.util.ActivityUtils;
import com.calrirex.airportlife.util.AlphabeticalSearchMergeAdapter;
import com.calrirex.airportlife.util.FileUtils;
import com.calrirex.airportlife.util.FlurryActivity;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class AirlineSelectionActivity extends FlurryActivity implements AlphabeticalSearchMergeAdapter.Delegate<Airline>, AdapterView.OnItemClickListener{
	/**
	 * The extra key and result code a caller reads after a successful pick.
	 */
	public static final String RESULT_AIRLINE_ID = "airline_id";
	public static final int RESULT_SUCCESS = 100;
	public static final int RESULT_FAILURE = 101;	
	TextView tvTitle;
	ListView lvAirlines;
	AlphabeticalSearchMergeAdapter<Airline> adapter;
	
	File favoritesFile;
	/**
	 * Airline codes picked before, oldest first; favoritesFile stores them between visits.
	 */
	List<String> favorites;
	/** The list's loading dialog and task; onDestroy ends both when the screen goes first */
	ProgressDialog dialog;
	AsyncTask<Void, Void, List<Airline>> loadAirlinesTask;
	
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.header_and_listview);
		
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		lvAirlines = (ListView) findViewById(R.id.lvListView);
	
		loadFavorites();
		loadData();
		
		tvTitle.setText("Select an airline");
		lvAirlines.setOnItemClickListener(this);
	}

	private void loadFavorites(){
		// The directory is named after this class, so this screen's favorites.dat is kept apart
		// from other screens'. An empty LinkedList is the default passed to objectFromFile.
		favoritesFile = new File(getDir(getClass().getName(),0), "favorites.dat");
		favorites = FileUtils.objectFromFile(favoritesFile, new LinkedList<String>());
	}
	
	private void loadData(){
		dialog = new ProgressDialog(this);
		dialog.setTitle("Loading Airlines...");
		
		loadAirlinesTask = new AsyncTask<Void, Void, List<Airline>>() {
			protected List<Airline> doInBackground(Void... params) {
				return DatabaseFetcher.fetchFlightstatsAirlines();
			}
			
			protected void onPostExecute(List<Airline> results) {
				dialog.dismiss();
				// The adapter exists only once results arrive, so it stays null until then. It
				// receives the list view, the search box, and this activity as its delegate.
				adapter = new AlphabeticalSearchMergeAdapter<Airline>(AirlineSelectionActivity.this, 
						lvAirlines, 
						R.layout.airline_listview_cell, 
						results, 
						AirlineSelectionActivity.this, 
						findViewById(R.id.searchBox));
			}
		};
		
		// The dialog is shown before the task starts, so it is up during the whole fetch.
		dialog.show();
		loadAirlinesTask.execute();
	}

	@Override
	protected void onDestroy() {
		// Closed or turned while the list loads: the dialog goes with the screen, and the list
		// is not bound to its views
		dialog.dismiss();
		loadAirlinesTask.cancel(false);
		super.onDestroy();
	}
	
	private void saveFavorites(){
		// Removes from the front, so the five newest codes remain; for example, seven entries lose
		// their first two. A repeated pick is added again and fills a slot too.
		while(favorites.size() > 5)
			favorites.remove(0);
		FileUtils.writeObjectToFile(favoritesFile, favorites);
	}
	
	public String getSection(Airline input) {
		// Recently picked airlines share one section whose name starts with a NUL character, which
		// is lower than any letter in string order. Other airlines are grouped by the upper-cased
		// first letter of their name, and a non-letter start goes under A.
		if(favorites.contains(input.getAirlineCode()))
			return "\0You Recently Selected";
		
		char firstLetter = input.getAirlineName().charAt(0);
		if(!Character.isLetter(firstLetter))
			return "A";
		else
			return Character.toString(Character.toUpperCase(firstLetter));
	}

	public void configureView(View view, Airline input) {
		TextView tvAirlineName = (TextView) view.findViewById(R.id.tvAirlineName);
		TextView tvAirlineCode = (TextView) view.findViewById(R.id.tvAirlineCode);
		tvAirlineName.setText(input.getAirlineName());
		tvAirlineCode.setText(input.getAirlineCode());
		
	}

	public boolean isInFilter(Airline input, CharSequence sequence) {
		String airlineNameLowercase = input.getAirlineName().toLowerCase();
		String airlineCodeLowercase = input.getAirlineCode().toLowerCase();
		String filterLowercase = sequence.toString().toLowerCase();
		// The match is a case-insensitive substring test on code or name; for example, filter "ab"
		// matches code "AB". An empty filter matches every airline.
		return 	airlineCodeLowercase.contains(filterLowercase) ||
				airlineNameLowercase.contains(filterLowercase);
	}

	public void onItemClick(AdapterView<?> listview, View view, int position, long id) {
		Airline item = adapter.getItemByPositionAndId(position, id);
		// A null item leaves the screen open and records nothing.
		if(item != null){
			favorites.add(item.getAirlineCode());
			this.setResult(RESULT_SUCCESS, new Intent().putExtra(RESULT_AIRLINE_ID, item.getId()));
			finish();
		}
		
	}
	
	@Override
	public void onBackPressed() {
		// The back key returns RESULT_CANCELED with no data, and it still goes through finish, so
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
