/*
 * Client for the app's web service, plus the once-a-day pull of server table changes into the
 * local database. Each public method builds a RestClient request for one server operation, chosen
 * by the "function" parameter. Most calls send the username and authentication token and use GET.
 * Most responses are parsed as a JSON array whose first object holds an "iserror" flag and a
 * "data" payload, which becomes model objects such as Itinerary members, wall posts or tenants.
 * Failures update the shared lastErrorMessage and surface as ServiceException. initService must
 * run before synchronizeDatabase, which reads the stored last-update time and hands compressed
 * table rows to DatabaseFetcher.
 */
package com.calrirex.airportlife.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.tylersmith.net.RestClient;
import com.calrirex.airportlife.data.Airport.Terminal;
import com.calrirex.airportlife.data.Airport.Terminal.Tenant;
import com.calrirex.airportlife.data.Airport.Weather;
import com.calrirex.airportlife.data.AirportWallPost.Comment;
import com.calrirex.airportlife.data.Itinerary.Cruise;
import com.calrirex.airportlife.data.Itinerary.Flight;
import com.calrirex.airportlife.data.Itinerary.Lodging;
import com.calrirex.airportlife.data.Itinerary.RentalCar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of AirportLifeService that calls the web service APIs and
 * synchronizes the device's local database tables with the server.
 */
@SuppressLint("SimpleDateFormat")
public class AirportLifeServiceImpl implements AirportLifeService {


	/**
	 * Used as the log tag only by purchaseList; every other method logs under a literal string.
	 */
	static final String TAG = AirportLifeServiceImpl.class.getSimpleName();
	 /**
	  * Empty, so every endpoint below is just the base plus a path. Java rejects a simple-name
	  * forward reference in a field initializer, so API_BASE and API_VERSION must stay declared
	  * above the URL fields that concatenate them.
	  */
	 private String API_VERSION = "";
	 /**
	  * Read from the system property when each instance is built, falling back to the default.
	  * Neither constructor touches it, so changing the property affects only instances created
	  * afterwards.
	  */
	 private String API_BASE = System.getProperty("airportlife.api_base", "https://service.example");
		/**
		 * Same airport.php path as airportRatingURL. Many fields below resolve to one shared path,
		 * and the server tells the operations apart by the "function" and "method" parameters, not
		 * by the URL.
		 */
		private String weatherURL = API_BASE + API_VERSION + "/webservices/airport.php";

	/** URL for user service APIs */
	private String loginURL = API_BASE + API_VERSION + "/webservices/user.php";
	/**
	 * Change-password, subscribe, purchase list, verify, forgot-password and both login URLs all
	 * resolve to the same user.php path.
	 */
	private String changePasswordURL = API_BASE + API_VERSION + "/webservices/user.php";

	/** URL for base itinerary APIs */
	private String itineraryListURL = API_BASE + API_VERSION + "/webservices/itinerary.php";
	private String flightListURL = API_BASE + API_VERSION + "/webservices/itinerary.php";
	private String lodgingListURL = API_BASE + API_VERSION + "/webservices/itinerary.php";
	private String rentalCarListURL = API_BASE + API_VERSION + "/webservices/itinerary.php";
	private String cruiseListURL = API_BASE + API_VERSION + "/webservices/itinerary.php";
	private String addItineraryURL = API_BASE + API_VERSION + "/webservices/itinerary.php";
	private String addFlightURL = API_BASE + API_VERSION + "/webservices/itinerary.php";
	private String addLodgingURL = API_BASE + API_VERSION + "/webservices/itinerary.php";
	private String addRentalCarURL = API_BASE + API_VERSION + "/webservices/itinerary.php";
	private String addCruseURL = API_BASE + API_VERSION + "/webservices/itinerary.php";
	private String deleteItineraryURL = API_BASE + API_VERSION + "/webservices/itinerary.php";
	private String deleteFlightURL = API_BASE + API_VERSION + "/webservices/itinerary.php";
	private String deleteLodgingURL = API_BASE + API_VERSION + "/webservices/itinerary.php";
	private String deleteRentalCarURL = API_BASE + API_VERSION + "/webservices/itinerary.php";
	private String deleteCruiseURL = API_BASE + API_VERSION + "/webservices/itinerary.php";
	private String updateItineraryURL = API_BASE + API_VERSION + "/webservices/itinerary.php";
	private String updateFlightURL = API_BASE + API_VERSION + "/webservices/itinerary.php";
	private String updateLodgingURL = API_BASE + API_VERSION + "/webservices/itinerary.php";
	private String updateRentalCarURL = API_BASE + API_VERSION + "/webservices/itinerary.php";
	private String updateCruiseURL = API_BASE + API_VERSION + "/webservices/itinerary.php";
	/**
	 * Wall posts and their comments share airportwall_post.php, and the list and add operations
	 * are told apart only by the function parameter.
	 */
	private String airportWallListURL = API_BASE + API_VERSION + "/webservices/airportwall_post.php";
	private String airportWallAddURL = API_BASE + API_VERSION + "/webservices/airportwall_post.php";
	private String commentsListURL = API_BASE + API_VERSION + "/webservices/airportwall_post.php";
	private String commentsAddURL = API_BASE + API_VERSION + "/webservices/airportwall_post.php";
	/**
	 * Airline rating fetch and airline rating or review submit both go through this one field.
	 */
	private String airlineRatingURL = API_BASE + API_VERSION + "/webservices/airline.php";
	private String airportRatingURL = API_BASE + API_VERSION + "/webservices/airport.php";
	/**
	 * tenantRatingURL is used for submitting tenant ratings and reviews; fetchTenantRatingURL, on
	 * the same path, is used for listing tenants.
	 */
	private String tenantRatingURL = API_BASE + API_VERSION + "/webservices/tenant.php";
	private String subscribeURL = API_BASE + API_VERSION + "/webservices/user.php";
	private String purchaseListURL = API_BASE + API_VERSION + "/webservices/user.php";
	private String fetchTenantRatingURL = API_BASE + API_VERSION + "/webservices/tenant.php";

	/**
	 * The only endpoint on getDataCompress.php, used solely by synchronizeDatabase to pull table
	 * changes.
	 */
	private String updateDatabaseURL = API_BASE + API_VERSION + "/webservices/getDataCompress.php";
	private String verifyFlightsURL = API_BASE + API_VERSION + "/webservices/user.php";
	private String forgotPasswordURL = API_BASE + API_VERSION + "/webservices/user.php";
    private String facebookLoginURL = API_BASE + API_VERSION + "/webservices/user.php";
	/**
	 * The deprecated Date(year, month, day) constructor counts years from 1900, and day 0 rolls
	 * back one day, so this is the last day of 1899 in local time. Being so far back, it makes the
	 * 24-hour check in synchronizeDatabase pass. initService replaces it with the stored or
	 * default value.
	 */
	private Date lastUpdateDate = new Date(0,0,0);

	/**
	 * Holds the application context set by initService, not an activity, so keeping it does not
	 * tie the service to a screen's lifetime.
	 */
	private Context context = null;
	/**
	 * Private preferences file that persists the last sync time under "lastUpdate". Only
	 * initService assigns it, and synchronizeDatabase writes to it, so initService must be called
	 * before any sync that is due.
	 */
	private SharedPreferences updateFile = null;

	/**
	 * Shared by all methods and never cleared on success, so it holds the message of the most
	 * recent failure rather than the most recent call. It stays null until the first failure.
	 */
	private String lastErrorMessage;


	/**
	 * Pattern for the persisted "lastUpdate" value only. Itinerary requests use
	 * Itinerary.formatter, and upgradeSubscribe uses its own year-first pattern, so the three
	 * formats must not be mixed.
	 */
	private SimpleDateFormat formatter = new SimpleDateFormat(
	        "MM-dd-yyyy HH:mm:ss");

	/**
	 * Constructs a new instance; the supplied apiBase is ignored and the
	 * default API base endpoint is used
	 */
	public AirportLifeServiceImpl(String apiBase) {
	}

	/**
	 * Construct a new instance using a default API base endpoint
	 */
	public AirportLifeServiceImpl() {
	}

	/**
	 * Registers a new account on the user endpoint (facebookLoginURL holds the same user.php path)
	 * and sends "android" as the platform. It returns true on success. Every failure is thrown
	 * instead, so the method never returns false.
	 */
	@Override
	public boolean register(String username,String email, String password,String deviceToken) throws ServiceException {
		try{
								
			RestClient rc = new RestClient(facebookLoginURL);
			rc.addParam("function", "userRegistration");
			rc.addParam("username", username);
			rc.addParam("email", email);
			rc.addParam("password", password);
			// A missing device token is sent as the literal text "(null)", so the parameter is
			// always present in the request.
			rc.addParam("device_token", deviceToken == null ? "(null)" : deviceToken);
			rc.addParam("platform", "android");
			rc.execute(RestClient.RequestMethod.GET);
			String res = rc.getResponse();
			// The full raw response is written to the debug log before parsing. The next line
			// reads the response from the client a second time to parse it.
			Log.d("AirportLifeServiceImpl", "Got results from server: " + res);
									
			JSONArray resp = new JSONArray(rc.getResponse());
			JSONObject json = resp.getJSONObject(0);	
			
			// Only the value 1 counts as a rejection, and then "data" holds the server's message
			// text. Any other value is taken as success and the rest of the payload is ignored.
			if(json.getInt("iserror") == 1)
			{
				lastErrorMessage = json.getString("data");
				throw new ServiceException("Error while registering : " + json.getString("data"));
			}
						
		}catch (Exception ex) {
			// The server-rejection exception thrown above lands in this generic catch too, so it
			// is passed through as-is to keep the server's message. Only network or parsing
			// failures get wrapped.
			if (ex instanceof ServiceException)
				throw (ServiceException) ex;
			Log.e("AirportLifeServiceImpl", "Error while registering : " + ex);
			lastErrorMessage = ex.getMessage();
			throw new ServiceException(ex);
			
		}
		return true;
	}
	

