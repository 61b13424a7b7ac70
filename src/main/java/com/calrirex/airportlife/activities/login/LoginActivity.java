/*
 * Presents the sign-in screen and reports the outcome to whichever activity started it for a
 * result. Three buttons lead to a Facebook login, a username/password dialog (LoginDialog) or
 * RegisterActivity. Both login paths run the network call in an AsyncTask behind a non-cancelable
 * progress dialog and, on success, close this screen with RESULT_LOGIN_SUCCESS. A registration
 * comes back through onActivityResult under REQUEST_REGISTER, and other request codes go to the
 * Facebook object so its authorize flow can finish. Every exit goes through the private
 * setResult(int, boolean), which attaches an Intent naming the class from the targetClass extra
 * when one was supplied.
 */
package com.calrirex.airportlife.activities.login;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.calrirex.airportlife.R;
import com.calrirex.airportlife.data.AirportLifeLoginManager;
import com.calrirex.airportlife.data.AirportLifeLoginManagerFactory;
import com.calrirex.airportlife.data.AirportLifeServiceFactory;
import com.calrirex.airportlife.util.ActivityUtils;
import com.calrirex.airportlife.util.FlurryActivity;

public class LoginActivity extends FlurryActivity implements View.OnClickListener {

    /**
     * Result codes sent back to the caller; RegisterActivity also returns RESULT_LOGIN_SUCCESS,
     * which onActivityResult below checks for.
     */
    public static int RESULT_LOGIN_SUCCESS = 100;
    public static int RESULT_LOGIN_FAILURE = 101;

    /**
     * Request code for RegisterActivity, which lets onActivityResult tell a registration result
     * apart from the Facebook authorize callback.
     */
    public static int REQUEST_REGISTER = 102;


    /**
     * Created when the instance is constructed; its Facebook object is the one handed the
     * authorize result in onActivityResult.
     */
    AirportLifeLoginManager loginMan = AirportLifeLoginManagerFactory.createLoginManager();
    Facebook fb = loginMan.getFacebook();

    /**
     * Fully qualified class name from the launching Intent's "targetClass" extra, or null when the
     * extra is absent; setResult(int, boolean) loads it with Class.forName.
     */
    String targetClass;

    View btnFBConnect;
    View btnALSignIn;
    View btnALRegister;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        targetClass = getIntent().getStringExtra("targetClass");

        // When the user is already logged in, success is reported and finish is requested at once,
        // but the rest of onCreate still runs and wires the buttons before the activity is torn
        // down.
        if (AirportLifeLoginManagerFactory.createLoginManager().isLoggedIn()) {
            setResult(RESULT_LOGIN_SUCCESS, false);
            finish();
        }

        btnFBConnect = findViewById(R.id.btnFBSignIn);
        btnALSignIn =  findViewById(R.id.lvALSignIn);
        btnALRegister = findViewById(R.id.lvALRegister);

