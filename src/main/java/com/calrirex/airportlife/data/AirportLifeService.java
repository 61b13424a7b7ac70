package com.calrirex.airportlife.data;

import android.content.Context;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Backend operations used by the data classes. Passwords arrive as lowercase MD5 hex from the
 * login manager, and dev_token may be null when no device token was set. Every caller gets one
 * shared instance from AirportLifeServiceFactory, and the login manager calls it from AsyncTask
 * threads as well as from its callers' threads, so an implementation is used from more than one
 * thread. Failures are reported as ServiceException. Only upgradeSubscribe and purchaseList also
 * declare ServiceWarning, which callers treat separately: subscribeToPremium maps it to null
 * instead of false.
 */
public interface AirportLifeService {
	
	public void initService(Context ctx);
	
	/**
	 * Attempts to login the user given by username and md5 password
	 * @param username - username for user attempting to login
	 * @param md5password - md5 hash of user's password
	 * @return the logged in User if successful, null otherwise
	 * @throws ServiceException - an error occurred or bad login
	 */
	public User loginWithCredentials(String username, String md5password, String dev_token) throws ServiceException;
	
	/**
	 * Attempts to login the user with the access_token supplied
	 * @param access_token - access token from facebook
	 * @return the logged in User that facebook logged in
	 * @throws ServiceException - an error occurred or the access_token was invalid
	 */
	public User loginFacebook(String access_token, String dev_token) throws ServiceException;
	
	/**
	 * Attempts to register the supplied user, and retrieve the logged in credentials
	 * @param username - the user's username
	 * @param email - the user's email for lost password
	 * @param md5password - the user's md5 hashed password
	 * @param dev_token - user's device token to send push notifications
	 * @return true if the registration was successful, false otherwise
	 * @throws ServiceException - an error occurred 
	 */
	public boolean register(String username, String email, String md5password, String dev_token) throws ServiceException;
	
	 /** Attempts to start a new subscription for the given user
	  * @param user - the user to upgrade to a subscriber
	  * @param requestTime - the time when the user requested the subscription to start
	  * @throws ServiceException if an error occurred
	  * @throws ServiceWarning if the service reported a warning
	  */
	public void upgradeSubscribe(User user, Date requestTime, String sku, int statusCode, String orderId) throws ServiceException, ServiceWarning;
	
	/** Sends the list of purchases for the given user
	  * @param user - the logged in user
	  * @param joInventory - a JSON Object with the list of inventory from the app
	  * @throws ServiceException if an error occurred
	  * @throws ServiceWarning if the service reported a warning
	  */
	public void purchaseList(User user, JSONObject joInventory) throws ServiceException, ServiceWarning;
	
	/** Sends a reset password request to the service provider to send an email
	 * with reset instructions
	 * @param email - email of user who forgot his password
	 * @throws ServiceException if an error occurred
	 */
	public void forgotPassword(String email) throws ServiceException;
	
	/**
	 * Attempts to change the users password
	 * @param user - the user to change password for
	 * @param oldPassword - md5 of the user's old password
	 * @param newPassword - md5 of the user's new password
	 * @throws ServiceException - an error occurred 
	 */
	public void changePassword(User user, String oldPassword, String newPassword) throws ServiceException;
	
	/**
	 * Retrieves the last error message from the service request
	 * @return the textual error message
	 */
	public String getLastErrorMessage();
	
	/**
	 * Fetches all tenants that exist within the given terminal
	 * @param terminal - the terminal to find tenants for
	 * @return list of tenants
	 * @throws ServiceException if an error occurred
	 */
	public List<Airport.Terminal.Tenant> fetchTenantsForTerminal(Airport.Terminal terminal) throws ServiceException;
	
	/**
	 * Fetches the weather for the given airport
	 * @param airport - the airport to fetch weather for
	 * @return the weather object
	 * @throws ServiceException if an error occurred
	 */
	public Airport.Weather fetchWeather(Airport airport) throws ServiceException;
	