	/**
	 * Anonymous airport lookup by code with the weather flag set. Unlike the other calls, it does
	 * not check "iserror": the whole response array goes to the Weather inner-class constructor,
	 * which does all parsing. A JSON failure is wrapped without updating lastErrorMessage, while
	 * other failures do update it.
	 */
	@Override
	public Weather fetchWeather(Airport airport) throws ServiceException {

		try {
			if(airport == null)
				throw new IllegalArgumentException("airport should not be null!");
			
			RestClient rc = new RestClient(weatherURL);
			// "0" in the username and token slots marks an anonymous request. The other public
			// lookups, such as ratings, reviews, wall posts and tenants, use the same
			// placeholders.
			rc.addParam("username", "0");
			rc.addParam("authentication_token", "0");
			rc.addParam("function", "airportList");
			rc.addParam("fetchby", "code");
			rc.addParam("weather", "1");
			rc.addParam("id", airport.getAirportCode());
			rc.execute(RestClient.RequestMethod.GET);
			JSONArray json = new JSONArray(rc.getResponse());
			// Weather is an inner class, so it is created through the airport instance it belongs
			// to and stays bound to that airport.
			return airport.new Weather(json);

		} catch (JSONException ex) {
			throw new ServiceException("Error Parsing JSON while fetching weather for airport " + airport.getAirportCode(), ex);
		} catch (Exception ex) {
			lastErrorMessage = ex.getMessage();
			throw new ServiceException("Error while sending REST request for airport " + airport.getAirportCode(), ex);
		}

	}

	/**
	 * Logs in with a username and an already-prepared password value, which is sent unchanged in
	 * the "password" field. On success, the User is built from the first response object together
	 * with the same username and password value passed in, so later requests can use that user's
	 * credentials and token.
	 */
	@Override
	public User loginWithCredentials(String username, String passwordMD5, String deviceToken) throws ServiceException {

		try {
			RestClient rc = new RestClient(loginURL);
			rc.addParam("function", "userLogin");
			rc.addParam("username", username);
			rc.addParam("password", passwordMD5);
			rc.addParam("device_token", deviceToken == null ? "(null)" : deviceToken);
			rc.addParam("device_os", "android");
			rc.execute(RestClient.RequestMethod.GET);
			// The response must be a non-empty JSON array. An empty array or a non-array body
			// raises JSONException, which the first catch turns into a ServiceException.
			JSONObject json = new JSONArray(rc.getResponse()).getJSONObject(0);
			if(json.getInt("iserror") == 1)
			{
				lastErrorMessage = json.getString("data");
				throw new ServiceException("Error while logging in: " + json.getString("data"));
			}
			
			return new User(json, username, passwordMD5);

		} catch (JSONException ex) {
			Log.i("AirportLifeServiceImpl", "JSONException: " + ex);
			lastErrorMessage = ex.getMessage();
			throw new ServiceException(ex);
		} catch (Exception ex) {
			if (ex instanceof ServiceException)
				throw (ServiceException) ex;
			Log.i("AirportLifeServiceImpl", "Caught unknown exception while logging in as " + username + ": " + ex);
			lastErrorMessage = ex.getMessage();
			throw new ServiceException(ex);
		}
	}

	/**
	 * Success is signalled only by returning normally; there is no return value. The user must
	 * already hold a valid authentication token from a login, because the server checks it along
	 * with the old password value.
	 */
	@Override
	public void changePassword(User user, String oldPasswordMD5, String newPasswordMD5) throws ServiceException {
		try{

			RestClient rc = new RestClient(changePasswordURL);
			rc.addParam("function", "userChangePassword");
			rc.addParam("username", user.getUsername()); 
			rc.addParam("authentication_token", user.getAuthenticationToken());
			rc.addParam("old_password", oldPasswordMD5);
			rc.addParam("new_password", newPasswordMD5);
			rc.execute(RestClient.RequestMethod.GET);
			JSONObject result = new JSONArray(rc.getResponse()).getJSONObject(0);
			if(result.getInt("iserror") == 1)
			{
				lastErrorMessage = result.getString("data");
				throw new ServiceException("Error while changing password: " + result.getString("data"));
			}
		}catch(ServiceException ex)
		{
			throw ex;
		}	
		catch(Exception ex)
		{
			Log.e("AirportLifeServiceImpl", "Error while changing password: " + ex);
			lastErrorMessage = ex.getMessage();
			throw new ServiceException(ex);
		}		
	}

	/**
	 * Lists the user's itineraries. A "data" that is absent, JSON null or the text "null" means
	 * none and gives an empty list. Otherwise each array element becomes an Itinerary bound to the
	 * user, in server order. The Flight, Lodging, RentalCar and Cruise fetches below later take
	 * credentials from that user through itinerary.getUser().
	 */
	@Override
	public List<Itinerary> fetchItineraries(User user) throws ServiceException {
		try {

			RestClient rc = new RestClient(itineraryListURL);
			rc.addParam("function", "itineraryNameList");
			rc.addParam("username", user.getUsername());
			rc.addParam("authentication_token", user.getAuthenticationToken());
			rc.execute(RestClient.RequestMethod.GET);
			JSONObject json = new JSONArray(rc.getResponse()).getJSONObject(0);
			if(json.getInt("iserror") == 1)
			{
				lastErrorMessage = json.getString("data");
				throw new ServiceException("Error while fetching itineraries: " + json.getString("data"));
			}
			List<Itinerary> results;
			// JSONObject.isNull is true both for a missing key and for JSON null, and it
			// short-circuits before get() can throw on a missing key. The string test covers
			// servers that send "null" as text.
			if (json.isNull("data") 
					|| (json.get("data") instanceof String && json.getString("data").equals("null"))) {
				// Empty results are a new, mutable LinkedList, never null, so callers can iterate
				// without a null check.
				results = new LinkedList<Itinerary>();
			}else
			{
				JSONArray data = json.getJSONArray("data");
					
			    // Sized up front to the element count. For example, an array of three objects
			    // allocates room for exactly three.
			    results = new ArrayList<Itinerary>(data.length());
				
			    for (int i = 0; i < data.length(); i++) {
				  results.add(new Itinerary(data.getJSONObject(i), user));	
			  }
			}
			return results;

		} catch (JSONException ex) {
			throw new ServiceException("Error while parsing JSON", ex);
		} catch (Exception ex) {
			if (ex instanceof ServiceException)
				throw (ServiceException) ex;
			Log.i("AirportLifeServiceImpl", "Caught unknown exception while fetching itineraries for user " + user + ": " + ex);
			lastErrorMessage = ex.getMessage();
			throw new ServiceException(ex);
		}

	}

	/**
	 * Lists flights for one itinerary, identified to the server by its web id. It uses the same
	 * empty-data rules as fetchItineraries. Each Flight is created as an inner instance of the
	 * itinerary, so it stays tied to the itinerary it came from.
	 */
	@Override
	public List<Flight> fetchFlights(Itinerary itinerary) throws ServiceException {
		try {

			RestClient rc = new RestClient(flightListURL);
			rc.addParam("function", "flightInfoList");
			rc.addParam("username", itinerary.getUser().getUsername());
			rc.addParam("authentication_token", itinerary.getUser().getAuthenticationToken());
			// getWebId is the server-side record id. An itinerary that was never saved to the
			// server would not match any server record.
			rc.addParam("itinerary_id", Integer.toString(itinerary.getWebId()));
			rc.execute(RestClient.RequestMethod.GET);
			JSONObject json = new JSONArray(rc.getResponse()).getJSONObject(0);
			if(json.getInt("iserror") == 1)
			{
				lastErrorMessage = json.getString("data");
				throw new ServiceException("Error while fetching flights: " + json.getString("data"));
			}
			List<Flight> results;
			if (json.isNull("data") 
					|| (json.get("data") instanceof String && json.getString("data").equals("null"))) {
				results = new LinkedList<Itinerary.Flight>();
			}else
			{
				JSONArray data = json.getJSONArray("data");
					
			    results = new ArrayList<Itinerary.Flight>(data.length());
				
			    for (int i = 0; i < data.length(); i++) {
				  results.add(itinerary.new Flight(data.getJSONObject(i)));	
			  }
			}
			return results;

		} catch (ServiceException ex)
		{
			throw ex;
		}
		catch (Exception ex) {			
			Log.i("AirportLifeServiceImpl", "Caught unknown exception while fetching flights for itinerary: " + ex);
			lastErrorMessage = ex.getMessage();
			throw new ServiceException(ex);
		}

	}

	/**
	 * Lists lodging for one itinerary by its web id, with the same request shape and the same
	 * absent, null or "null" data handling as fetchFlights.
	 */
	@Override
	public List<Lodging> fetchLodging(Itinerary itinerary) throws ServiceException {
		try {

			RestClient rc = new RestClient(lodgingListURL);
			rc.addParam("function", "lodgingList");
			rc.addParam("username", itinerary.getUser().getUsername());
			rc.addParam("authentication_token", itinerary.getUser().getAuthenticationToken());
			rc.addParam("itinerary_id", Integer.toString(itinerary.getWebId()));
			rc.execute(RestClient.RequestMethod.GET);
			JSONObject json = new JSONArray(rc.getResponse()).getJSONObject(0);
			if(json.getInt("iserror") == 1)
			{
				lastErrorMessage = json.getString("data");
				throw new ServiceException("Error while fetching lodging: " + json.getString("data"));
			}
			List<Lodging> results;
			if (json.isNull("data") 
					|| (json.get("data") instanceof String && json.getString("data").equals("null"))) {
				results = new LinkedList<Itinerary.Lodging>();
			}else
			{
				JSONArray data = json.getJSONArray("data");
					
			    results = new ArrayList<Itinerary.Lodging>(data.length());
				
			    for (int i = 0; i < data.length(); i++) {
				  results.add(itinerary.new Lodging(data.getJSONObject(i)));	
			  }
			}
			return results;

		} catch (ServiceException ex)
		{
			throw ex;
		}
		catch (Exception ex) {			
			Log.i("AirportLifeServiceImpl", "Caught unknown exception while fetching lodging for itinerary: " + ex);
			lastErrorMessage = ex.getMessage();
			throw new ServiceException(ex);
		}

	}

