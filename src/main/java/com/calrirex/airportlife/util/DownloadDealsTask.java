/*
 * Runs off the UI thread and streams the deals feed into the app-private file deals.xml, which
 * DealsXmlParser later reads. The URL comes from the system property airportlife.deals_url when
 * set, and otherwise from the built-in default.
 */
package com.calrirex.airportlife.util;

import android.content.Context;
import android.os.AsyncTask;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class DownloadDealsTask extends AsyncTask<Void, Void, Void > {
	private Context ctx;
	private String url = System.getProperty("airportlife.deals_url", "http://www.travel-offers.example/deals/offers.xml");
	
	public DownloadDealsTask(Context ctx) {
		this.ctx = ctx;
	}
	
	@Override
	protected Void doInBackground(Void... v) {
		try {
			// MODE_PRIVATE replaces any earlier file, so the parser only sees the latest download.
			FileOutputStream mFile = ctx.openFileOutput("deals.xml", Context.MODE_PRIVATE);
			Downloader.DownloadFromUrl(url, mFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}
	

}
