/*
 * Models an itinerary and its four kinds of legs: flights, lodging, rental cars and cruises. Each
 * is built either from one entry of the service's JSON or from the current row of a local database
 * cursor. The get methods fetch from the service, merge the result into the database through
 * DatabaseFetcher, and then read the database back. They therefore return the database's view
 * whether or not the fetch succeeded. The find methods read the database only. The add, update and
 * delete methods call the service directly and turn a ServiceException into null or false. The leg
 * classes are inner classes sharing parseDate, string and compareDates for null-tolerant parsing
 * and ordering.
 */
package com.calrirex.airportlife.data;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One itinerary of a user with its flights, lodging, rental cars and cruises. The legs are fetched
 * through the web service and kept in the local database; when the service fails the stored copy
 * is returned instead.
 * 
 * WARNING: the get*, add*, update* and delete* methods for legs perform HTTP network operations.
 * DO NOT CALL THEM FROM THE UI THREAD.
 */
@SuppressLint("SimpleDateFormat")
public class Itinerary {
	/**
	 * The date format of the web service and of the itinerary tables. Year first, so stored dates
	 * also sort as text.
	 */
	public static final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * id is the local row id and webId the service's id. From JSON both get the same value; from a
	 * cursor they are read from separate columns and can differ.
	 */
	protected int id;
	protected int webId;
	protected String name;
	/**
	 * From JSON this is the caller's user. From a cursor it is whatever fetchCurrentUser returns
	 * when the row is read.
	 */
	protected User user;
	/**
	 * True only for the exact text "1"; "true", "2", an empty value or a missing key all give
	 * false.
	 */
	protected boolean isTripit;
	protected Date startDate;
	protected Date endDate;

	/**
	 * Builds an itinerary from one entry of the service's itinerary list. The service's id is used
	 * both as the local id and as the web id.
	 */
	public Itinerary(JSONObject json, User user) throws JSONException {
		// getInt throws JSONException when "id" is missing or not numeric, and so does getString
		// for the name below, so such an entry is rejected whole. The optional fields use
		// optString or string() and never throw.
		this.id = json.getInt("id");
		this.webId = this.id;
		this.name = json.getString("itinerary_name");
		this.user = user;
		// optString gives "" for a missing key, so an absent flag reads as false.
		this.isTripit = "1".equals(json.optString("is_tripit"));
		// Either date ends up null when its key is missing, is JSON null, or holds text the
		// formatter rejects.
		this.startDate = parseDate(string(json, "start_date"));
		this.endDate = parseDate(string(json, "end_date"));
	}

	/**
	 * Builds an itinerary from the current row of a tblitinerary_name cursor. Stored itineraries
	 * belong to the signed-in user.
	 */
	public Itinerary(Cursor cursor) {
		// getColumnIndex gives -1 for a missing column. The id and webId columns are therefore
		// required here, while the text columns go through string(), which tolerates a missing
		// column.
		this.id = cursor.getInt(cursor.getColumnIndex("id"));
		this.webId = cursor.getInt(cursor.getColumnIndex("webId"));
		this.name = string(cursor, "itinerary_name");
		// Building an itinerary from a row calls the login manager once per row.
		this.user = AirportLifeLoginManagerFactory.createLoginManager().fetchCurrentUser();
		this.isTripit = "1".equals(string(cursor, "is_tripit"));
		this.startDate = parseDate(string(cursor, "start_date"));
		this.endDate = parseDate(string(cursor, "end_date"));
	}

	public int getId() { return id; }
	public int getWebId() { return webId; }
	public String getName() { return name; }
	public User getUser() { return user; }
	public boolean isTripit() { return isTripit; }
	public Date getStartDate() { return startDate; }
	public Date getEndDate() { return endDate; }

	/**
	 * Returns null for null, for "null" and for text that is not a date in the formatter's format.
	 */
	private static Date parseDate(String text) {
		// A null check is needed because SimpleDateFormat.parse does not accept null.
		if (text == null) {
			return null;
		}

		try {
			// parse throws ParseException when the start of the text does not match the pattern.
			// For example, a date with no time part fails at the missing space, and the text
			// "null" fails on its first letter; both give null.
			return formatter.parse(text);
		} catch (ParseException ex) {
			return null;
		}
	}