	/**
	 * Fetches all wall posts that exist for the given airport
	 * @param airport - the airport to fetch wall posts for
	 * @return list of wall posts
	 * @throws ServiceException if an error occurred
	 */
	public List<AirportWallPost> fetchWallPosts(Airport airport) throws ServiceException;
	
	/**
	 * Fetches all comments for the given airport wall post
	 * @param wallpost the airport wall post owner of the comments to fetch
	 * @param me the current logged in user accessing the comments
	 * @return the list of comments for the given airport wall post
	 */
	public List<AirportWallPost.Comment> fetchComments(AirportWallPost wallpost, User me) throws ServiceException;
	
	/**
	 * Add a comment to the given airport wall post
	 * @param wallpost the airport wall post to add a comment for
	 * @param comment the textual comment value
	 */
	public void addComment(AirportWallPost wallpost, User me, String comment) throws ServiceException;
	
	/**
	 * Add the users rating and review for the given airport terminal tenant
	 * @param tenant - the airport terminal tenant to apply rating and review towards
	 * @param user - the logged in user
	 * @param rating - the users rating
	 * @param review - the review message
	 */
	public void addRatingAndReview(User user, Airport.Terminal.Tenant tenant, int rating, String review) throws ServiceException;
	
	/**
	 * Add the users rating and review for the given airline
	 * @param airline - the airline to apply rating and review towards
	 * @param user - the logged in user
	 * @param rating - the users rating
	 * @param review - the review message
	 */
	public void addRatingAndReview(User user, Airline airline, int rating, String review) throws ServiceException;
	
	/**
	 * Add the users rating and review for the given airport
	 * @param airport - the airport rating and review towards
	 * @param user - the logged in user
	 * @param rating - the users rating
	 * @param review - the review message
	 */
	public void addRatingAndReview(User user, Airport airport, int rating, String review) throws ServiceException;
	
	/**
	 * Add the users wall post on the given airport
	 * @param airport - the airport to post the message towards
	 * @param user - the logged in user
	 * @param post - the post message
	 */
	public void addWallPost(Airport airport, User user, String post) throws ServiceException;
	
	/**
	 * Retrieves all airline reviews provided by all users
	 * @param airline - the airline to fetch user reviews for
	 * @return all user provided reviews
	 */
	public List<String> fetchUserReviewsForAirline(Airline airline) throws ServiceException;
	
	/**
	 * Retrieves all airport reviews provided by all users
	 * @param airport - the airport to fetch user reviews for
	 * @return all user provided reviews
	 */
	public List<String> fetchUserReviewsForAirport(Airport airport) throws ServiceException;
	
	/**
	 * Retrieves the users rating for the given airline
	 * @param airline - the airline to fetch user rating for
	 * @return the logged in user's rating
	 */
	public int fetchUserRatingForAirline(Airline airline) throws ServiceException;
	
	/**
	 * Retrieves the users rating for the given airport
	 * @param airport - the airport to fetch user rating for
	 * @return the logged in user's rating
	 */
	public int fetchUserRatingForAirport(Airport airport) throws ServiceException;
	
	/**
	 * Synchronizes whole database with external server via JSON
	 */
	public void synchronizeDatabase() throws ServiceException;
	
	/**
	 * Fetches all Itineraries that the given user has created.  Also must link 
	 * any Airports that the itineraries account for.  Makes sure to include all 
	 * flights, lodging and rental car info.
	 * @param user
	 */
	List<Itinerary> fetchItineraries(User user) throws ServiceException;
	
	/**
	 * Adds a new Itinerary for a given user
	 * @param user
	 * @return Itinerary
	 */
	public Itinerary addItinerary(User user, String name, Date start, Date end) throws ServiceException;
	
	/**
	 * Delete an Itinerary and all associated data
	 * @param itinerary
	 */
	public void deleteItinerary(Itinerary itinerary) throws ServiceException;
	
