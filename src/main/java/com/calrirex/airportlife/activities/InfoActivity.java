/*
 * Shows the info menu: six buttons that open account information, settings, a share intent, about,
 * contact and legal screens. Most screens are pushed onto the parent ActivityStack. Account
 * information first goes through LoginActivity, which the parent starts for a result with request
 * code 0, and it is pushed only after a successful login. Interstitial ads are requested on create
 * for users who are not logged in, and on resume for users who are not logged in or not
 * subscribed. A ready ad is shown when the shared info view counter equals 1, and the counter is
 * then reset to 0.
 */
package com.calrirex.airportlife.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;

import com.onelouder.adlib.AdInterstitial;
import com.onelouder.adlib.AdView;
import com.stackoverflow.creativecommons.ActivityStack;
import com.calrirex.airportlife.AirportLifeApp;
import com.calrirex.airportlife.R;
import com.calrirex.airportlife.activities.info.AboutUsActivity;
import com.calrirex.airportlife.activities.info.AccountInformationActivity;
import com.calrirex.airportlife.activities.info.ContactUsActivity;
import com.calrirex.airportlife.activities.info.LegalInformationActivity;
import com.calrirex.airportlife.activities.info.SettingsActivity;
import com.calrirex.airportlife.activities.login.LoginActivity;
import com.calrirex.airportlife.data.AirportLifeLoginManager;
import com.calrirex.airportlife.data.AirportLifeLoginManagerFactory;
import com.calrirex.airportlife.util.ActivityResultListener;
import com.calrirex.airportlife.util.FlurryActivity;

import java.util.HashMap;

public class InfoActivity extends FlurryActivity implements View.OnClickListener, ActivityResultListener{
	Button btnAcctInfo;
	Button btnSettings;
	Button btnTellFriend;
	Button btnAbout;
	Button btnContact;
	Button btnTermsOfUse;
	
	AirportLifeLoginManager loginMgr = AirportLifeLoginManagerFactory.createLoginManager();
	
	 /**
	  * Each ad callback only prints its event name to standard output.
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
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.info);
		
		

        // Unlike onResume, this check skips only logged-in users and does not look at subscription
        // status.
        if (!loginMgr.isLoggedIn()){
            if (!AdInterstitial.isInterstitialRequested(this, getString(R.string.pinsight_placement_id))){
                AdInterstitial.requestInterstitial(this, getString(R.string.pinsight_placement_id), adListener);
            }
    	}
		btnAcctInfo = (Button)this.findViewById(R.id.btnAcctInfo);
		btnSettings = (Button)this.findViewById(R.id.btnSettings);
		btnTellFriend = (Button)this.findViewById(R.id.btnTellAFriend);
		btnAbout = (Button)this.findViewById(R.id.btnAboutUs);
		btnContact = (Button)this.findViewById(R.id.btnContactUs);
		btnTermsOfUse = (Button)this.findViewById(R.id.btnTermsOfUse);

		btnAcctInfo.setOnClickListener(this);
		btnSettings.setOnClickListener(this);
		btnTellFriend.setOnClickListener(this);
		btnAbout.setOnClickListener(this);
		btnContact.setOnClickListener(this);
		btnTermsOfUse.setOnClickListener(this);
	}
		
	@Override public void onBackPressed() {
		getParent().onBackPressed();
	}

	
	@Override
	public void onResume() {
		super.onResume();
		
		// When the static counter equals 1, it is reset to 0 and a ready ad is displayed; if none
		// is ready, one is requested for later. On any other value, the code only makes sure a
		// request is pending for users without a subscription.
		if (AirportLifeApp.infoViewCount == 1){
			AirportLifeApp.infoViewCount = 0;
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
		// Request code 0 pairs with the account-info button. Login state is checked again through
		// a newly created manager before the account screen is pushed, so a success code alone is
		// not enough.
		if(requestCode == 0 && resultCode == LoginActivity.RESULT_LOGIN_SUCCESS) {
			AirportLifeLoginManager mgr = AirportLifeLoginManagerFactory.createLoginManager();
			if(mgr.isLoggedIn()) {
				Intent nextActivity = new Intent(this, AccountInformationActivity.class);
				((com.stackoverflow.creativecommons.ActivityStack)getParent()).push("AccountInformationActivity", nextActivity);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Each button is matched by identity in its own if statement. LoginActivity is started by
		// the parent with request code 0, which onActivityResult checks.
		if (v == btnAcctInfo) {
			Intent nextActivity = new Intent(this, LoginActivity.class);
			
			getParent().startActivityForResult(nextActivity, 0);
		}
		if (v == btnSettings) {
			Intent nextActivity = new Intent(this, SettingsActivity.class);
			((com.stackoverflow.creativecommons.ActivityStack)getParent()).push("SettingsActivity", nextActivity);
		}
		// Builds an ACTION_SEND Intent typed text/html. The subject and body come from string
		// resources, and the body is converted with Html.fromHtml into styled text. The Intent is
		// started directly instead of being pushed on the stack.
		if (v == btnTellFriend) {
			Intent cIntent = new Intent(Intent.ACTION_SEND);
			cIntent.setType("text/html");
			cIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject));
			cIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(getString(R.string.email_body)));
			startActivity(cIntent);
		}
		if (v == btnAbout) {
			Intent nextActivity = new Intent(this, AboutUsActivity.class);
			((com.stackoverflow.creativecommons.ActivityStack)getParent()).push("AboutUsActivity", nextActivity);
		}
		if (v == btnContact) {
			Intent nextActivity = new Intent(this, ContactUsActivity.class);
			((com.stackoverflow.creativecommons.ActivityStack)getParent()).push("ContactUsActivity", nextActivity);
		}
		if (v == btnTermsOfUse) {
			Intent nextActivity = new Intent(this, LegalInformationActivity.class);
			((com.stackoverflow.creativecommons.ActivityStack)getParent()).push("LegalInformationActivity", nextActivity);
		}
	}
}
