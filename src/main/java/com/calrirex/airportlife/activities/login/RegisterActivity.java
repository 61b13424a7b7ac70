/*
 * Collects a username, password, confirmation and email, checks them locally, and then registers
 * the account in the background, returning LoginActivity.RESULT_LOGIN_SUCCESS to the caller on
 * success. The OK button runs validate and calls register only if it passes; the help button just
 * shows a dismissable alert.
 */
package com.calrirex.airportlife.activities.login;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import com.calrirex.airportlife.util.FlurryActivity;

public class RegisterActivity extends FlurryActivity
{
  private EditText usernameTxt;
  private EditText passwordTxt;
  private EditText confirmPasswordTxt;
  private EditText emailTxt;

  private Button okBtn;
  private Button helpBtn;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_registration);
    usernameTxt = (EditText) findViewById(R.id.txtUsername);
    passwordTxt = (EditText) findViewById(R.id.txtPassword);
    confirmPasswordTxt = (EditText) findViewById(R.id.txtConfirmPassword);
    emailTxt = (EditText) findViewById(R.id.txtEmail);
    okBtn = (Button) findViewById(R.id.btnOk);
    helpBtn = (Button) findViewById(R.id.btnHelp);

    // Only the first failed check is reported, and register runs only when validate returns true.
    okBtn.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        String password = passwordTxt.getText().toString();
        String username = usernameTxt.getText().toString();
        String confirmPassword = confirmPasswordTxt.getText().toString();
        String email = emailTxt.getText().toString();
        if (validate(password, confirmPassword, username, email))
        {
          register(username, email, password);
        }
      }
    });

    helpBtn.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        AlertDialog.Builder builder = new AlertDialog.Builder(
            RegisterActivity.this
        );
        builder.setTitle("Help").setCancelable(true)
            .setMessage(R.string.help_dialog_message)
            .setPositiveButton("Ok", new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                dialog.dismiss();
              }
            });
        builder.create().show();
      }
    });
  }

  /**
   * Checks run in a fixed order: matching passwords, then password length, then username length,
   * each limited to 4 to 15 characters inclusive. For example, password "abc" with the same
   * confirmation fails the length check with "Password length invalid", while a 15-character
   * password passes and a 16-character one fails. Each failure shows one short toast and returns
   * false.
   */
  private boolean validate(String password, String confirmPassword,
                           String username, String email)
  {
    if (!password.equals(confirmPassword))
    {
      Toast.makeText(this, "Passwords do not match", Toast.LENGTH_SHORT).show();
      return false;
    }
    else if (password.length() < 4 || password.length() > 15)
    {
      Toast.makeText(this, "Password length invalid", Toast.LENGTH_SHORT).show();
      return false;
    }
    else
    {
      if (username.length() < 4 || username.length() > 15)
      {
        Toast.makeText(this, "username length invalid", Toast.LENGTH_SHORT)
            .show();
        return false;
      }
      else
      {
        return true;
      }

    }
  }

  /**
   * The service call runs in doInBackground, and the non-cancelable progress dialog blocks further
   * taps until onPostExecute dismisses it on the UI thread.
   */
  private void register(final String username, final String email,
                        final String password)
  {

    final ProgressDialog dialog = ProgressDialog.show(
        this, "Registering , please wait...", null
    );
    dialog.setCancelable(false);

    AsyncTask<Void, Void, Boolean> registerTask = new AsyncTask<Void, Void, Boolean>()
    {

      @Override
      protected Boolean doInBackground(Void... params)
      {
        AirportLifeLoginManager loginMan = AirportLifeLoginManagerFactory
            .createLoginManager();
        return loginMan.register(username, email, password);
      }

      @Override
      protected void onPostExecute(Boolean result)
      {
        dialog.dismiss();
        if (result)
        {
          // LoginActivity's onActivityResult treats this code under REQUEST_REGISTER as a
          // completed login and finishes as well.
          setResult(LoginActivity.RESULT_LOGIN_SUCCESS);
          finish();
        }
        else
        {
          // On failure the screen stays open and shows the service's last error message, so the
          // user can correct the fields and retry.
          Toast.makeText(RegisterActivity.this, "Failed registration. " +
              AirportLifeServiceFactory.createService().getLastErrorMessage(),
              Toast.LENGTH_LONG).show();
        }
      }
    };
    registerTask.execute();
  }
}