	/**
	 * Creates an itinerary on the server, then returns the matching object from
	 * user.getItineraries(), matched by the id in the response's "data.id". If no itinerary in
	 * that list carries the id, the call fails even though the server already stored the record.
	 */
	@Override
	public Itinerary addItinerary(User user, String name, Date startDate,
			Date endDate) throws ServiceException {

		try {
			// In Java source "\\" is one backslash, so every backslash character is removed: a
			// name typed as a\b is sent as ab. The add methods below strip names, confirmation
			// numbers, ports and review texts the same way.
			String itineraryName = name.replace("\\", "");

			RestClient rc = new RestClient(addItineraryURL);
			rc.addParam("function", "itineraryNameAdd");
			rc.addParam("username", user.getUsername());
			rc.addParam("authentication_token", user.getAuthenticationToken());
			rc.addParam("itinerary_name", itineraryName);
			rc.addParam("method", "add");
			rc.addParam("is_tripit", "0");	
			// Both dates go through Itinerary.formatter, the shared request format. A null date
			// makes format() throw, and that failure is wrapped as a ServiceException.
			rc.addParam("start_date",  Itinerary.formatter.format(startDate));
			rc.addParam("end_date",  Itinerary.formatter.format(endDate));
			rc.execute(RestClient.RequestMethod.GET);
			JSONObject json = new JSONArray(rc.getResponse()).getJSONObject(0);
			if (json.getInt("iserror") == 1) {
				lastErrorMessage = json.getString("data");
				throw new ServiceException("Error while adding itinerary: "
						+ json.getString("data"));
			}

			List<Itinerary> itins = user.getItineraries();
			// Trace: a response data of {"id":42} returns the first listed itinerary whose
			// getWebId() is 42.
			int id = json.getJSONObject("data").getInt("id");
			for (Itinerary itm : itins) {
				if (itm.getWebId() == id) {
					return itm;
				}
			}

			throw new ServiceException("Could not find itinerary in list");

		} catch (ServiceException ex) {
			throw ex;
		} catch (Exception ex) {
			Log.i("AirportLifeServiceImpl",
					"Caught unknown exception while adding itinerary: " + ex);
			lastErrorMessage = ex.getMessage();
			throw new ServiceException(ex);
		}

	}

	/**
	 * Deletes the itinerary on the server by its web id. After a confirmed delete it calls
	 * DatabaseFetcher.invalidateCaches(), so cached data is reloaded on its next read. A rejection
	 * throws before that point and leaves the caches untouched.
	 */
	@Override
	public void deleteItinerary(Itinerary itin) throws ServiceException {
		try {

			RestClient rc = new RestClient(deleteItineraryURL);
			rc.addParam("function", "itineraryNameDel");
			rc.addParam("username", itin.getUser().getUsername());
			rc.addParam("authentication_token", itin.getUser().getAuthenticationToken());
			rc.addParam("itinerary_id", Integer.toString(itin.getWebId()));
			rc.execute(RestClient.RequestMethod.GET);
			JSONObject json = new JSONArray(rc.getResponse()).getJSONObject(0);
			if(json.getInt("iserror") == 1)
			{
				lastErrorMessage = json.getString("data");
				throw new ServiceException("Error while deleting itinerary: " + json.getString("data"));
			}
			DatabaseFetcher.invalidateCaches();			
		} catch (ServiceException ex) {
			throw ex;
		} catch (Exception ex) {
			Log.i("AirportLifeServiceImpl",
					"Caught unknown exception while deleting itinerary: " + ex);
			lastErrorMessage = ex.getMessage();
			throw new ServiceException(ex);
		}
	}

	/**
	 * Adds a flight and then returns the first flight in itinerary.getFlights() with the same
	 * flight number. If two flights in the itinerary share a number, the earlier one in that list
	 * is returned. Departure is always required; arrival is required only for users whose
	 * isSubscribed flag is false.
	 */
	@Override
	public Flight addFlight(Itinerary itinerary, int flightNumber,
			Airline airline, Date departDate, Date arriveDate,
			Airport originAirport, Airport destinationAirport)
			throws ServiceException {
		try {			
			
			if(departDate == null){
				throw new ServiceException("Departure date must be set");
			}
			// For subscribed users a null arrival date is allowed, and the arrival date is left
			// out of the request below.
			if(arriveDate == null && itinerary.getUser().isSubscribed == false){
				throw new ServiceException("Arrival date must be set");
			}
			
			RestClient rc = new RestClient(addFlightURL);
			rc.addParam("function", "flightInfoAdd");
			rc.addParam("method", "add");
			rc.addParam("username", itinerary.getUser().getUsername());
			rc.addParam("authentication_token", itinerary.getUser().getAuthenticationToken());
			rc.addParam("itinerary_id", Integer.toString(itinerary.getWebId()));
			// The number is sent as plain decimal text: 123 becomes "123", so any leading zeros
			// are lost.
			rc.addParam("flight_no", Integer.toString(flightNumber));
			rc.addParam("airline_code", airline.getAirlineCode());
			rc.addParam("airline_name", airline.getAirlineName());
			rc.addParam("departure_date", Itinerary.formatter.format(departDate));			
			
			if(itinerary.getUser().isSubscribed == false) //Only set arrival date if they are not subscribed
			 rc.addParam("arrival_date", Itinerary.formatter.format(arriveDate));
			rc.addParam("origin_airport_code", originAirport.getAirportCode());
			rc.addParam("dest_airport_code", destinationAirport.getAirportCode());
			rc.addParam("from_tripit", "0");
			
			rc.execute(RestClient.RequestMethod.GET);
			JSONObject json = new JSONArray(rc.getResponse()).getJSONObject(0);
			if (json.getInt("iserror") == 1) {
				lastErrorMessage = json.getString("data");
				throw new ServiceException("Error while adding flight: "
						+ json.getString("data"));
			}

			List<Flight> possibleFlights = itinerary.getFlights();
			for (Flight f : possibleFlights) {
				if (f.getFlightNumber() == flightNumber) {
					return f;
				}
			}
			
			// Reached when the server accepted the flight but no flight in the itinerary's list
			// has that number.
			throw new ServiceException("Flight wasn't in list!");
		} catch (ServiceException ex) {
			lastErrorMessage = ex.getMessage();
			throw ex;
		} catch (Exception ex) {
			Log.i("AirportLifeServiceImpl",
					"Caught unknown exception while adding flight: " + ex);
			throw new ServiceException(ex);
		}
	}
	
	/**
	 * Edits an existing itinerary. It uses the same server function as addItinerary, but method
	 * "edit" plus the web id tell the server which record to change. The name is sent as stored,
	 * without the backslash stripping that addItinerary applies.
	 */
	@Override
	public void updateItinerary(Itinerary itin) throws ServiceException {

		try {

			RestClient rc = new RestClient(updateItineraryURL);
			rc.addParam("function", "itineraryNameAdd");
			rc.addParam("username", itin.getUser().getUsername());
			rc.addParam("authentication_token", itin.getUser().getAuthenticationToken());
			rc.addParam("itinerary_name", itin.getName());
			rc.addParam("method", "edit");
			rc.addParam("is_tripit", "0");							
			rc.addParam("start_date",  Itinerary.formatter.format(itin.getStartDate()));
			rc.addParam("end_date",  Itinerary.formatter.format(itin.getEndDate()));			
			rc.addParam("id",  Integer.toString(itin.getWebId())); //This is the id of the itinerary.
			
			
			rc.execute(RestClient.RequestMethod.GET);
			JSONObject json = new JSONArray(rc.getResponse()).getJSONObject(0);
			if(json.getInt("iserror") == 1)
			{
				lastErrorMessage = json.getString("data");
				throw new ServiceException("Error while adding itinerary: " + json.getString("data"));
			}
			
		} catch (ServiceException ex) {
			throw ex;
		} catch (Exception ex) {
			Log.i("AirportLifeServiceImpl", "Caught unknown exception while updating itinerary: " + ex);
			lastErrorMessage = ex.getMessage();
			throw new ServiceException(ex);
		}

	}

	/**
	 * Deletes one flight by its own record id; the itinerary supplies only the credentials. Unlike
	 * deleteItinerary, it does not invalidate DatabaseFetcher caches.
	 */
	@Override
	public void deleteFlight(Itinerary itin, Flight flight)
			throws ServiceException {

		try {
			RestClient rc = new RestClient(deleteFlightURL);
			rc.addParam("function", "flightInfoDel");
			rc.addParam("username", itin.getUser().getUsername());
			rc.addParam("authentication_token", itin.getUser().getAuthenticationToken());
			rc.addParam("id", Integer.toString(flight.getId()));
			rc.execute(RestClient.RequestMethod.GET);
			JSONObject json = new JSONArray(rc.getResponse()).getJSONObject(0);
			if(json.getInt("iserror") == 1)
			{
				lastErrorMessage = json.getString("data");
				throw new ServiceException("Error while deleting flight: " + json.getString("data"));
			}
			
		} catch (ServiceException ex) {
			throw ex;
		} catch (Exception ex) {
			Log.i("AirportLifeServiceImpl", "Caught unknown exception while deleting flight: " + ex);
			lastErrorMessage = ex.getMessage();
			throw new ServiceException(ex);
		}

	}

	/**
	 * Sends the flight's current fields with the same function and method "add" as addFlight, and
	 * includes no flight id. Unlike addFlight, arrival_date is always formatted and sent whatever
	 * the subscription state, so a null arrival date fails in format() and is wrapped.
	 */
	@Override
	public void updateFlight(Itinerary itin, Flight flight) throws ServiceException {

		try {

			RestClient rc =new RestClient(updateFlightURL);
			rc.addParam("function", "flightInfoAdd");
			rc.addParam("method", "add");
			rc.addParam("username", itin.getUser().getUsername());
			rc.addParam("authentication_token", itin.getUser().getAuthenticationToken());
			rc.addParam("itinerary_id", Integer.toString(itin.getWebId()));
			rc.addParam("flight_no", Integer.toString(flight.getFlightNumber()));
			rc.addParam("airline_code", flight.getAirline().getAirlineCode());
			rc.addParam("airline_name", flight.getAirline().getAirlineName());
			rc.addParam("departure_date",  Itinerary.formatter.format(flight.getDepartureDate()));
			rc.addParam("arrival_date", Itinerary.formatter.format(flight.getArrivalDate()));
			rc.addParam("origin_airport_code", flight.getOriginAirport().getAirportCode());
			rc.addParam("dest_airport_code", flight.getDestinationAirport().getAirportCode());
			rc.addParam("from_tripit", "0");
			
			rc.execute(RestClient.RequestMethod.GET);
			JSONObject json = new JSONArray(rc.getResponse()).getJSONObject(0);
			if(json.getInt("iserror") == 1)
			{
				lastErrorMessage = json.getString("data");
				throw new ServiceException("Error while adding flight: " + json.getString("data"));
			}
		}
		catch (ServiceException ex) {
			throw ex;
		}
		catch (Exception ex) {
			Log.i("AirportLifeServiceImpl", "Error while updating flight: " + ex);
			
			lastErrorMessage = ex.getMessage();
			throw new ServiceException(ex);
		}

	}

