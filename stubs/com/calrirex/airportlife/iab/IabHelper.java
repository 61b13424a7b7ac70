// Plain stand-in for the Google Play in-app billing sample's IabHelper, not the real billing service: it answers unpaid.
package com.calrirex.airportlife.iab;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Set-up succeeds (posted to the main thread); queries find no purchase (only those a test added
 * with addTestPurchase); a purchase flow ends at once in a failed IabResult and buys nothing.
 */
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;

	public static final String ITEM_TYPE_SUBS = "subs";

	static final List<Purchase> sTestPurchases = new ArrayList<Purchase>();

	boolean mDebugLog = false;
	String mDebugTag = "IabHelper";

	public interface OnIabSetupFinishedListener {
		public void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		public void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/** Finishes later on the main thread, as the real one does once its billing service is bound. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Setup (stand-in).");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	public void dispose() {
		logDebug("Disposing.");
	}

	/** Fills inv with the purchases of itemType a test added; none otherwise. */
	public int queryPurchases(Inventory inv, String itemType) {
		synchronized (sTestPurchases) {
			for (Purchase p : sTestPurchases) {
				if (itemType.equals(p.getItemType())) {
					inv.addPurchase(p);
				}
			}
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener) {
		logDebug("Purchase of " + sku + " refused (stand-in).");
		listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE,
				"Subscription not paid: in-app billing is not available, nothing was bought."), null);
	}

	/**
	 * Always false here. The sample's IabHelper handles the result and returns true when
	 * requestCode matches its running purchase flow.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/** Only for tests: the purchase that later queries of its item type find. */
	public static void addTestPurchase(Purchase p) {
		synchronized (sTestPurchases) {
			sTestPurchases.add(p);
		}
	}

	/** Only for tests: forgets the purchases addTestPurchase added. */
	public static void clearTestPurchases() {
		synchronized (sTestPurchases) {
			sTestPurchases.clear();
		}
	}

	void logDebug(String msg) {
		if (mDebugLog) Log.d(mDebugTag, msg);
	}
}
