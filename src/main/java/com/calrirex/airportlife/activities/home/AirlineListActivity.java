/*
 * Shows the airlines fetched from the database in a searchable list grouped by first letter, and
 * opens the chosen airline's details through the parent activity stack. The
 * AlphabeticalSearchMergeAdapter built in onCreate takes this activity as its delegate, so
 * getSection, configureView and isInFilter decide grouping, cell text and search matches.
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
import com.calrirex.airportlife.activities.home.airline.AirlineDetailsActivity;
import com.calrirex.airportlife.data.Airline;
import com.calrirex.airportlife.data.DatabaseFetcher;
import com.calrirex.airportlife.util.AlphabeticalSearchMergeAdapter;
import com.calrirex.airportlife.util.FlurryActivity;

import java.util.List;

/**
 * Activity that shows the list of airlines available
 *
 */
public class AirlineListActivity extends FlurryActivity implements AdapterView.OnItemClickListener,
    AlphabeticalSearchMergeAdapter.Delegate<Airline> {

  /** List view that shows the airlines */
  ListView airlineList;
  
  /** List of airlines */
  List<Airline> airlines;
  /** Title view for this activity */
  TextView headerView;

  /**
   * Created in onCreate, and both onItemClick and onDestroy use it, so they rely on onCreate
   * having run.
   */
  AlphabeticalSearchMergeAdapter<Airline> adapter = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // Set up the UI
    setContentView(R.layout.header_and_listview);
    
    TextView title = (TextView)findViewById(R.id.tvTitle);
    title.setText("Select An Airline");
    
    airlineList = (ListView)findViewById(R.id.lvListView);
    airlines = DatabaseFetcher.fetchAirlines();
    // Receives the list view, the cell layout, the airlines, this activity as delegate and the
    // search box view.
    adapter = new AlphabeticalSearchMergeAdapter<Airline>(this, airlineList, R.layout.airline_listview_cell, airlines, this, 
        findViewById(R.id.searchBox));

    airlineList.setOnItemClickListener(this);
    
  }
  
  /*
   * (non-Javadoc)
   * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
   */
  @Override
  public void onItemClick(AdapterView<?> listView, View child, int position, long id) {
    adapter.hideKeyboard();
    // Asks the adapter which airline the tap refers to instead of indexing airlines directly; on a
    // null result nothing is pushed.
    Airline selectedAirline = adapter.getItemByPositionAndId(position, id);
    if (selectedAirline != null) {
      Intent push = new Intent(this, AirlineDetailsActivity.class);
      // The airline id travels as the intent's action text, so id 42 becomes "42".
      push.setAction(Integer.toString(selectedAirline.getId().intValue()));
      // This activity must be hosted in an ActivityStack parent, or the cast fails.
      ActivityStack stack = (ActivityStack)getParent();
      stack.push("AirlineDetailsActivity", push);
      
    }
  }
  
  @Override
  public String getSection(Airline input) {
    // Groups by the upper-cased first character, so "delta" gives "D"; a name that starts with a
    // digit or symbol, such as "1Time", is grouped under "A".
    char sectionChar = input.getAirlineName().charAt(0);
    if (Character.isLetter(sectionChar)) {
      return Character.toString(Character.toUpperCase(sectionChar));
    } else {
      return "A"; // just return a section whose name doesn't mean anything
    }
  }

  @Override
  public void configureView(View view, Airline input) {
    TextView name = (TextView)view.findViewById(R.id.tvAirlineName);
    TextView code = (TextView)view.findViewById(R.id.tvAirlineCode);
    
    name.setText(input.getAirlineName());
    code.setText(input.getAirlineCode());
  }

  @Override
  public boolean isInFilter(Airline input, CharSequence filter) {
    // Search matches airline name or airline code
    String airlineName = input.getAirlineName().toLowerCase();
    String airlineCode = input.getAirlineCode().toLowerCase();
    String filterText = filter.toString().toLowerCase();
    
    // The match is a case-insensitive substring test, so filter "DL" matches code "dl"; an empty
    // filter matches every airline.
    return airlineCode.contains(filterText) || airlineName.contains(filterText);
    
  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Closes the search box's soft keyboard as the screen goes away.
    adapter.hideKeyboard();
  }

}
