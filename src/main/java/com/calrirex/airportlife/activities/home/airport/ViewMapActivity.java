/*
 * Shows one terminal's map document inside the app. onCreate resolves the airport and terminal
 * from two intent extras, takes that terminal's map, builds the document's address from a fixed
 * base and the map's relative path, and loads it through an embedded online document viewer in a
 * WebView. JavaScript is enabled for the viewer page, and link loads are kept inside the WebView.
 */
package com.calrirex.airportlife.activities.home.airport;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calrirex.airportlife.R;
import com.calrirex.airportlife.data.Airport;
import com.calrirex.airportlife.data.DatabaseFetcher;
import com.calrirex.airportlife.util.FlurryActivity;

import java.net.URLEncoder;

public class ViewMapActivity extends FlurryActivity {

	public static final String AIRPORT_ID_EXTRA = "airport_id";
	public static final String TERMINAL_ID_EXTRA = "terminal_id";

	Airport airport;
	Airport.Terminal terminal;
	Airport.Terminal.Map map;

	WebView wvMap;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.airport_map_detail);
		wvMap = (WebView) findViewById(R.id.wvMap);

		airport = DatabaseFetcher.fetchAirportById(getIntent().getIntExtra(
				AIRPORT_ID_EXTRA, -1));
		terminal = airport.getTerminalById(getIntent().getIntExtra(
				TERMINAL_ID_EXTRA, -1));
		map = terminal.getMap();

		// load data and display the pdf
		String pdfLoc = "http://mapserver.example/upload/map/" + map.getUrl();
		// The whole document address is percent-encoded so it can be passed as the url query
		// parameter of the viewer page without its own characters breaking that query.
		pdfLoc = URLEncoder.encode(pdfLoc);

		// wire up events so that we don't launch the webpage in the browser
		wvMap.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return false; // prevents opening url in the browser
			}
		});

		wvMap.getSettings().setJavaScriptEnabled(true);
		wvMap.loadUrl("http://docs.google.com/gview?embedded=true&url="
				+ pdfLoc);
	}
}
