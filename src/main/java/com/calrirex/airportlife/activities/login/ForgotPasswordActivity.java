/*
 * Requests a new password for the typed e-mail address. A click hides the keyboard and hands the
 * trimmed address to sendPassword. That method shows a dialog the user cannot cancel and calls the
 * login manager's forgetPassword on a background thread. Back on the UI thread it dismisses the
 * dialog and either closes the screen with a toast or shows the failure with the service's last
 * error message.
 */
package com.calrirex.airportlife.activities.login;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.calrirex.airportlife.R;
import com.calrirex.airportlife.data.AirportLifeLoginManager;
import com.calrirex.airportlife.data.AirportLifeLoginManagerFactory;
import com.calrirex.airportlife.data.AirportLifeServiceFactory;
import com.calrirex.airportlife.util.ActivityUtils;
import com.calrirex.airportlife.util.FlurryActivity;

/**
 * Started from the sign-in dialog: asks the service to send a new password to the given e-mail
 * address. Success closes the screen; a failure keeps it open with the service's message.
 */
public class ForgotPasswordActivity extends FlurryActivity implements View.OnClickListener {

	EditText etEmail;
	Button btnSend;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forgot_password);

		etEmail = (EditText) findViewById(R.id.etEmail);
		btnSend = (Button) findViewById(R.id.btnSend);
		btnSend.setOnClickListener(this);
	}

	private void sendPassword(final String email) {
		final ProgressDialog dialog = ProgressDialog.show(this, getString(R.string.forgot_password_progress), null);
		dialog.setCancelable(false);

		AsyncTask<Void, Void, Boolean> forgotTask = new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				// The login manager is obtained inside doInBackground, so the factory call runs on
				// the worker thread.
				AirportLifeLoginManager loginMan = AirportLifeLoginManagerFactory.createLoginManager();
				return loginMan.forgetPassword(email);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				dialog.dismiss();
				// The Boolean from forgetPassword alone picks the branch; the error text is read
				// separately from the service afterwards.
				if (result) {
					Toast.makeText(ForgotPasswordActivity.this, R.string.forgot_password_sent, Toast.LENGTH_LONG).show();
					finish();
				} else {
					Toast.makeText(ForgotPasswordActivity.this,
							getString(R.string.forgot_password_failed) + " " +
							AirportLifeServiceFactory.createService().getLastErrorMessage(),
							Toast.LENGTH_LONG).show();
				}
			}
		};

		// execute() returns at once; the dialog shown above stays until onPostExecute dismisses
		// it.
		forgotTask.execute();
	}

	@Override
	public void onClick(View v) {
		if (v == btnSend) {
			ActivityUtils.hideKeyboard(this);
			// Surrounding spaces are removed before sending. An empty field is still sent, as an
			// empty string, since nothing here checks the address.
			sendPassword(etEmail.getText().toString().trim());
		}
	}
}
