/*
 * Runs the app's main screen: an optional splash animation followed by a tab bar of four tabs,
 * each hosting an ActivityStack seeded with one screen. onCreate either shows the splash or goes
 * straight to the tabs, then starts in-app billing setup, which on success reports current
 * subscriptions to the login manager. Each onStart initializes the database, REST client, push
 * registration, login manager and service, then synchronizes data and downloads deals in the
 * background. onResume shows any pending notification text and can jump to an itinerary detail
 * screen. Back presses pop the current tab's stack, then return to earlier tabs, then ask before
 * exiting; mIsSplash and host tie these paths together.
 */
package com.calrirex.airportlife.activities;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.stackoverflow.creativecommons.ActivityStack;
import com.tylersmith.net.RestClient;
import com.calrirex.airportlife.AirportLifeApp;
import com.calrirex.airportlife.R;
import com.calrirex.airportlife.activities.home.ItineraryListActivity;
import com.calrirex.airportlife.activities.home.itinerary.ItineraryDetailActivity;
import com.calrirex.airportlife.data.AirportLifeLoginManager;
import com.calrirex.airportlife.data.AirportLifeLoginManagerFactory;
import com.calrirex.airportlife.data.AirportLifeService;
import com.calrirex.airportlife.data.AirportLifeServiceFactory;
import com.calrirex.airportlife.data.DatabaseFetcher;
import com.calrirex.airportlife.data.ServiceException;
import com.calrirex.airportlife.iab.IabHelper;
import com.calrirex.airportlife.iab.IabResult;
import com.calrirex.airportlife.iab.Inventory;
import com.calrirex.airportlife.iab.JsonConverter;
import com.calrirex.airportlife.util.ActivityUtils;
import com.calrirex.airportlife.util.DownloadDealsTask;
import com.calrirex.airportlife.util.FlurryActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;

import org.json.JSONObject;

public class MainActivity extends FlurryActivity.FlurryActivityGroup {
	
	/**
	 * Passed to GCMRegistrar.register only when no registration id is stored yet.
	 */
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * When true on the launching intent, onCreate skips the splash; onCreate sets it itself, so
     * any later recreation from the same intent goes straight to the tabs.
     */
    public static String NO_SPLASH_EXTRA = "no_splash";
	
	static final String TAG = MainActivity.class.getSimpleName();
	
	/**
	 * True while the splash layout is showing; onBackPressed does nothing then, and onResume skips
	 * the detail jump because host is not built yet.
	 */
	private boolean mIsSplash;
    /**
     * Stays null until exitSplash builds the tabs.
     */
    private TabHost host;
    AirportLifeLoginManager mLoginManager = AirportLifeLoginManagerFactory.createLoginManager();
    /**
     * These four arrays are parallel by index, with Home at index 0. Each tab name is also the tab
     * tag and the key passed to getLocalActivityManager().getActivity to find that tab's
     * ActivityStack.
     */
    String tabNames[] = { "Home", "Current Itinerary", "Current Airport", "General Info" };
    Class<?> tabClasses[] = { HomeActivity.class, ItineraryActivity.class, FlightActivity.class, InfoActivity.class };
    int tabUnselectedIcons[] = { R.drawable.tab_icon_home, R.drawable.tab_icon_itinerary, R.drawable.tab_icon_airport, R.drawable.tab_icon_info };
    int tabSelectedIcons[] = { R.drawable.tab_icon_home_selected, R.drawable.tab_icon_itinerary_selected, R.drawable.tab_icon_airport_selected, R.drawable.tab_icon_info_selected };
    final int selectedColor = 0;
    final int normalColor = 0;
	/**
	 * Tags of previously shown tabs, pushed by a tab click that changes tabs and popped by back at
	 * a stack's root; the same tag may appear more than once.
	 */
	private Stack<String> prevTabs = new Stack<String>();
    /**
     * Nulled in onDestroy, which lets a setup callback arriving afterwards see the null and stop.
     */
    private IabHelper mHelper;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // For example, a relaunch carrying no_splash=true calls exitSplash at once; otherwise the
        // splash runs and exitSplash follows when it ends.
        if (getIntent().getBooleanExtra(NO_SPLASH_EXTRA, false)) {
            exitSplash();
        }
        else {
            splashAnimation();
        }

        mHelper = new IabHelper(getApplicationContext(),  "YOUR_BASE64_LICENSE_KEY");
        mHelper.enableDebugLogging(false);

        mHelper = new IabHelper(getApplicationContext(),  "YOUR_BASE64_LICENSE_KEY");
        mHelper.enableDebugLogging(false);

