/*
 * Keeps the app's one signed-in User by logging in with a username and MD5-hashed password, or
 * with a Facebook access token, through the shared AirportLifeService, and caches the result in a
 * private SharedPreferences file. initContext must be called first: it stores the Context used for
 * preferences, network checks and the Facebook dialog, and tries to restore the previous session
 * from that file. When no fresh login succeeds, it falls back to a User rebuilt from cached
 * fields. Login, registration, password change and premium upgrade all overwrite _user, and logOut
 * clears both _user and the cache.
 */
package com.calrirex.airportlife.data;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class AirportLifeLoginManagerImpl implements AirportLifeLoginManager {
	static final String TAG = AirportLifeLoginManagerImpl.class.getSimpleName();
	
	private static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
	/**
	 * Permissions asked for in the Facebook authorize dialog; getFacebookPermissions returns this
	 * same array.
	 */
	private static final String[] FACEBOOK_PERMISSIONS = new String[] { "email" };
	
	private Context _ctx;
	/**
	 * Written from background AsyncTasks as well as the caller's thread; null means nobody is
	 * logged in.
	 */
	private User _user;
	private Facebook facebook;
	
	private String preferencesName = "LoginManager";
	/**
	 * Sent with every credential login, Facebook login and registration, so setDeviceToken must
	 * run before them for the token to reach the server.
	 */
	private String deviceToken = null;
	/**
	 * Set when a cached credential login is found, after a remembered credential login and after
	 * any Facebook login; changePassword and subscribeToPremium pass it as the remember flag of
	 * their re-login.
	 */
	private boolean rememberingPassword = false;
	
	@Override
	public Facebook getFacebook() {
		// Created once and reused, so initContext, subscribeToPremium and logOut all work on the
		// same Facebook session.
		if (facebook == null) {
			facebook = new Facebook(FACEBOOK_APP_ID);
		}
		return facebook;
	}
	
	private boolean networkAvailable() {
		// Uses _ctx, so it only works after initContext has stored a Context.
		ConnectivityManager connMgr = (ConnectivityManager)_ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
		if (activeNetwork != null && activeNetwork.isAvailable()) {
			return true;
		}
		
		return false;
	}
	
	@Override
	public void initContext(Context ctx) {
		_ctx = ctx;
		
		// attempt to reload previous logged in user
		SharedPreferences preferences = _ctx.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
		// Only remembered credential logins write userid; Facebook logins write user_id instead,
		// so they do not enter this branch.
		if (preferences.contains("userid")) {
			rememberingPassword = true;
			AsyncTask<String, Void, Void> userRequest = new AsyncTask<String, Void, Void>() {
				@Override
				protected Void doInBackground(String... params) {
					String username = params[0];
					String md5password = params[1];
					
					if (username == null || md5password == null) return null;
					
					// The stored value is already a hash, so hashing is turned off; if the call
					// throws or yields no user, _user stays null and is rebuilt from the cached
					// fields below without the server.
					loginUser(username, md5password, true, false);
					if (_user == null) {
						_user = new User();
						_user.setUserId(preferences.getInt("userid", -1));
						_user.setUsername(username);
						_user.setMd5password(md5password);
						_user.setEmail(preferences.getString("email", null));
						_user.setExpireDate(preferences.getString("expirationDate", null));
						_user.setAuthenticationToken(preferences.getString("authToken", null));
						
						try {
							SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							Date myTime = simpleFormat.parse(_user.getExpireDate());
							// Subscribed only when the cached expiry is strictly later than now;
							// an expiry at or before now gives false, and a missing or malformed
							// string throws into the catch, which also gives false.
							boolean subscribed = myTime.compareTo(new Date()) <= 0 ? false : true;
							_user.setSubscribed(subscribed);
						}
						catch (Exception ex) {
							Log.w(TAG, "Error while parsing expiry date for auto-login: " + ex);
							_user.setSubscribed(false);
						}
					}
					
					return null;
				}
			};
			
			// Runs the login off the calling thread because loginUser makes a service call; params
			// arrive in the order username, stored hash.
			userRequest.execute( preferences.getString("username", null),
							 preferences.getString("password", null),
							 preferences.getString("deviceToken", null));
		}
		
		// attempt to refresh access token using facebook
		if (preferences.contains("is_facebook")) {
			// One-element arrays let the task read a token that is assigned after it is created,
			// and let the dialog listener reach the task.
			final String[] accessToken = new String[1];
			final Facebook fb = getFacebook();
			// An AsyncTask can be executed only once; each path below calls execute at most once.
			final AsyncTask<Void, Void, Void>[] fbLoginTask = new AsyncTask[1];
			fbLoginTask[0] = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					loginFacebook(accessToken[0]);
					
					if (_user == null) {
					}
					
					return null;
				}
			};
			
			// Three cases: a still-valid session logs in at once with its token, no network
			// rebuilds the user from cache, and otherwise the Facebook dialog is shown and the
			// login runs from onComplete.
			if (fb.isSessionValid()) {
				accessToken[0] = getFacebook().getAccessToken();
				fbLoginTask[0].execute();
			}
			else if (!networkAvailable()) {
				_user = new User();
				// Reads user_id, the key loginFacebook writes; no password is cached for Facebook
				// users.
				_user.setUserId(preferences.getInt("user_id", -1));
				_user.setUsername(preferences.getString("username", null));
				_user.setEmail(preferences.getString("email", null));
				_user.setExpireDate(preferences.getString("expirationDate", null));
				_user.setAuthenticationToken(preferences.getString("authToken", null));
				
				try {
					SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Date myTime = simpleFormat.parse(_user.getExpireDate());
					// Same rule as the credential path: the expiry must be strictly after now.
					boolean subscribed = myTime.after(new Date());
					_user.setSubscribed(subscribed);
				}
				catch (Exception ex) {
					_user.setSubscribed(false);
					
					Log.e(TAG, "Error while parsing expiry date for auto-login", ex);
				}
			}
			else {
				// On this path the Context given to initContext must be an Activity, or the cast
				// throws ClassCastException; errors and cancel leave _user unchanged.
				fb.authorize((Activity)ctx, FACEBOOK_PERMISSIONS, new Facebook.DialogListener() {
					public void onFacebookError(FacebookError e) {
						Log.e("AirportLifeLoginManager", "Facebook error: " + e);
					}
					
					public void onError(DialogError e) {
						Log.e("AirportLifeLoginManager", "Facebook error: " + e);
					}
					
					public void onComplete(Bundle values) {
						accessToken[0] = fb.getAccessToken();
						fbLoginTask[0].execute();
					}
					
					public void onCancel() {
						
					}
				});
			}
		}
	}
	
	@Override
	public boolean isLoggedIn() {
		// Also true for a user rebuilt from cache without reaching the server.
		return (_user != null);
	}
	
	@Override
	public User fetchCurrentUser() {
		return _user;
	}
	
	/**
	 * BigInteger with signum 1 reads the digest as a positive number, and toString(16) gives
	 * lowercase hex with no leading zeros, so the result can be shorter than 32 characters;
	 * returns null if MD5 is unavailable.
	 */
	private static String MD5Sum(String original) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(original.getBytes());
			byte[] messageDigest = digest.digest();
			BigInteger number = new BigInteger(1, messageDigest);
		    String md5 = number.toString(16);
		    return md5;
		}
		catch (NoSuchAlgorithmException ex) {
			Log.i(TAG, "Could not find MD5 sum algorithm");
		}
		
		return null;
	}
	
	@Override
	public boolean loginUser(String username, String password, boolean rememberPassword) {
		// Callers pass a plain-text password, so this overload asks for hashing.
		return loginUser(username, password, rememberPassword, true);
	}
	
	// hashPassword: true when the given password is plain text and still needs to be hashed
	private boolean loginUser(String username, String password, boolean rememberPassword, boolean hashPassword) {
		try {
			AirportLifeService airportLifeSrv = AirportLifeServiceFactory.createService();
			// Replaces _user with the service result even when that is null; if the call throws,
			// _user keeps its earlier value and false is returned.
			_user = airportLifeSrv.loginWithCredentials(username, hashPassword ? MD5Sum(password) : password, deviceToken);
			
			if (rememberPassword && _user != null) {
				rememberingPassword = true;
				SharedPreferences preferences = _ctx.getSharedPreferences(preferencesName, Context.MODE_PRIVATE); 
				SharedPreferences.Editor editor = preferences.edit();
				editor.putInt("userid", _user.getUserId());
				editor.putString("username", _user.getUsername());
				editor.putString("email", _user.getEmail());
				// Caches the hash carried by the returned User, which initContext later sends back
				// without hashing it again.
				editor.putString("password", _user.getMd5password());
				editor.putString("authToken", _user.getAuthenticationToken());
				editor.putString("expirationDate", _user.getExpireDate());
				editor.putString("deviceToken", deviceToken);
				// commit writes synchronously, so the cache is saved before this method returns.
				editor.commit();
			}
		}
		catch (ServiceException ex) {
			Log.i(TAG, "Error while logging in the user: " + ex);
			return false;
		}
		
		return _user != null;
	}
	
	@Override
	public void logOut() {
		SharedPreferences preferences = _ctx.getSharedPreferences(preferencesName, Context.MODE_PRIVATE); 
		SharedPreferences.Editor editor = preferences.edit();
		// Removes every key, so neither the credential restore nor the Facebook restore runs again
		// and the cached device token is gone too.
		editor.clear();
		editor.commit();
		
		_user = null;
		
		DatabaseFetcher.invalidateCaches();
		
		// Local state is cleared first; the Facebook logout then runs in a background task so it
		// does not hold up the caller.
		AsyncTask<Void, Void, Void> logoutTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					getFacebook().logout(_ctx);
				}
				catch (Exception ex) {
					Log.e(TAG, "Failed to logout of facebook: " + ex);
				}
				
				return null;
			}
		};
		
		logoutTask.execute();
	}
	
	@Override
	public void setDeviceToken(String dev_token) {
		deviceToken = dev_token;
		Log.d(TAG, "Device Token: " + dev_token);
	}
	
	@Override
	public boolean changePassword(String oldPass, String newPass) {
		boolean success = false;
		
		if (isLoggedIn()) {
			try {
				AirportLifeService airportLifeSrv = AirportLifeServiceFactory.createService();
				// Both passwords go out hashed; the re-login passes the plain new password to the
				// public overload, which hashes it and, when remembering, refreshes the cached
				// hash. success is set once the change call returns, whatever the re-login
				// returns.
				airportLifeSrv.changePassword(fetchCurrentUser(), MD5Sum(oldPass), MD5Sum(newPass));
				loginUser(_user.getUsername(), newPass, rememberingPassword);
				success = true;
			}
			catch (ServiceException ex) {
				Log.e("AirportLifeLoginManager", "Error while changing password: " + ex);
			}
		}
		
		return success;
	}
	
	@Override
	public Boolean subscribeToPremium(String sku, Date purchaseDate, int statusCode, String orderId) {
		if (!isLoggedIn()) {
			return false;
		}
		
		Boolean premiumActive = null;
		try {
			AirportLifeService airportLifeSrv = AirportLifeServiceFactory.createService();
			
			airportLifeSrv.upgradeSubscribe(fetchCurrentUser(), purchaseDate, sku, statusCode, orderId);
			
			SharedPreferences preferences = _ctx.getSharedPreferences(preferencesName, Context.MODE_PRIVATE); 
			if (preferences.contains("is_facebook")) {
				// Reloads the user so isSubscribed reflects the upgrade. Facebook sessions reuse
				// the cached token and credential logins resend the stored hash unhashed. Both
				// reload methods catch their own ServiceException, so the catches below only see
				// what upgradeSubscribe throws.
				loginFacebook( preferences.getString("fb_access_token", "(null") );
			}
			else {
				loginUser(_user.getUsername(), _user.getMd5password(), rememberingPassword, false);
			}
			premiumActive = _user.isSubscribed();
		}
		catch (ServiceWarning serviceWarning) {
			Log.w(TAG, "Warning while upgrading to premium: " + serviceWarning);
			premiumActive = null;
		}
		catch (ServiceException ex) {
			Log.e(TAG, "Error while upgrading to premium: " + ex);
			premiumActive = false;
		}
		
		return premiumActive;
	}
	
	@Override
	public Boolean sendPurchaseList(JSONObject joInventory) {
		if (!isLoggedIn()) {
			return false;
		}
		
		// Stays true unless the service throws either exception.
		Boolean ret = true;
		
		try {
			AirportLifeService airportLifeSrv = AirportLifeServiceFactory.createService();
			
			airportLifeSrv.purchaseList( fetchCurrentUser(), joInventory );
		} catch (ServiceWarning ww) {
			Log.e( TAG, ww.getMessage(), ww );
			ret = false;
		} catch (ServiceException ex) {
			Log.e( TAG, ex.getMessage(), ex );
			ret = false;
		}
		
		return ret;
	}
	
	@Override
	public boolean forgetPassword(String email) {
		try {
			AirportLifeService airportLifeSrv = AirportLifeServiceFactory.createService();
			// true only means the request was sent without a ServiceException.
			airportLifeSrv.forgotPassword(email);
		}
		catch (ServiceException ex) {
			Log.e(TAG, "Error while forgetting password: " + ex);
			return false;
		}
		
		return true;
	}
	
	@Override
	public boolean loginFacebook(String accessToken) {		
		try {
			AirportLifeService airportLifeSrv = AirportLifeServiceFactory.createService();
			// The return value reports only whether the service threw; isLoggedIn tells whether a
			// user was actually set.
			_user = airportLifeSrv.loginFacebook(accessToken, deviceToken);
			
			if (_user != null) {
				rememberingPassword = true;
				SharedPreferences preferences = _ctx.getSharedPreferences(preferencesName, Context.MODE_PRIVATE); 
				SharedPreferences.Editor editor = preferences.edit();
				// is_facebook and fb_access_token let initContext and subscribeToPremium take the
				// Facebook path later.
				editor.putBoolean("is_facebook", true);
				editor.putString("fb_access_token", accessToken);
				editor.putString("username", _user.getUsername());
				editor.putInt("user_id", _user.getUserId());
				editor.putString("email", _user.getEmail());
				editor.putString("expirationDate", _user.getExpireDate());
				editor.putString("authToken", _user.getAuthenticationToken());
				editor.commit();
			}
		}
		catch (ServiceException ex) {
			Log.e("AirportLifeServiceImpl", "Error while logging in with facebook: " + ex);
			return false;
		}
		
		return true;
	}
	
	@Override
	public boolean register(String username, String email, String password) {
		boolean loggedIn = false;
		
		try {
			AirportLifeService airportLifeSrv = AirportLifeServiceFactory.createService();
			// Registers with the hashed password, then signs in with the plain one through the
			// public overload, which hashes it again and caches the login.
			boolean success = airportLifeSrv.register(username, email, MD5Sum(password), deviceToken);
			
			if (success) {
				loggedIn = loginUser(username, password, true);
			}
		}
		catch (ServiceException ex) {
			Log.i(TAG, "Error while registering the user: " + ex);
			loggedIn = false;
		}
		
		return loggedIn;
	}
		
	@Override
	public String[] getFacebookPermissions() {
		return FACEBOOK_PERMISSIONS;
	}
}
