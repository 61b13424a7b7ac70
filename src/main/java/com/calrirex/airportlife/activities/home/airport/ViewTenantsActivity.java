/*
 * Shows the tenants of one airport terminal as a list filtered by category, with a review button
 * on each row. onCreate reads the airport and terminal ids from the intent extras, loads the
 * terminal's tenants through DatabaseFetcher, then simulates a tap on the Food button. Each
 * category button click marks itself selected and passes its tag string to loadTenants as the
 * filter. loadTenants fills the adapter from the cached terminal at once, and while loadedNetwork
 * is false it also starts a background task that re-reads the terminal from the airport and
 * replaces the list when it finishes. A row's review button opens either the login screen or the
 * review screen.
 */
package com.calrirex.airportlife.activities.home.airport;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import java.util.List;

public class ViewTenantsActivity extends FlurryActivity implements View.OnClickListener {

    /**
     * Extra keys read in onCreate; the review button reuses them, plus a literal "tenant_id" key,
     * when it builds the intent for TenantReviewActivity.
     */
    public static final String AIRPORT_ID_EXTRA = "airport_id";
    public static final String TERMINAL_ID_EXTRA = "terminal_id";

    TextView tvAirportName;
    Button btnFood;
    Button btnService;
    Button btnShopping;
    Button btnAll;

    ListView lvTenants;
    TenantListAdapter adapter;

    /**
     * Set only after a background task's result has been applied; from then on loadTenants filters
     * the cached terminal and starts no further tasks.
     */
    boolean loadedNetwork;

