// Plain stand-in for the Facebook Android SDK's Facebook class (sign-in), not the real SDK: no Facebook server is reached.
package com.facebook.android;

import java.util.UUID;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * authorize completes at once with an access token that stands for this device's one Facebook
 * account. The token is made on the first authorize and kept in SharedPreferences, so after a
 * restart (or a logout) the same account comes back. The session itself is held in memory only.
 */
public class Facebook {

	private static final String PREFERENCES = "com.facebook.android.standin";
	private static final String KEY_ACCESS_TOKEN = "access_token";

	private String accessToken = null;

	public interface DialogListener {
		void onComplete(Bundle values);
		void onFacebookError(FacebookError e);
		void onError(DialogError e);
		void onCancel();
	}

	/**
	 * The appId is ignored in this stub. The SDK's constructor throws when the id is null.
	 */
	public Facebook(String appId) {
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		SharedPreferences prefs = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		String token = prefs.getString(KEY_ACCESS_TOKEN, null);
		if (token == null) {
			token = "standin-fb-" + UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString(KEY_ACCESS_TOKEN, token).commit();
		}
		accessToken = token;

		Bundle values = new Bundle();
		values.putString(KEY_ACCESS_TOKEN, token);
		values.putString("expires_in", "0");
		listener.onComplete(values);
	}

	/** Nothing is pending here: authorize has already completed. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public boolean isSessionValid() {
		return accessToken != null;
	}

	public String getAccessToken() {
		return accessToken;
	}

	/** Ends the session; the device's account (its kept token) stays. */
	public String logout(Context context) {
		accessToken = null;
		return "true";
	}
}
