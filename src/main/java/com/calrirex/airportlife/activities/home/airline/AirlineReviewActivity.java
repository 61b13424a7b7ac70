/*
 * Lets the user pick a 1 to 5 star rating, type feedback and save both for one airline, while also
 * listing that airline's existing reviews. The airline comes from the AIRLINE_ID_EXTRA int extra.
 * onCreate wires the save button and the five stars to the single onClick handler and starts a
 * background fetch of reviews. A star tap stores its rating in a field that saveReview later sends
 * with the trimmed feedback text. On success the screen closes; on failure a toast shows the
 * service's last error.
 */
package com.calrirex.airportlife.activities.home.airline;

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
import com.calrirex.airportlife.data.Airline;
import com.calrirex.airportlife.data.AirportLifeService;
import com.calrirex.airportlife.data.AirportLifeServiceFactory;
import com.calrirex.airportlife.data.DatabaseFetcher;
import com.calrirex.airportlife.util.FlurryActivity;

import java.util.List;

public class AirlineReviewActivity extends FlurryActivity implements android.view.View.OnClickListener {
    public static final String AIRLINE_ID_EXTRA = "airline_id";
    EditText etFeedback;
    Button btnSave;
    ListView lvReviews;
    Airline airline;
    ArrayAdapter<String> reviewAdapter;
    ImageView[] stars = new ImageView[5];
    /**
     * Stays -1 until a star is tapped; saveReview sends whatever value this holds, so saving
     * without tapping a star sends -1.
     */
    int rating = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.review);

        etFeedback = (EditText)findViewById(R.id.etFeedback);
        btnSave = (Button)findViewById(R.id.btnSave);
        lvReviews = (ListView)findViewById(R.id.lvReviews);
        stars[0] = (ImageView)findViewById(R.id.star1);
        stars[1] = (ImageView)findViewById(R.id.star2);
        stars[2] = (ImageView)findViewById(R.id.star3);
        stars[3] = (ImageView)findViewById(R.id.star4);
        stars[4] = (ImageView)findViewById(R.id.star5);
        // A missing extra falls back to -1, and that -1 is the id passed to the fetcher.
        airline = DatabaseFetcher.fetchAirlineById(getIntent().getIntExtra(AIRLINE_ID_EXTRA, -1));

        btnSave.setOnClickListener(this);
        for(int i = 0; i < 5; i++) {
            // Tags 1 to 5 let onClick tell the stars from the save button and give the rating
            // directly, so tapping the third star sets a rating of 3.
            stars[i].setTag(i + 1);
            stars[i].setOnClickListener(this);
        }
        // Created empty; fetchReviews fills it when the background load finishes.
        reviewAdapter = new ArrayAdapter<String>(this, R.layout.review_comment_cell, R.id.tvReview);
        lvReviews.setAdapter(reviewAdapter);

        fetchReviews();
    }

    private void fetchReviews() {
        AsyncTask<Void, Void, List<String>> fetchReviewTask = new AsyncTask<Void, Void, List<String>>() {

            @Override
            protected List<String> doInBackground(Void... params) {
                return airline.fetchReviews();
            }

            @Override
            protected void onPostExecute(List<String> results) {
                // Clearing first makes each load replace the list instead of adding to it; a null
                // result leaves the list empty.
                reviewAdapter.clear();

                if(results != null) {
                    for(String r: results) {
                        reviewAdapter.add(r);
                    }
                }
            }
        };

        fetchReviewTask.execute();
    }

    private void setRating(int rating) {
        this.rating = rating;
        for(int i = 0; i < 5; i++) {
            if(i < rating) {
                stars[i].setImageResource(R.drawable.star_rating_enabled);
            }
            else {
                stars[i].setImageResource(R.drawable.star_rating_disabled);
            }
        }
    }

    private void saveReview() {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setTitle("Saving...");
        AsyncTask<Void, Void, Boolean> addRatingTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // The rating and the trimmed feedback are read when the task runs; a true result
                // means the review was stored.
                return airline.addReview(rating, etFeedback.getText().toString().trim());
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // The dialog is dismissed on both outcomes, before the screen finishes or the
                // error is shown.
                dialog.dismiss();

                if(result) {
                    finish();
                }
                else {
                    // The error text is read from the service the factory returns, after the
                    // failed call.
                    AirportLifeService service = AirportLifeServiceFactory.createService();
                    Toast.makeText(AirlineReviewActivity.this, "Failed to add feedback: " + service.getLastErrorMessage(), Toast.LENGTH_LONG).show();
                }
            }
        };

        dialog.show();
        addRatingTask.execute();
    }

    @Override
    public void onClick(View v) {
        if(v == btnSave) {
            saveReview();
        }

        // Only the star views were given Integer tags in onCreate, so this check sends star taps
        // to setRating.
        if(v.getTag() instanceof Integer) {
            setRating((Integer)v.getTag());
        }
    }
}