        Log.d(TAG, "Starting IAB setup.");
        // Setup finishes asynchronously; a failed result is only logged, and subscriptions are
        // checked only after a successful setup with the helper still present.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "IAB setup finished.");
                if (!result.isSuccess()) {
                    Log.w(TAG, "Problem setting up in-app billing: " + result);
                    return;
                }
                else if (mHelper == null) {
                    Log.v(TAG, "Helper was disposed, aborting");
                    return;
                }

                Log.d(TAG, "Setup successful.");
                checkPurchases();
            }
        });

        // Henceforth, any creation of this activity (such as from a rotation)
        // is not relevant to the splash screen
        getIntent().putExtra(NO_SPLASH_EXTRA, true);
    }
    
    @Override
    protected void onStart() {
    	super.onStart();

        // initialize the database
        DatabaseFetcher.initDatabase(this);

        // Initialize REST client before service initialization
        RestClient.initRestClient(this);

        // Register with GCM and set device token in settings
        fetchDeviceToken();

        // now initialize login manager and service
        AirportLifeLoginManager loginMgr = AirportLifeLoginManagerFactory.createLoginManager();
        loginMgr.initContext(this);

        // The login manager is given its context before the service is created and initialized.
        final AirportLifeService service = AirportLifeServiceFactory.createService();
        service.initService(this);

        // Synchronization runs off the main thread on every onStart; a ServiceException is only
        // logged, so startup carries on with the local data.
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {
                try {
                    // synchronize local database with server
                    service.synchronizeDatabase();
                }
                catch (ServiceException ex) {
                    Log.e("MainActivity", "Error while synchronizing database: " + ex);
                }
                return null;
            }
        }.execute();

		// Also runs on every onStart, not just the first.
		new DownloadDealsTask(this).execute();
    }

    @Override
    protected void onResume() {
        super.onResume();

		// Show notifications, if any
		Intent thisIntent = getIntent();
	    // The dialog can be closed only with Ok; removing the extra afterwards stops a later
	    // onResume on the same intent from showing it again.
	    if (thisIntent.getStringExtra("notification_text") != null) {
			new AlertDialog.Builder(this)
				.setTitle(R.string.app_name)
				.setMessage(thisIntent.getStringExtra("notification_text"))
				.setCancelable(false)
				.setPositiveButton("Ok", null)
				.create().show();
			thisIntent.removeExtra("notification_text");
		}
		
		// Move to itinerary detail
	    // this is not done inside exitSplash()
	    // since this will not get called on a resume.
	    if (!mIsSplash && getIntent().getBundleExtra("flight_info") != null &&
	        AirportLifeLoginManagerFactory.createLoginManager().isLoggedIn()) {
		    // Skipped during the splash; exitSplash checks the same extra and login state once the
		    // tabs exist.
		    moveToItineraryDetail(getIntent().getBundleExtra("flight_info"));
	    }
    }

    @Override
    protected void onNewIntent(Intent data) {
        super.onNewIntent(data);
        // Lets onResume read the extras of the newest intent delivered to this running activity.
        setIntent(data);
    }
    
    
	@SuppressLint("NewApi")
    private void splashAnimation() {
		    setContentView(R.layout.splash);
		    mIsSplash = true;
		    final ImageView ivJet = (ImageView)findViewById(R.id.ivJet);
		    // Below this API level there is no sound or animation, and the tabs appear at once.
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                final MediaPlayer player = new MediaPlayer();
                try {
                    // The sound is loaded from an asset, prepared synchronously and started 1000
                    // ms later; any failure is logged and the animation still runs.
                    AssetFileDescriptor afd = getAssets().openFd("airplane_whoosh.ogg");
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                    player.prepare();

                    new Handler().postDelayed(new Runnable() {  // TIMING: 1S [0 - 1]
                        @Override public void run() {
                            player.start();
                        }
                    }, 1000);
                }
                catch (Exception ex) {
                    Log.e("MainActivity", "Error while playing woosh sound: " + ex);
                }

			    // Heights are read inside the delayed runnable. The jet starts just below the
			    // window's bottom and rises to minus its own height, fully above the top, over
			    // 2500 ms with acceleration. Counting 1000 ms after the end, the tabs appear about
			    // 150 + 2500 + 1000 = 3650 ms after onCreate.
			    new Handler().postDelayed(new Runnable() {  // TIMING: 150MS [0 - 1]
				    @Override public void run() {
					    ivJet.setY(getWindow().getDecorView().getHeight()); // move position of view outside of the screen
					    ivJet.setVisibility(View.VISIBLE); // show view
					    ivJet.animate().y(-ivJet.getHeight()).setDuration(2500) // animate out of the screen
						    .setInterpolator(new AccelerateInterpolator(1.5f))
						    .setListener(new Animator.AnimatorListener() {
							    @Override public void onAnimationStart(Animator animation) { }
							    @Override public void onAnimationRepeat(Animator animation) { }
							    @Override public void onAnimationEnd(Animator animation) {
								    // leave splash screen
                                    new Handler().postDelayed(new Runnable() {  // TIMING: 1S [0 - 1]
                                        @Override public void run() {
                                            // The player is stopped and released only here, once
                                            // the animation has ended, just before switching to
                                            // the tabs.
                                            player.stop();
                                            player.release();
                                            exitSplash();
                                        }
                                    }, 1000);
							    }
							    @Override public void onAnimationCancel(Animator animation) { }
						    });
			    }
		    }, 150);
			    
			    
		    }
		    else {
			    exitSplash();
		    }
    }

	@Override
	public void onBackPressed() {
		if (!mIsSplash) {
			// A stack of size 1 means the current tab is showing its root screen.
			ActivityStack stack = (ActivityStack)getLocalActivityManager().getActivity(tabNames[host.getCurrentTab()]);
			if (stack.size() == 1) {
        		// For example, clicking Home, then General Info, then Current Airport pushes
        		// "Home" and "General Info"; back at Current Airport's root selects General Info,
        		// then Home, and only then asks to exit.
        		if (!prevTabs.isEmpty()) {
        			host.setCurrentTabByTag(prevTabs.pop());
        		}
        		else {
			        AlertDialog.Builder builder = new AlertDialog.Builder(this);
			        builder.setTitle("Are you sure you want to exit?");
				
			        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int id) {
						    dialog.dismiss();
						    // Finishing this group closes the whole tabbed screen.
						    finish();
						    System.gc();
					        // no super() call; we are canceling the original back press
					    }
			        });
			        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
				        @Override public void onClick(DialogInterface dialog, int id) {
					        dialog.dismiss();
					    }
			        });

			        AlertDialog alert = builder.create();
                    alert.show();
        		}
        	}
        	else {
	        	// Below the root, the back press goes to the tab's stack, which handles popping
	        	// its top screen.
	        	stack.onBackPressed();        		
        	}
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the billing connection; setting the field to null is what the setup callback's
        // null check relies on.
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
    
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The main layout is inflated again on any configuration change this activity handles
        // itself.
        setContentView(R.layout.main);
    }

	/**
	 * Called either directly from onCreate or from the splash's final runnable; it is the only
	 * place host and the tab listeners are set.
	 */
	void exitSplash() {
		mIsSplash = false;
        setContentView(R.layout.main);

        host = (TabHost)findViewById(R.id.tabHost);
        // Passing the local activity manager lets tabs take an intent as their content.
        host.setup(getLocalActivityManager());
        
        final List<TextView> tabTitleViews = new ArrayList<TextView>(tabNames.length);
        final List<ImageView> tabIconViews = new ArrayList<ImageView>(tabUnselectedIcons.length);
        for (int i = 0; i < tabNames.length; ++i) {
			final String name = tabNames[i];
	        View tabView = getLayoutInflater().inflate(R.layout.tab_grey, null);
	        final TextView tv = (TextView)(tabView.findViewById(R.id.tabTitle));
	        final ImageView iv = (ImageView)(tabView.findViewById(R.id.tabIcon));
	        tv.setText(tabNames[i]);
	        iv.setImageResource(tabUnselectedIcons[i]);
	        // The change listener is attached only after the loop, so adding tab 0 does not
	        // trigger it; tab 0's selected icon is therefore set here.
	        if (i == 0) {
		        iv.setImageResource(tabSelectedIcons[0]);
	        }
			
	        tabTitleViews.add(tv);
	        tabIconViews.add(iv);
	        
        	TabHost.TabSpec spec = host.newTabSpec(name);
        	spec.setIndicator(tabView);
        	Intent viewIntent = new Intent(this, tabClasses[i]);
		    // Each tab launches an ActivityStack that receives the real screen as
		    // "initial_intent"; screens pushed later stay inside that stack.
		    Intent stackIntent = new Intent(this, ActivityStack.class);
		    stackIntent.putExtra("initial_intent", viewIntent);
        	spec.setContent(stackIntent); 
        	
        	host.addTab(spec);
		    
		    final int index = i;
		    View tab = host.getTabWidget().getChildAt(i);
        	// Records the old tag only when the click changes tabs. Clicking the tab already shown
        	// still pops its stack to the beginning. Home and General Info counters go up on every
        	// click, repeats included.
        	tab.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
								ActivityUtils.hideKeyboard(MainActivity.this);
							
								if (!host.getCurrentTabTag().equals(name))
									prevTabs.push(host.getCurrentTabTag());
								host.setCurrentTab(index);
								if ("Home".equals(name)) {
									AirportLifeApp.homeViewCount++;
								}
								else if ("General Info".equals(name)) {
									AirportLifeApp.infoViewCount++;
								}
				                ActivityStack stack = (ActivityStack)getLocalActivityManager().getActivity(name);
					            stack.popToBeginning();
						}
        	});

        }
		host.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				
				// Maps the tag back to its index, resets every icon to unselected, then marks only
				// the chosen one.
				int tabIndex = Arrays.asList(tabNames).indexOf(tabId);
				for (int i = 0; i < tabTitleViews.size(); i++) {
					tabIconViews.get(i).setImageResource(tabUnselectedIcons[i]);
				}

				tabIconViews.get(tabIndex).setImageResource(tabSelectedIcons[tabIndex]);
			}

        });

		// Cold-start path: a push-opened launch carrying flight_info for a logged-in user goes
		// straight to that itinerary.
		if (getIntent().getBundleExtra("flight_info") != null &&
			AirportLifeLoginManagerFactory.createLoginManager().isLoggedIn()) {
			moveToItineraryDetail(getIntent().getBundleExtra("flight_info"));
		}
	}

	private void moveToItineraryDetail(Bundle flightInfo) {
		// getInt returns 0 when the bundle has no itinerary_id.
		final int itineraryId = flightInfo.getInt("itinerary_id");
		// Removed before the push is posted, so the onResume that follows exitSplash in onCreate
		// does not post the same detail screen again.
		getIntent().removeExtra("flight_info"); // to prevent reentry
		new Handler().post(new Runnable() { // use post-handler so that it doesn't get called over itself on a quick resume
			@Override
			public void run() {
				// Selects Home, clears its stack to the root, then pushes the list and the detail,
				// so back from the detail returns to the list and then to Home.
				host.setCurrentTab(0);
				ActivityStack stack = (ActivityStack)getLocalActivityManager().getActivity(tabNames[0]);
				stack.popToBeginning();
				stack.push("ItineraryListActivty", new Intent(MainActivity.this, ItineraryListActivity.class));
				stack.push("ItineraryDetailsActivity", new Intent(MainActivity.this, ItineraryDetailActivity.class).putExtra("itinerary_id", itineraryId));
			}
		});
	}

    private void fetchDeviceToken() {
        // Register with GCM and retrieve Device Token
        GCMRegistrar.checkDevice(this);
        GCMRegistrar.checkManifest(this);

        final String regId = GCMRegistrar.getRegistrationId(this);
        // An empty id means the device is not registered yet; registering here sets no device
        // token, and only an existing id is handed to the login manager.
        if (regId.equals("")) {
            GCMRegistrar.register(this, SENDER_ID);
        }
        else {
            Log.v("MainActivity", "Already registered");
            AirportLifeLoginManager mgr = AirportLifeLoginManagerFactory.createLoginManager();
            mgr.setDeviceToken(regId);
        }
    }

	@Override 
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Every result is forwarded to the Facebook object's authorizeCallback, whatever the
	    // request code.
	    AirportLifeLoginManagerFactory.createLoginManager().getFacebook().authorizeCallback(requestCode, resultCode, data);
	}

    /**
     * Called only after billing setup succeeds. Subscriptions are queried on a background thread.
     * With rc 0 the inventory is converted to JSON and sent, and the result is whatever
     * sendPurchaseList returns. A nonzero rc or null JSON gives false, and an exception gives
     * null. The result is only logged in onPostExecute.
     */
    void checkPurchases() {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                Boolean result = null;
                try {
                    Log.v(TAG, "Checking current subscriptions");
                    Inventory inv = new Inventory();
                    int rc = mHelper.queryPurchases(inv, "subs");
                    Log.v(TAG, "queryPurchases() complete. rc=" + rc);

                    switch (rc) {
                        case 0:
                            JSONObject joInventory = JsonConverter.populate(new JSONObject(), inv);
                            result = (joInventory != null)
                                ? mLoginManager.sendPurchaseList(joInventory)
                                : false;
                            break;
                        default:
                            Log.w(TAG, "queryPurchases() failed. rc=" + rc);
                            result = false;
                            break;
                    }
                }
                catch (Exception ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                    result = null;
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                Log.w(TAG, "checkPurchases() complete. result=" + result);
            }
        }.execute();
    }
}
