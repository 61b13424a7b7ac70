package com.calrirex.airportlife.activities.info;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.calrirex.airportlife.R;
import com.calrirex.airportlife.util.FlurryActivity;

/**
 * Pushed on the General Info stack: the e-mail button composes a message to the app's contact
 * address, sent through whichever mail app the user picks, as Tell a Friend composes its share.
 */
public class ContactUsActivity extends FlurryActivity implements View.OnClickListener {
	Button btnEmail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_us);

		btnEmail = (Button) findViewById(R.id.btnEmailUs);
		btnEmail.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == btnEmail) {
			Intent cIntent = new Intent(Intent.ACTION_SEND);
			cIntent.setType("text/plain");
			// EXTRA_EMAIL takes an array of addresses, even for one.
			cIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.contact_us_email) });
			cIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.contact_us_subject));
			// Any app that handles text/plain ACTION_SEND is offered, not only mail apps.
			startActivity(cIntent);
		}
	}
}