        btnFBConnect.setOnClickListener(this);
        btnALSignIn.setOnClickListener(this);
        btnALRegister.setOnClickListener(this);
    }

    /**
     * loginUser runs in doInBackground, off the UI thread, and onPostExecute runs on the UI
     * thread, so dismissing the dialog and finishing happen on the main thread. The remember flag
     * is passed through unchanged. A false result leaves the activity open with a toast so the
     * user can try again.
     */
    private void login(final String username, final String password, final boolean remember) {

        final ProgressDialog dialog = ProgressDialog.show(this, "Logging in...", null);
        dialog.setCancelable(false);

        AsyncTask<Void, Void, Boolean> loginTask = new AsyncTask<Void,Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                AirportLifeLoginManager loginMan = AirportLifeLoginManagerFactory.createLoginManager();
                return loginMan.loginUser(username, password, remember);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                dialog.dismiss();
                if (result) {
                    setResult(RESULT_LOGIN_SUCCESS, false);
                    finish();
                } else {
                    Toast.makeText(LoginActivity.this,
                            "Failed to log-in. Check your username & password, then try again.",
                            Toast.LENGTH_LONG)
                            .show();

                }
            }
        };

        loginTask.execute();
    }

    /**
     * Back is reported as RESULT_LOGIN_FAILURE instead of the platform's default canceled result,
     * so the caller can tell an explicit abandon apart.
     */
    @Override
    public void onBackPressed() {
        setResult(LoginActivity.RESULT_LOGIN_FAILURE, false);
        finish();
    }

    /**
     * With a valid saved session the stored access token goes straight to loginFacebook; otherwise
     * fb.authorize runs first and the task starts only from onComplete. On a Facebook error,
     * dialog error or cancel the listener does nothing, so no progress dialog appears and the
     * screen simply stays. The progress dialog is built here but shown only right before the task
     * executes.
     */
    private void facebookLogin() {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setTitle("Logging in");
        dialog.setMessage("Connecting with facebook");
        dialog.setCancelable(false);

        final Facebook fb = loginMan.getFacebook();

        final AsyncTask<String,Void,Boolean> loginTask = new AsyncTask<String, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(String... params) {
                // params[0] is the Facebook access token given to execute.
                return loginMan.loginFacebook(params[0]);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                dialog.dismiss();
                if (result) {
                    setResult(RESULT_LOGIN_SUCCESS, false);
                    finish();
                } else {
                    Toast.makeText(LoginActivity.this,
                            "Failed to connect with facebook: "+AirportLifeServiceFactory.createService().getLastErrorMessage(),
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
        };

        if (fb.isSessionValid()) {
            dialog.show();
            loginTask.execute(fb.getAccessToken());
        } else {

            fb.authorize(this, loginMan.getFacebookPermissions(), new Facebook.DialogListener() {

                @Override
                public void onFacebookError(FacebookError e) {
                }

                @Override
                public void onError(DialogError e) {
                }

                @Override
                public void onComplete(Bundle values) {
                    dialog.show();
                    loginTask.execute(fb.getAccessToken());
                }

                @Override
                public void onCancel() {
                }
            });
        }
    }

    /**
     * A registration that ended with RESULT_LOGIN_SUCCESS closes this screen as a login success;
     * any other registration result leaves it open.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == REQUEST_REGISTER){
            if (resultCode == RESULT_LOGIN_SUCCESS) {
                setResult(RESULT_LOGIN_SUCCESS, false);
                finish();
            }
        } else {
            // Request codes other than REQUEST_REGISTER are handed to the Facebook object, which
            // the authorize flow started in facebookLogin needs in order to report its outcome to
            // the DialogListener.
            fb.authorizeCallback(requestCode, resultCode, data);
        }
    }

    /**
     * With no targetClass only the code is set; otherwise an Intent naming that class goes with
     * it. If the class cannot be loaded, the error is logged before any result is set; with bomb
     * false, as in every call here, the caller then gets the default result code.
     */
    private void setResult(int resultCode, boolean bomb) {
        try {
            if (targetClass == null) {
                setResult(resultCode);
            } else {
                Intent intent = new Intent(this, Class.forName(targetClass));
                super.setResult(resultCode, intent);
            }
        } catch (ClassNotFoundException ex) {
            Log.e("LoginActivity", "Error while setting result: "+ex);
            if (bomb) {
                throw new RuntimeException(ex);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The click source is matched by reference against the three stored button views.
        if (v == btnFBConnect) {
            facebookLogin();
        }
        if (v == btnALSignIn) {
            new LoginDialog().show();
        }
        if(v==btnALRegister){
            Intent registerIntent = new Intent(v.getContext(), RegisterActivity.class);
            startActivityForResult(registerIntent, REQUEST_REGISTER);
        }

    }

    /**
     * Modal username/password dialog; it closes itself after handing the entered values to the
     * enclosing activity's login or after opening ForgotPasswordActivity.
     */
    private class LoginDialog extends Dialog implements View.OnClickListener {

        private EditText etUsername;
        private EditText etPassword;
        private CheckBox cbRemember;

        private Button btnCancel;
        private Button btnLogin;
        private Button btnForgot;
        
        public LoginDialog () {
            super(LoginActivity.this);

            setTitle(R.string.al_signin_title);
            // setCancelable(false) would also make the dialog ignore back, so onBackPressed below
            // is overridden to dismiss it explicitly.
            setCancelable(false);

            setContentView(R.layout.login_dialog);
            etUsername = (EditText) findViewById(R.id.etUsername);
            etPassword = (EditText) findViewById(R.id.etPassword);
            cbRemember = (CheckBox) findViewById(R.id.cbRemember);

            btnCancel = (Button) findViewById(R.id.btnCancel);
            btnLogin = (Button) findViewById(R.id.btnSignIn);
            btnForgot = (Button) findViewById(R.id.btnForgotPassword);

            btnCancel.setOnClickListener(this);
            btnLogin.setOnClickListener(this);
            btnForgot.setOnClickListener(this);
        }

        @Override
        public void onBackPressed() {
            dismiss();
        }

        @Override
        public void onClick(View v) {
            if (v == btnCancel) {
                dismiss();
            }
            if (v == btnLogin) {
                // login shows its own progress dialog on the activity, so this dialog can be
                // dismissed right away without waiting for the result; after a failure the user
                // has to reopen it.
                login(etUsername.getText().toString(), etPassword.getText().toString(), cbRemember.isChecked());
                dismiss();
            }
            if (v == btnForgot) {
                ActivityUtils.hideKeyboard(LoginActivity.this);
                Intent forgotIntent = new Intent(getContext(),
                        ForgotPasswordActivity.class);
                LoginActivity.this.startActivity(forgotIntent);
                dismiss();
            }
        }
    }

}
