package com.calrirex.airportlife;

import android.app.Application;

import com.parse.Parse;
import com.calrirex.airportlife.util.AcraParseReporter;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * The application: view counters the tabs share to pace their interstitial ads, and crash
 * reporting through ACRA, whose sender queues each report on Parse.
 */
@ReportsCrashes(formKey = "")
public class AirportLifeApp extends Application {
	private static final String PARSE_APPLICATION_ID = "YOUR_PARSE_APPLICATION_ID";
	private static final String PARSE_CLIENT_KEY = "YOUR_PARSE_CLIENT_KEY";

	/** Taps on the Home tab; HomeActivity shows an interstitial at 2 and resets it. */
	public static int homeViewCount = 0;
	/** Taps on the General Info tab; InfoActivity shows an interstitial at 1 and resets it. */
	public static int infoViewCount = 0;
	/** Openings of Travel Deals; TravelDealsActivity shows an interstitial at 2 and resets it. */
	public static int dealsViewCount = 0;

	/**
	 * Runs once per process before any activity, so the view counters start at 0 on each launch.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		// Parse first: the ACRA sender builds a ParseObject for every report.
		Parse.initialize(this, PARSE_APPLICATION_ID, PARSE_CLIENT_KEY);

		ACRA.init(this);
		// Replaces ACRA's default sender with the Parse one.
		ACRA.getErrorReporter().setReportSender(new AcraParseReporter());
	}
}
