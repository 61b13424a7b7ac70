/*
 * Lets a signed-in user rate an airport from one to five stars, add a comment, and see earlier
 * reviews. onCreate loads the airport from the AIRPORT_ID_EXTRA id, tags each star with its value
 * and starts the background review fetch. Star taps update the shared rating field, and saveReview
 * sends it with the trimmed comment text. The screen closes on success and shows the service's
 * last error message on failure.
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

import com.calrirex.airportlife.R;
import com.calrirex.airportlife.data.Airport;
import com.calrirex.airportlife.data.AirportLifeService;
import com.calrirex.airportlife.data.AirportLifeServiceFactory;
import com.calrirex.airportlife.data.DatabaseFetcher;
import com.calrirex.airportlife.util.FlurryActivity;

import java.util.List;

public class AirportReviewActivity extends FlurryActivity implements
		View.OnClickListener {

	public static final String AIRPORT_ID_EXTRA = "airport_id";
	EditText etFeedback;
	Button btnSave;
	ListView lvReviews;
	ImageView[] stars = new ImageView[5];
	/**
	 * Stays -1 until a star is tapped and is sent as-is by saveReview.
	 */
	int rating = -1;

	Airport airport;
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
		btnSave.setOnClickListener(this);

		for (int i = 0; i < 5; i++) {
			// Tags hold 1..5, so onClick can tell a star from the save button by the Integer tag
			// and use it directly as the rating.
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
				return airport.fetchReviews();
			}

			protected void onPostExecute(List<String> result) {

				// Clears before adding so a refetch replaces the list instead of appending to it;
				// a null result leaves the list empty.
				reviewAdapter.clear();
				if (result != null) {
					for (String s : result)
						reviewAdapter.add(s);
				}
			};
		};

		fetchReviewTask.execute();
	}

	/**
	 * Stores the rating and lights the first newRating stars; tapping the fourth star (tag 4)
	 * lights stars 0 to 3 and dims star 4.
	 */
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
		// Shown just before the task starts and dismissed in onPostExecute, covering the whole
		// save.
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("Saving...");

		AsyncTask<Void, Void, Boolean> addRatingTask = new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				// Reads the rating field and comment text on the background thread at the moment
				// the task runs.
				return airport.addReview(rating, etFeedback.getText()
						.toString().trim());
			}

			protected void onPostExecute(Boolean result) {
				progressDialog.dismiss();
				if (result)
					finish();
				else {
					// On failure the error text comes from the service's last error, not from the
					// task's result.
					AirportLifeService alService = AirportLifeServiceFactory
							.createService();
					Toast.makeText(
							AirportReviewActivity.this,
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
