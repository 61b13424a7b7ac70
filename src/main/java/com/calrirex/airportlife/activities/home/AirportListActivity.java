/*
 * Lists the airports fetched from the database in a searchable list grouped by first letter, and
 * pushes the chosen airport's details screen onto the parent activity stack. The
 * AlphabeticalSearchMergeAdapter built in onCreate takes this activity as its delegate, so
 * getSection, configureView and isInFilter decide grouping, cell text and search matches.
 * onItemClick then asks the adapter which airport a tap refers to.
 */
package com.calrirex.airportlife.activities.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.stackoverflow.creativecommons.ActivityStack;
import com.calrirex.airportlife.R;
import com.calrirex.airportlife.activities.home.airport.AirportDetailsActivity;
import com.calrirex.airportlife.data.Airport;
import com.calrirex.airportlife.data.DatabaseFetcher;
import com.calrirex.airportlife.util.AlphabeticalSearchMergeAdapter;
import com.calrirex.airportlife.util.FlurryActivity;

import java.util.List;

/**
 * Activity that shows a list of airports
 *
 */
public class AirportListActivity extends FlurryActivity implements AdapterView.OnItemClickListener,
    AlphabeticalSearchMergeAdapter.Delegate<Airport> {
  /** List view containing airports */
  ListView airportList;
  /** List of airports */
  List<Airport> airports;
  /** Header view */
  TextView headerView;
  
  /** Adapter */
  AlphabeticalSearchMergeAdapter<Airport> adapter = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.header_and_listview);
    
    airportList = (ListView)findViewById(R.id.lvListView);
    headerView = (TextView)findViewById(R.id.tvTitle);
    airports = DatabaseFetcher.fetchAirports();
    
    // Built after airports is loaded, because it receives that list together with the list view,
    // the cell layout, this activity as delegate and the search box view.
    adapter = new AlphabeticalSearchMergeAdapter<Airport>(this, airportList, R.layout.airport_listview_cell, airports, this, 
        findViewById(R.id.searchBox));
    
    airportList.setOnItemClickListener(this);
    headerView.setText("Select An Airport");
  }

  /*
   * (non-Javadoc)
   * @see com.calrirex.airportlife.util.AlphabeticalSearchMergeAdapter.Delegate#getSection(java.lang.Object)
   */
  @Override
  public String getSection(Airport input) {
    // Uses the upper-cased first letter of the airport name, so "heathrow" gives "H"; a leading
    // digit or symbol falls into "A".
    char sectionChar = input.getAirportName().charAt(0);
    if (Character.isLetter(sectionChar)) {
      return Character.toString(Character.toUpperCase(sectionChar));
    } else {
      return "A"; // just return a section whose name doesn't mean anything
    }
  }

  /*
   * (non-Javadoc)
   * @see com.calrirex.airportlife.util.AlphabeticalSearchMergeAdapter.Delegate#configureView(android.view.View, java.lang.Object)
   */
  @Override
  public void configureView(View view, Airport input) {
    TextView name = (TextView)view.findViewById(R.id.tvAirportName);
    TextView code = (TextView)view.findViewById(R.id.tvAirportCode);
    name.setText(input.getAirportName());
    code.setText(input.getAirportCode());
  }

  /*
   * (non-Javadoc)
   * @see com.calrirex.airportlife.util.AlphabeticalSearchMergeAdapter.Delegate#isInFilter(java.lang.Object, java.lang.CharSequence)
   */
  @Override
  public boolean isInFilter(Airport input, CharSequence filter) {
    // Search matches airport name, airport code, or city
    String airportName = input.getAirportName().toLowerCase();
    String airportCode = input.getAirportCode().toLowerCase();
    String airportCity = input.getCity().toLowerCase();
    String filterText = filter.toString().toLowerCase();
    
    // All three fields and the filter are lower-cased first, so "lon" matches the city "London";
    // an empty filter matches every airport.
    return airportCode.contains(filterText) || airportName.contains(filterText) || airportCity.contains(filterText);
  }
  
  /*
   * (non-Javadoc)
   * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
   */
  @Override
  public void onItemClick(AdapterView<?> listView, View child, int position, long id) {
    adapter.hideKeyboard();
    // The item comes from the adapter rather than from airports by position, as the shown rows may
    // be filtered.
    Airport selectedAirport = adapter.getItemByPositionAndId(position, id);
    
    Intent details = new Intent(this, AirportDetailsActivity.class);
    // The details screen gets the id under the "airport_id" extra, whereas the airline list sends
    // its id as the action.
    details.putExtra("airport_id", selectedAirport.getId());
    // The parent must be an ActivityStack, and the new screen is pushed under the name
    // "AirportDetailsActivity".
    ActivityStack activityStack = (ActivityStack)getParent();
    activityStack.push("AirportDetailsActivity", details);
  }
  
}