	/**
	 * Adds lodging after requiring both dates, then returns the first entry in
	 * itinerary.getLodging() whose name equals the backslash-stripped name. Room number is sent
	 * unstripped. A name or confirmation number of null fails at replace() and reaches the caller
	 * as a wrapped ServiceException.
	 */
	@Override
	public Lodging addLodging(Itinerary itinerary, String name, String confirmationNumber, String roomNumber, Date checkinDate, Date checkoutDate) throws ServiceException {
				
		try {	
			String lodgingName = name.replace("\\", "");
			String confirmationNo = confirmationNumber.replace("\\", "");
			
			// Missing dates are reported both through lastErrorMessage and in the exception, with
			// the same text, before any request is sent.
			if(checkinDate == null)
				
				{
				lastErrorMessage = "Check-in date is required";
				throw new ServiceException(lastErrorMessage);
				
				}
			if(checkoutDate == null)
			{
				lastErrorMessage = "Check-out date is required";
				throw new ServiceException(lastErrorMessage);
				
			}
			
			RestClient rc = new RestClient(addLodgingURL);
			rc.addParam("function", "lodgingAdd");
			rc.addParam("method", "add");
			rc.addParam("username", itinerary.getUser().getUsername());
			rc.addParam("authentication_token", itinerary.getUser().getAuthenticationToken());
			rc.addParam("name", lodgingName);
			rc.addParam("confirmation_no", confirmationNo);
			rc.addParam("room_no", roomNumber);
			rc.addParam("itinerary_id", Integer.toString(itinerary.getWebId()));
			rc.addParam("checkin_date",  Itinerary.formatter.format(checkinDate));
			rc.addParam("checkout_date",  Itinerary.formatter.format(checkoutDate));
			rc.addParam("from_tripit", "0");
			
			rc.execute(RestClient.RequestMethod.GET);
			JSONObject json = new JSONArray(rc.getResponse()).getJSONObject(0);
			if(json.getInt("iserror") == 1)
			{
				lastErrorMessage = json.getString("data");
				throw new ServiceException("Failed to add lodging: " + json.getString("data"));
			}
						
			List<Lodging> lodging = itinerary.getLodging();
			for(Lodging l :lodging)
			{
				// Matching is on the stripped name, the same value that was sent, so a name typed
				// with backslashes still matches.
				if(l.getName().equals(lodgingName) )
				{
					return l;
				}
			}
			throw new ServiceException("Lodging not found in list");
		}
		catch (ServiceException ex) {
			throw ex;
		}catch(Exception ex)
		{
			Log.i("AirportLifeServiceImpl", "Error while adding lodging: " + ex);
			lastErrorMessage = ex.getMessage();
			throw new ServiceException(ex);
		}
		
		
		
	}
	
	/**
	 * Deletes one lodging by its record id; the itinerary supplies only the credentials.
	 */
	@Override
	public void deleteLodging(Itinerary itin, Lodging lodging)
			throws ServiceException {
		try {
			RestClient rc = new RestClient(deleteLodgingURL);
			rc.addParam("function", "lodgingDel");
			rc.addParam("username", itin.getUser().getUsername());
			rc.addParam("authentication_token", itin.getUser().getAuthenticationToken());
			rc.addParam("id", Integer.toString(lodging.getId()));
			rc.execute(RestClient.RequestMethod.GET);
			JSONObject json = new JSONArray(rc.getResponse()).getJSONObject(0);
			if(json.getInt("iserror") == 1)
			{
				lastErrorMessage = json.getString("data");
				throw new ServiceException("Error while deleting lodging: " + json.getString("data"));
			}
		}
		catch (ServiceException ex) {
			throw ex;
		}catch(Exception ex)
		{
			Log.i("AirportLifeServiceImpl", "Error while deleting lodging: " + ex);
			lastErrorMessage = ex.getMessage();
			throw new ServiceException(ex);
		}
	}

	/**
	 * Pushes a lodging's fields back with the add function and method "add", reading the fields
	 * directly. A null check-in or check-out date is sent as the literal text "null" rather than
	 * being omitted, and text fields are not backslash-stripped.
	 */
	@Override
	public void updateLodging(Itinerary itinerary, Lodging lodging) throws ServiceException {
		try
		{
			RestClient rc = new RestClient(updateLodgingURL);
			
			rc.addParam("function", "lodgingAdd");
			rc.addParam("method", "add");
			rc.addParam("username", itinerary.getUser().getUsername());
			rc.addParam("authentication_token", itinerary.getUser().getAuthenticationToken());
			rc.addParam("name", lodging.name);
			rc.addParam("confirmation_no", lodging.confirmationNumber);
			rc.addParam("room_no", lodging.roomNumber);
			rc.addParam("itinerary_id", Integer.toString(itinerary.getWebId()));
			rc.addParam("checkin_date", lodging.checkinDate == null ? "null" : Itinerary.formatter.format(lodging.checkinDate));
			rc.addParam("checkout_date", lodging.checkoutDate == null ? "null" : Itinerary.formatter.format(lodging.checkoutDate) );
			rc.addParam("from_tripit", "0");
			
			rc.execute(RestClient.RequestMethod.GET);
			JSONObject json = new JSONArray(rc.getResponse()).getJSONObject(0);
			if(json.getInt("iserror") == 1)
			{
				lastErrorMessage = json.getString("data");
				throw new ServiceException("Failed to update lodging: " + json.getString("data"));
			}
		}catch (ServiceException ex) {
			throw ex;
		}catch(Exception ex)
		{
			Log.i("AirportLifeServiceImpl", "Error while updating lodging: " + ex);
			lastErrorMessage = ex.getMessage();
			throw new ServiceException(ex);
		}
	}	

	/**
	 * Adds a rental car, then returns the first itinerary rental whose name equals the stripped
	 * name. Unlike addLodging, missing dates are allowed and are sent as the text "null".
	 */
	@Override
	public RentalCar addRentalCar(Itinerary itinerary, String name,
			String confirmationNumber, Date pickupDate, Date returnDate)
			throws ServiceException {
		try {
			String rentalName = name.replace("\\", "");
			String confirmationNo = confirmationNumber.replace("\\", "");

			RestClient rc = new RestClient(addRentalCarURL);
			rc.addParam("function", "carRentalAdd");
			rc.addParam("method", "add");
			rc.addParam("username", itinerary.getUser().getUsername());
			rc.addParam("authentication_token", itinerary.getUser().getAuthenticationToken());
			rc.addParam("itinerary_id", Integer.toString(itinerary.getWebId()));
			rc.addParam("name", rentalName);
			rc.addParam("confirmation_no",confirmationNo);
			rc.addParam("pickup_date", pickupDate == null ? "null" : Itinerary.formatter.format(pickupDate));
			rc.addParam("return_date", returnDate == null ? "null" : Itinerary.formatter.format(returnDate));
			rc.addParam("from_tripit", "0");
			
			rc.execute(RestClient.RequestMethod.GET);
			JSONObject result = new JSONArray(rc.getResponse()).getJSONObject(0);
			if(result.getInt("iserror") == 1)
			{
				lastErrorMessage = result.getString("data");
				throw new ServiceException("Failed to add retal car: " + result.getString("data"));
			}
			
			List<Itinerary.RentalCar> rentalCars= itinerary.getRentals();
			for(Itinerary.RentalCar rental : rentalCars)
			{
				if(rental.getName().equals(rentalName))
				{
					return rental;
				}
			}
			
			throw new ServiceException("Could not find rental car in list");

		} catch (ServiceException ex) {
			throw ex;
		} catch (Exception ex) {
			Log.i("AirportLifeServiceImpl",
					"Caught unknown exception while adding rental car: " + ex);
			lastErrorMessage = ex.getMessage();
			throw new ServiceException(ex);
		}
	}
	
	/**
	 * Lists rental cars with the same absent, null or "null" data handling as the other fetches.
	 * Its log lines use the tag "AirportServiceImpl", so a log filter on the class name alone will
	 * miss them.
	 */
	@Override
	public List<RentalCar> fetchRentals(Itinerary itinerary)
			throws ServiceException {
		try {

			RestClient rc = new RestClient(rentalCarListURL);
			rc.addParam("function", "carRentalList");
			rc.addParam("username", itinerary.getUser().getUsername());
			rc.addParam("authentication_token", itinerary.getUser().getAuthenticationToken());
			rc.addParam("itinerary_id", Integer.toString(itinerary.getWebId()));
			rc.execute(RestClient.RequestMethod.GET);
			JSONObject json = new JSONArray(rc.getResponse()).getJSONObject(0);
			if(json.getInt("iserror") == 1)
			{
				lastErrorMessage = json.getString("data");
				throw new ServiceException("Error while fetching rentals" + json.getString("data"));
			}
			
			List<RentalCar> rentals;

			if(json.isNull("data") 
					|| (json.get("data") instanceof String && json.getString("data").equals("null")))
			{
				rentals = new LinkedList<Itinerary.RentalCar>();
			}else
			{
			JSONArray results = json.getJSONArray("data");				
		    rentals =  new ArrayList<Itinerary.RentalCar>(results.length() );
			
			for (int i = 0; i < results.length(); i++) {
				rentals.add(itinerary.new RentalCar(results.getJSONObject(i)));				
			}
			 
			}
			return rentals;
		}
		catch (ServiceException ex) {
			throw ex;
		} catch (Exception ex) {
			Log.i("AirportServiceImpl", "Caught unknown exception while fetching rentals: " + ex);
			lastErrorMessage = ex.getMessage();
			throw new ServiceException(ex);
		}

	}

