package com.calrirex.airportlife.activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calrirex.airportlife.R;
import com.calrirex.airportlife.util.FlurryActivity;

/**
 * In-app web screen inside a tab's ActivityStack: shows the page of the "url" extra (a travel
 * deal's target).
 */
public class WebActivity extends FlurryActivity {
	public static final String URL_EXTRA = "url";

	WebView wvPage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web);

		wvPage = (WebView) findViewById(R.id.wvPage);
		// WebView leaves JavaScript off by default; it is switched on before the page loads.
		wvPage.getSettings().setJavaScriptEnabled(true);
		// Links followed on the page stay in this view instead of opening the browser.
		wvPage.setWebViewClient(new WebViewClient());
		wvPage.loadUrl(getIntent().getStringExtra(URL_EXTRA));
	}
}