    Airport airport;
    Airport.Terminal terminal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.airport_tenants_detail);

        tvAirportName = (TextView) findViewById(R.id.tvAirportName);
        btnFood = (Button) findViewById(R.id.btnFood);
        btnService = (Button) findViewById(R.id.btnService);
        btnShopping = (Button) findViewById(R.id.btnShopping);
        btnAll = (Button) findViewById(R.id.btnAll);
        lvTenants = (ListView) findViewById(R.id.lvTenants);

        // Both lookups are dereferenced without checks, so the two ids must resolve to an existing
        // airport and terminal.
        airport = DatabaseFetcher.fetchAirportById(getIntent().getIntExtra(AIRPORT_ID_EXTRA, -1));
        terminal = airport.getTerminalById(getIntent().getIntExtra(TERMINAL_ID_EXTRA, -1));

        btnFood.setOnClickListener(this);
        btnService.setOnClickListener(this);
        btnShopping.setOnClickListener(this);
        btnAll.setOnClickListener(this);

        btnFood.setTag("Food");
        btnService.setTag("Service");
        btnShopping.setTag("Shopping");
        // The All button carries an empty tag, which is passed to getTenantsWithFilter like any
        // other filter.
        btnAll.setTag("");

        tvAirportName.setText(airport.getAirportName() + " - " + airport.getAirportCode());

        adapter = new TenantListAdapter(this);
        lvTenants.setAdapter(adapter);

        // Tenants must be attached to the terminal before the first loadTenants call, because it
        // reads them through getTenantsWithFilter.
        terminal.setTenants(DatabaseFetcher.fetchTennantsForTerminal(terminal));

        // performClick runs onClick, so the screen opens with Food selected and listed, which also
        // starts the first background fetch.
        btnFood.performClick();
    }

    @Override
    public void onClick(View v) {
        // Only the four category buttons are handled; all four are deselected first so that just
        // the tapped one shows as selected.
        if(v == btnFood || v == btnService || v == btnShopping || v == btnAll) {
            btnFood.setSelected(false);
            btnService.setSelected(false);
            btnShopping.setSelected(false);
            btnAll.setSelected(false);

            v.setSelected(true);

            // don't try to do anything weird like a button not defining a tag
            if(v.getTag() instanceof String) {
                loadTenants((String)v.getTag());
            }
        }
    }

    /**
     * The filter is final because the anonymous task captures it, so the task's result uses the
     * filter of the click that started it.
     */
    public void loadTenants(final String filter){
        adapter.clear();
        adapter.addAll(terminal.getTenantsWithFilter(filter));

        if(!loadedNetwork){
            AsyncTask<Void, Void, List<Airport.Terminal.Tenant>> fetchTenantsTask =
            new AsyncTask<Void, Void, List<Airport.Terminal.Tenant>>(){
                Airport.Terminal tmpTerminal;

                @Override
                protected List<Airport.Terminal.Tenant> doInBackground(Void... params) {
                    // Runs off the UI thread and reads the airport and terminal fields, which the
                    // UI thread also uses.
                    tmpTerminal = airport.getTerminalById(terminal.getId());
                    return tmpTerminal.getTenantsWithFilter(filter);
                }

                @Override
                protected void onPostExecute(List<Airport.Terminal.Tenant> tenants) {
                    adapter.clear();
                    adapter.addAll(tenants);

                    // The re-read terminal replaces the cached one, so later category clicks
                    // filter its tenants without a new task.
                    terminal = tmpTerminal;

                    loadedNetwork = true;
                }
            };

            fetchTenantsTask.execute();
        }
    }
    
    /**
     * Passes resource 0 to the superclass because getView inflates its own row layout.
     */
    private static class TenantListAdapter extends ArrayAdapter<Airport.Terminal.Tenant> {
        private final static int LAYOUT_ID = R.layout.airport_tenants_cell;

        public TenantListAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public void addAll(Collection<? extends Airport.Terminal.Tenant> collection) {
            if(collection != null) {
                for(Airport.Terminal.Tenant t: collection) {
                    add(t);
                }
            }
        }

        @Override
        public View getView(int pos, View view, ViewGroup group) {
            // A recycled row view is reused when given; every field below is set again, so nothing
            // from the previous tenant remains.
            if(view == null){
                LayoutInflater inflater =
                        (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(LAYOUT_ID, null);
            }

            final Airport.Terminal.Tenant item = getItem(pos);

            TextView tvName = (TextView)view.findViewById(R.id.tvTenantName);
            TextView tvLocation = (TextView)view.findViewById(R.id.tvTenantLocation);
            TextView tvDescription = (TextView)view.findViewById(R.id.tvTenantDescription);
            TextView tvPreSecurity = (TextView) view.findViewById(R.id.tvPreSecurity);
            Button btnReview = (Button) view.findViewById(R.id.btnReview);
            ImageView[] stars = {
                    (ImageView) view.findViewById(R.id.star1),
                    (ImageView) view.findViewById(R.id.star2),
                    (ImageView) view.findViewById(R.id.star3),
                    (ImageView) view.findViewById(R.id.star4),
                    (ImageView) view.findViewById(R.id.star5),
            };

            // Star i is lit when i is below the integer rating; for a rating of 3.7, intValue
            // gives 3, so stars 0 to 2 are enabled and 3 and 4 disabled.
            for(int i = 0; i < stars.length; i++) {
                if(i < item.getRating().intValue()) {
                    stars[i].setImageResource(R.drawable.star_rating_enabled);
                } else {
                    stars[i].setImageResource(R.drawable.star_rating_disabled);
                }
            }

            tvName.setText(item.getName());

            tvLocation.setText(item.getLocation());

            tvDescription.setText(item.getDescription());

            // Visibility is set in both branches because a reused row may still show the label
            // from a pre-security tenant.
            if(item.isPreSecurity()) {
                tvPreSecurity.setVisibility(View.VISIBLE);
            } else {
                tvPreSecurity.setVisibility(View.GONE);
            }

            // A new listener is bound on every getView, so a recycled row's button always targets
            // the tenant it now shows.
            btnReview.setOnClickListener(new TenantReviewClickListener(item));

            return view;
        }

        private static class TenantReviewClickListener implements View.OnClickListener {
            final Airport.Terminal.Tenant tenant;

            public TenantReviewClickListener(Airport.Terminal.Tenant t) {
                tenant = t;
            }

            @Override
            public void onClick(View v) {
            	// Login state is checked when the button is tapped, not when the row is drawn.
            	AirportLifeLoginManager mgr = AirportLifeLoginManagerFactory.createLoginManager();
            	
            	if (mgr.isLoggedIn() == false)
            	{
            		// The user is not logged in yet. Display the login page then.
            		Intent loginIntent = new Intent(v.getContext(), LoginActivity.class);
            		v.getContext().startActivity(loginIntent);
            	}
            	else 
            	{
	                Intent reviewIntent = new Intent(v.getContext(), TenantReviewActivity.class);
	                // The review intent carries the same airport and terminal keys this activity
	                // reads, plus the tenant id.
	                reviewIntent.putExtra(ViewTenantsActivity.AIRPORT_ID_EXTRA, tenant.getAirport().getId());
	                reviewIntent.putExtra(ViewTenantsActivity.TERMINAL_ID_EXTRA, tenant.getTerminal().getId());
	                reviewIntent.putExtra("tenant_id", tenant.getId());
	
	                // The review screen is pushed onto the parent activity cast to ActivityStack,
	                // so this activity must be hosted inside such a parent or the cast throws.
	                if(v.getContext() instanceof Activity) {
	                    ((ActivityStack)((Activity)v.getContext()).getParent()).
	                            push(TenantReviewActivity.class.getSimpleName(), reviewIntent);
	                } else {
	                    Log.w("ViewTenants.TenantReviewClickListener",
	                            "The view did not have a valid activity as its context");
	                }
            	}
            }
        }
    }
}