	/**
	 * Deletes one rental by its record id; the itinerary supplies only the credentials.
	 */
	@Override
	public void deleteRentalCar(Itinerary itin, RentalCar rental) throws ServiceException {
		try {

			RestClient rc = new RestClient(deleteRentalCarURL);
			rc.addParam("function", "carRentalDel");
			rc.addParam("username", itin.getUser().getUsername());
			rc.addParam("authentication_token", itin.getUser().getAuthenticationToken());
			rc.addParam("id", Integer.toString(rental.getId()));
			rc.execute(RestClient.RequestMethod.GET);
			JSONObject json = new JSONArray(rc.getResponse()).getJSONObject(0);
			if(json.getInt("iserror") == 1)
			{
				lastErrorMessage = json.getString("data");
				throw new ServiceException("Error while deleting rental cal" + json.getString("data"));
			}									
		} catch (ServiceException ex) {
			throw ex;
		} catch (Exception ex) {
			Log.i("AirportServiceImpl", "Caught unknown exception while deleting rental cal: " + ex);
			lastErrorMessage = ex.getMessage();
			throw new ServiceException(ex);
		}

	}

	/**
	 * Re-sends a rental's name, confirmation and dates through the add function with method "add".
	 * A null pickup or return date becomes the text "null", and no rental id is included.
	 */
	@Override
	public void updateRentalCar(Itinerary itinerary, RentalCar rental)
			throws ServiceException {

		try {
			RestClient rc =new RestClient(updateRentalCarURL);
			rc.addParam("function", "carRentalAdd");
			rc.addParam("method", "add");
			rc.addParam("username", itinerary.getUser().getUsername());
			rc.addParam("authentication_token", itinerary.getUser().getAuthenticationToken());
			rc.addParam("itinerary_id", Integer.toString(itinerary.getWebId()));
			rc.addParam("name", rental.getName());
			rc.addParam("confirmation_no",rental.confirmationNumber);
			rc.addParam("pickup_date",  rental.pickupDate == null ? "null" : Itinerary.formatter.format(rental.pickupDate));
			rc.addParam("return_date",  rental.returnDate == null ? "null" : Itinerary.formatter.format(rental.returnDate) );
			rc.addParam("from_tripit", "0");
			
			rc.execute(RestClient.RequestMethod.GET);
			JSONObject result = new JSONArray(rc.getResponse()).getJSONObject(0);
			if(result.getInt("iserror") == 1)
			{
				lastErrorMessage = result.getString("data");
				throw new ServiceException("Failed to add retal car: " + result.getString("data"));
			}
						

		} catch (ServiceException ex) {
			throw ex;
		} catch (Exception ex) {
			Log.i("AirportLifeServiceImpl",
					"Caught unknown exception while adding rental car: " + ex);
			lastErrorMessage = ex.getMessage();
			throw new ServiceException(ex);
		}

	}

	/**
	 * Lists cruises for the itinerary. An absent, null or "null" data gives an empty list;
	 * otherwise each element becomes a Cruise inner instance of this itinerary.
	 */
	@Override
	public List<Cruise> fetchCruises(Itinerary itinerary)
			throws ServiceException {
		try {
			
			
			RestClient rc = new RestClient(cruiseListURL);
			rc.addParam("function", "cruiseList");
			rc.addParam("username", itinerary.getUser().getUsername());
			rc.addParam("authentication_token", itinerary.getUser().getAuthenticationToken());
			rc.addParam("itinerary_id", Integer.toString(itinerary.getWebId()));
			rc.execute(RestClient.RequestMethod.GET);
			JSONObject json = new JSONArray(rc.getResponse()).getJSONObject(0);
			if(json.getInt("iserror") == 1)
			{
				lastErrorMessage = json.getString("data");
				throw new ServiceException("Error while fetching cruises: " + json.getString("data"));
			}
			
			List<Cruise> results;
			if(json.isNull("data")
					|| (json.get("data") instanceof String && json.getString("data").equals("null")))
			{
				 results = new LinkedList<Itinerary.Cruise>();
			}
			else
			{
				JSONArray response = json.getJSONArray("data");	
			    results = new ArrayList<Itinerary.Cruise>(response.length());	
				
			    for(int i=0; i <response.length(); i++){
					results.add(itinerary.new Cruise(response.getJSONObject(i)));
				}			
				
			}
			return results;
		} catch (ServiceException ex) {
			throw ex;
		} catch (Exception ex) {
			Log.i("AirportLifeServiceImpl",
					"Caught uknown exception while fetching cruises: " + ex);
			lastErrorMessage = ex.getMessage();
			throw new ServiceException(ex);
		}
	}

	/**
	 * Adds a cruise with name, confirmation and port stripped of backslashes; the cruise line is
	 * sent as given. Null dates become "null". The result is the first cruise in
	 * itinerary.getCruises() whose name field equals the stripped name.
	 */
	@Override
	public Cruise addCruise(Itinerary itinerary, String name, String line,
			String port, String confirmationNumber, Date departureDate,
			Date arrivalDate) throws ServiceException {
		try {
			String cruiseName = name.replace("\\", "");
			String confirmationNo = confirmationNumber.replace("\\", "");
			String portName = port.replace("\\", "");
			
			RestClient rc = new RestClient(addCruseURL);
			rc.addParam("function", "cruiseAdd");
			rc.addParam("method", "add");
			rc.addParam("username", itinerary.getUser().getUsername());
			rc.addParam("authentication_token", itinerary.getUser().getAuthenticationToken());
			rc.addParam("itinerary_id", Integer.toString(itinerary.getWebId()));
			rc.addParam("name", cruiseName);
			rc.addParam("line", line);
			rc.addParam("port", portName);
			rc.addParam("confirmation",confirmationNo == null ? "" : confirmationNo);
			rc.addParam("departure_date", departureDate == null ? "null" : Itinerary.formatter.format(departureDate));
			rc.addParam("arrival_date", arrivalDate == null ? "null" : Itinerary.formatter.format(arrivalDate));
			rc.addParam("from_tripit", "0");
			
			rc.execute(RestClient.RequestMethod.GET);
			JSONObject result = new JSONArray(rc.getResponse()).getJSONObject(0);
			if(result.getInt("iserror") == 1)
			{
				lastErrorMessage = result.getString("data");
				throw new ServiceException("Failed to add retal car: " + result.getString("data"));
			}
								
			List<Cruise> cruises = itinerary.getCruises();
			for(Cruise c : cruises)
			{
				if(c.name.equals(cruiseName)) return c;
			}
			
			throw new ServiceException("Unabled to find cruise in list!");
		} catch (ServiceException ex) {
			throw ex;
		} catch (Exception ex) {
			Log.i("AirportLifeServiceImpl",
					"Caught uknown exception while adding cruise: " + ex);
			lastErrorMessage = ex.getMessage();
			throw new ServiceException(ex);
		}
	}
	
	/**
	 * Deletes one cruise by its record id; the itinerary supplies only the credentials.
	 */
	@Override
	public void deleteCruise(Itinerary itin, Cruise cruise)
			throws ServiceException {
		try {
			RestClient rc = new RestClient(deleteCruiseURL);
			rc.addParam("function", "cruiseDel");
			rc.addParam("username", itin.getUser().getUsername());
			rc.addParam("authentication_token", itin.getUser().getAuthenticationToken());
			rc.addParam("id", Integer.toString(cruise.getId()));
			rc.execute(RestClient.RequestMethod.GET);
			JSONObject json = new JSONArray(rc.getResponse()).getJSONObject(0);
			if(json.getInt("iserror") == 1)
			{
				lastErrorMessage = json.getString("data");				
				throw new ServiceException("Error while deleting rental car " + json.getString("data"));
			}
		}catch (ServiceException ex) {
			throw ex;
		} catch (Exception ex) {
			Log.i("AirportServiceImpl", "Caught unknown exception while deleting rental car: " + ex);
			lastErrorMessage = ex.getMessage();
			throw new ServiceException(ex);
		}
	}



	/**
	 * Sends the cruise's stored fields through the add function. A null confirmation becomes an
	 * empty string, while null dates become the text "null", so the two kinds of missing value
	 * reach the server differently.
	 */
	@Override
	public void updateCruise(Itinerary itinerary, Cruise cruise) throws ServiceException {
		try{
			RestClient rc = new RestClient(updateCruiseURL);
			rc.addParam("function", "cruiseAdd");
			rc.addParam("method", "add");
			rc.addParam("username", itinerary.getUser().getUsername());
			rc.addParam("authentication_token", itinerary.getUser().getAuthenticationToken());
			
			rc.addParam("itinerary_id", Integer.toString(itinerary.getWebId()));
			rc.addParam("name", cruise.name);
			rc.addParam("line", cruise.line);
			rc.addParam("port",cruise.port);
			rc.addParam("confirmation",cruise.confirmationNumber == null ? "" : cruise.confirmationNumber );
			rc.addParam("departure_date", cruise.departureDate == null ? "null" : Itinerary.formatter.format(cruise.departureDate));
			rc.addParam("arrival_date", cruise.arrivalDate == null ? "null" : Itinerary.formatter.format(cruise.arrivalDate));
			rc.addParam("from_tripit", "0");			
			
			rc.execute(RestClient.RequestMethod.GET);
			JSONObject result = new JSONArray(rc.getResponse()).getJSONObject(0);
			if(result.getInt("iserror") == 1)
			{
				lastErrorMessage = result.getString("data");
				throw new ServiceException("Failed to add retal car: " + result.getString("data"));
			}
						
		}catch (ServiceException ex) {
			throw ex;
		} catch (Exception ex) {
			Log.i("AirportLifeServiceImpl",
					"Caught unknown exception while adding cruise: " + ex);
			lastErrorMessage = ex.getMessage();
			throw new ServiceException(ex);
		}
	}
	
