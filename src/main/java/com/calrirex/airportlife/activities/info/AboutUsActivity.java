package com.calrirex.airportlife.activities.info;

import android.os.Bundle;

import com.calrirex.airportlife.R;
import com.calrirex.airportlife.util.FlurryActivity;

/**
 * Pushed on the General Info stack: about the app (the about_us_text string).
 */
public class AboutUsActivity extends FlurryActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The text is static in the layout; the screen keeps no state.
		setContentView(R.layout.about_us);
	}
}
