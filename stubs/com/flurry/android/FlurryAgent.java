// Plain stand-in for the Flurry analytics SDK's FlurryAgent, not the real SDK: sessions and events go to the log only.
package com.flurry.android;

import java.util.Map;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {

	private static final String TAG = "FlurryAgent";

	public static void onStartSession(Context context, String apiKey) {
		Log.i(TAG, "Session started");
	}

	public static void onEndSession(Context context) {
		Log.i(TAG, "Session ended");
	}

	public static void logEvent(String eventId) {
		Log.i(TAG, "Event: " + eventId);
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
		Log.i(TAG, "Event: " + eventId + " " + parameters);
	}
}
