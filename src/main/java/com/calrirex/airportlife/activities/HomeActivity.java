/*
 * Builds the home menu of seven fixed entries, each with a title, an icon and a prepared Intent,
 * plus three buttons for travel tools, a first-class upgrade and travel deals. Entries that need
 * login get an Intent to LoginActivity that carries the real target class name; the parent starts
 * it for a result with request code 1. onActivityResult then pushes the returned Intent onto the
 * parent ActivityStack. Other entries, and the travel tools and deals buttons, push straight onto
 * that stack. For users who are not logged in or not subscribed, an interstitial ad is requested
 * on create and on resume, and shown when the shared home view counter reaches 2.
 */
package com.calrirex.airportlife.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.flurry.android.FlurryAgent;
import com.onelouder.adlib.AdInterstitial;
import com.onelouder.adlib.AdView;
import com.stackoverflow.creativecommons.ActivityStack;
import com.calrirex.airportlife.AirportLifeApp;
import com.calrirex.airportlife.R;
import com.calrirex.airportlife.activities.home.TravelDealsActivity;
import com.calrirex.airportlife.activities.home.TravelToolsActivity;
import com.calrirex.airportlife.activities.login.FirstClassUpgradeActivity;
import com.calrirex.airportlife.activities.login.LoginActivity;
import com.calrirex.airportlife.data.AirportLifeLoginManager;
import com.calrirex.airportlife.data.AirportLifeLoginManagerFactory;
import com.calrirex.airportlife.util.ActivityResultListener;
import com.calrirex.airportlife.util.FlurryActivity;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class HomeActivity extends FlurryActivity implements
        AdapterView.OnItemClickListener, ActivityResultListener, View.OnClickListener {
	/**
	 * These keys are used both in each row map and in the SimpleAdapter's from-array, which links
	 * the title to R.id.titleText and the icon to R.id.titleImage.
	 */
	public static final String TITLE = "title";
	public static final String IMAGE = "image";

	Button btnTravelTools;
	Button btnFirstClassUpgrade;
	Button btnTravelDeals;
	AirportLifeLoginManager loginMgr = AirportLifeLoginManagerFactory
			.createLoginManager();

	/**
	 * Row maps and the Intent array share indices, so a list position in onItemClick picks the
	 * matching Intent.
	 */
	private List<HashMap<String, Object>> adapterData = new LinkedList<HashMap<String, Object>>();
	private Intent[] adapterIntents = null;

    /**
     * Each ad callback only prints its event name to standard output and changes no state.
     */
    AdInterstitial.AdInterstitialListener adListener = new AdInterstitial.AdInterstitialListener() {
        @Override
        public void onInterstitialReceived() {
        	System.out.println("received");
        	 
        }
     
        @Override
        public void onInterstitialDisplayed() {
        	System.out.println("displayed");
        
        }
     
        @Override
        public void onInterstitialClosed(HashMap<String, Object> closedProperties) {
        	System.out.println("closed");
        }
     
        @Override
        public void onSetTargetParams(HashMap<String, String> targetProperties) {
        	 System.out.println("set target params");
        }
     
        @Override
        public void onInterstitialRequestFailed(int errorCode, String errorMessage) {
        	System.out.println("failed");
        
        }   	
    };

	/**
	 * The four arrays are parallel and must keep the same length and order: index i gives the
	 * title, class name, login flag and icon for row i.
	 */
	private void initData() {
		String[] titleList = {"Itinerary", "Airline Info / Rules / Policies",
				"Airport Info", "Where's My Car", "Airport \"Wall\"",
				"TSA Security Rules", "Expense Tracker"};

		String packageName = "com.calrirex.airportlife.activities.home.";
		String[] classNameList = {"ItineraryListActivity",
				"AirlineListActivity", "AirportListActivity",
				"WheresMyCarActivity", "AirportWallActivity",
				"TSASecurityActivity", "ExpenseTrackerActivity"};

		boolean[] requiresLogin = {true, false, false, true, true, false, true};

		int[] iconIdList = {R.drawable.home_icon_1, R.drawable.home_icon_2,
				R.drawable.home_icon_3, R.drawable.home_icon_4,
				R.drawable.home_icon_5, R.drawable.home_icon_6,
				R.drawable.home_icon_7};
		
		// If a class name cannot be loaded, that slot stays null and only a log line records it.
		// The row for it is still added below.
		adapterIntents = new Intent[titleList.length];
		for (int i = 0; i < adapterIntents.length; ++i) {
			try {
				Intent nextActivity = new Intent(this, 
						Class.forName(packageName + classNameList[i]));
				
				// Route through the login screen, which forwards to the target class
				if(requiresLogin[i]){
					// setClass replaces the target, so the Intent now opens LoginActivity. The
					// isModal extra makes onItemClick start it for a result instead of pushing it.
					// For example, Itinerary at index 0 goes through login, while Airport Info at
					// index 2 does not.
					nextActivity.setClass(this, LoginActivity.class);
					nextActivity.putExtra("isModal", true);
					nextActivity.putExtra("targetClass", packageName + classNameList[i]);
				}

				adapterIntents[i] = nextActivity;
			} catch (ClassNotFoundException e) {
				Log.i("HomeActivity", "Could not find class " + e);
			}
		}

		for (int i = 0; i < titleList.length; ++i) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put(TITLE, titleList[i]);
			map.put(IMAGE, iconIdList[i]);
			adapterData.add(map);
		}
	}
	
	@Override
	public void onBackPressed() {
     	getParent().onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.home);
		
        // The condition reads as: not logged in, or logged in without a subscription. A request is
        // made only when none is already pending for the placement.
        if (!loginMgr.isLoggedIn() || (loginMgr.isLoggedIn() && !loginMgr.fetchCurrentUser().isSubscribed())){
            if (!AdInterstitial.isInterstitialRequested(this, getString(R.string.pinsight_placement_id))){
                AdInterstitial.requestInterstitial(this, getString(R.string.pinsight_placement_id), adListener);
            }
    	}
              
		ListView lv = (ListView) this.findViewById(R.id.lvHomeItems);
		btnTravelTools = (Button) this.findViewById(R.id.btnTravelTools);
		btnFirstClassUpgrade = (Button) this.findViewById(R.id.btnUpgrade1stClass);
		btnTravelDeals = (Button) this.findViewById(R.id.btnTravelDeals);

		// initData must run before the adapter is built because it fills adapterData. Running it
		// twice would append a second set of rows.
		initData();
		SimpleAdapter adapter = new SimpleAdapter(this, adapterData,
				R.layout.image_text_list_view_cell, new String[] {TITLE, IMAGE},
				new int[] {R.id.titleText, R.id.titleImage});

		lv.setAdapter(adapter);
		lv.setOnItemClickListener(this);
		btnTravelTools.setOnClickListener(this);
		btnFirstClassUpgrade.setOnClickListener(this);
		btnTravelDeals.setOnClickListener(this);
	}
	

	@Override
	public void onResume() {
		super.onResume();
		// When the static counter on the application class equals 2, it is reset to 0 and a ready
		// interstitial is shown; if none is ready, one is requested for a later resume. On any
		// other value, the code only makes sure a request is pending.
		if (AirportLifeApp.homeViewCount == 2) {
			AirportLifeApp.homeViewCount = 0;
            if (!loginMgr.isLoggedIn() || (loginMgr.isLoggedIn() && !loginMgr.fetchCurrentUser().isSubscribed())){ 
            	AdView.setProductInfo(this,getString(R.string.pinsight_product_id));	
                if (AdInterstitial.isInterstitialReady(this, getString(R.string.pinsight_placement_id))){ 
                    AdInterstitial.displayInterstitial(this, getString(R.string.pinsight_placement_id));     
                } else {
                    if (!AdInterstitial.isInterstitialRequested(this, getString(R.string.pinsight_placement_id))){
                        AdInterstitial.requestInterstitial(this, getString(R.string.pinsight_placement_id), adListener);
                    }
                }
        	}
		} else {
            if (!loginMgr.isLoggedIn() || (loginMgr.isLoggedIn() && !loginMgr.fetchCurrentUser().isSubscribed())){ 
                if (!AdInterstitial.isInterstitialRequested(this, getString(R.string.pinsight_placement_id))){
                    AdInterstitial.requestInterstitial(this, getString(R.string.pinsight_placement_id), adListener);
                }        	
        	}        	
        }
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A failed login result returns early, so no screen is pushed.
		if(resultCode == LoginActivity.RESULT_LOGIN_FAILURE) {
			// Do nothing
			return;
		}
		// Request code 1 pairs with the modal start in onItemClick. The returned Intent is pushed
		// under its component class name as the stack key.
		switch(requestCode) {
			case 1:
				ActivityStack stack = (ActivityStack)this.getParent();
				stack.push(data.getComponent().getClassName(), data);
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ActivityStack stack = (ActivityStack)this.getParent();

		// The position indexes adapterIntents directly, so this depends on the row order built in
		// initData.
		Intent act = adapterIntents[position];
		if(act.getBooleanExtra("isModal", false))
			stack.startActivityForResult(act, 1);
		else
			stack.push(act.getComponent().getClassName(), act);
	}

	@Override
	public void onClick(View v) {
		if (v == btnTravelTools) {
			Intent nextActivity = new Intent(this,
					TravelToolsActivity.class);
			
			((ActivityStack)getParent()).push("TravelToolsActivity", nextActivity);
		}
		// The upgrade screen is started by the parent directly and is not placed on the
		// ActivityStack.
		if (v == btnFirstClassUpgrade) {
			Intent nextActivity = new Intent(this,
					FirstClassUpgradeActivity.class);
			getParent().startActivity(nextActivity);
		}
		if (v == btnTravelDeals){
			// Increments the shared deals counter on the application class and logs an analytics
			// event before pushing the deals screen.
			AirportLifeApp.dealsViewCount += 1;;
			Intent nextActivity = new Intent(this,
					TravelDealsActivity.class);
			ActivityStack stack = (ActivityStack)this.getParent();
						
			FlurryAgent.logEvent("travel_deals_clicked");
			stack.push("TraveldealsActivity", nextActivity);
		}
	}
}
