/*
 * Opens an external page for each of four travel-tool buttons through an ACTION_VIEW intent. A
 * button's position in buttonIds picks the matching entry of the travel_tools string array.
 */
package com.calrirex.airportlife.activities.home;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.calrirex.airportlife.R;
import com.calrirex.airportlife.util.FlurryActivity;

import java.util.LinkedList;
import java.util.List;

public class TravelToolsActivity extends FlurryActivity implements View.OnClickListener {

	List<Button> buttons = new LinkedList<Button>();
	String[] buttonUris;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.travel_tools);
		
		int[] buttonIds = { R.id.btnFAADelayMap, R.id.btnTravelWarnings, R.id.btnCustoms, R.id.btnTimeZone };
		for (int i = 0; i < buttonIds.length; i++) {
			Button btn = (Button) this.findViewById(buttonIds[i]);
			buttons.add(btn);
			btn.setOnClickListener(this);
		}
		
		// For example, R.id.btnCustoms is third in buttonIds, at index 2, so tapping it parses
		// buttonUris[2].
		buttonUris = this.getResources().getStringArray(R.array.travel_tools);
	}

	public void onClick(View v) {
		if (buttons.contains(v)) {
			int index = buttons.indexOf(v);
			Intent openIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(buttonUris[index]));
			this.startActivity(openIntent);
			
		}
	}


}
