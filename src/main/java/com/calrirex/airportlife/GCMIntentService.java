package com.calrirex.airportlife;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.calrirex.airportlife.activities.MainActivity;
import com.calrirex.airportlife.activities.NotificationActivity;
import com.calrirex.airportlife.data.AirportLifeLoginManagerFactory;

/**
 * The push receiver that GCMRegistrar.register reports to. The registration id becomes the login
 * manager's device token, sent with the next sign-in. A pushed message ("message", and
 * "itinerary_id" when it is about an itinerary) is posted as a notification. One about an
 * itinerary opens MainActivity with "notification_text" and a "flight_info" bundle holding the
 * int "itinerary_id"; MainActivity.onResume reads both. Any other opens NotificationActivity with
 * its MESSAGE_EXTRA.
 */
public class GCMIntentService extends GCMBaseIntentService {
	private static final String TAG = "GCMIntentService";

	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	public static final String MESSAGE_EXTRA = "message";
	public static final String ITINERARY_ID_EXTRA = "itinerary_id";

	private static final int NOTIFICATION_ID = 1;

	public GCMIntentService() {
		super(SENDER_ID);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.v(TAG, "Registered: " + registrationId);
		AirportLifeLoginManagerFactory.createLoginManager().setDeviceToken(registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.v(TAG, "Unregistered: " + registrationId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		String message = intent.getStringExtra(MESSAGE_EXTRA);
		// GCM hands every payload value over as a string.
		String itineraryId = intent.getStringExtra(ITINERARY_ID_EXTRA);

		Intent opened;
		// An itinerary push opens the itinerary screen. Any other push, even one without a
		// message, opens NotificationActivity.
		if (itineraryId != null) {
			opened = new Intent(context, MainActivity.class);
			// NEW_TASK is required to start an activity from a service. SINGLE_TOP hands the
			// intent to a MainActivity already on top instead of stacking another.
			opened.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			opened.putExtra("notification_text", message);
			Bundle flightInfo = new Bundle();
			// A non-numeric itinerary_id throws NumberFormatException here, and no notification is
			// posted.
			flightInfo.putInt("itinerary_id", Integer.parseInt(itineraryId));
			opened.putExtra("flight_info", flightInfo);
		} else {
			opened = new Intent(context, NotificationActivity.class);
			opened.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			opened.putExtra(NotificationActivity.MESSAGE_EXTRA, message);
		}
		// Request code 0 with FLAG_UPDATE_CURRENT: a later push to the same screen rewrites the
		// extras of the earlier pending intent.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, opened,
				PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.tab_icon_itinerary)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(message)
				.setTicker(message)
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.build();

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id makes each push replace the shown notification instead of adding one.
		manager.notify(NOTIFICATION_ID, notification);
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.e(TAG, "GCM error: " + errorId);
	}
}