	/**
	 * A missing key and a JSON null both give null.
	 */
	private static String string(JSONObject json, String key) {
		// isNull is true both for a missing key and for a JSON null. Any other value comes back as
		// text, so the number 5 becomes "5".
		return json.isNull(key) ? null : json.optString(key);
	}

	private static String string(Cursor cursor, String column) {
		int index = cursor.getColumnIndex(column);
		// An index of -1 means the cursor has no such column. Both that case and an SQL NULL give
		// null instead of throwing.
		return (index == -1 || cursor.isNull(index)) ? null : cursor.getString(index);
	}

	/**
	 * Orders by date, with a missing date after every present one.
	 */
	private static int compareDates(Date lhs, Date rhs) {
		if (lhs == null || rhs == null) {
			// Trace: lhs null and rhs present gives 1 - 0 = 1, so lhs sorts after. Both null gives
			// 0. lhs present and rhs null gives 0 - 1 = -1. Sorted lists therefore put undated
			// legs last.
			return (lhs == null ? 1 : 0) - (rhs == null ? 1 : 0);
		}

		return lhs.compareTo(rhs);
	}

	/**
	 * Fetches the flights from the service and merges them into the database, which records the
	 * fields changed since the last fetch. The list is then read back from the database, so the
	 * flights carry those changes; when the service fails, the stored flights are returned.
	 */
	public List<Flight> getFlights() {
		try {
			// The merge runs before the database read, so the returned flights include what was
			// just fetched. If the fetch throws, the merge is skipped and the stored rows stay as
			// they were.
			DatabaseFetcher.updateFlightsForItinerary(this, AirportLifeServiceFactory.createService().fetchFlights(this));
		} catch (ServiceException ex) {
			// Only ServiceException is caught; any other exception from the fetch or the merge
			// reaches the caller.
			Log.i("Itinerary.getFlights()", "Failed to fetch flights, returning cache " + ex);
		}

		return DatabaseFetcher.fetchOfflineFlights(this);
	}

	/**
	 * Lodging, rental cars and cruises follow the same fetch, merge, then read order as the
	 * flights.
	 */
	public List<Lodging> getLodging() {
		try {
			DatabaseFetcher.updateLodgingForItinerary(this, AirportLifeServiceFactory.createService().fetchLodging(this));
		} catch (ServiceException ex) {
			Log.i("Itinerary.getLodging()", "Failed to fetch lodging, returning cache " + ex);
		}

		return DatabaseFetcher.fetchOfflineLodging(this);
	}

	public List<RentalCar> getRentals() {
		try {
			DatabaseFetcher.updateRentalCarsForItinerary(this, AirportLifeServiceFactory.createService().fetchRentals(this));
		} catch (ServiceException ex) {
			Log.i("Itinerary.getRentals()", "Failed to fetch rental cars, returning cache " + ex);
		}

		return DatabaseFetcher.fetchOfflineRentalCars(this);
	}

	public List<Cruise> getCruises() {
		try {
			DatabaseFetcher.updateCruisesForItinerary(this, AirportLifeServiceFactory.createService().fetchCruises(this));
		} catch (ServiceException ex) {
			Log.i("Itinerary.getCruises()", "Failed to fetch cruises, returning cache " + ex);
		}

		return DatabaseFetcher.fetchOfflineCruises(this);
	}

	/**
	 * The find methods look in the database only, so they may run on the UI thread. Each returns
	 * null when the id is not stored.
	 */
	public Flight findFlight(int flightId) {
		// Flights are looked up by id in DatabaseFetcher. The other find methods load every stored
		// leg of their kind and return the first one whose id matches.
		return DatabaseFetcher.fetchOfflineFlightById(this, flightId);
	}

	public Lodging findLodging(int lodgingId) {
		for (Lodging lodging : DatabaseFetcher.fetchOfflineLodging(this)) {
			if (lodging.getId() == lodgingId) {
				return lodging;
			}
		}

		return null;
	}

