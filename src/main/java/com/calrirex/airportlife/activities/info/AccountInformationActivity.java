/*
 * Shows the signed-in user's account and lets them change the password or log out. onCreate reads
 * the current user from the login manager once and picks one of three subscription texts. The
 * change-password button checks the two new entries locally, then runs the login manager's
 * changePassword on a background task behind a dialog the user cannot cancel. Log out calls the
 * login manager's logOut and then pops the hosting stack back to its first screen.
 */
package com.calrirex.airportlife.activities.info;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.stackoverflow.creativecommons.ActivityStack;
import com.calrirex.airportlife.R;
import com.calrirex.airportlife.data.AirportLifeLoginManager;
import com.calrirex.airportlife.data.AirportLifeLoginManagerFactory;
import com.calrirex.airportlife.data.AirportLifeServiceFactory;
import com.calrirex.airportlife.data.User;
import com.calrirex.airportlife.util.ActivityUtils;
import com.calrirex.airportlife.util.FlurryActivity;

/**
 * Pushed on the General Info stack once the user is signed in: name, e-mail and subscription of
 * the signed-in user, password change, and log out, which returns to the General Info root.
 * Dialogs and toasts use the stack (getParent()), as a tab screen's own window cannot hold them.
 */
public class AccountInformationActivity extends FlurryActivity implements View.OnClickListener {
	TextView tvUsername;
	TextView tvEmail;
	TextView tvSubscription;
	EditText etOldPassword;
	EditText etNewPassword;
	EditText etConfirmPassword;
	Button btnChangePassword;
	Button btnLogOut;

	/**
	 * Field initializers run at construction, before onCreate, so the manager is ready for the
	 * profile read below. The same field then serves the password change and log out.
	 */
	AirportLifeLoginManager loginMgr = AirportLifeLoginManagerFactory.createLoginManager();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_information);

		tvUsername = (TextView) findViewById(R.id.tvUsername);
		tvEmail = (TextView) findViewById(R.id.tvEmail);
		tvSubscription = (TextView) findViewById(R.id.tvSubscription);
		etOldPassword = (EditText) findViewById(R.id.etOldPassword);
		etNewPassword = (EditText) findViewById(R.id.etNewPassword);
		etConfirmPassword = (EditText) findViewById(R.id.etConfirmPassword);
		btnChangePassword = (Button) findViewById(R.id.btnChangePassword);
		btnLogOut = (Button) findViewById(R.id.btnLogOut);

		btnChangePassword.setOnClickListener(this);
		btnLogOut.setOnClickListener(this);

		// Precondition: a user is signed in, since the result is dereferenced with no null check.
		User user = loginMgr.fetchCurrentUser();
		tvUsername.setText(user.getUsername());
		tvEmail.setText(user.getEmail());
		// Subscribed is tested first, so a user for whom both isSubscribed and isExpired are true
		// gets the subscribed text. Both dated texts format the expire date into their string's
		// placeholder.
		if (user.isSubscribed()) {
			tvSubscription.setText(getString(R.string.account_info_subscribed, user.getExpireDate()));
		} else if (user.isExpired()) {
			tvSubscription.setText(getString(R.string.account_info_expired, user.getExpireDate()));
		} else {
			tvSubscription.setText(R.string.account_info_not_subscribed);
		}
	}

	/**
	 * The new password follows the registration rules: typed twice alike, 4 to 15 characters.
	 */
	private boolean validate(String newPassword, String confirmPassword) {
		// Order of checks: a mismatch is reported before the length, so "abc" against "abd" shows
		// the mismatch toast. The length bounds are inclusive: 4 and 15 characters pass, 3 and 16
		// fail.
		if (!newPassword.equals(confirmPassword)) {
			Toast.makeText(getParent(), "Passwords do not match", Toast.LENGTH_SHORT).show();
			return false;
		} else if (newPassword.length() < 4 || newPassword.length() > 15) {
			Toast.makeText(getParent(), "Password length invalid", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	private void changePassword(final String oldPassword, final String newPassword) {
		// Not cancelable, so the dialog stays up until onPostExecute dismisses it on the UI
		// thread.
		final ProgressDialog dialog = ProgressDialog.show(getParent(), getString(R.string.account_info_progress), null);
		dialog.setCancelable(false);

		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				return loginMgr.changePassword(oldPassword, newPassword);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				dialog.dismiss();
				if (result) {
					// The fields are cleared only on success; on failure they keep what was typed
					// so the user can try again.
					etOldPassword.setText("");
					etNewPassword.setText("");
					etConfirmPassword.setText("");
					Toast.makeText(getParent(), R.string.account_info_password_changed, Toast.LENGTH_LONG).show();
				} else {
					// The reason comes from the service's last error message, read through a fresh
					// factory call after the task has finished.
					Toast.makeText(getParent(), getString(R.string.account_info_password_failed) + " " +
							AirportLifeServiceFactory.createService().getLastErrorMessage(),
							Toast.LENGTH_LONG).show();
				}
			}
		}.execute();
	}

	@Override
	public void onClick(View v) {
		if (v == btnChangePassword) {
			// The keyboard is hidden before validation, whether or not the check passes.
			ActivityUtils.hideKeyboard(this);
			String newPassword = etNewPassword.getText().toString();
			if (validate(newPassword, etConfirmPassword.getText().toString())) {
				changePassword(etOldPassword.getText().toString(), newPassword);
			}
		}
		// The two checks are independent, but a click comes from one button only, so at most one
		// branch runs.
		if (v == btnLogOut) {
			// logOut runs before the pop. The cast of getParent() to ActivityStack holds only when
			// this screen was pushed on such a stack.
			loginMgr.logOut();
			((ActivityStack) getParent()).popToBeginning();
		}
	}
}
