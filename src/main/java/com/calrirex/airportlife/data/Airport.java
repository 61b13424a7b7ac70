/*
 * Models an airport read from one database row, plus nested types for its weather forecasts,
 * terminals, terminal maps and tenants. Remote work goes through the service from
 * AirportLifeServiceFactory, and most failures are caught, logged and turned into null, false or
 * 0. Weather is the only asynchronous call: it runs on an AsyncTask and reports through a
 * WeatherFetchDelegate. The other fetch methods run the service call on the calling thread.
 * Terminal loads its map and tenant list lazily and caches them; tenants come from the server
 * first and from the local database when the server fails.
 */
package com.calrirex.airportlife.data;

import android.database.Cursor;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;

import com.calrirex.airportlife.util.CursorUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Airports are ordered by airportName but compared for equality by airportCode, so two airports
 * can sort as equal without being equal.
 */
public class Airport implements Comparable<Airport> {

	protected Integer id;
	protected String airportCode;
	protected String icaoCode;
	protected String iataCode;
	protected String faaCode;
	protected String airportSize;
	protected String airportName;
	protected String street1;
	protected String street2;
	protected String city;
	protected String stateCode;
	protected String country;
	protected double latitude;
	protected double longitude;
	protected String weatherStationCode;
	protected String weatherZone;
	protected String website;

	public Airport() {
		super();
	}