	public RentalCar findRentalCar(int rentalId) {
		for (RentalCar rental : DatabaseFetcher.fetchOfflineRentalCars(this)) {
			if (rental.getId() == rentalId) {
				return rental;
			}
		}

		return null;
	}

	public Cruise findCruise(int cruiseId) {
		for (Cruise cruise : DatabaseFetcher.fetchOfflineCruises(this)) {
			if (cruise.getId() == cruiseId) {
				return cruise;
			}
		}

		return null;
	}

	/**
	 * The add methods return the new leg, or null if the service failed; update and delete return
	 * whether the service succeeded. The service keeps the reason as its last error message.
	 */
	public Flight addFlight(int flightNumber, Airline airline, Airport originAirport, Airport destinationAirport,
			Date departureDate, Date arrivalDate) {
		try {
			// The parameter order differs from this method's: the service takes the two dates
			// before the two airports.
			return AirportLifeServiceFactory.createService().addFlight(this, flightNumber, airline, departureDate,
					arrivalDate, originAirport, destinationAirport);
		} catch (ServiceException ex) {
			Log.i("Itinerary.addFlight()", "Failed to add flight " + ex);
			return null;
		}
	}

	public boolean updateFlight(Flight flight) {
		try {
			// Only the service is called. The stored copy changes only when a later get call
			// fetches and merges again.
			AirportLifeServiceFactory.createService().updateFlight(this, flight);
			return true;
		} catch (ServiceException ex) {
			Log.i("Itinerary.updateFlight()", "Failed to update flight " + ex);
			return false;
		}
	}

	public boolean deleteFlight(Flight flight) {
		// True means only that the service threw no ServiceException; the stored row is left for
		// the next get call to bring up to date.
		try {
			AirportLifeServiceFactory.createService().deleteFlight(this, flight);
			return true;
		} catch (ServiceException ex) {
			Log.i("Itinerary.deleteFlight()", "Failed to delete flight " + ex);
			return false;
		}
	}

	public Lodging addLodging(String name, String confirmationNumber, String roomNumber, Date checkinDate, Date checkoutDate) {
		try {
			return AirportLifeServiceFactory.createService().addLodging(this, name, confirmationNumber, roomNumber,
					checkinDate, checkoutDate);
		} catch (ServiceException ex) {
			Log.i("Itinerary.addLodging()", "Failed to add lodging " + ex);
			return null;
		}
	}

	public boolean updateLodging(Lodging lodging) {
		try {
			AirportLifeServiceFactory.createService().updateLodging(this, lodging);
			return true;
		} catch (ServiceException ex) {
			Log.i("Itinerary.updateLodging()", "Failed to update lodging " + ex);
			return false;
		}
	}

	public boolean deleteLodging(Lodging lodging) {
		try {
			AirportLifeServiceFactory.createService().deleteLodging(this, lodging);
			return true;
		} catch (ServiceException ex) {
			Log.i("Itinerary.deleteLodging()", "Failed to delete lodging " + ex);
			return false;
		}
	}

	public RentalCar addRentalCar(String name, String confirmationNumber, Date pickupDate, Date returnDate) {
		try {
			return AirportLifeServiceFactory.createService().addRentalCar(this, name, confirmationNumber, pickupDate, returnDate);
		} catch (ServiceException ex) {
			Log.i("Itinerary.addRentalCar()", "Failed to add rental car " + ex);
			return null;
		}
	}

	public boolean updateRentalCar(RentalCar rental) {
		try {
			AirportLifeServiceFactory.createService().updateRentalCar(this, rental);
			return true;
		} catch (ServiceException ex) {
			Log.i("Itinerary.updateRentalCar()", "Failed to update rental car " + ex);
			return false;
		}
	}

	public boolean deleteRentalCar(RentalCar rental) {
		try {
			AirportLifeServiceFactory.createService().deleteRentalCar(this, rental);
			return true;
		} catch (ServiceException ex) {
			Log.i("Itinerary.deleteRentalCar()", "Failed to delete rental car " + ex);
			return false;
		}
	}

