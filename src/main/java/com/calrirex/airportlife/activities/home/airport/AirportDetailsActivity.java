/*
 * Shows one airport's name, code, location, website and star rating, and lists its terminals for
 * opening either a terminal map or a tenant list. onCreate loads the airport named by the
 * AIRPORT_ID extra, fills the terminal adapter and wires the buttons. onResume reloads the rating
 * in the background. The Maps/Tenants toggle set in onClick decides which screen onItemClick
 * opens. Weather, map and tenant screens are pushed onto the parent ActivityStack, while the login
 * and review screens are started as normal activities.
 */
package com.calrirex.airportlife.activities.home.airport;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.stackoverflow.creativecommons.ActivityStack;
import com.calrirex.airportlife.R;
import com.calrirex.airportlife.activities.login.LoginActivity;
import com.calrirex.airportlife.data.Airport;
import com.calrirex.airportlife.data.AirportLifeLoginManager;
import com.calrirex.airportlife.data.AirportLifeLoginManagerFactory;
import com.calrirex.airportlife.data.DatabaseFetcher;
import com.calrirex.airportlife.util.FlurryActivity;

import java.util.Collection;

public class AirportDetailsActivity extends FlurryActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	/**
	 * Loaded once in onCreate and read by every later handler, so each click and rating load goes
	 * through this same airport.
	 */
	Airport airport;
	TextView airportTitle;
	TextView airportDetails;
	TextView airportLocation;
	Button btnWeather;
	Button btnMaps;
	Button btnTenants;
	Button btnReview;
	TextView airportWebsite;
	/**
	 * Five star views, indexed 0..4, whose images show the rating fetched in loadRating.
	 */
	ImageView[] stars = new ImageView[5];
	/**
	 * The same "airport_id" key that AirportReviewActivity reads, so the review screen receives
	 * the airport this screen was opened for.
	 */
	public static final String AIRPORT_ID = "airport_id";
	ListView mapsAndTenantsList;
	MapsAndTennantsAdapter adapter;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.airport_details);
		airportTitle = (TextView) findViewById(R.id.tvTitle);
		airportDetails = (TextView) findViewById(R.id.tvAirportName);
		airportLocation = (TextView) findViewById(R.id.tvAirportLocation);
		airportWebsite = (TextView) findViewById(R.id.tvWebsiteValue);
		btnWeather = (Button) findViewById(R.id.btnWeather);
		btnMaps = (Button) findViewById(R.id.btnMaps);
		btnTenants = (Button) findViewById(R.id.btnTenants);
		btnReview = (Button) findViewById(R.id.btnReview);
		stars[0] = (ImageView) findViewById(R.id.star1);
		stars[1] = (ImageView) findViewById(R.id.star2);
		stars[2] = (ImageView) findViewById(R.id.star3);
		stars[3] = (ImageView) findViewById(R.id.star4);
		stars[4] = (ImageView) findViewById(R.id.star5);
		mapsAndTenantsList = (ListView) findViewById(R.id.lvMapsAndTenants);

		adapter = new MapsAndTennantsAdapter(this);
		mapsAndTenantsList.setAdapter(adapter);
		mapsAndTenantsList.setOnItemClickListener(this);

		// Falls back to -1 when the intent carries no id; the result of the lookup is used without
		// a null check.
		int ariportId = getIntent().getIntExtra(AIRPORT_ID, -1);
		this.airport = DatabaseFetcher.fetchAirportById(ariportId);

		adapter.addAll(airport.getTerminals());

		// if no maps for airport hide
		if (adapter.getCount() == 1 && adapter.getItem(0).getMap() == null)
			((View) mapsAndTenantsList.getParent()).setVisibility(View.GONE);

		airportTitle.setText(airport.getAirportName());
		airportDetails.setText(airport.getAirportName() + " - "
				+ airport.getAirportCode());
		airportLocation.setText(airport.getCity() + ", "
				+ airport.getStateCode() + ", " + airport.getCountry());
		airportWebsite.setText(airport.getWebsite());

		btnWeather.setOnClickListener(this);
		btnMaps.setOnClickListener(this);
		btnTenants.setOnClickListener(this);
		btnReview.setOnClickListener(this);

		// Maps starts selected, so a terminal tap opens its map until the Tenants button is
		// pressed.
		btnMaps.setSelected(true);
		btnTenants.setSelected(false);
	}

	/**
	 * Fetches the rating off the UI thread and lights that many stars; for a result of 3, stars 0
	 * to 2 become enabled and stars 3 and 4 disabled.
	 */
	private void loadRating() {
		AsyncTask<Void, Void, Integer> loadTask = new AsyncTask<Void, Void, Integer>() {

			@Override
			protected Integer doInBackground(Void... params) {
				return airport.fetchRating();
			}

			@Override
			protected void onPostExecute(Integer result) {
				for (int i = 0; i < 5; i++) {
					if (i < result)
						stars[i].setImageResource(R.drawable.star_rating_enabled);
					else
						stars[i].setImageResource(R.drawable.star_rating_disabled);
				}
			}
		};

		loadTask.execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the stars are fetched again whenever this screen returns to the
		// front, for example after the review screen finishes.
		loadRating();
	}

	@Override
	public void onClick(View v) {

		// Makes Maps and Tenants act as a two-way toggle: both are cleared and only the tapped one
		// is selected, which onItemClick then reads.
		if (v == btnMaps || v == btnTenants) {
			btnMaps.setSelected(false);
			btnTenants.setSelected(false);

			v.setSelected(true);
		}

		if (v == btnWeather) {
			Intent intent = new Intent(this, WeatherDetailActivity.class);
			// The airport id travels as the intent action string rather than as an extra.
			intent.setAction(Integer.toString(airport.getId()));

			// Relies on this activity being hosted inside an ActivityStack parent; the cast fails
			// otherwise.
			ActivityStack as = (ActivityStack) getParent();
			as.push("WeatherDetailActivity", intent);
		}

		if (v == btnReview) {

			AirportLifeLoginManager alLoginManager = AirportLifeLoginManagerFactory
					.createLoginManager();

			// Reviewing requires a login, so logged-out users are sent to the login screen first.
			if (!alLoginManager.isLoggedIn()) {
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
			} else {
				Intent intent = new Intent(this, AirportReviewActivity.class);
				intent.putExtra(AIRPORT_ID, airport.getId());
				startActivity(intent);
			}
		}
	}

	private static class MapsAndTennantsAdapter extends
			ArrayAdapter<Airport.Terminal> {

		private static final int LAYOUT_ID = R.layout.airport_terminal_cell;

		public MapsAndTennantsAdapter(Context context) {
			// Resource id 0 is passed because getView inflates its own cell layout instead of
			// relying on ArrayAdapter's default view.
			super(context, 0);
		}

		@Override
		public void addAll(Collection<? extends Airport.Terminal> collection) {
			// Adds terminals one at a time through add(), so each is appended after any items
			// already present.
			for (Airport.Terminal r : collection) {
				add(r);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Reuses a recycled row when the list offers one and inflates a new cell only when it
			// doesn't.
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(LAYOUT_ID, null);
			}

			Airport.Terminal t = getItem(position);

			((TextView) v.findViewById(R.id.tvTerminalName)).setText(t
					.getName());

			return v;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Airport.Terminal t = adapter.getItem(position);

		if (t != null) {
			// The current toggle state picks the destination: map viewer if Maps is selected,
			// tenant list otherwise.
			if (btnMaps.isSelected()) {
				// launch view map activity
				Intent intent = new Intent(this, ViewMapActivity.class);
				intent.putExtra(ViewMapActivity.AIRPORT_ID_EXTRA,
						airport.getId());
				intent.putExtra(ViewMapActivity.TERMINAL_ID_EXTRA, t.getId());
				ActivityStack as = (ActivityStack) getParent();
				as.push("ViewMapActivity", intent);
			} else {
				// launch view tenant activity
				Intent intent = new Intent(this, ViewTenantsActivity.class);
				intent.putExtra("airport_id", airport.getId());
				intent.putExtra("terminal_id", t.getId());
				ActivityStack as = (ActivityStack) getParent();
				as.push("ViewTenantsActivty", intent);
			}
		}
	}
}