	/**
	 * Anonymous fetch of every wall post, selected by the airport's latitude and longitude rather
	 * than its code. Unlike the itinerary fetches, it has no empty-data handling: "data" must be a
	 * JSON array, otherwise getJSONArray throws and the caller gets a wrapped ServiceException.
	 */
	@Override
	public List<AirportWallPost> fetchWallPosts(Airport airport)
			throws ServiceException {
		try {
			
			RestClient rc = new RestClient(airportWallListURL);
			rc.addParam("function", "arptwallPostList");
			rc.addParam("username", "0");
			rc.addParam("authentication_token", "0");
			rc.addParam("field", "*");
			rc.addParam("fetchby","All");
			// Coordinates are sent in Double.toString form, for example 40.5 becomes "40.5", and
			// very small values use exponent notation.
			rc.addParam("latitude",Double.toString(airport.getLatitude()));
			rc.addParam("longitude",Double.toString(airport.getLongitude()));
			
			rc.execute(RestClient.RequestMethod.GET);
			JSONObject result = new JSONArray(rc.getResponse()).getJSONObject(0);
			if(result.getInt("iserror") == 1)
			{
				lastErrorMessage = result.getString("data");
				throw new ServiceException("Failed to fetch airport wall posts: " + result.getString("data"));
			}
			
			JSONArray data = result.getJSONArray("data");			
			
			List<AirportWallPost> wallPosts = new ArrayList<AirportWallPost>(data.length());
			for(int i=0; i < data.length(); i++)
			{
				wallPosts.add(new AirportWallPost(data.getJSONObject(i)));
			}			
			return wallPosts;
		}
		catch (ServiceException ex) {
			throw ex;
		} catch (Exception ex) {
			Log.i("AirportLifeServiceImpl", 
					"Caught unknown exception while fetching airport wall: " + ex);
			lastErrorMessage = ex.getMessage();
			throw new ServiceException(ex);
		}
	}

	/**
	 * Posts text to an airport's wall under the user's credentials. The airport is identified by
	 * its code in the "airport_id" parameter, and backslashes are stripped from the text first.
	 */
	@Override
	public void addWallPost(Airport airport, User user, String content)
			throws ServiceException {
		try {
			String postText = content.replace("\\", "");

			RestClient rc = new RestClient(airportWallAddURL);
			rc.addParam("function", "arptwallPostAdd" );
			rc.addParam("method", "Add");
			
			rc.addParam("username", user.getUsername());
			rc.addParam("authentication_token", user.getAuthenticationToken());
			rc.addParam("airport_id", airport.getAirportCode());
			rc.addParam("post", postText);
			rc.execute(RestClient.RequestMethod.GET);
			JSONObject result = new JSONArray(rc.getResponse()).getJSONObject(0);
			if(result.getInt("iserror") == 1)
			{
				lastErrorMessage = result.getString("data");
				throw new ServiceException("Failed to add wall post: " + result.getString("data"));
			}
		} catch (ServiceException ex) {
			throw ex;
		} catch (Exception ex) {
			Log.i("AirportLifeServiceImpl", 
					"Caught unknown exception while adding airport wall post: " + ex);
			lastErrorMessage = ex.getMessage();
			throw new ServiceException(ex);
		}
		
	}

	/**
	 * Fetches the comments on one wall post under the user's credentials. The comments sit one
	 * level down, in the "comment_data" array of the first element of "data", and each becomes a
	 * Comment inner instance of the post.
	 */
	@Override
	public List<Comment> fetchComments(AirportWallPost airportWallPost, User user)
			throws ServiceException {
		try {

			RestClient rc = new RestClient(commentsListURL);
			rc.addParam("function", "airportWall");
			rc.addParam("username", user.getUsername());
			rc.addParam("authentication_token", user.getAuthenticationToken());
			rc.addParam("comments", "1");
			rc.addParam("field", "username");
			rc.addParam("fetchby", "post");
			rc.addParam("id", Integer.toString(airportWallPost.getId()));
			
			rc.execute(RestClient.RequestMethod.GET);
			JSONObject result = new JSONArray(rc.getResponse()).getJSONObject(0);
			if(result.getInt("iserror") == 1)
			{
				lastErrorMessage = result.getString("data");
				throw new ServiceException("Failed to fetch comments: " + result.getString("data"));
			}
			
			// Trace: data [{"comment_data":[{…},{…}]}] yields two comments. A missing level
			// anywhere in that path throws JSONException, which is wrapped.
			JSONArray commentData = result.getJSONArray("data").getJSONObject(0).getJSONArray("comment_data");
			List<Comment> comments = new ArrayList<Comment>(commentData.length());
			for(int i=0; i < commentData.length(); i++)
			{
				comments.add(airportWallPost.new Comment(commentData.getJSONObject(i)));
			}
			return comments;
		} catch (ServiceException ex) {
			throw ex;
		} catch (Exception ex) {
			Log.i("AirportLifeServiceImpl", "Caught unknown exception while fetching comments: " + ex);
			lastErrorMessage = ex.getMessage();
			throw new ServiceException(ex);
		}
	}

	/**
	 * Adds a comment to a post. Unlike addWallPost, "airport_id" here carries the airport's
	 * numeric id, not its code, and the comment text is sent without backslash stripping.
	 */
	@Override
	public void addComment(AirportWallPost airportWallPost, User user, String content)
			throws ServiceException {
		try {
			RestClient rc = new RestClient(commentsAddURL);
			rc.addParam("function", "airportWallCommentAdd");
			rc.addParam("username", user.getUsername());
			rc.addParam("authentication_token", user.getAuthenticationToken());
			rc.addParam("airport_id", Integer.toString(airportWallPost.getAirport().getId()));
			rc.addParam("post_id", Integer.toString(airportWallPost.getId()));
			rc.addParam("comment", content);
			
			rc.execute(RestClient.RequestMethod.GET);
			JSONObject result = new JSONArray(rc.getResponse()).getJSONObject(0);
			if(result.getInt("iserror") == 1)
			{
				lastErrorMessage = result.getString("data");
				throw new ServiceException("Failed to add comment: " + result.getString("data"));
			}
		} catch (ServiceException ex) {
			throw ex;
		} catch (Exception ex) {
			Log.i("AirportLifeServiceImpl", "Error while adding comment: " + ex);
			lastErrorMessage = ex.getMessage();
			throw new ServiceException(ex);
		}

	}

	/**
	 * Returns the airport's average rating rounded to the nearest whole number, read from
	 * data[0].rating.average_rating. Math.round rounds halves up, so 3.5 gives 4, 3.49 gives 3 and
	 * 2.5 gives 3; the long result is then cast to int.
	 */
	@Override
	public int fetchUserRatingForAirport(Airport airport)
			throws ServiceException {
		try {
			RestClient rc = new RestClient(airportRatingURL);
			rc.addParam("function", "airportList");
			rc.addParam("username", "0");
			rc.addParam("authentication_token", "0");
			rc.addParam("fetchby", "code");			
			rc.addParam("rating", "1");
			rc.addParam("comments", "0");							
			rc.addParam("id", airport.getAirportCode());
			rc.execute(RestClient.RequestMethod.GET);
			
			JSONObject result = new JSONArray(rc.getResponse()).getJSONObject(0);
			if(result.getInt("iserror") == 1)
			{
				lastErrorMessage = result.getString("data");
				throw new ServiceException("Error while fetching rating for airport: " + result.getString("data"));
			}
			
			return (int)Math.round(result.getJSONArray("data").getJSONObject(0).getJSONObject("rating").getDouble("average_rating"));
		}catch (ServiceException ex) {
			throw ex;
		} catch (Exception ex) {
			Log.i("AirportLifeServiceImpl", "Error while fetching rating for airport: " + ex);
			lastErrorMessage = ex.getMessage();
			throw new ServiceException(ex);
		}
		
	}
	
	/**
	 * Collects the "comment" text of each entry in data[0].comments, in server order. Its error
	 * messages say "airline" even though this call fetches airport reviews.
	 */
	@Override
	public List<String> fetchUserReviewsForAirport(Airport airport) throws ServiceException {
		try {
			
			RestClient rc = new RestClient(airportRatingURL);
			rc.addParam("function", "airportList");
			rc.addParam("username", "0");
			rc.addParam("authentication_token", "0");
			rc.addParam("fetchby","code");
			rc.addParam("rating", "0");
			rc.addParam("comments", "1");
			rc.addParam("airport_detail", "0");
			rc.addParam("id",airport.getAirportCode());
			
			rc.execute(RestClient.RequestMethod.GET);
			
			JSONObject result = new JSONArray(rc.getResponse()).getJSONObject(0);
			if(result.getInt("iserror") == 1)
			{
				lastErrorMessage = result.getString("data");
				throw new ServiceException("Error while fetching reviews for airline: " + result.getString("data"));
			}
			
			JSONArray reviews = result.getJSONArray("data").getJSONObject(0).getJSONArray("comments");					
			List<String> results = new ArrayList<String>(reviews.length());			
			for(int i=0; i < reviews.length(); i++)
			{
				results.add(reviews.getJSONObject(i).getString("comment"));
			}
			
			return results;
		}	
		catch(Exception ex)
		{
			if(ex instanceof ServiceException)
				throw (ServiceException) ex;
			Log.i("AirportLifeServiceImpl", "Error while fetching reviews for airline: " + ex);
			lastErrorMessage = ex.getMessage();
			throw new ServiceException(ex);
		}
		
	}


	/**
	 * Airline counterpart of the airport rating fetch: the airline is looked up by code, and
	 * data[0].rating.average_rating is rounded to the nearest whole number in the same way, so 4.5
	 * gives 5.
	 */
	@Override
	public int fetchUserRatingForAirline(Airline airline) throws ServiceException{
		try {
			
			RestClient rc = new RestClient(airlineRatingURL);
			rc.addParam("function", "airlineList");
			rc.addParam("username", "0");
			rc.addParam("authentication_token", "0");
			rc.addParam("fetchby","code");
			rc.addParam("rating", "1");
			rc.addParam("reviews", "0");
			rc.addParam("airline_detail", "0");
			rc.addParam("id",airline.getAirlineCode());
			
			rc.execute(RestClient.RequestMethod.GET);
			
			JSONObject result = new JSONArray(rc.getResponse()).getJSONObject(0);
			if(result.getInt("iserror") == 1)
			{
				lastErrorMessage = result.getString("data");
				throw new ServiceException("Error while fetching rating for airline: " + result.getString("data"));
			}
				
			return (int)Math.round(result.getJSONArray("data").getJSONObject(0).getJSONObject("rating").getDouble("average_rating"));
		}	
		catch(Exception ex)
		{
			if(ex instanceof ServiceException)
				throw (ServiceException) ex;
			Log.i("AirportLifeServiceImpl", "Error while fetching rating for airline: " + ex);
			lastErrorMessage = ex.getMessage();
			throw new ServiceException(ex);
		}		
	}
	