	public Cruise addCruise(String name, String line, String port, String confirmationNumber, Date departureDate, Date arrivalDate) {
		try {
			return AirportLifeServiceFactory.createService().addCruise(this, name, line, port, confirmationNumber,
					departureDate, arrivalDate);
		} catch (ServiceException ex) {
			Log.i("Itinerary.addCruise()", "Failed to add cruise " + ex);
			return null;
		}
	}

	public boolean updateCruise(Cruise cruise) {
		try {
			AirportLifeServiceFactory.createService().updateCruise(this, cruise);
			return true;
		} catch (ServiceException ex) {
			Log.i("Itinerary.updateCruise()", "Failed to update cruise " + ex);
			return false;
		}
	}

	public boolean deleteCruise(Cruise cruise) {
		try {
			AirportLifeServiceFactory.createService().deleteCruise(this, cruise);
			return true;
		} catch (ServiceException ex) {
			Log.i("Itinerary.deleteCruise()", "Failed to delete cruise " + ex);
			return false;
		}
	}

	/**
	 * A flight of this itinerary. Airline and airports are looked up in the database by their
	 * codes. Flights order by departure date.
	 */
	public class Flight implements Comparable<Flight> {
		/**
		 * The service's id of the flight, which is the value the find methods match on.
		 */
		protected int id;
		protected int flightNumber;
		protected Airline airline;
		protected Airport originAirport;
		protected Airport destinationAirport;
		protected Date departureDate;
		protected Date arrivalDate;
		protected String status;
		/**
		 * status and statusCode are kept as the text received, with no mapping to fixed values.
		 */
		protected String statusCode;
		protected boolean isTripit;
		protected Date creationDate;
		protected Date modifiedDate;
		/**
		 * The duration and the estimation fields stay as text and are never parsed as dates.
		 */
		protected String duration;
		protected String departureEstimation;
		protected String departureGate;
		protected String departureTerminal;
		protected String arrivalEstimation;
		protected String arrivalGate;
		protected String arrivalTerminal;
		protected String validationStatus;
		/**
		 * Names of the fields recorded as changed between two fetches (tblflight_change), for
		 * example "departure_time" or "dep_gate".
		 */
		protected List<String> changedFields = new ArrayList<String>();

		/**
		 * An empty flight, filled in by the add screen.
		 */
		public Flight() {
		}

		/**
		 * Builds a flight from one entry of the service's flight list.
		 */
		public Flight(JSONObject json) throws JSONException {
			// flight_no must be numeric, and the three codes use getString, so a missing code
			// rejects the entry with a JSONException.
			this.id = json.getInt("id");
			this.flightNumber = json.getInt("flight_no");
			// Each code is looked up in the local database, so every flight built from JSON costs
			// three database reads.
			this.airline = DatabaseFetcher.fetchAirlineByCode(json.getString("airline_code"));
			this.originAirport = DatabaseFetcher.fetchAirportByCode(json.getString("origin_airport_code"));
			this.destinationAirport = DatabaseFetcher.fetchAirportByCode(json.getString("dest_airport_code"));
			this.departureDate = parseDate(string(json, "departure_date"));
			this.arrivalDate = parseDate(string(json, "arrival_date"));
			// The JSON key is from_tripit, while the table column read by the cursor constructor
			// is is_tripit.
			this.isTripit = "1".equals(json.optString("from_tripit"));
			this.status = string(json, "status");
			this.statusCode = string(json, "status_code");
			this.creationDate = parseDate(string(json, "created_date"));
			this.modifiedDate = parseDate(string(json, "modified_date"));
			this.duration = string(json, "duration");
			this.departureEstimation = string(json, "departure_estimated_status");
			this.departureGate = string(json, "dep_gate");
			this.departureTerminal = string(json, "dep_terminal");
			this.arrivalEstimation = string(json, "arrival_estimated_status");
			this.arrivalGate = string(json, "arr_gate");
			this.arrivalTerminal = string(json, "arr_terminal");
			this.validationStatus = string(json, "validation_status");
		}

