/*
 * Lets a user rate and comment on one tenant inside a terminal of an airport. onCreate resolves
 * the tenant from three intent extras in turn: airport, then terminal within it, then tenant
 * within that terminal. fetchReviews reloads the terminal's tenants in the background to get the
 * tenant's current reviews. saveReview posts the rating and comment through the tenant. On success
 * this screen pops itself off the hosting ActivityStack; on failure it shows a toast.
 */
package com.calrirex.airportlife.activities.home.airport;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.stackoverflow.creativecommons.ActivityStack;
import com.calrirex.airportlife.R;
import com.calrirex.airportlife.data.Airport;
import com.calrirex.airportlife.data.AirportLifeService;
import com.calrirex.airportlife.data.AirportLifeServiceFactory;
import com.calrirex.airportlife.data.DatabaseFetcher;
import com.calrirex.airportlife.util.FlurryActivity;

import java.util.List;

public class TenantReviewActivity extends FlurryActivity implements
		View.OnClickListener {

	public static final String AIRPORT_ID_EXTRA = "airport_id";
	public static final String TERMINAL_ID_EXTRA = "terminal_id";
	public static final String TENANT_ID_EXTRA = "tenant_id";
	EditText etFeedback;
	Button btnSave;
	ListView lvReviews;
	ImageView[] stars = new ImageView[5];
	/**
	 * Stays -1 until a star is tapped; saveReview sends whatever value it holds.
	 */
	int rating = -1;

	Airport airport;
	Airport.Terminal terminal;
	/**
	 * Reassigned by fetchReviews from the reloaded tenant list, so a later saveReview posts
	 * through that fresh object.
	 */
	Airport.Terminal.Tenant tenant;

	ArrayAdapter<String> reviewAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.review);

		etFeedback = (EditText) findViewById(R.id.etFeedback);
		btnSave = (Button) findViewById(R.id.btnSave);
		lvReviews = (ListView) findViewById(R.id.lvReviews);
		stars[0] = (ImageView) findViewById(R.id.star1);
		stars[1] = (ImageView) findViewById(R.id.star2);
		stars[2] = (ImageView) findViewById(R.id.star3);
		stars[3] = (ImageView) findViewById(R.id.star4);
		stars[4] = (ImageView) findViewById(R.id.star5);

		airport = DatabaseFetcher.fetchAirportById(getIntent().getIntExtra(
				AIRPORT_ID_EXTRA, -1));
		// Each lookup depends on the one before it, so the airport must resolve before the
		// terminal, and the terminal before the tenant.
		terminal = airport.getTerminalById(getIntent().getIntExtra(
				TERMINAL_ID_EXTRA, -1));
		tenant = terminal.getTenantById(getIntent().getIntExtra(TENANT_ID_EXTRA,
				-1));

		btnSave.setOnClickListener(this);

		for (int i = 0; i < 5; i++) {
			// Star values 1..5 are kept in the tags so onClick can tell stars from the save button
			// and pass the value straight to setRating.
			stars[i].setTag(i + 1);
			stars[i].setOnClickListener(this);
		}

		reviewAdapter = new ArrayAdapter<String>(this,
				R.layout.review_comment_cell, R.id.tvReview);
		lvReviews.setAdapter(reviewAdapter);

		fetchReviews();
	}

	private void fetchReviews() {
		AsyncTask<Void, Void, List<String>> fetchReviewTask = new AsyncTask<Void, Void, List<String>>() {

			@Override
			protected List<String> doInBackground(Void... params) {

				// clear the cached tenants so the tenant is looked up again
				terminal.setTenants(null);
				// The lookup runs again by the old tenant's id, after the cached tenants are
				// dropped.
				tenant = terminal.getTenantById(tenant.getId());

				return tenant.getReviews();
			}

			protected void onPostExecute(List<String> result) {
				// Clearing first makes a refetch replace the list; a null result leaves it empty.
				reviewAdapter.clear();
				if (result != null) {
					for (String s : result)
						reviewAdapter.add(s);
				}
			};
		};

		fetchReviewTask.execute();
	}

	private void setRating(int newRating) {
		this.rating = newRating;

		for (int i = 0; i < 5; i++) {
			if (i < newRating)
				stars[i].setImageResource(R.drawable.star_rating_enabled);
			else
				stars[i].setImageResource(R.drawable.star_rating_disabled);
		}
	}

	private void saveReview() {
		// The dialog and the failure toast both use the hosting parent activity as their context,
		// not this activity.
		final ProgressDialog progressDialog = new ProgressDialog(getParent());
		progressDialog.setTitle("Saving...");

		AsyncTask<Void, Void, Boolean> addRatingTask = new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				// Posts through the tenant object, using the rating and trimmed comment as they
				// stand when the task runs.
				return tenant.addReview(rating, etFeedback.getText()
						.toString().trim());
			}

			protected void onPostExecute(Boolean result) {
				progressDialog.dismiss();
				if (result) {
					// Leaves by popping the ActivityStack rather than calling finish, since the
					// screen lives inside that stack.
					ActivityStack as = (ActivityStack) getParent();
					as.pop(); // leave the review screen
				} else {
					AirportLifeService alService = AirportLifeServiceFactory
							.createService();
					Toast.makeText(
							getParent(),
							"Failed to add feedback: "
									+ alService.getLastErrorMessage(),
							Toast.LENGTH_LONG).show();
				}
			};
		};

		progressDialog.show();
		addRatingTask.execute();

	}

	@Override
	public void onClick(View v) {

		if (v == btnSave)
			saveReview();

		if (v.getTag() instanceof Integer)
			setRating((Integer) v.getTag());
	}
}
