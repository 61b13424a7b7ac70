/*
 * Defines the account operations the app relies on: password and Facebook login, logout,
 * registration, password reset and change, premium subscription and purchase reporting, Facebook
 * session access, and device-token registration. Callers get an implementation through
 * AirportLifeLoginManagerFactory.
 */
package com.calrirex.airportlife.data;

import android.content.Context;

import com.facebook.android.Facebook;

import java.util.Date;

import org.json.JSONObject;

public interface AirportLifeLoginManager {
	void initContext(Context context);

	boolean isLoggedIn();

	User fetchCurrentUser();

	boolean loginFacebook(String fbAccessToken);
	
	Boolean subscribeToPremium(String productId, Date purchaseDate, int period, String transactionId);
	
	Boolean sendPurchaseList(JSONObject purchaseListJSON);

	boolean loginUser(String username, String password, boolean rememberMe);

	void logOut();

	boolean forgetPassword(String email);

	boolean changePassword(String oldPassword, String newPassword);

	boolean register(String username, String email, String password);
	
	Facebook getFacebook();
	
	String[] getFacebookPermissions();
	
	void setDeviceToken(String deviceToken);
}