		/**
		 * Builds a flight from the current row of a tblflight_info cursor, with the changed fields
		 * recorded for it.
		 */
		public Flight(Cursor cursor, List<String> changedFields) {
			this.id = cursor.getInt(cursor.getColumnIndex("id"));
			this.flightNumber = cursor.getInt(cursor.getColumnIndex("flight_no"));
			this.airline = DatabaseFetcher.fetchAirlineByCode(string(cursor, "airline_code"));
			// The table uses departure_airport_code and arrival_airport_code where the JSON uses
			// origin_airport_code and dest_airport_code.
			this.originAirport = DatabaseFetcher.fetchAirportByCode(string(cursor, "departure_airport_code"));
			this.destinationAirport = DatabaseFetcher.fetchAirportByCode(string(cursor, "arrival_airport_code"));
			this.departureDate = parseDate(string(cursor, "departure_date"));
			this.arrivalDate = parseDate(string(cursor, "arrival_date"));
			this.isTripit = "1".equals(string(cursor, "is_tripit"));
			this.status = string(cursor, "status");
			this.statusCode = string(cursor, "status_code");
			this.creationDate = parseDate(string(cursor, "created_date"));
			this.modifiedDate = parseDate(string(cursor, "modified_date"));
			this.duration = string(cursor, "duration");
			this.departureEstimation = string(cursor, "departure_estimated_status");
			this.departureGate = string(cursor, "dep_gate");
			this.departureTerminal = string(cursor, "dep_terminal");
			this.arrivalEstimation = string(cursor, "arrival_estimated_status");
			this.arrivalGate = string(cursor, "arr_gate");
			this.arrivalTerminal = string(cursor, "arr_terminal");
			this.validationStatus = string(cursor, "validation_status");
			// The caller's list is stored by reference and replaces the empty default list.
			this.changedFields = changedFields;
		}

		/**
		 * As an inner class, each flight holds a reference to the itinerary that created it.
		 */
		public Itinerary getItinerary() { return Itinerary.this; }

		public int getId() { return id; }

		public int getFlightNumber() { return flightNumber; }
		public void setFlightNumber(int flightNumber) { this.flightNumber = flightNumber; }

		public Airline getAirline() { return airline; }
		public void setAirline(Airline airline) { this.airline = airline; }

		public Airport getOriginAirport() { return originAirport; }
		public void setOriginAirport(Airport originAirport) { this.originAirport = originAirport; }

		public Airport getDestinationAirport() { return destinationAirport; }
		public void setDestinationAirport(Airport destinationAirport) { this.destinationAirport = destinationAirport; }

		public Date getDepartureDate() { return departureDate; }
		public void setDepartureDate(Date departureDate) { this.departureDate = departureDate; }

		public Date getArrivalDate() { return arrivalDate; }
		public void setArrivalDate(Date arrivalDate) { this.arrivalDate = arrivalDate; }

		/**
		 * The departure and arrival as last reported by the service; the service keeps the
		 * flight's current times in its dates.
		 */
		public Date getFinalDepartureDate() { return departureDate; }
		/**
		 * Both return the same fields as getDepartureDate and getArrivalDate.
		 */
		public Date getFinalArrivalDate() { return arrivalDate; }

		public String getStatus() { return status; }
		public String getStatusCode() { return statusCode; }
		public boolean isTripit() { return isTripit; }
		public Date getCreationDate() { return creationDate; }
		public Date getModifiedDate() { return modifiedDate; }
		public String getDuration() { return duration; }
		public String getDepartureEstimation() { return departureEstimation; }
		public String getDepartureGate() { return departureGate; }
		public String getDepartureTerminal() { return departureTerminal; }
		public String getArrivalEstimation() { return arrivalEstimation; }
		public String getArrivalGate() { return arrivalGate; }
		public String getArrivalTerminal() { return arrivalTerminal; }
		public String getValidationStatus() { return validationStatus; }

