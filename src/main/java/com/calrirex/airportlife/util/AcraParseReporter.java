/*
 * Sends each crash report to Parse by copying every report field, by name, into a new "ACRA"
 * object, logging how long that took in nanoseconds, and queuing the object to be saved later.
 */
package com.calrirex.airportlife.util;

import android.util.Log;

import com.parse.ParseObject;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

public class AcraParseReporter implements ReportSender {
	
	private static final String TAG = "AcraParseReporter";
	
	@Override
	public void send(CrashReportData crash) throws ReportSenderException {
		long start = System.nanoTime();
		ParseObject c = new ParseObject("ACRA");
		for (ReportField key : crash.keySet()) {
			c.put(key.name(), crash.getProperty(key));
		}
		long elapsed = System.nanoTime() - start;
		Log.d(TAG, "Time elapsed  building crash log : " + elapsed);
		// The send method returns without waiting for the upload.
		c.saveEventually();
		Log.d(TAG, "Crash report queued for saving in background.");
	}

}
