/*
 * Shows the user's itineraries in a list that starts from the offline copy in onCreate and is
 * replaced by the logged-in user's sorted itineraries each time the activity resumes. A footer row
 * opens the add screen, and tapping an itinerary pushes its detail screen onto the parent
 * ActivityStack. The context menu reuses onItemClick to view and onRowDelete to delete. The Edit
 * button switches the adapter's editing mode. onRowDelete deletes in the background behind a
 * progress dialog, then always refreshes the list.
 */
package com.calrirex.airportlife.activities.home;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.stackoverflow.creativecommons.ActivityStack;
import com.calrirex.airportlife.R;
import com.calrirex.airportlife.activities.home.itinerary.AddNewItineraryActivity;
import com.calrirex.airportlife.activities.home.itinerary.ItineraryDetailActivity;
import com.calrirex.airportlife.data.AirportLifeLoginManager;
import com.calrirex.airportlife.data.AirportLifeLoginManagerFactory;
import com.calrirex.airportlife.data.AirportLifeServiceFactory;
import com.calrirex.airportlife.data.DatabaseFetcher;
import com.calrirex.airportlife.data.Itinerary;
import com.calrirex.airportlife.data.User;
import com.calrirex.airportlife.util.EditableListAdapter;
import com.calrirex.airportlife.util.FlurryActivity;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ItineraryListActivity extends FlurryActivity implements View.OnClickListener, EditableListAdapter.Delegate<Itinerary>, AdapterView.OnItemClickListener {

	ListView lvItineraries;
	Button btnEdit;
	EditableListAdapter<Itinerary> adapter;
	/**
	 * Footer row for adding an itinerary; onItemClick compares the tapped view with it to tell the
	 * add row from itinerary rows.
	 */
	View addItineraryView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.itinerary_list);
		
		// Initialize the layout elements
		lvItineraries = (ListView) findViewById(R.id.lvItineraries);
		
		btnEdit = (Button) findViewById(R.id.btnEdit);
		btnEdit.setOnClickListener(this);
		
		// Initialize the list view adapter
		this.adapter = new EditableListAdapter<Itinerary>(this, R.layout.itinerary_listview_cell, R.id.btnDelete, DatabaseFetcher.fetchOfflineItineraries(), this);
		// The footer is added before setAdapter because older ListView versions accept footers
		// only before the adapter is set.
		this.addItineraryView = this.getLayoutInflater().inflate(R.layout.itinerary_add_listview_cell, null);
		lvItineraries.addFooterView(this.addItineraryView);
		lvItineraries.setOnItemClickListener(this);
		// Registering lets a long press reach onCreateContextMenu with an AdapterContextMenuInfo
		// for the pressed row.
		registerForContextMenu(lvItineraries);
		lvItineraries.setAdapter(this.adapter);
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Refreshing on every resume means changes made on the add or detail screens show up on
		// return.
		this.refreshFromServer();
	}

	private void refreshFromServer() {
		// Asynchronously fetch the itineraries from the service provider
		AsyncTask<List<Itinerary>, Void, List<Itinerary>> refreshTask = new AsyncTask<List<Itinerary>, Void, List<Itinerary>>() {

			@Override
			protected List<Itinerary> doInBackground(List<Itinerary>... params) {
				// Runs off the UI thread. With no current user it returns null, which
				// onPostExecute treats as nothing to show, so the offline list stays.
				User currentUser = AirportLifeLoginManagerFactory.createLoginManager().fetchCurrentUser();
				return currentUser == null ? null : currentUser.getItineraries();
			}
			
		    @Override
		    protected void onPostExecute(List<Itinerary> result) {
		    	super.onPostExecute(result);
		    	// No user is logged in, so there is nothing to show
		    	if (result == null) {
		    		return;
		    	}
				// Sorts ascending by name with case-sensitive String.compareTo, so "Zurich" comes
				// before "athens".
				Collections.sort(result, new Comparator<Itinerary>() {
					@Override
					public int compare(Itinerary lhs, Itinerary rhs) {
						return lhs.getName().compareTo(rhs.getName());
					}

				});
				// Clear then addAll replaces the whole list rather than merging, so server
				// deletions disappear too.
				ItineraryListActivity.this.adapter.clear();
				ItineraryListActivity.this.adapter.addAll(result);
				ItineraryListActivity.this.adapter.notifyDataSetChanged();
		    }
		};
		refreshTask.execute();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (v == lvItineraries) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

			// The footer sits at position getCount(), so with 3 itineraries a long press on
			// position 3 (the add row) builds no menu.
			if (info.position < this.adapter.getCount())
			{
				Itinerary itm = adapter.getItem(info.position);
				menu.setHeaderTitle(itm.getName());
				String[] menuItems = getResources().getStringArray(R.array.itinerary_contextmenu_titles);
				for (int i = 0; i < menuItems.length; i++) {
					// Each item's id is its index in the string array, and onContextItemSelected
					// treats id 0 as view and 1 as delete, so the array order must match.
					menu.add(Menu.NONE, i, i, menuItems[i]);
				}
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int menuItemIndex = item.getItemId();
		
		// The null view can never equal addItineraryView, so this always takes the detail path,
		// which is safe because the footer never gets a menu.
		if ( menuItemIndex == 0) {
			// See itinerary
			onItemClick(lvItineraries, null, info.position, info.id);
		}
		
		if (menuItemIndex == 1) {
			// Delete itinerary
			Itinerary itm = adapter.getItem(info.position);
			onRowDelete(itm);
		}
	// True is returned for every item, marking the selection as handled.
	return true;
	}
	
	/* Implementation for OnItemClickListener */
	
	public void onItemClick(AdapterView<?> listView, View view, int row,
			long id) {
		// "Add an itinerary was tapped..."
		if (view == addItineraryView) {
			// The parent must be an ActivityStack; the new screen is pushed onto it instead of
			// started directly, so it stays within the parent's navigation.
			ActivityStack stack = (ActivityStack) this.getParent();
			Intent addItineraryIntent = new Intent(this, AddNewItineraryActivity.class);
			stack.push("AddNewItineraryActivity", addItineraryIntent);
			return;
		}
		
		// Go to the itinerary details view for the chosen itinerary
		Itinerary item = this.adapter.getItem(row);
		
		Intent detailIntent = new Intent(this, ItineraryDetailActivity.class);
		// The detail screen receives only the itinerary's id, under the key "itinerary_id".
		detailIntent.putExtra("itinerary_id", item.getId());
		
		ActivityStack stack = (ActivityStack) this.getParent();
		stack.push("ItineraryDetailActivity", detailIntent);
	}
	
	/* Implementation for OnClickListener */
	
	public void onClick(View view) {
		if (view == btnEdit) {
			// The editing state is kept only in the button's label: the Edit label means editing
			// is off, and pressing switches both label and mode.
			if (btnEdit.getText().equals(this.getString(R.string.edit_title))) {
				btnEdit.setText(R.string.done_title);
				adapter.setEditing(true);
			}
			else {
				btnEdit.setText(R.string.edit_title);
				adapter.setEditing(false);
			}
		}
	}
	
	public void configureView(View view, final Itinerary item) {
		TextView itineraryTitle = (TextView) view.findViewById(R.id.tvItineraryName);
		itineraryTitle.setText(item.getName());
	}
	
	public void onRowDelete(final Itinerary item) {
		// The dialog is shown on the parent activity, which hosts this screen.
		final ProgressDialog progress = ProgressDialog.show(this.getParent(), "Deleting...", null);
		
		AsyncTask<Void, Void, Boolean> deleteTask = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				AirportLifeLoginManager loginMgr = AirportLifeLoginManagerFactory.createLoginManager();
				return loginMgr.fetchCurrentUser().deleteItinerary(item);
			}
			
		    @Override
		    protected void onPostExecute(Boolean result) {
		    	progress.dismiss();
		    	
		    	// The list is refreshed whether or not the delete succeeded, so it shows the
		    	// server's state. On failure, a toast adds the service's last error message.
		    	ItineraryListActivity.this.refreshFromServer();
		    	if (!result) { 
		    		Toast.makeText(ItineraryListActivity.this.getParent(), "Failed to delete itinerary: " + AirportLifeServiceFactory.createService().getLastErrorMessage(), Toast.LENGTH_LONG).show();
			      }

		    }
		};
		deleteTask.execute();
	}
}
