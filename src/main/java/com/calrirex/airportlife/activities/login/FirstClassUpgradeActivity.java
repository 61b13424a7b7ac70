package com.calrirex.airportlife.activities.login;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.calrirex.airportlife.R;
import com.calrirex.airportlife.data.AirportLifeLoginManager;
import com.calrirex.airportlife.data.AirportLifeLoginManagerFactory;
import com.calrirex.airportlife.data.AirportLifeServiceFactory;
import com.calrirex.airportlife.iab.IabHelper;
import com.calrirex.airportlife.iab.IabResult;
import com.calrirex.airportlife.iab.Purchase;
import com.calrirex.airportlife.util.FlurryActivity;

import java.util.Date;

/**
 * Started on its own (not pushed on a stack) from Home, Where's My Car and the Expense Tracker:
 * what First Class gives, and its subscription bought through in-app billing. A bought
 * subscription is registered with subscribeToPremium and closes the screen, so the caller checks
 * the user's subscription again when it resumes. Failures stay on the screen.
 */
public class FirstClassUpgradeActivity extends FlurryActivity implements View.OnClickListener {
	static final String TAG = FirstClassUpgradeActivity.class.getSimpleName();

	/** Store product id of the First Class subscription. */
	public static final String SKU_FIRST_CLASS = "first_class_subscription";
	/**
	 * Request code of the purchase screen; handleActivityResult claims only results that carry it.
	 */
	static final int REQUEST_PURCHASE = 10001;

	TextView tvStatus;
	Button btnSubscribe;

	private IabHelper mHelper;
	/**
	 * Stays false until setup reports success, which may come after the screen shows.
	 */
	private boolean billingReady = false;

	AirportLifeLoginManager loginMgr = AirportLifeLoginManagerFactory.createLoginManager();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.first_class_upgrade);

		tvStatus = (TextView) findViewById(R.id.tvStatus);
		btnSubscribe = (Button) findViewById(R.id.btnSubscribe);
		btnSubscribe.setOnClickListener(this);

		// The key the billing helper uses to check purchase signatures.
		mHelper = new IabHelper(this, "YOUR_BASE64_LICENSE_KEY");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				billingReady = result.isSuccess();
				if (!billingReady) {
					Log.w(TAG, "Problem setting up in-app billing: " + result);
					tvStatus.setText(getString(R.string.first_class_billing_unavailable) + " " + result.getMessage());
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Disposing unbinds the billing service; the field is cleared once it is gone.
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The billing helper takes the result of its purchase screen.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			// A purchase the user cancels also arrives as a failure and is shown the same way.
			if (result.isFailure()) {
				Log.w(TAG, "Purchase failed: " + result);
				tvStatus.setText(getString(R.string.first_class_purchase_failed) + " " + result.getMessage());
			} else {
				subscribe(purchase);
			}
		}
	};

	/** Registers the bought subscription with the service for the signed-in user. */
	private void subscribe(final Purchase purchase) {
		// This screen is started on its own, so the dialog uses its own window, unlike stacked
		// screens that use getParent().
		final ProgressDialog dialog = ProgressDialog.show(this, getString(R.string.first_class_progress), null);
		dialog.setCancelable(false);

		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				// getPurchaseTime is milliseconds since the epoch, so it converts straight to a
				// Date.
				return loginMgr.subscribeToPremium(purchase.getSku(), new Date(purchase.getPurchaseTime()),
						purchase.getPurchaseState(), purchase.getOrderId());
			}

			@Override
			protected void onPostExecute(Boolean result) {
				dialog.dismiss();
				// null is a warning from the service: the subscription is not active (yet).
				if (result != null && result) {
					Toast.makeText(FirstClassUpgradeActivity.this, R.string.first_class_done, Toast.LENGTH_LONG).show();
					finish();
				} else {
					tvStatus.setText(getString(R.string.first_class_subscribe_failed) + " " +
							AirportLifeServiceFactory.createService().getLastErrorMessage());
				}
			}
		}.execute();
	}

	@Override
	public void onClick(View v) {
		if (v == btnSubscribe) {
			// Sign-in is checked before billing, so a signed-out user never reaches the store.
			if (!loginMgr.isLoggedIn()) {
				tvStatus.setText(R.string.first_class_sign_in);
			} else if (!billingReady) {
				tvStatus.setText(R.string.first_class_billing_unavailable);
			} else {
				// Clears an earlier error before the store screen opens.
				tvStatus.setText("");
				mHelper.launchSubscriptionPurchaseFlow(this, SKU_FIRST_CLASS, REQUEST_PURCHASE, purchaseListener);
			}
		}
	}
}
