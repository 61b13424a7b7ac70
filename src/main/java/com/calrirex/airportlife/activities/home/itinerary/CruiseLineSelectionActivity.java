/*
 * Shows a searchable, letter-sectioned list of cruise line names fetched from the database and
 * returns the tapped name to the caller. onCreate hands the names, row layout, list view and
 * search box to AlphabeticalSearchMergeAdapter, with this activity as its delegate for section
 * keys, row binding and filtering. A tap maps the position back to a name, sends it back under
 * LINE_NAME_EXTRA with RESULT_OK and closes the screen.
 */
package com.calrirex.airportlife.activities.home.itinerary;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.calrirex.airportlife.R;
import com.calrirex.airportlife.data.DatabaseFetcher;
import com.calrirex.airportlife.util.AlphabeticalSearchMergeAdapter;
import com.calrirex.airportlife.util.FlurryActivity;

import java.util.List;

public class CruiseLineSelectionActivity extends FlurryActivity implements AlphabeticalSearchMergeAdapter.Delegate<String>, AdapterView.OnItemClickListener  {
	public static final String LINE_NAME_EXTRA = "line_name";
	
	AlphabeticalSearchMergeAdapter<String> adapter;
	TextView tvTitle;
	ListView lvItems;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.header_and_listview);
		
		tvTitle = (TextView)this.findViewById(R.id.tvTitle);
		lvItems = (ListView)this.findViewById(R.id.lvListView);
		
		List<String> cruiseLines = DatabaseFetcher.fetchCruiseLines();
		adapter = new AlphabeticalSearchMergeAdapter<String>(this, lvItems, R.layout.airline_listview_cell, cruiseLines, this, this.findViewById(R.id.searchBox));
		
		tvTitle.setText("Select a cruise line");		
		lvItems.setOnItemClickListener(this);
	}

	/***********************************************************************************/
	/** AlphabeticalSearchMergeAdapter.Delegate implementation                        **/
	/***********************************************************************************/
	public String getSection(String item) {
		// The section key is the first character upper-cased, so "carnival" and "Celebrity" both
		// land under "C".
		return "" + Character.toUpperCase(item.charAt(0));
	}

	
	public void configureView(View view, String item) {
		TextView tvAirlineName = (TextView)view.findViewById(R.id.tvAirlineName);
		TextView tvAirlineCode = (TextView)view.findViewById(R.id.tvAirlineCode);

		tvAirlineName.setText(item);
		// The reused airline row's code text is set to null, leaving only the name visible in each
		// cruise line row.
		tvAirlineCode.setText(null);
		
	}

	public boolean isInFilter(String item, CharSequence filter) {
		// Case-insensitive substring match: the filter "CEL" keeps "Celebrity Cruises" and "Excel
		// Line" alike.
		return item.toLowerCase().contains(filter.toString().toLowerCase());
	}
	/***********************************************************************************/
	/** OnItemClickListener implementation                                            **/
	/***********************************************************************************/
	public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
		// A null result from the adapter leaves the activity open with no result set.
		String line = adapter.getItemByPositionAndId(position, id);
		if (line != null) {
			setResult(RESULT_OK, new Intent().putExtra(LINE_NAME_EXTRA, line));
			finish();
		}

	}
}
