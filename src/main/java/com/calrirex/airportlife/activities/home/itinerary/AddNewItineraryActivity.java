/*
 * Creates a new itinerary for the logged-in user from a typed name. Save hides the keyboard, then
 * adds the itinerary on a background task behind a progress dialog that cannot be cancelled. On
 * success the parent ActivityStack replaces this screen with ItineraryDetailActivity for the new
 * itinerary's id. On failure a toast shows the service's last error.
 */
package com.calrirex.airportlife.activities.home.itinerary;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.stackoverflow.creativecommons.ActivityStack;
import com.calrirex.airportlife.R;
import com.calrirex.airportlife.data.AirportLifeLoginManager;
import com.calrirex.airportlife.data.AirportLifeLoginManagerFactory;
import com.calrirex.airportlife.data.AirportLifeServiceFactory;
import com.calrirex.airportlife.data.Itinerary;
import com.calrirex.airportlife.util.ActivityUtils;
import com.calrirex.airportlife.util.FlurryActivity;

public class AddNewItineraryActivity extends FlurryActivity implements View.OnClickListener, TextView.OnEditorActionListener {
	
	Button btnSave;
	EditText etItineraryName;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.itinerary_add_new);
		
		etItineraryName = (EditText)findViewById(R.id.etItineraryName);
		btnSave = (Button)findViewById(R.id.btnSave);
		
		etItineraryName.setOnEditorActionListener(this);
		btnSave.setOnClickListener(this);
	}
	
	private void saveItinerary() {
		final ProgressDialog progress = ProgressDialog.show(getParent(), "Saving...", null);
		// Cannot be cancelled, so Save cannot start a second add until onPostExecute dismisses the
		// dialog.
		progress.setCancelable(false);
		
		AsyncTask<Void, Void, Itinerary> saveItineraryTask = new AsyncTask<Void, Void, Itinerary>() {
			@Override
			protected Itinerary doInBackground(Void... params) {
				AirportLifeLoginManager loginMgr = AirportLifeLoginManagerFactory.createLoginManager();
				// The name is passed as typed, and a null itinerary from addItinerary counts as
				// failure in onPostExecute.
				return loginMgr.fetchCurrentUser().addItinerary(etItineraryName.getText().toString());
			}
			
			@Override
			protected void onPostExecute(Itinerary result) {
				progress.dismiss();
				if (result == null) {
					Toast.makeText(getParent(), "Failed to save itinerary: " + AirportLifeServiceFactory.createService().getLastErrorMessage(), Toast.LENGTH_LONG).show();
				} else {	
					ActivityStack stack = (ActivityStack)getParent();
					Intent itineraryDetailIntent = new Intent(AddNewItineraryActivity.this, ItineraryDetailActivity.class);
					// The new itinerary's id goes to the detail screen, and popAndReplace is given
					// that screen's simple class name and intent in place of this one.
					itineraryDetailIntent.putExtra("itinerary_id", result.getId());
					stack.popAndReplace(ItineraryDetailActivity.class.getSimpleName(), itineraryDetailIntent);	
				}
			}	
		};
		
		saveItineraryTask.execute();
	}
	
	@Override
	public void onClick(View v) {
		if (v == btnSave) {
			// The keyboard is hidden before the progress dialog appears.
			ActivityUtils.hideKeyboard(this);
			saveItinerary();
		}
		
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		
		// Done or Enter only closes the keyboard and does not save; the user still has to press
		// Save.
		if ((actionId == EditorInfo.IME_ACTION_DONE) ||
			(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
			ActivityUtils.hideKeyboard(this);
			handled = true;
		}
		
		return handled;
	}

}