	/**
	 * Reads the cursor's current row by column name. The id, latitude and longitude columns must
	 * hold numeric text, or parsing throws and no Airport is built. The other string fields keep
	 * whatever cursor_get returns.
	 */
	public Airport(Cursor cursor) {

		super();
		
		this.id = Integer.parseInt(CursorUtils.cursor_get(cursor, "id"));
		this.airportCode = CursorUtils.cursor_get(cursor, "code");
		this.icaoCode = CursorUtils.cursor_get(cursor, "icao_code");
		this.iataCode = CursorUtils.cursor_get(cursor, "iata_code");
		this.faaCode = CursorUtils.cursor_get(cursor, "faa_code");
		this.airportSize = CursorUtils.cursor_get(cursor,"large_medium_small");
		this.airportName = CursorUtils.cursor_get(cursor,"name");
		this.street1 = CursorUtils.cursor_get(cursor,"street1");
		this.street2 = CursorUtils.cursor_get(cursor,"street2");
		this.city = CursorUtils.cursor_get(cursor,"city");
		this.stateCode = CursorUtils.cursor_get(cursor,"state_code");
		this.country = CursorUtils.cursor_get(cursor,"country_code");
		this.latitude = Double.parseDouble(CursorUtils.cursor_get(cursor, "latitude"));
		this.longitude = Double.parseDouble(CursorUtils.cursor_get(cursor, "longitude"));
		this.weatherStationCode = CursorUtils.cursor_get(cursor, "weather_station_code");
		this.weatherZone = CursorUtils.cursor_get(cursor, "weather_zone");
		this.website = CursorUtils.cursor_get(cursor, "website");
		// Only city is turned from null into an empty string, so callers can use it without a null
		// check; the other string fields may still be null.
		if(city == null)
			city = "";
		

	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getAirportCode() {
		return airportCode;
	}

	public void setAirportCode(String airportCode) {
		this.airportCode = airportCode;
	}

	public String getIcaoCode() {
		return icaoCode;
	}

	public void setIcaoCode(String icaoCode) {
		this.icaoCode = icaoCode;
	}

	public String getIataCode() {
		return iataCode;
	}

	public void setIataCode(String iataCode) {
		this.iataCode = iataCode;
	}

	public String getFaaCode() {
		return faaCode;
	}

	public void setFaaCode(String faaCode) {
		this.faaCode = faaCode;
	}

	public String getAirportSize() {
		return airportSize;
	}

	public void setAirportSize(String airportSize) {
		this.airportSize = airportSize;
	}

	public String getAirportName() {
		return airportName;
	}

	public void setAirportName(String airportName) {
		this.airportName = airportName;
	}

	public String getStreet1() {
		return street1;
	}

	public void setStreet1(String street1) {
		this.street1 = street1;
	}

	public String getStreet2() {
		return street2;
	}

	public void setStreet2(String street2) {
		this.street2 = street2;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getStateCode() {
		return stateCode;
	}

	public void setStateCode(String stateCode) {
		this.stateCode = stateCode;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	

	public String getWeatherStationCode() {
		return weatherStationCode;
	}

	public void setWeatherStationCode(String weatherStationCode) {
		this.weatherStationCode = weatherStationCode;
	}

	public String getWeatherZone() {
		return weatherZone;
	}

	public void setWeatherZone(String weatherZone) {
		this.weatherZone = weatherZone;
	}

	public String getWebsite() {
		return website;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

	

	/**
	 * doInBackground runs the service call on a worker thread, and onPostExecute then calls the
	 * delegate on the UI thread. Each fetch calls exactly one of the delegate's two methods.
	 */
	public void getWeatherAsync(final WeatherFetchDelegate delegate) {

		AsyncTask<Void, Void, Weather> weatherFetchTask = new AsyncTask<Void, Void, Weather>() {

			@Override
			protected Weather doInBackground(Void... params) {
				Weather result;
				try {
					result = AirportLifeServiceFactory.createService().fetchWeather(Airport.this);
				} catch (ServiceException ex) {
					// A null result is the failure signal that onPostExecute checks; the exception
					// details reach only the log.
					result = null;
					Log.i("getWeatherAsync", "Service exception while fetching weather results: " + ex);
				}

				return result;
			}

			@Override
			protected void onPostExecute(Weather result) {
				if (result != null)
					delegate.weatherFetchSucceeded(result);
				else
					delegate.weatherFetchFailed("ServiceException while fetching weather results");
			}

		};

		// Each call creates a new task, because an AsyncTask instance can be executed only once.
		weatherFetchTask.execute();

	}

	public interface WeatherFetchDelegate {
		void weatherFetchSucceeded(Weather result);

		void weatherFetchFailed(String errorMessage);
	}

	
	/**
	 * This is an inner class, so building one needs an enclosing Airport instance.
	 */
	public class Weather {
		
		List<Forecast> forecasts = null;
		
		public Weather() {
			
		}
		
		/**
		 * Walks parseFrom[0].data[0].weather[]. Each element is one day with "day", "date" and a
		 * "weather_forecast" array, and every entry in that array becomes a Forecast that carries
		 * the day's values. For example, two days with three entries each give six Forecasts in
		 * input order. Any exception is printed and swallowed, and the list keeps whatever was
		 * added before the failure.
		 */
		public Weather(JSONArray parseFrom) {
			
			try {
				// The list is created before any parsing, so a parse failure leaves an empty or
				// partial list rather than null.
				forecasts = new LinkedList<Forecast>();
				
				JSONArray weather = parseFrom.getJSONObject(0)
											 .getJSONArray("data")
											 .getJSONObject(0)
											 .getJSONArray("weather");
				
				for(int i = 0; i < weather.length(); i++) {
					JSONObject weatherDay = weather.getJSONObject(i);
					String day = weatherDay.getString("day");
					String date = weatherDay.getString("date");
					JSONArray forecast = weatherDay.getJSONArray("weather_forecast");
					for(int j = 0; j < forecast.length(); j++) {
						forecasts.add(new Forecast(day, date, forecast.getJSONObject(j)));
					}

				}
					
			} catch(Exception ex) {
				ex.printStackTrace();
			}
			
		}

		public List<Forecast> getForecasts() {
			return forecasts;
		}

		public void setForecasts(List<Forecast> forecasts) {
			this.forecasts = forecasts;
		}

		/**
		 * TYPE_FORECAST, TYPE_MORNING and TYPE_EVENING are the values this code expects in the
		 * JSON's forecast_type field.
		 */
		public class Forecast {

			public static final String TYPE_FORECAST = "forecast";
			public static final String TYPE_MORNING = "morning";
			public static final String TYPE_EVENING = "evening";

			protected Date date;
			protected String day;
			protected String type;
			protected String forecast;
			protected String iconURL;

			/**
			 * Fields are assigned in order and any exception is printed and swallowed. If the date
			 * does not match MM/dd/yyyy, it fails first and every field stays null. A missing key
			 * later on leaves only the fields after it null.
			 */
			public Forecast(String day, String date, JSONObject forecast) {
				SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
				try {
					this.date = format.parse(date);
					this.day = day;
					// Interning makes this string the same object as an equal TYPE_* literal, so
					// == comparison against those constants works.
					this.type = forecast.getString("forecast_type").intern();
					this.forecast = forecast.getString("forecast");
					this.iconURL = forecast.getString("medium_weather_icon_url");
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}

			public Date getDate() {
				return date;
			}

			public void setDate(Date date) {
				this.date = date;
			}

			public String getDay() {
				return day;
			}

			public void setDay(String day) {
				this.day = day;
			}

			public String getType() {
				return type;
			}

			public void setType(String type) {
				this.type = type;
			}

			public String getForecast() {
				return forecast;
			}

			public void setForecast(String forecast) {
				this.forecast = forecast;
			}

			public String getIconURL() {
				return iconURL;
			}

			public void setIconURL(String iconURL) {
				this.iconURL = iconURL;
			}

		}

	}


	/**
	 * Both airports must have a non-null airportName; the ordering is case-sensitive String order.
	 */
	@Override
	public int compareTo(Airport another) {
		return this.airportName.compareTo(another.airportName);
	}

	@Override
	public String toString() {
		return this.airportName + " " + this.airportCode;
	}

	/**
	 * Returns null when the service throws ServiceException, so callers can tell a failed fetch
	 * apart from an empty list.
	 */
	public List<AirportWallPost> fetchWallPosts() {
		List<AirportWallPost> result = null;
		try {
			AirportLifeService service = AirportLifeServiceFactory.createService();
			result = service.fetchWallPosts(this);
		} catch(ServiceException ex) {
			Log.e("Airport", "Error while fetching wall posts: " + ex);
		}
		return result;
	}
	
	/**
	 * Returns true only if the service call finishes without a ServiceException.
	 */
	public boolean addWallPost(User user, String postText) {
		boolean result = false;
		try {
			AirportLifeService service = AirportLifeServiceFactory.createService();
			service.addWallPost(this, user, postText);
			result = true;
		} catch(ServiceException ex) {
			Log.e("Airport", "Error while fetching wall posts: " + ex);
		}
		return result;
	}
	
	/**
	 * Fetches the whole wall-post list again on every call and searches it in order. Returns null
	 * when the fetch fails or no post has that id.
	 */
	public AirportWallPost fetchWallPostById(int id) {
		List<AirportWallPost> posts = fetchWallPosts();
		if(posts != null)
			for(AirportWallPost post : posts)
				if(post.getId() == id)
					return post;
		
		return null;
	}
	
	/**
	 * Only airportCode is compared. The other airport's airportCode must be non-null.
	 */
	@Override
	public boolean equals(Object other) {
		boolean result = false;
		if(other instanceof Airport)  {
			Airport otherAirport = (Airport)other;
			result = otherAirport.airportCode.equals(this.airportCode);
		}
		return result;
	}

	/**
	 * Catches every Exception, not only ServiceException, so any failure gives 0.
	 */
	public int fetchRating() {
		int result = 0;
		try {
			AirportLifeService service = AirportLifeServiceFactory.createService();
			result = service.fetchUserRatingForAirport(this);
		} catch(Exception ex) {
			Log.e("Airport.fetchRating()", "Error while fetching rating: " + ex);
		}
		return result;
	}
	
	/**
	 * Returns null on any exception.
	 */
	public List<String> fetchReviews() {
		List<String> result = null;
		try {
			AirportLifeService service = AirportLifeServiceFactory.createService();
			result = service.fetchUserReviewsForAirport(this);
		} catch(Exception ex) {
			Log.e("Airport.fetchReviews()", "Error while fetching reviews: " + ex);
		}
		return result;

	}
	
	/**
	 * Returns false without calling the service when no user is logged in. The login manager is
	 * the single shared instance from AirportLifeLoginManagerFactory.
	 */
	public boolean addReview(int rating, String review) {
		boolean result = false;
		try {
			AirportLifeLoginManager mgr = AirportLifeLoginManagerFactory.createLoginManager();
			if(mgr.isLoggedIn()) {
				AirportLifeService service = AirportLifeServiceFactory.createService();
				service.addRatingAndReview(mgr.fetchCurrentUser(), this, rating, review);
				result = true;
			}
		} catch(ServiceException ex) {
			Log.e("Airport.addReview()", "Error while adding review: " + ex);
		}
		return result;
	}
	
	/**
	 * Not cached: each call queries the database again.
	 */
	public List<Terminal> getTerminals() {
		return DatabaseFetcher.fetchTerminalsForAirport(this);
	}
	
	/**
	 * Linear search over a freshly fetched terminal list; returns null when no terminal matches.
	 */
	public Terminal getTerminalById(int id) {
		List<Terminal> terminals = getTerminals();
		for(Terminal terminal : terminals)
			if(terminal.getId() == id)
				return terminal;
		
		return null;
	}
	
	/**
	 * Inner class of Airport; getAirport returns the enclosing instance. The map and the tenant
	 * list are cached per Terminal object after their first load.
	 */
	public class Terminal {
		
		protected Integer id = 0;
		protected String name;
		protected Map map;
		protected List<Tenant> _tenants;

		public Terminal(String name, int id) {
			this.id = id;
			this.name = name;
		}

		public Terminal(Cursor cursor) {
		
			this.id = Integer.parseInt(CursorUtils.cursor_get(cursor, "id"));
			this.name = CursorUtils.cursor_get(cursor,"name");
		}
	
		public Integer getId() {
			return id;
		}

		public void setId(Integer id) {
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		/**
		 * Loaded on first use. A null result is not cached, so the next call queries the database
		 * again.
		 */
		public Map getMap() {
			if(map == null)
				map = DatabaseFetcher.fetchMapForTerminal(this);
			
			return map;
		}
		
		public Airport getAirport() {
			return Airport.this;
		}
		
		public class Map {
			
			protected Integer id;
			protected String url;
			
			public Map(String url) {
				this.url = url;
			}
			
			public Map(Cursor cursor) {
			
				this.id = Integer.parseInt(CursorUtils.cursor_get(cursor, "id"));
				this.url = CursorUtils.cursor_get(cursor,"airport_map");

				
			}

			public Integer getId() {
				return id;
			}
			
			public void setId(Integer id) {
				this.id = id;
			}
			
			public String getUrl() {
				return url;
			}

			public void setUrl(String url) {
				this.url = url;
			}
			
		}
		
		/**
		 * Once loaded, the cached list itself is returned, so every caller shares one sorted list.
		 * A ServiceException from the server falls back to the database copy, whose tenants have
		 * rating 0 and no reviews.
		 */
		public List<Tenant> getTenants() {
			if (_tenants == null)
			{
				try {
					// first try to fetch the tenants list from the server
					AirportLifeService service = AirportLifeServiceFactory.createService();
					_tenants = service.fetchTenantsForTerminal(this);
					
				} catch(ServiceException se) {
					Log.e("Airport.Terminal",
							"Unable to fetch tenants from server. Returning local cache " + se.getMessage());
					
					// if the server can't be reached, return the local cache
					_tenants = DatabaseFetcher.fetchTennantsForTerminal(this);
				}
				
				// Sorts in place by tenant name through Tenant.compareTo, so both the server list
				// and the database list come back sorted.
				Collections.sort(_tenants);
			}
			
			return _tenants;
		}
		
		/**
		 * Sorts the caller's list in place and caches it. Passing null clears the cache, so the
		 * next getTenants loads again.
		 */
		public void setTenants(List<Tenant> tenants) {
			this._tenants = tenants;
			if (this._tenants != null)
				Collections.sort(this._tenants);
		}
		
		/**
		 * For a null or empty filter this returns the shared cached list. Otherwise it filters a
		 * copy, so the cache is left untouched. Matching is exact and case-sensitive: filter
		 * "food" keeps only tenants whose category is exactly "food".
		 */
		public List<Tenant> getTenantsWithFilter(String filter) {
			
			if (filter == null || filter.isEmpty()) {
				return getTenants();
			}
			
			List<Tenant> tenants = new ArrayList<Tenant>(getTenants());
			
			Iterator<Tenant> iter = tenants.iterator();
			while (iter.hasNext()) {
				Tenant current = iter.next();
				if (!current.getCategory().equals(filter)) {
					iter.remove();
				}
			}
			
			return tenants;
		}
		
		public Tenant getTenantById(int id) {
			List<Tenant> tenants = getTenants();
			
			if (tenants != null)
				for (Tenant t: tenants) {
					if (t.getId() == id)
						return t;
				}
			
			return null;
		}
		
		/**
		 * Inner class of Terminal; tenants sort by name.
		 */
		public class Tenant implements Comparable<Tenant> {
			
			protected Integer id;
			protected String name;
			protected String location;
			protected String description;
			protected String category;
			protected boolean preSecurity;
			
			// when tenants are fetched from the server they also contain ratings and reviews
			// tenants read from the local cache have no ratings or reviews
			protected Integer rating;
			protected List<String> reviews;
		
			/**
			 * Name and description are HTML-decoded to plain text. is_secure equal to 1 sets
			 * preSecurity, and any other number clears it. Database rows carry no ratings, so
			 * rating is 0 and reviews is null.
			 */
			public Tenant(Cursor cursor) {
				
				this.id = Integer.parseInt(CursorUtils.cursor_get(cursor, "id"));
				this.name = Html.fromHtml(CursorUtils.cursor_get(cursor, "name")).toString();
				this.location = CursorUtils.cursor_get(cursor, "location");
				this.description = Html.fromHtml(CursorUtils.cursor_get(cursor, "description")).toString();
				this.category = CursorUtils.cursor_get(cursor, "tenant_type");
				this.preSecurity = Integer.parseInt(CursorUtils.cursor_get(cursor, "is_secure")) == 1;
				this.rating = 0;
				this.reviews = null;
			
			}
			
			/**
			 * The server JSON uses "tenant_name" where the database uses "name". Any missing or
			 * mistyped required key is logged and rethrown as IllegalStateException, so no
			 * half-built Tenant is returned.
			 */
			public Tenant(JSONObject json) {
				try {
					
					this.id = json.getInt("id");
					this.name = Html.fromHtml(json.getString("tenant_name")).toString();
					this.location = json.getString("location");
					this.description = Html.fromHtml(json.getString("description")).toString();
					this.category = json.getString("tenant_type");
					this.preSecurity = json.getInt("is_secure") == 1;		
					
					// The average is rounded to the nearest whole number: 3.5 becomes 4 and 2.49
					// becomes 2. Math.round returns a long, hence the cast.
					this.rating = (int)Math.round(json.getJSONObject("rating").getDouble("average_rating"));
					
					// "reviews" is optional. When it is absent, reviews stays null rather than
					// becoming an empty list.
					JSONArray reviewsArray = json.optJSONArray("reviews");
					
					if (reviewsArray != null)
					{
						this.reviews = new ArrayList<String>(reviewsArray.length());
						
						for (int i = 0; i < reviewsArray.length(); i++)
						{
							JSONObject review = reviewsArray.getJSONObject(i);
							this.reviews.add(review.getString("review"));
						}
					}
					
				} catch(Exception ex) {
					Log.e("Airport.Tenant", "Unable to parse Tenant JSON. Exception:" + ex + " JSON: " + json);
					throw new IllegalStateException("Unable to parse Tenant JSON", ex);
				}
			}
			
			public Airport getAirport() {
				return Airport.this;
			}
			
			public Terminal getTerminal() {
				return Terminal.this;
			}
		
			public Integer getId() {
				return id;
			}

			public void setId(Integer id) {
				this.id = id;
			}

			public String getName() {
				return name;
			}

			public void setName(String name) {
				this.name = name;
			}

			public String getLocation() {
				return location;
			}

			public void setLocation(String location) {
				this.location = location;
			}

			public String getDescription() {
				return description;
			}

			public void setDescription(String description) {
				this.description = description;
			}		

			public boolean isPreSecurity() {
				return preSecurity;
			}

			public void setPreSecurity(boolean preSecurity) {
				this.preSecurity = preSecurity;
			}

			public String getCategory() {
				return category;
			}

			public void setCategory(String category) {
				this.category = category;
			}
			
			public Integer getRating() {
				return rating;
			}

			public List<String> getReviews() {
				return reviews;
			}

			@Override
			public int compareTo(Tenant another) {
				return this.name.compareTo(another.name);
			}
			
			/**
			 * Returns false when no user is logged in or the service throws ServiceException, and
			 * true only after the service call completes.
			 */
			public Boolean addReview(int rating, String review) {
				Boolean result = false;
				
				try {
					AirportLifeLoginManager mgr = AirportLifeLoginManagerFactory.createLoginManager();
					
					if(!mgr.isLoggedIn())
						// can't add a review without being logged in
						result = false;
					
					else {
						AirportLifeService service = AirportLifeServiceFactory.createService();
						service.addRatingAndReview(mgr.fetchCurrentUser(), this, rating, review);
						result = true;
					}
				} catch(ServiceException se) {
					Log.e("Airport.Terminal.Teant",
							"An error occurred while adding rating/review for a tenant " + se);
				}
				
				return result;
			}
		}	
	}
}