		/**
		 * Each flag tests one exact name. Flights built from JSON or empty keep the empty list, so
		 * all their flags are false. A changed date and a changed time are separate names:
		 * "departure_date" against "departure_time".
		 */
		public boolean isDepartureDateDirty() { return changedFields.contains("departure_date"); }
		public boolean isDepartureTimeDirty() { return changedFields.contains("departure_time"); }
		public boolean isDepartureGateDirty() { return changedFields.contains("dep_gate"); }
		public boolean isDepartureTerminalDirty() { return changedFields.contains("dep_terminal"); }
		public boolean isArrivalDateDirty() { return changedFields.contains("arrival_date"); }
		public boolean isArrivalTimeDirty() { return changedFields.contains("arrival_time"); }
		public boolean isArrivalGateDirty() { return changedFields.contains("arr_gate"); }
		public boolean isArrivalTerminalDirty() { return changedFields.contains("arr_terminal"); }

		@Override
		public int compareTo(Flight another) {
			// Flights with equal departure dates compare as 0 and nothing breaks the tie, so
			// Collections.sort, which is stable, keeps them in input order.
			return compareDates(departureDate, another.departureDate);
		}
	}

	/**
	 * A lodging of this itinerary, ordered by check-in date.
	 */
	public class Lodging implements Comparable<Lodging> {
		protected int id;
		protected String name;
		protected String confirmationNumber;
		protected String roomNumber;
		protected Date checkinDate;
		protected Date checkoutDate;
		protected boolean isTripit;
		protected Date creationDate;
		protected Date modifiedDate;

		/**
		 * Fields start at their defaults: null, 0 and false.
		 */
		public Lodging() {
		}

		public Lodging(JSONObject json) throws JSONException {
			// As with flights, a missing or non-numeric id rejects the entry; every other field is
			// optional.
			this.id = json.getInt("id");
			this.name = string(json, "name");
			this.confirmationNumber = string(json, "confirmation_no");
			this.roomNumber = string(json, "room_no");
			this.checkinDate = parseDate(string(json, "checkin_date"));
			this.checkoutDate = parseDate(string(json, "checkout_date"));
			// The JSON key is from_tripit, while the cursor constructor reads the is_tripit
			// column.
			this.isTripit = "1".equals(json.optString("from_tripit"));
			Date created = parseDate(string(json, "created_date"));
			Date modified = parseDate(string(json, "modified_date"));
			// The database needs both dates, so a lodging the service sent without them gets now.
			this.creationDate = created == null ? new Date() : created;
			this.modifiedDate = modified == null ? new Date() : modified;
		}

		public Lodging(Cursor cursor) {
			this.id = cursor.getInt(cursor.getColumnIndex("id"));
			this.name = string(cursor, "name");
			this.confirmationNumber = string(cursor, "confirmation_no");
			this.roomNumber = string(cursor, "room_no");
			this.checkinDate = parseDate(string(cursor, "checkin_date"));
			this.checkoutDate = parseDate(string(cursor, "checkout_date"));
			this.isTripit = "1".equals(string(cursor, "is_tripit"));
			// There is no fallback to now here; a NULL or unparseable stored date stays null.
			this.creationDate = parseDate(string(cursor, "created_date"));
			this.modifiedDate = parseDate(string(cursor, "modified_date"));
		}

		public int getId() { return id; }

		public String getName() { return name; }
		public void setName(String name) { this.name = name; }

		public String getConfirmationNumber() { return confirmationNumber; }
		public void setConfirmationNumber(String confirmationNumber) { this.confirmationNumber = confirmationNumber; }

		public String getRoomNumber() { return roomNumber; }
		public void setRoomNumber(String roomNumber) { this.roomNumber = roomNumber; }

		public Date getCheckinDate() { return checkinDate; }
		public void setCheckinDate(Date checkinDate) { this.checkinDate = checkinDate; }

		public Date getCheckoutDate() { return checkoutDate; }
		public void setCheckoutDate(Date checkoutDate) { this.checkoutDate = checkoutDate; }

		public boolean isTripit() { return isTripit; }
		public Date getCreationDate() { return creationDate; }
		public Date getModifiedDate() { return modifiedDate; }

		@Override
		public int compareTo(Lodging another) {
			return compareDates(checkinDate, another.checkinDate);
		}
	}