	/**
	 * Same request as the airline rating fetch but with the reviews flag set. The texts come from
	 * the "review" key of each entry in data[0].reviews, not from "comment" as in the airport
	 * version.
	 */
	@Override
	public List<String> fetchUserReviewsForAirline(Airline airline) throws ServiceException {
		try {
			
			RestClient rc = new RestClient(airlineRatingURL);
			rc.addParam("function", "airlineList");
			rc.addParam("username", "0");
			rc.addParam("authentication_token", "0");
			rc.addParam("fetchby","code");
			rc.addParam("rating", "0");
			rc.addParam("reviews", "1");
			rc.addParam("airline_detail", "0");
			rc.addParam("id",airline.getAirlineCode());
			
			rc.execute(RestClient.RequestMethod.GET);
			
			JSONObject result = new JSONArray(rc.getResponse()).getJSONObject(0);
			if(result.getInt("iserror") == 1)
			{
				lastErrorMessage = result.getString("data");
				throw new ServiceException("Error while fetching reviews for airline: " + result.getString("data"));
			}
			
			JSONArray reviews = result.getJSONArray("data").getJSONObject(0).getJSONArray("reviews");					
			List<String> results = new ArrayList<String>(reviews.length());			
			for(int i=0; i < reviews.length(); i++)
			{
				results.add(reviews.getJSONObject(i).getString("review"));
			}
			
			return results;
			
		}	
		catch(Exception ex)
		{
			if(ex instanceof ServiceException)
				throw (ServiceException) ex;
			Log.i("AirportLifeServiceImpl", "Error while fetching reviews for airline: " + ex);
			lastErrorMessage = ex.getMessage();
			throw new ServiceException(ex);
		}
	}

	/**
	 * Lists tenants with their ratings and reviews. "data" must be an array, with no empty-data
	 * fallback. Each element becomes a Tenant inner instance of the terminal.
	 */
	@Override
	public List<Tenant> fetchTenantsForTerminal(Terminal terminal)
			throws ServiceException {
		try {
			
			RestClient rc = new RestClient(fetchTenantRatingURL);
			rc.addParam("function", "tenantList");
			rc.addParam("username", "0");
			rc.addParam("authentication_token", "0");
			rc.addParam("modified_date", "tbd");
			// A terminal id of 0 asks for tenants across the whole airport ("airport"); any other
			// id asks the server to filter by both airport and terminal. terminal_id is sent
			// either way.
			rc.addParam("fetchby", terminal.getId() == 0 ? "airport"  : "both");
			rc.addParam("airport_id", terminal.getAirport().getAirportCode());
			rc.addParam("terminal_id", Integer.toString(terminal.getId()));
			rc.addParam("reviews","1");
			rc.addParam("rating", "1");
						
			rc.execute(RestClient.RequestMethod.GET);
			JSONObject results = new JSONArray(rc.getResponse()).getJSONObject(0);
			
			if(results.getInt("iserror") == 1)
			{
				lastErrorMessage = results.getString("data");
				throw new ServiceException("Error while fetching tenants for terminal: " + results.getString("data"));
			}
			
			JSONArray data = results.getJSONArray("data");   			
			
			ArrayList<Tenant> tenants = new ArrayList<Terminal.Tenant>(data.length());
			for(int i=0; i < data.length(); i++)
			{
				tenants.add(terminal.new Tenant(data.getJSONObject(i)));
			}
			
			return tenants;
		}catch(Exception ex)
		{
			if(ex instanceof ServiceException)
				throw (ServiceException) ex;
			Log.i("AirportLifeServiceImpl", "Error while fetching rating for tenant: " + ex);
			lastErrorMessage = ex.getMessage();
			throw new ServiceException(ex);
		}
	}
	
	
	/**
	 * Saves the rating and the review as two separate requests, in that order. If the rating is
	 * accepted and the review then fails, the rating stays stored on the server and the caller
	 * still gets an exception.
	 */
	@Override
	public void addRatingAndReview(User user, Airport airport, int rating, String review) throws ServiceException
	{
		//Make separate requests if rating changed or review has content
		try{
			// Here only -1 means "no rating", so 0 and negative values are sent. The airline and
			// tenant overloads send a rating only when it is above 0.
			if(rating != -1)
			{
				RestClient rc = new RestClient(airportRatingURL);
				rc.addParam("function", "airportRatingAdd");
				rc.addParam("username", user.getUsername());
				rc.addParam("authentication_token", user.getAuthenticationToken());
				rc.addParam("airport_id", airport.getAirportCode());
				rc.addParam("rating", Integer.toString(rating));
					
				rc.execute(RestClient.RequestMethod.GET);
						
				JSONObject results = new JSONArray(rc.getResponse()).getJSONObject(0);
					
				if(results.getInt("iserror") == 1)
				{
					lastErrorMessage = results.getString("data");
					throw new ServiceException("Error while adding rating for airport: " + results.getString("data"));
				}
			}
			
			// A null or empty review skips the second request. With rating -1 and an empty review,
			// no request is made and the method returns normally.
			if(review != null && review.length() > 0)
			{				
				String reviewText = review.replace("\\", "");
				RestClient rc = new RestClient(airportRatingURL);
				rc.addParam("function", "airportCommentAdd");
				rc.addParam("username", user.getUsername());
				rc.addParam("authentication_token", user.getAuthenticationToken());
				rc.addParam("airport_id", airport.getAirportCode());
				rc.addParam("comment", reviewText);
					
				rc.execute(RestClient.RequestMethod.GET);
					
				JSONObject results = new JSONArray(rc.getResponse()).getJSONObject(0);
				if(results.getInt("iserror") == 1)
				{
					lastErrorMessage = results.getString("data");
					throw new ServiceException("Error while adding review for airport: " + results.getString("data"));
				}
			}
		}catch(Exception ex)
		{
			if(ex instanceof ServiceException)
				throw (ServiceException) ex;
			Log.i("AirportLifeServiceImpl", "Error while adding rating for airport: " + ex);
			lastErrorMessage = ex.getMessage();
			throw new ServiceException(ex);
		}		
	}
	

	/**
	 * Airline version of the two-step submit: a rating goes to airlineRatingAdd only when it is
	 * above 0, then a non-empty review goes to airlineReviewAdd. Both use the airline's code.
	 */
	@Override
	public void addRatingAndReview(User user, Airline airline, int rating,
			String review) throws ServiceException {
		
		//Make separate requests if rating changed or review has content
				try{
					// Trace: rating 0 with review "ok" sends only the review request; rating 3
					// with a null review sends only the rating request.
					if(rating > 0)
					{
						RestClient rc = new RestClient(airlineRatingURL);
						rc.addParam("function", "airlineRatingAdd");
						rc.addParam("username", user.getUsername());
						rc.addParam("authentication_token", user.getAuthenticationToken());
						rc.addParam("airline_code", airline.getAirlineCode());
						rc.addParam("rating", Integer.toString(rating));
							
						rc.execute(RestClient.RequestMethod.GET);
								
						JSONObject results = new JSONArray(rc.getResponse()).getJSONObject(0);
							
						if(results.getInt("iserror") == 1)
						{
							lastErrorMessage = results.getString("data");
							throw new ServiceException("Error while adding rating for airline: " + results.getString("data"));
						}
					}
					
					if(review != null && review.length() > 0)
					{
						String reviewText = review.replace("\\", "");
						RestClient rc = new RestClient(airlineRatingURL);
						rc.addParam("function", "airlineReviewAdd");
						rc.addParam("username", user.getUsername());
						rc.addParam("authentication_token", user.getAuthenticationToken());
						rc.addParam("airline_code", airline.getAirlineCode());
						rc.addParam("review", reviewText);
							
						rc.execute(RestClient.RequestMethod.GET);
							
						JSONObject results = new JSONArray(rc.getResponse()).getJSONObject(0);
						if(results.getInt("iserror") == 1)
						{
							lastErrorMessage = results.getString("data");
							throw new ServiceException("Error while adding review for airline: " + results.getString("data"));
						}
					}
				}catch(Exception ex)
				{
					if(ex instanceof ServiceException)
						throw (ServiceException) ex;
					Log.i("AirportLifeServiceImpl", "Error while adding rating for airline: " + ex);
					lastErrorMessage = ex.getMessage();
					throw new ServiceException(ex);
				}		
		
	}

	/**
	 * Asks the service to verify all flights for the given user. A message
	 * from the service is stored as the last error message; any resulting
	 * error or warning is swallowed and the method returns normally.
	 * 
	 * @param user
	 * @throws ServiceException
	 * @throws ServiceWarning
	 */
	private void verifyFlights(User user)
			throws ServiceException, ServiceWarning {
		try {
			// Authenticated with the same user credentials that upgradeSubscribe has just used.
			RestClient rc = new RestClient(verifyFlightsURL);
			rc.addParam("function", "flightsVerify");
			rc.addParam("username", user.getUsername());
			rc.addParam("authentication_token", user.getAuthenticationToken());
			
			rc.execute(RestClient.RequestMethod.GET);
			JSONObject results = new JSONArray(rc.getResponse()).getJSONObject(0);
			if(results.optString("message") != null)
			{
				lastErrorMessage = results.getString("message");
				if(results.getInt("iserror") != 0)
					throw new ServiceException("Error while verifying flights: " + results.getString("message"));
				else
					throw new ServiceWarning("Warning while verifying flights: " + results.getString("message"));
			}			
		}
		catch(Exception ex)
		{}
	}
	
	/**
	 * Posts the purchase inventory as a JSON body to the user endpoint. The response is never
	 * read, so a rejection carried in the response body does not raise an error; only exceptions
	 * from building or executing the request reach the caller. It does not update
	 * lastErrorMessage.
	 */
	@Override
	public void purchaseList(User user, JSONObject joInventory)
			throws ServiceException, ServiceWarning {
		
		RestClient client = new RestClient(purchaseListURL);
		try {
			client.addParam("function", "userAndroidPurchaseList");
			client.addParam("method", "androidPurchaseList");
			client.addParam("username", user.getUsername());
			client.addParam("authentication_token", user.getAuthenticationToken());
			
			// The body is the inventory's toString() text. The function, method and credential
			// parameters are added alongside it.
			client.setJSONString(joInventory.toString());

			client.execute(RestClient.RequestMethod.POST);

		} catch (ServiceException sex) {
			Log.e(TAG, sex.getMessage(), sex);
			throw sex;
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
			throw new ServiceException(ex);
		}		
		
	}

