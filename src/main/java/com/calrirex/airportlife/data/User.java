package com.calrirex.airportlife.data;

import android.util.Log;

import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a registered user.  For convenience we store the password hash,
 * as well as the authentication token, so we can log in silently to the API
 * when we need to.
 */
public class User {
	
	/**
	 * The id of this user
	 */
	protected int userId;
	
	/**
	 * The username of this user
	 */
	protected String username;
	
	/**
	 * The email of this user
	 */
	protected String email;
	
	/**
	 * The MD5 hash of this user's password
	 */
	protected String md5password;
	
	/**
	 * Subscription expiration date
	 */
	protected String expireDate;
	
	/**
	 * Authentication token for this user 
	 */
	protected String authenticationToken;
	
	/**
	 * Whether or not this user is subscribed
	 */
	protected boolean isSubscribed;
	
	/**
	 * Whether or not this user's subscription has expired
	 */
	protected boolean isExpired;
	
	

	/***
	 * Creates an empty user
	 */
	public User() {}
	
	/**
	 * Builds a user from an authentication response. If any expected key is missing, parsing stops
	 * at that key and the fields not yet read keep their defaults (0, null or false).
	 */
	public User(JSONObject authResults, String username, String md5password) {
		try {
			this.username = username;
			this.md5password = md5password;
			this.userId = authResults.getInt("user_id");
			this.email = authResults.getString("email");
			// The flags arrive as strings, so "1" means true and any other number means false. A
			// value that is not a number throws NumberFormatException, which this catch does not
			// handle.
			this.isSubscribed = Integer.parseInt(authResults.getString("is_subscribed")) == 1;
			this.isExpired  = Integer.parseInt(authResults.getString("is_expired")) == 1;
			this.expireDate = authResults.getString("expires_date");
			// The authentication token is read from the "data" key of the response.
			this.authenticationToken = authResults.getString("data");
			
			// when no username was passed in, take it from the results
			
			if (username == null) { this.username = authResults.optString("username"); }
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
	}

	public int getUserId() { return this.userId; }
	public void setUserId(int uid) { this.userId = uid; }
	
	public String getUsername() { return this.username; }
	public String getEmail() { return this.email; }
	public void setEmail(String email) { this.email = email; }
	public void setUsername(String username) { this.username = username; }
	
	public String getMd5password() { return this.md5password; }
	public void setMd5password(String md5password) { this.md5password = md5password; }
	
	public String getExpireDate() { return this.expireDate; }
	public void setExpireDate(String expireDate) { this.expireDate = expireDate; }
	
	public String getAuthenticationToken() { return this.authenticationToken; }
	public void setAuthenticationToken(String authenticationToken) { this.authenticationToken = authenticationToken; }
	
	public boolean isExpired() { return this.isExpired; }
	public void setExpired(boolean expired) { this.isExpired = expired; }
	
	public boolean isSubscribed() { return this.isSubscribed; }
	public void setSubscribed(boolean subscribed) { this.isSubscribed = subscribed; }
	
	
	/**
	 * Gets the list of itineraries that this user has, falling back to the
	 * offline cache if the service call fails.
	 * 
	 * WARNING: This method performs HTTP network operations.  DO NOT CALL THIS
	 * FROM THE UI THREAD.
	 * 
	 * @return The list of itineraries
	 */
	public List<Itinerary> getItineraries() {
		AirportLifeService webService = AirportLifeServiceFactory.createService();
		List<Itinerary> itins;
		
		try {
			// On success the fetched list replaces the offline cache, so later failures fall back
			// to this copy.
			itins = webService.fetchItineraries(this);
			DatabaseFetcher.updateItineraryList(itins);
		}
		catch (ServiceException ex) {
			Log.i("User.getItineraries()", "Failed to fetch itineraries, returning cache " + ex);
			// The cached copy may be stale or empty. Callers cannot tell it apart from a live
			// result.
			itins = DatabaseFetcher.fetchOfflineItineraries();
		}
		
		return itins;
	}
	
	/**
	 * Adds a new itinerary to this user.
	 * 
	 * WARNING: This method performs HTTP network operations.  DO NOT CALL THIS
	 * FROM THE UI THREAD.
	 * 
	 * @param name  The name of this itinerary, i.e. "My Flight to Portland"
	 * @return The new itinerary, or null if it could not be added
	 */
	public Itinerary addItinerary(String name) {
		Itinerary itin = null;
		
		try {
			AirportLifeService webService = AirportLifeServiceFactory.createService();
			// The current time is passed as both the start and the end of the new itinerary.
			itin = webService.addItinerary(this, 
					name,
					Calendar.getInstance().getTime(), 
					Calendar.getInstance().getTime()
				);
		}
		catch(ServiceException ex) {
			Log.i("User.addItinerary()", "Failed to add itinerary, returning null");
		}
		
		return itin;
	}
	
	
	/**
	 * Deletes a specific itinerary.
	 * 
	 * WARNING: This method performs HTTP network operations.  DO NOT CALL THIS
	 * FROM THE UI THREAD.
	 * @param itin The itinerary to delete
	 * @return true for success, false if the itinerary could not be deleted
	 */
	public boolean deleteItinerary(Itinerary itin) {
		boolean isSuccess = false;
		
		try {
			AirportLifeService webService = AirportLifeServiceFactory.createService();
			webService.deleteItinerary(itin);
			
			isSuccess = true;
		}
		catch (ServiceException ex) {
			Log.i("User.deleteItinerary()", "Failed to delete itinerary " + ex);
		}
		
		return isSuccess;
	}
	
	/**
	 * Finds a specific itinerary by ID
	 * 
	 * WARNING: This method potentially performs HTTP network operations.
	 * 
	 * @param id The id of the itinerary to find
	 * @return The itinerary if found, or null if not found
	 */
	
	public Itinerary findItinerary(int id) {
		// This refetches the whole list over the network for every lookup. Use it off the UI
		// thread as well.
		List<Itinerary> itins = this.getItineraries();
		
		if (itins != null) {
			for (Itinerary itin : itins) {
				if (itin.getId() == id) { 
					return itin;
				}
			}
		}
		
		return null;
	}
}
