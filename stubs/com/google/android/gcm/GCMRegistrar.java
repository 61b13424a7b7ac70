// Plain stand-in for Google Cloud Messaging's GCMRegistrar (gcm.jar), not the real push service.
package com.google.android.gcm;

import java.util.UUID;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * register makes a registration id, keeps it, and hands it to the app's GCMIntentService as a
 * registration intent, as the real service would. No message is ever pushed from outside.
 */
public final class GCMRegistrar {

	static final String PREFERENCES = "com.google.android.gcm";
	static final String PROPERTY_REG_ID = "regId";

	static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
	static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";

	/**
	 * Checks nothing here. In gcm.jar it throws when the device cannot use GCM.
	 */
	public static void checkDevice(Context context) {
	}

	/**
	 * Checks nothing here, unlike gcm.jar.
	 */
	public static void checkManifest(Context context) {
	}

	/** The kept registration id, or "" before registration. */
	public static String getRegistrationId(Context context) {
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		String regId = "standin-gcm-" + UUID.randomUUID().toString().replace("-", "");
		getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();

		Intent intent = new Intent(INTENT_FROM_GCM_REGISTRATION_CALLBACK);
		intent.setComponent(new ComponentName(context.getPackageName(),
				context.getPackageName() + ".GCMIntentService"));
		intent.putExtra(EXTRA_REGISTRATION_ID, regId);
		context.startService(intent);
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	private GCMRegistrar() {
	}
}
