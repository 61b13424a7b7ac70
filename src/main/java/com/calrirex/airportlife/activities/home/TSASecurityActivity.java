/*
 * Opens a rule page for each of nine security-rule buttons by firing an ACTION_VIEW intent. Button
 * i in layoutIds maps to entry i of the tsa_rules string array, so the array's order must match
 * the button order.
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

public class TSASecurityActivity extends FlurryActivity implements View.OnClickListener {

	List<Button> ruleButtons = new LinkedList<Button>();
	String[] ruleURIs;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.tsa_security_rules);

		// Buttons are stored in this order, so a button's list index is the index into ruleURIs.
		int[] layoutIds = { R.id.btnLiquidRules, R.id.btnProhibitedItems, R.id.btnAcceptableID,
				R.id.btnLaptopBags, R.id.btnSpecialItems, R.id.btnBaggageLocks, R.id.btnDisabilities,
				R.id.btnTravelingChildren, R.id.btnCustomerService };
		
		for (int i = 0; i < layoutIds.length; i++) {
			Button btn = (Button) findViewById(layoutIds[i]);
			btn.setOnClickListener(this);
			ruleButtons.add(btn);
		}
		
		ruleURIs = getResources().getStringArray(R.array.tsa_rules);
	}

	public void onClick(View v) {
		
		if ( ruleButtons.contains(v) ) {
			// For example, R.id.btnLaptopBags is the fourth button, at index 3, so it opens
			// ruleURIs[3].
			int index = ruleButtons.indexOf(v);
			Intent openIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(ruleURIs[index]));
			this.startActivity(openIntent);
		}
		
	}

}