	/**
	 * Updates an Itinerary on the server
	 * @param itinerary
	 */
	public void updateItinerary(Itinerary itinerary) throws ServiceException;
	
	
	/**
	 * Fetches all Flights contained within a given Itinerary.  Also must link  
	 * any Airports that the flights account for.
	 * @param itinerary
	 */
	List<Itinerary.Flight> fetchFlights(Itinerary itinerary) throws ServiceException;
	
	/**
	 * Adds a new Flight to an Itinerary.  Also must link  
	 * the Flight with any Airports that the legs account for
	 * @param itinerary
	 */
	public Itinerary.Flight addFlight(Itinerary itinerary, int flightNumber, Airline airline, Date departureTime, Date arrivalTime, Airport departureAirport, Airport arrivalAirport) throws ServiceException;
	
	/**
	 * Deletes all flight data from an itinerary
	 * @param itinerary
	 * @param flight
	 */
	public void deleteFlight(Itinerary itinerary, Itinerary.Flight flight) throws ServiceException;
	
	/**
	 * Updates a legs flight information
	 * @param itinerary
	 * @param flight
	 */
	public void updateFlight(Itinerary itinerary, Itinerary.Flight flight) throws ServiceException;
	
	/**
	 * Fetches all Lodging contained within a given Itinerary
	 * @param itinerary
	 */
	List<Itinerary.Lodging> fetchLodging(Itinerary itinerary) throws ServiceException;
	
	/**
	 * Adds a new Lodging data to an Itinerary. Also must link  
	 * the data with any Airports that the legs account for
	 * @param itinerary
	 */
	public Itinerary.Lodging addLodging(Itinerary itinerary, String place, String confirmationNumber, String roomNumber, Date open, Date close) throws ServiceException;
	
	/**
	 * Deletes all lodging data from an itinerary
	 * @param itinerary
	 * @param lodging
	 */
	public void deleteLodging(Itinerary itinerary, Itinerary.Lodging lodging) throws ServiceException;
	
	/**
	 * Updates a legs lodging information
	 * @param itinerary
	 * @param lodging
	 */
	public void updateLodging(Itinerary itinerary, Itinerary.Lodging lodging) throws ServiceException;
	
	/**
	 * Fetches all Cruises contained within a given itinerary
	 * @param itinerary
	 */
	List<Itinerary.Cruise> fetchCruises(Itinerary itinerary) throws ServiceException;
	
	/**
	 * Adds a new Cruise leg to an Itinerary. Also must link  
	 * the data with any Airports that the legs account for
	 * @param itinerary
	 */
	public Itinerary.Cruise addCruise(Itinerary itinerary, String vessel, String cruiseline, String port, String conf_number, Date open, Date close) throws ServiceException;
	
	/**
	 * Deletes all cruise data from an itinerary
	 * @param itinerary
	 * @param cruise
	 */
	public void deleteCruise(Itinerary itinerary, Itinerary.Cruise cruise) throws ServiceException;
	
	/**
	 * Updates a legs cruise information
	 * @param itinerary
	 * @param cruise
	 */
	public void updateCruise(Itinerary itinerary, Itinerary.Cruise cruise) throws ServiceException;
	
	/**
	 * Fetches all RentalLegs contained within a given itinerary
	 * @param itinerary
	 */
	List<Itinerary.RentalCar> fetchRentals(Itinerary itinerary) throws ServiceException;
	
	/**
	 * Adds a new RentalLeg to an Itinerary. Also must link  
	 * the data with any Airports that the legs account for
	 * @param itinerary
	 */
	public Itinerary.RentalCar addRentalCar(Itinerary itinerary, String company, String conf_number, Date open, Date close) throws ServiceException;
	
	/**
	 * Deletes all rental car data from an itinerary
	 * @param itinerary
	 * @param rentalCar
	 */
	public void deleteRentalCar(Itinerary itinerary, Itinerary.RentalCar rentalCar) throws ServiceException;
	
	/**
	 * Updates a legs rental car information
	 * @param itinerary
	 * @param rentalCar
	 */
	public void updateRentalCar(Itinerary itinerary, Itinerary.RentalCar rentalCar) throws ServiceException;
}
