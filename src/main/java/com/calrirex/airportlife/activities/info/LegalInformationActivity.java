package com.calrirex.airportlife.activities.info;

import android.os.Bundle;

import com.calrirex.airportlife.R;
import com.calrirex.airportlife.util.FlurryActivity;

/**
 * Pushed on the General Info stack: the terms of use (the legal_text string).
 */
public class LegalInformationActivity extends FlurryActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The terms are static text in the layout; nothing is loaded here.
		setContentView(R.layout.legal_information);
	}
}
