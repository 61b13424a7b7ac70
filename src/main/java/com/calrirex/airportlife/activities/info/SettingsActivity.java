package com.calrirex.airportlife.activities.info;

import android.os.Bundle;

import com.calrirex.airportlife.R;
import com.calrirex.airportlife.util.FlurryActivity;

/**
 * Pushed on the General Info stack. No code reads a setting, so the screen shows only its title
 * and a note.
 */
public class SettingsActivity extends FlurryActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is static; no preference is read or written here.
		setContentView(R.layout.settings);
	}
}