	/**
	 * A rental car of this itinerary, ordered by pickup date.
	 */
	public class RentalCar implements Comparable<RentalCar> {
		protected int id;
		protected String name;
		protected String confirmationNumber;
		protected Date pickupDate;
		protected Date returnDate;

		public RentalCar() {
		}

		/**
		 * Only id is required. A rental car has no tripit flag or creation dates, unlike lodging.
		 */
		public RentalCar(JSONObject json) throws JSONException {
			this.id = json.getInt("id");
			this.name = string(json, "name");
			this.confirmationNumber = string(json, "confirmation_no");
			// Either date is null when missing or not in the formatter's pattern; compareDates
			// then sorts the car last.
			this.pickupDate = parseDate(string(json, "pickup_date"));
			this.returnDate = parseDate(string(json, "return_date"));
		}

		public RentalCar(Cursor cursor) {
			this.id = cursor.getInt(cursor.getColumnIndex("id"));
			this.name = string(cursor, "name");
			this.confirmationNumber = string(cursor, "confirmation_no");
			this.pickupDate = parseDate(string(cursor, "pickup_date"));
			this.returnDate = parseDate(string(cursor, "return_date"));
		}

		public int getId() { return id; }

		public String getName() { return name; }
		public void setName(String name) { this.name = name; }

		public String getConfirmationNumber() { return confirmationNumber; }
		public void setConfirmationNumber(String confirmationNumber) { this.confirmationNumber = confirmationNumber; }

		public Date getPickupDate() { return pickupDate; }
		public void setPickupDate(Date pickupDate) { this.pickupDate = pickupDate; }

		public Date getReturnDate() { return returnDate; }
		public void setReturnDate(Date returnDate) { this.returnDate = returnDate; }

		@Override
		public int compareTo(RentalCar another) {
			return compareDates(pickupDate, another.pickupDate);
		}
	}

	/**
	 * A cruise of this itinerary, ordered by departure date.
	 */
	public class Cruise implements Comparable<Cruise> {
		protected int id;
		protected String name;
		protected String line;
		protected String port;
		protected String confirmationNumber;
		protected Date departureDate;
		protected Date arrivalDate;

		public Cruise() {
		}

		public Cruise(JSONObject json) throws JSONException {
			this.id = json.getInt("id");
			this.name = string(json, "name");
			this.line = string(json, "line");
			this.port = string(json, "port");
			// Cruises use the key "confirmation", not the "confirmation_no" used by lodging and
			// rental cars.
			this.confirmationNumber = string(json, "confirmation");
			this.departureDate = parseDate(string(json, "departure_date"));
			this.arrivalDate = parseDate(string(json, "arrival_date"));
		}

		public Cruise(Cursor cursor) {
			this.id = cursor.getInt(cursor.getColumnIndex("id"));
			this.name = string(cursor, "name");
			this.line = string(cursor, "line");
			this.port = string(cursor, "port");
			// The column name matches the JSON key, so rows and JSON agree on "confirmation".
			this.confirmationNumber = string(cursor, "confirmation");
			this.departureDate = parseDate(string(cursor, "departure_date"));
			this.arrivalDate = parseDate(string(cursor, "arrival_date"));
		}

		public int getId() { return id; }

		public String getName() { return name; }
		public void setName(String name) { this.name = name; }

		public String getLine() { return line; }
		public void setLine(String line) { this.line = line; }

		public String getPort() { return port; }
		public void setPort(String port) { this.port = port; }

		public String getConfirmationNumber() { return confirmationNumber; }
		public void setConfirmationNumber(String confirmationNumber) { this.confirmationNumber = confirmationNumber; }

		public Date getDepartureDate() { return departureDate; }
		public void setDepartureDate(Date departureDate) { this.departureDate = departureDate; }

		public Date getArrivalDate() { return arrivalDate; }
		public void setArrivalDate(Date arrivalDate) { this.arrivalDate = arrivalDate; }

		@Override
		public int compareTo(Cruise another) {
			// Ordering is by departure only, with undated cruises placed after dated ones.
			return compareDates(departureDate, another.departureDate);
		}
	}
}
