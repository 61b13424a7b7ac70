// Plain stand-in for the onelouder ad library's (PinSight) AdInterstitial, not the real ad service: no ad ever arrives.
package com.onelouder.adlib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import android.content.Context;
import android.util.Log;

/**
 * Every request is recorded in {@link #requests} and fails at once (the listener hears
 * onInterstitialRequestFailed), so no interstitial is ever pending, ready or displayed.
 */
public class AdInterstitial {

	private static final String TAG = "AdInterstitial";

	/** The placement id of each request made, in order (read by tests). */
	public static final List<String> requests = new ArrayList<String>();

	public interface AdInterstitialListener {
		void onInterstitialReceived();
		void onInterstitialDisplayed();
		void onInterstitialClosed(HashMap<String, Object> closedProperties);
		void onSetTargetParams(HashMap<String, String> targetProperties);
		void onInterstitialRequestFailed(int errorCode, String errorMessage);
	}

	public static void requestInterstitial(Context context, String placementId, AdInterstitialListener listener) {
		synchronized (requests) {
			requests.add(placementId);
		}
		Log.i(TAG, "Interstitial requested for placement " + placementId + ": no ad available");
		if (listener != null) {
			listener.onInterstitialRequestFailed(-1, "No ad available");
		}
	}

	public static boolean isInterstitialRequested(Context context, String placementId) {
		return false;
	}

	public static boolean isInterstitialReady(Context context, String placementId) {
		return false;
	}

	public static void displayInterstitial(Context context, String placementId) {
		Log.i(TAG, "No interstitial to display for placement " + placementId);
	}
}