	/**
	 * Registers a subscription purchase and, once the server accepts it, asks for the user's
	 * flights to be verified. verifyFlights swallows its own failures, so the call returns
	 * normally once the purchase is accepted.
	 */
	@Override
	public void upgradeSubscribe(User user, Date purchaseDate, String itemId, int quantity, String orderId) throws ServiceException, ServiceWarning {
		try {
			// This local year-first pattern shadows the field formatter and is used only for
			// "purchase_date".
			SimpleDateFormat formatter = new SimpleDateFormat(
			        "yyyy-MM-dd HH:mm:ss");
			
			RestClient rc = new RestClient(subscribeURL);
			rc.addParam("function", "userAndroidSubscription");
			rc.addParam("method", "subscribe");
			rc.addParam("username", user.getUsername());
			rc.addParam("authentication_token", user.getAuthenticationToken());
			rc.addParam("purchase_date",  formatter.format(purchaseDate));
			rc.addParam("item_id", itemId);
			rc.addParam("quantity", Integer.toString(quantity));
			rc.addParam("order_id", orderId);
			
			rc.execute(RestClient.RequestMethod.GET);
			JSONObject results = new JSONArray(rc.getResponse()).getJSONObject(0);
			
			if(results.getInt("iserror") == 1)
			{
				lastErrorMessage = results.getString("data");
				throw new ServiceException("Error while upgrading to premium: " + results.getString("data"));
			}			
			
			verifyFlights(user);			
					
			
		}
		catch(Exception ex)
		{
			if(ex instanceof ServiceException)
				throw (ServiceException) ex;
			Log.i("AirportLifeServiceImpl", "Error while subscribing: " + ex);
			lastErrorMessage = ex.getMessage();
			throw new ServiceException(ex);
		}
		
	}
	
	/**
	 * Tenant version of the two-step submit, keyed by the tenant's numeric id. A rating goes to
	 * tenantRatingAdd only when it is above 0, and a non-empty review, stripped of backslashes,
	 * goes to tenantReviewAdd.
	 */
	@Override
	public void addRatingAndReview(User user, Tenant tenant, int rating, String review) throws ServiceException{
		//Make separate requests if rating changed or review has content
		try{
			if(rating > 0)
			{
				RestClient rc = new RestClient(tenantRatingURL);
				rc.addParam("function", "tenantRatingAdd");
				rc.addParam("tenant_id", Integer.toString(tenant.getId()));				
				rc.addParam("rating", Integer.toString(rating));
				rc.addParam("username", user.getUsername());
				rc.addParam("authentication_token", user.getAuthenticationToken());					
					
				rc.execute(RestClient.RequestMethod.GET);
				JSONObject results = new JSONArray(rc.getResponse()).getJSONObject(0);
				
				if(results.getInt("iserror") == 1)
				{
					lastErrorMessage = results.getString("data");
					throw new ServiceException("Error while adding a tenant rating " + results.getString("data"));
				}
			}
			
			if(review != null && review.length() > 0)
			{
				String reviewText = review.replace("\\","");
				RestClient rc = new RestClient(tenantRatingURL);
				rc.addParam("function", "tenantReviewAdd");
				rc.addParam("review", reviewText);
				rc.addParam("tenant_id", Integer.toString(tenant.getId()));
				rc.addParam("username", user.getUsername());
				rc.addParam("authentication_token", user.getAuthenticationToken());
					
				rc.execute(RestClient.RequestMethod.GET);
				JSONObject results = new JSONArray(rc.getResponse()).getJSONObject(0);
				
				if(results.getInt("iserror") == 1)
				{
					lastErrorMessage = results.getString("data");
					throw new ServiceException("Error while adding a tenant review " + results.getString("data"));
				}				
			}
		}catch(Exception ex)
		{
			if(ex instanceof ServiceException)
				throw (ServiceException) ex;
			Log.i("AirportLifeServiceImpl", "Error while adding rating and review for a tenant: " + ex);
			lastErrorMessage = ex.getMessage();
			throw new ServiceException(ex);
		}
		
	}

	/**
	 * Returns the text stored by the most recent failure in any method; it is null if nothing has
	 * failed yet.
	 */
	@Override
	public String getLastErrorMessage() {
		return lastErrorMessage;
	}

	/**
	 * Binds the service to the application context and restores the last sync time from the
	 * private preferences file. A fresh install gets the fixed default string from the code, which
	 * lies in the past, so the first synchronizeDatabase call runs. Call this before any sync.
	 */
	@Override
	public void initService(Context ctx) {
		context = ctx.getApplicationContext();
		updateFile = context.getSharedPreferences("AirportLifeServiceImpl",
		        Context.MODE_PRIVATE);
		try {
			lastUpdateDate = formatter.parse(updateFile.getString("lastUpdate",
			        "1-01-2000 12:00:00"));
		} catch (ParseException e) {
			Log.w("AirportLifeServiceImpl", "Failed to parse last update.");
		}
	}

	/**
	 * Pulls server-side changes for each local table at most once per 24 hours. Each table is
	 * requested with its own last-modified value, and the returned rows go to
	 * DatabaseFetcher.updateDatabaseTable. Failures for one table do not stop the others. The sync
	 * time is saved afterwards regardless, and only then is a recorded server error thrown.
	 */
	@Override
	public void synchronizeDatabase() throws ServiceException {
		// 24*60*60*1000 is 86,400,000 ms, well inside int range. Trace: after a sync at hour 0, a
		// call at hour 23 does nothing and a call at hour 25 syncs again.
		if ((new Date()).getTime() - lastUpdateDate.getTime() > 24*60*60*1000) {
			ServiceException lastException = null;

			// For each table request the compressed changes since its last modification date
			Map<String, String> tableNames = DatabaseFetcher.getTableUpdateDates();
			for (Map.Entry<String, String> entry : tableNames.entrySet()) {
				try {
					final RestClient rc = new RestClient(updateDatabaseURL);
					rc.addParam("function", "gzipDatabaseTable");
					rc.addParam("tablename", entry.getKey());
					rc.addParam("modified_date", entry.getValue());

					rc.execute(RestClient.RequestMethod.GET);
					JSONObject results = new JSONArray(rc.getResponse())
					        .getJSONObject(0);

					if (results.getInt("iserror") == 1) {
						// Only the latest server rejection is kept; an earlier table's error is
						// overwritten by a later one.
						lastException = new ServiceException(
						        results.getString("data"));
					} else {
						Log.w("AirportLifeServiceImpl", "Updating table data for "
						        + entry.getKey());
						// The text "null" means the table has no changes. A JSON null here is not
						// caught by this test: getJSONArray then throws, and the catch below logs
						// it.
						if (!(results.get("data") instanceof String && results
						                .getString("data").equals("null"))) {
							JSONArray data = results.getJSONArray("data");

							DatabaseFetcher.updateDatabaseTable(entry.getKey(),
							        data);
						}
					}

				} catch (Exception ex) {
					Log.e("AirportLifeServiceImpl",
					        "Error while updating database: " + ex);
				}
			}

			// The timestamp advances even when tables failed, so those tables are not retried for
			// another 24 hours.
			lastUpdateDate = new Date();
			// commit() writes the preference synchronously on the calling thread, and its boolean
			// result is not checked.
			updateFile.edit()
			        .putString("lastUpdate", formatter.format(lastUpdateDate))
			        .commit();

			// The exception is thrown only after the sync time is persisted, so a failing sync
			// still counts as the day's sync.
			if (lastException != null) {
				Log.e("AirportLifeServiceImpl",
				        "Errors occurred while syncing database!");
				lastErrorMessage = lastException.getMessage();
				throw lastException;
			}
		}
	}

	/**
	 * Requests a password reset for an email address. The call fails only when both "iserror" and
	 * "realerror" are nonzero; when iserror is set but realerror is 0, it is treated as success.
	 * Because && short-circuits, "realerror" is read only when iserror is nonzero.
	 */
	@Override
	public void forgotPassword(String email) throws ServiceException {
		try {
			RestClient rc = new RestClient(forgotPasswordURL);
			rc.addParam("function", "usrForgotPassword");
			rc.addParam("email", email);

			rc.execute(RestClient.RequestMethod.GET);
			JSONObject results = new JSONArray(rc.getResponse()).getJSONObject(0);
		    if(results.getInt("iserror") != 0 && results.getInt("realerror") != 0)
		    {
		    	lastErrorMessage = results.getString("data");
				throw new ServiceException("Error while forgetting password: " + results.getString("data"));
		    }		    
		}
		catch(Exception ex)
		{
			if(ex instanceof ServiceException)
				throw (ServiceException) ex;
			Log.e("AirportLifeServiceImpl", "Error while forgetting password: " + ex);
			lastErrorMessage = ex.getMessage();
			throw new ServiceException(ex);
		}		
	}

	/**
	 * Logs in with an external access token instead of a password. This uses the camel-case
	 * "deviceToken" parameter rather than register's "device_token". The User is built from the
	 * response with a null username and password, unlike loginWithCredentials, which passes both
	 * in.
	 */
	@Override
	public User loginFacebook(String accessToken, String deviceToken)
			throws ServiceException {
			try{				
			RestClient rc = new RestClient(facebookLoginURL);
			rc.addParam("function", "userFaceBookLogin");
			rc.addParam("facebookAccessToken", accessToken);			
			// As in register, a missing device token is sent as the literal text "(null)".
			rc.addParam("deviceToken", deviceToken == null ? "(null)" : deviceToken);
			rc.addParam("platform", "android");
			
			rc.execute(RestClient.RequestMethod.GET);
			Log.d("AirportLifeServiceImpl", "Got resutls from server");
			
			JSONArray resp = new JSONArray(rc.getResponse());
			JSONObject json = resp.getJSONObject(0);
			
			if(json.getInt("iserror") == 1)
			{
				lastErrorMessage = json.getString("data");
				throw new ServiceException("Error while logging in: " + json.getString("data"));
			}
			
			return new User(json, null, null);
			}catch(Exception ex)
			{
				if(ex instanceof ServiceException)
					throw (ServiceException) ex;
				Log.e("AirportLifeServiceImpl", "Error while logging into facebook: " + ex);
				lastErrorMessage = ex.getMessage();
				throw new ServiceException(ex);
			}
			
	}
}
