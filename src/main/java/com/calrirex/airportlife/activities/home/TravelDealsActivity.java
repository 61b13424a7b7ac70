/*
 * Lists travel deals parsed from a file, and each tap logs a "Deal_Clicked" Flurry event with the
 * deal's title. The tap then pushes a WebActivity for the deal's URL onto the parent
 * ActivityStack. Interstitial ads are driven by two checks. onCreate requests one for logged-out
 * users if none is pending. onResume shows or requests one when the shared counter
 * AirportLifeApp.dealsViewCount equals 2, resetting it to 0, for users who are logged out or
 * unsubscribed.
 */
package com.calrirex.airportlife.activities.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.onelouder.adlib.AdInterstitial;
import com.onelouder.adlib.AdView;
import com.stackoverflow.creativecommons.ActivityStack;
import com.calrirex.airportlife.AirportLifeApp;
import com.calrirex.airportlife.R;
import com.calrirex.airportlife.activities.WebActivity;
import com.calrirex.airportlife.data.AirportLifeLoginManager;
import com.calrirex.airportlife.data.AirportLifeLoginManagerFactory;
import com.calrirex.airportlife.data.Deal;
import com.calrirex.airportlife.util.DealAdapter;
import com.calrirex.airportlife.util.DealsXmlParser;
import com.calrirex.airportlife.util.FlurryActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TravelDealsActivity extends FlurryActivity {

	private ListView dealsList;
	private TextView emptyListView;
	private DealAdapter mAdapter;
	AirportLifeLoginManager loginMgr = AirportLifeLoginManagerFactory.createLoginManager();
	
	/**
	 * The listener only prints each ad event to standard output, and nothing else in the activity
	 * depends on these callbacks.
	 */
	AdInterstitial.AdInterstitialListener adListener = new AdInterstitial.AdInterstitialListener() {

		public void onInterstitialClosed(HashMap<String, Object> params) {
			System.out.println("closed");
		}

		public void onInterstitialDisplayed() {
			System.out.println("displayed");
		}

		public void onInterstitialReceived() {
			System.out.println("received");
		}

		public void onInterstitialRequestFailed(int errorcode, String errormessage) {
			System.out.println("failed");
		}

		public void onSetTargetParams(HashMap<String, String> params) {
			System.out.println("set target params");
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_travel_deals);
		
		if (!loginMgr.isLoggedIn() && !AdInterstitial.isInterstitialRequested(this, this.getString(R.string.pinsight_placement_id))) {
			AdInterstitial.requestInterstitial(this, this.getString(R.string.pinsight_placement_id), adListener);
		}
		
		emptyListView = (TextView) this.findViewById(R.id.emptyListText);
		dealsList = (ListView) this.findViewById(R.id.lstDeals);
		
		mAdapter = new DealAdapter(this, -1);
		
		List<Deal> deals = DealsXmlParser.getDealsFromFile(this); 
		// With no deals, the list is hidden and the empty-text view shown; the loop below then
		// adds nothing.
		if (deals.isEmpty()) {
			dealsList.setVisibility(View.GONE);
			emptyListView.setVisibility(View.VISIBLE);
		}
		
		for (Deal deal : deals) {
			mAdapter.add(deal);
		}
		
		dealsList.setAdapter(mAdapter);
		dealsList.setOnItemClickListener(new ListView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View v, int pos,
					long id) {
				Map<String,String> dealArgs = new HashMap<String,String>();
				// No header is added, so the tapped position is also the adapter index.
				dealArgs.put("deal_title", mAdapter.getItem(pos).getTitle());
				FlurryAgent.logEvent("Deal_Clicked", dealArgs);
				Intent webIntent = new Intent(v.getContext(), WebActivity.class);
				webIntent.putExtra("url", mAdapter.getItem(pos).getTargetUrl());
				ActivityStack stack = (ActivityStack) TravelDealsActivity.this.getParent();
				stack.push("WebActivity", webIntent);
			}
			
		});

		
	}
	
	public void onResume() {
		super.onResume();
		// Only an exact value of 2 triggers an ad, and it is reset to 0 at once. Any other value,
		// such as 1 or 3, leaves the counter and ads untouched.
		if (AirportLifeApp.dealsViewCount == 2) {
			AirportLifeApp.dealsViewCount = 0;
			// Since && binds tighter than ||, this reads as "not logged in, or logged in and not
			// subscribed". The second isLoggedIn check keeps fetchCurrentUser from being called
			// for a logged-out user.
			if (!loginMgr.isLoggedIn() || loginMgr.isLoggedIn() && !loginMgr.fetchCurrentUser().isSubscribed()) {
				//show deal interstitial
				AdView.setProductInfo(this, this.getString(R.string.pinsight_product_id));
				// Shows a loaded ad if one is ready. Otherwise it starts a request unless one is
				// already pending, so a later qualifying resume can display it.
				if (AdInterstitial.isInterstitialReady(this, this.getString(R.string.pinsight_placement_id))) {
					AdInterstitial.displayInterstitial(this, this.getString(R.string.pinsight_placement_id));
				} else if (!AdInterstitial.isInterstitialRequested(this, this.getString(R.string.pinsight_placement_id))) {
					AdInterstitial.requestInterstitial(this, this.getString(R.string.pinsight_placement_id), adListener);
				}
			}
		}
	}
}
