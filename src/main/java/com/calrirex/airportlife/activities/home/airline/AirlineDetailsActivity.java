/*
 * Shows one airline's contact numbers, website, a list of policy titles and its star rating, and
 * sends taps on to other screens. onCreate loads the airline from the id carried in the launching
 * Intent's action string. It fills the text views once and builds the policy list below a header
 * row. onResume fetches the rating again on a background task each time the screen returns and
 * repaints the five stars. A tapped policy row pushes PolicyDetailActivity onto the parent
 * ActivityStack with the airline id and the row's policy index. The review button opens either
 * login or AirlineReviewActivity, depending on login state.
 */
package com.calrirex.airportlife.activities.home.airline;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.stackoverflow.creativecommons.ActivityStack;
import com.calrirex.airportlife.R;
import com.calrirex.airportlife.activities.login.LoginActivity;
import com.calrirex.airportlife.data.Airline;
import com.calrirex.airportlife.data.AirportLifeLoginManager;
import com.calrirex.airportlife.data.AirportLifeLoginManagerFactory;
import com.calrirex.airportlife.data.DatabaseFetcher;
import com.calrirex.airportlife.util.FlurryActivity;

public class AirlineDetailsActivity extends FlurryActivity
        implements AdapterView.OnItemClickListener, android.view.View.OnClickListener {
    /**
     * Loaded once in onCreate, then read by the rating task and by both click handlers for the
     * airline id.
     */
    Airline airline;
    Airline.Details airlineDetails;
    TextView airlineTitle;
    TextView reservationPhone;
    TextView flightInfoPhone;
    TextView baggagePhone;
    TextView customerPhone;
    TextView websiteURL;
    ListView airlinePolicies;
    Button btnReview;
    /**
     * The five star images in display order; index i is shown filled when the rating is greater
     * than i.
     */
    ImageView[] stars = new ImageView[5];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.airline_details);

        // The airline id arrives as the Intent action rather than as an extra, so the action must
        // be a decimal integer string or parseInt throws NumberFormatException.
        int airlineId = Integer.parseInt(getIntent().getAction());
        airline = DatabaseFetcher.fetchAirlineById(airlineId);
        airlineDetails = airline.getDetails();

        airlineTitle = (TextView)findViewById(R.id.tvTitle);
        reservationPhone = (TextView)findViewById(R.id.tvReservationPhone);
        flightInfoPhone = (TextView)findViewById(R.id.tvFlightInfoPhone);
        baggagePhone = (TextView)findViewById(R.id.tvBaggagePhone);
        customerPhone = (TextView)findViewById(R.id.tvCustomerPhone);
        websiteURL = (TextView)findViewById(R.id.tvWebsiteURL);
        airlinePolicies = (ListView)findViewById(R.id.lvAirlinePolicies);
        btnReview = (Button)findViewById(R.id.btnReview);
        airlineTitle.setText(airline.getAirlineName());

        reservationPhone.setText(airlineDetails.getReservationPhone());
        flightInfoPhone.setText(airlineDetails.getFlightInfoPhone());
        baggagePhone.setText(airlineDetails.getBaggagePhone());
        customerPhone.setText(airlineDetails.getCustomerServicePhone());
        websiteURL.setText(airlineDetails.getWebsiteURL());

        // The header takes list position 0, which pushes every policy row down by one position;
        // onItemClick undoes that offset.
        View header = getLayoutInflater().inflate(R.layout.listview_header, null);
        TextView tv = (TextView)header.findViewById(R.id.tvTitle);
        tv.setText(R.string.rules_and_policies);
        airlinePolicies.addHeaderView(header);

        //The policy titles come from a string array whose order matches the Policy enum values
        String[] items = this.getResources().getStringArray(R.array.policy_titles);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.policy_listview_cell, R.id.tvPolicyName, items);
        airlinePolicies.setAdapter(adapter);
        airlinePolicies.setOnItemClickListener(this);

        stars[0] = (ImageView)findViewById(R.id.star1);
        stars[1] = (ImageView)findViewById(R.id.star2);
        stars[2] = (ImageView)findViewById(R.id.star3);
        stars[3] = (ImageView)findViewById(R.id.star4);
        stars[4] = (ImageView)findViewById(R.id.star5);

        this.btnReview.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading the rating here rather than in onCreate means the stars are fetched again
        // whenever the screen comes back to the foreground, such as after returning from the
        // review screen.
        loadRating();
    }

    private void loadRating() {
        AsyncTask<Void, Void, Integer> loadRatingTask = new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                // Runs off the UI thread; onPostExecute then applies the result on the UI thread,
                // where touching the star views is allowed.
                return airline.fetchRating();
            }

            @Override
            protected void onPostExecute(Integer rating) {
                // Fills the first rating stars and dims the rest: a rating of 3 fills stars 0 to 2
                // and dims 3 and 4, 0 or less dims all, and 5 or more fills all.
                for(int i = 0; i < 5; i++) {
                    if(i < rating) {
                        stars[i].setImageResource(R.drawable.star_rating_enabled);
                    }
                    else {
                        stars[i].setImageResource(R.drawable.star_rating_disabled);
                    }
                }
            }
        };
        loadRatingTask.execute();
    }

    @Override
    public void onItemClick(AdapterView<?> listView, View child, int position, long childId) {
        //Positions are offset by 1 because of the header view at position 0
        if(position < 1) {
            return;
        }
        // Requires the parent activity to be an ActivityStack; the detail screen is pushed into it
        // under the name PolicyDetailActivity instead of being started with startActivity.
        Intent intent = new Intent(this, PolicyDetailActivity.class);
        intent.putExtra(PolicyDetailActivity.AIRLINE_ID_EXTRA, airline.getId());
        // Example: tapping the third policy row gives position 3, so policy index 2, which
        // Policy.forValue maps to CarryOnBag.
        intent.putExtra(PolicyDetailActivity.POLICY_ID_EXTRA, position-1);
        ((ActivityStack)getParent()).push("PolicyDetailActivity", intent);
    }

    @Override
    public void onClick(View v) {
        if(v == btnReview){
            // A logged-out user goes to LoginActivity instead; the review screen opens only when
            // the manager reports a login.
            AirportLifeLoginManager mgr = AirportLifeLoginManagerFactory.createLoginManager();
            if(!mgr.isLoggedIn()) {
                Intent loginIntent = new Intent(this, LoginActivity.class);
                startActivity(loginIntent);
            }
            else {
                Intent review = new Intent(this, AirlineReviewActivity.class);
                review.putExtra(AirlineReviewActivity.AIRLINE_ID_EXTRA, this.airline.getId());
                startActivity(review);
            }
        }
    }
}
