/*
 * Activity base classes that report screen shows and closes to Flurry analytics. A session opens
 * when MainActivity starts and ends when it stops. Every other activity only logs named events.
 * The nested ActivityGroup subclass shares the same static helpers.
 */
package com.calrirex.airportlife.util;

import android.app.Activity;
import android.app.ActivityGroup;

import com.flurry.android.FlurryAgent;
import com.calrirex.airportlife.activities.MainActivity;

public class FlurryActivity extends Activity {
	private static Class<? extends Activity> mainClass = MainActivity.class;
	private static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";
	
	private static void flurryLogStart(Activity act) {;
		// The class is compared exactly, so subclasses of MainActivity do not open a session.
		if (act.getClass() == mainClass) {
			FlurryAgent.onStartSession(act.getApplicationContext(), FLURRY_API_KEY);
		}
		
		FlurryAgent.logEvent("Displaying: " + act.getClass().getSimpleName());
	}
	
	private static void flurryLogStop(Activity act) {;
		FlurryAgent.logEvent("Closing: " + act.getClass().getSimpleName());
		
		if (act.getClass() == mainClass) {
			FlurryAgent.onEndSession(act.getApplicationContext());
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		flurryLogStart(this);
	}
	
	@Override
	protected void onStop() {
		// The closing event is logged before super.onStop and before the session ends, so it stays
		// inside the main activity's session.
		flurryLogStop(this);
		super.onStop();
	}
	
	public static class FlurryActivityGroup extends ActivityGroup {
		@Override
		protected void onStart() {
			super.onStart();
			flurryLogStart(this);
		}
		
		@Override
		protected void onStop() {
			flurryLogStop(this);
			super.onStop();
		}
	}
}
