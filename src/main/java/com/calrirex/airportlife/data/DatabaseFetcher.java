/*
 * Keeps one shared SQLite database, copied from the app's assets on first run, and reads and
 * writes the airport, airline, terminal, tenant and itinerary tables through static methods.
 * initDatabase must run before any other call, since every query gets its handle from database(),
 * which throws until a handle is open. Airports, airlines and itineraries built from rows are kept
 * in soft-reference caches keyed by id, so repeated lookups can return the same object until
 * memory pressure clears it or invalidateCaches runs. Itinerary items are written back by deleting
 * an itinerary's rows and inserting the new list, while flights are merged so that changed fields
 * can be recorded first. Server table data arrives as JSON through updateDatabaseTable, and
 * getTableUpdateDates reports the newest modified_date of each synced table.
 */
package com.calrirex.airportlife.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.SparseArray;

import com.calrirex.airportlife.util.CursorUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseFetcher {
	private static final String DB_NAME = "data.sqlite.hack.jet";
	private static final String CRUISE_NAME = "cruiselines.txt";
	/**
	 * Shared handle set by initDatabase and cleared by closeDatabase; null means no open database.
	 */
	private static SQLiteDatabase _db = null;
	/**
	 * Path of the copied cruise line list, set only after initDatabase succeeds; fetchCruiseLines
	 * reads it.
	 */
	private static File cruseLines = null;

	/**
	 * Single access point for the handle, so a missing initDatabase call fails fast with a clear
	 * message instead of a null dereference deep inside a query.
	 */
	private static SQLiteDatabase database() {
		if (_db == null) {
			throw new NullPointerException("Didn't call initDatabase(Context)!");
		}

		return _db;
	}

	public static void initDatabase(Context ctx) {
		try {
			// Reinitialising closes the old handle first, so calling this twice does not leave the
			// first connection open.
			if (_db != null) {
				closeDatabase();
			}

			// Copy the bundled database and cruise line list out of the assets on first run
			File databaseFile = ctx.getFileStreamPath(DB_NAME);
			// The copy happens only when no file exists, so an existing copy, with any rows
			// written to it since, is kept as is and never replaced by the asset.
			if (!databaseFile.exists()) {
				InputStream input = ctx.getAssets().open(DB_NAME);
				FileOutputStream output = ctx.openFileOutput(DB_NAME, Context.MODE_PRIVATE);
				byte[] buffer = new byte[1024];
				int count = 0;

				// Copies in 1024-byte chunks until read returns -1; only count bytes of each chunk
				// are written, so the last partial chunk is not padded.
				while (true) {
					count = input.read(buffer, 0, buffer.length);
					if (count == -1) {
						break;
					}

					output.write(buffer, 0, count);
				}

				input.close();
				output.close();
			}

			File cruiseLinesFile = ctx.getFileStreamPath(CRUISE_NAME);
			if (!cruiseLinesFile.exists()) {
				InputStream input = ctx.getAssets().open(CRUISE_NAME);
				FileOutputStream output = ctx.openFileOutput(CRUISE_NAME, Context.MODE_PRIVATE);
				byte[] buffer = new byte[1024];
				int count = 0;

				while (true) {
					count = input.read(buffer, 0, buffer.length);
					if (count == -1) {
						break;
					}

					output.write(buffer, 0, count);
				}

				input.close();
				output.close();
			}

			// The file is opened read-write because the update methods below insert and delete
			// rows in this same copy.
			_db = SQLiteDatabase.openDatabase(databaseFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
			cruseLines = cruiseLinesFile;
		} catch (IOException ex) {
			Log.i("DatabaseFetcher.initDatabase()", "Failed to write databse: " + ex);
			ex.printStackTrace();
		}
	}

	/**
	 * Safe to call more than once; after it, any query throws until initDatabase runs again.
	 */
	public static void closeDatabase() {
		if (_db != null) {
			_db.close();
			_db = null;
		}
	}

	/**
	 * Airports by id, held through soft references so the garbage collector may drop them; a
	 * cleared entry keeps its key with an empty reference.
	 */
	private static SparseArray<SoftReference<Airport>> airportCache = new SparseArray<SoftReference<Airport>>();
	/**
	 * True once fetchAirports has queried the full list, after which it serves from airportCache
	 * instead of the database.
	 */
	private static boolean hasFetchedAllAirports = false;

	private static SparseArray<SoftReference<Airline>> airlineCache = new SparseArray<SoftReference<Airline>>();
	private static boolean hasFetchedAllAirlines = false;

	private static SparseArray<SoftReference<Itinerary>> itineraryCache = new SparseArray<SoftReference<Itinerary>>();

	/**
	 * Drops all cached objects and forces the next full-list fetch back to the database; the
	 * column cache in containsMap is not touched.
	 */
	public static void invalidateCaches() {
		airlineCache.clear();
		airportCache.clear();
		itineraryCache.clear();
		hasFetchedAllAirports = false;
		hasFetchedAllAirlines = false;
	}

	/**
	 * Builds an Airport from the cursor's current row and always replaces any cached entry for
	 * that id with the new object; an empty or null cursor yields null and caches nothing.
	 */
	private static Airport airportFromCusror(Cursor cursor) {
		if (cursor == null || cursor.getCount() == 0) {
			return null;
		}

		Airport airport = new Airport(cursor);
		airportCache.put(airport.getId(), new SoftReference<Airport>(airport));
		return airport;
	}

	private static Airline airlineFromCursor(Cursor cursor) {
		if (cursor == null || cursor.getCount() == 0) {
			return null;
		}

		Airline airline = new Airline(cursor);
		airlineCache.put(airline.getId(), new SoftReference<Airline>(airline));
		return airline;
	}

	/**
	 * Unlike the airport and airline helpers, this one prefers the cached object: column 0 is read
	 * as the id, and if a live cached Itinerary exists it is returned as is and the row's other
	 * columns are ignored.
	 */
	private static Itinerary itineraryFromCursor(Cursor cursor) {
		if (cursor == null || cursor.getCount() == 0) {
			return null;
		}

		int id = cursor.getInt(0);
		Itinerary itinerary = null;
		SoftReference<Itinerary> ref = itineraryCache.get(id);
		if (ref != null && ref.get() != null) {
			itinerary = ref.get();
		} else {
			itinerary = new Itinerary(cursor);
			itineraryCache.put(itinerary.getId(), new SoftReference<Itinerary>(itinerary));
		}

		return itinerary;
	}

	/**
	 * On the first call this queries active airports with is_flightstats '0', ordered by name, and
	 * caches each; later calls rebuild the list from cache keys, reloading by id any entry whose
	 * reference was cleared.
	 */
	public static List<Airport> fetchAirports() {
		List<Airport> results = null;

		if (hasFetchedAllAirports) {
			results = new ArrayList<Airport>(airportCache.size());
			SoftReference<Airport> ref;
			Airport airport;

			// SparseArray keys are kept in ascending order, so lists built here come out sorted by
			// id rather than by name.
			for (int i = 0; i < airportCache.size(); i++) {
				int key = airportCache.keyAt(i);
				ref = airportCache.get(key);

				if (ref != null && ref.get() != null) {
					results.add(ref.get());
				} else {
					airport = fetchAirportById(key);
					results.add(airport);
				}
			}
		} else {
			// The flag is set before the query so that every later call takes the cache branch
			// above.
			hasFetchedAllAirports = true;

			SQLiteDatabase db = database();
			String sql = "SELECT id, code, name, latitude, longitude, city FROM tblAirport " + "WHERE is_active = '1' "
					+ "AND is_flightstats = '0' " + "ORDER BY name";
			Cursor cursor = db.rawQuery(sql, null);
			results = new ArrayList<Airport>(cursor.getCount());

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				results.add(airportFromCusror(cursor));
				cursor.moveToNext();
			}

			cursor.close();
		}

		return results;
	}

	/**
	 * Queries active airlines with is_flightstats '0' and a name other than the text 'null',
	 * ordered by name, caching each row through airlineFromCursor.
	 */
	public static List<Airline> fetchAirlines() {
		List<Airline> results = null;

		if (hasFetchedAllAirlines) {
			results = new ArrayList<Airline>(airlineCache.size());
			SoftReference<Airline> ref;
			Airline airline;

			for (int i = 0; i < airlineCache.size(); i++) {
				int key = airlineCache.keyAt(i);
				ref = airlineCache.get(key);

				if (ref != null && ref.get() != null) {
					results.add(ref.get());
				} else {
					airline = fetchAirlineById(key);
					results.add(airline);
				}
			}
		}

		// The flag is set before the query runs.
		hasFetchedAllAirlines = true;
		SQLiteDatabase db = database();
		String sql = "SELECT id, code, name FROM tblairline " + "WHERE is_active = '1' " + "AND is_flightstats = '0' " + "AND name != 'null' "
				+ "ORDER BY name ";

		Cursor cursor = db.rawQuery(sql, null);
		results = new ArrayList<Airline>(cursor.getCount());

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			results.add(airlineFromCursor(cursor));
			cursor.moveToNext();
		}

		cursor.close();

		return results;
	}

	/**
	 * Same filter as fetchAirlines but without the is_flightstats condition, and the results are
	 * built directly, so they are neither cached nor taken from the cache.
	 */
	public static List<Airline> fetchFlightstatsAirlines() {
		SQLiteDatabase db = database();
		String sql = "SELECT id, code, name FROM tblairline " + "WHERE is_active = '1' " + "AND name != 'null' " + "ORDER BY name ";

		Cursor cursor = db.rawQuery(sql, null);
		List<Airline> results = new ArrayList<Airline>(cursor.getCount());

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			results.add(new Airline(cursor));
			cursor.moveToNext();
		}

		cursor.close();
		return results;
	}

	/**
	 * Like the airline variant, this lists all active airports whatever their is_flightstats value
	 * and does not touch airportCache.
	 */
	public static List<Airport> fetchFlightstatsAirports() {
		SQLiteDatabase db = database();
		String sql = "SELECT id, code, name, city, latitude, longitude FROM tblAirport " + "WHERE is_active = '1' " + "ORDER BY name ";

		Cursor cursor = db.rawQuery(sql, null);
		List<Airport> results = new ArrayList<Airport>(cursor.getCount());

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			results.add(new Airport(cursor));
			cursor.moveToNext();
		}

		cursor.close();
		return results;
	}

	/**
	 * Reads the copied list file one line per entry, in file order; an I/O error yields null
	 * rather than an empty list, so callers must check for null.
	 */
	public static List<String> fetchCruiseLines() {
		BufferedReader reader = null;
		List<String> results = null;

		try {
			reader = new BufferedReader(new FileReader(cruseLines));
			results = new ArrayList<String>(50);
			String line;

			while ((line = reader.readLine()) != null) {
				results.add(line);
			}
		} catch (IOException ex) {
			Log.i("DatabaseFetcher", "Error while reading cruises: " + ex);
			results = null;
		} finally {
			// The close runs in finally so the file is released on both paths, and any error from
			// close is ignored.
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception ex) {
				}
			}
		}

		return results;
	}

	/**
	 * Looks up the map by both terminal and airport id and builds it from the first row only;
	 * returns null when no row matches.
	 */
	public static Airport.Terminal.Map fetchMapForTerminal(Airport.Terminal terminal) {
		SQLiteDatabase db = database();
		String sql = "SELECT id, airport_map FROM tblairport_map " + "WHERE terminal_id = ? " + "AND airport_id = ?";
		Cursor cursor = db.rawQuery(sql, new String[] { Integer.toString(terminal.getId()), Integer.toString(terminal.getAirport().getId()) });

		Airport.Terminal.Map map;
		if (cursor.getCount() == 0) {
			cursor.close();
			map = null;
		} else {
			cursor.moveToFirst();
			map = terminal.new Map(cursor);
			cursor.close();
		}

		return map;
	}

	/**
	 * The list always starts with a Terminal named "Airport" with id 0, which stands for the whole
	 * airport, followed by the real terminals by name; capacity is count plus one for that entry.
	 */
	public static List<Airport.Terminal> fetchTerminalsForAirport(Airport airport) {
		SQLiteDatabase db = database();
		String sql = "SELECT id, name FROM tblTerminal " + "WHERE airport_id = ? " + "ORDER BY name";
		Cursor cursor = db.rawQuery(sql, new String[] { Integer.toString(airport.getId()) });
		List<Airport.Terminal> results = new ArrayList<Airport.Terminal>(cursor.getCount() + 1);

		results.add(airport.new Terminal("Airport", 0));

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			results.add(airport.new Terminal(cursor));
			cursor.moveToNext();
		}

		cursor.close();
		return results;
	}

	public static List<Airport.Terminal.Tenant> fetchTennantsForTerminal(Airport.Terminal terminal) {
		SQLiteDatabase db = database();
		String sql = "SELECT id, name, description, location, tenant_type, is_secure FROM tblTenant "
				+ "WHERE terminal_id = ? " + "ORDER BY name";
		String[] selectionArgs = { Integer.toString(terminal.getId()) };

		// Terminal id 0 stands for the whole airport
		if (terminal.getId() == 0) {
			sql = "SELECT id, name, description, location, tenant_type, is_secure FROM tblTenant "
					+ "WHERE airport_id = ? " + "ORDER BY name";
			selectionArgs[0] = Integer.toString(terminal.getAirport().getId());
		}

		Cursor cursor = db.rawQuery(sql, selectionArgs);
		List<Airport.Terminal.Tenant> results = new ArrayList<Airport.Terminal.Tenant>(cursor.getCount());

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			results.add(terminal.new Tenant(cursor));
			cursor.moveToNext();
		}

		cursor.close();
		return results;
	}

	/**
	 * Loads every stored itinerary, with no user filter; rows whose id is already cached come back
	 * as the cached objects.
	 */
	public static List<Itinerary> fetchOfflineItineraries() {
		SQLiteDatabase db = database();
		String sql = "SELECT id, itinerary_name, user_id, is_tripit, start_date, end_date, webId FROM tblitinerary_name";
		Cursor cursor = db.rawQuery(sql, null);
		List<Itinerary> results = new ArrayList<Itinerary>(cursor.getCount());

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			results.add(itineraryFromCursor(cursor));
			cursor.moveToNext();
		}

		cursor.close();
		return results;
	}

	/**
	 * Returns the field names recorded in tblflight_change for one flight, as written by
	 * updateFlightsForItinerary; empty when none changed.
	 */
	public static List<String> changedFieldsForFlight(int itineraryId, int flightId) {
		SQLiteDatabase db = database();
		String[] columns = { "field_name" };
		String where = "itinerary_id=? AND flight_id=?";
		String[] values = { Integer.toString(itineraryId), Integer.toString(flightId) };
		Cursor cursor = db.query("tblflight_change", columns, where, values, null, null, null);
		List<String> results = new ArrayList<String>(cursor.getCount());

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			results.add(cursor.getString(0));
			cursor.moveToNext();
		}

		cursor.close();
		return results;
	}

	/**
	 * Each flight row triggers a separate changedFieldsForFlight query, so a list of n flights
	 * costs n plus one queries; results are then sorted by Flight's natural order rather than by
	 * id.
	 */
	public static List<Itinerary.Flight> fetchOfflineFlights(Itinerary itin) {
		SQLiteDatabase db = database();
		String[] columns = { "id", "airline_code", "arrival_date", "departure_date", "status", "status_code",
				"is_tripit", "created_date", "modified_date", "user_id", "itinerary_id, duration",
				"departure_airport_code", "arr_terminal", "departure_estimated_status", "dep_gate",
				"arrival_airport_code", "arrival_estimated_status", "arr_gate", "validation_status", "flight_no",
				"dep_terminal" };
		String where = "itinerary_id=?";
		String orderBy = "id";
		String[] values = { Integer.toString(itin.getId()) };
		Cursor cursor = db.query("tblflight_info", columns, where, values, null, null, orderBy);
		List<Itinerary.Flight> results = new ArrayList<Itinerary.Flight>(cursor.getCount());

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			// cursor.getInt(0) is the id column, as it comes first in columns.
			results.add(itin.new Flight(cursor, changedFieldsForFlight(itin.getId(), cursor.getInt(0))));
			cursor.moveToNext();
		}

		cursor.close();
		Collections.sort(results);
		return results;
	}

	/**
	 * Rows come back ordered by checkin_date and are sorted again by Lodging's natural order.
	 */
	public static List<Itinerary.Lodging> fetchOfflineLodging(Itinerary itin) {
		SQLiteDatabase db = database();
		String[] columns = { "id", "name", "confirmation_no", "room_no", "checkin_date", "checkout_date", "is_tripit",
				"created_date", "modified_date" };
		String where = "itinerary_id=?";
		String orderBy = "checkin_date";
		String[] values = { Integer.toString(itin.getId()) };
		Cursor cursor = db.query("tbllodging", columns, where, values, null, null, orderBy);
		List<Itinerary.Lodging> results = new ArrayList<Itinerary.Lodging>(cursor.getCount());

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			results.add(itin.new Lodging(cursor));
			cursor.moveToNext();
		}

		cursor.close();
		Collections.sort(results);
		return results;
	}

	public static List<Itinerary.RentalCar> fetchOfflineRentalCars(Itinerary itin) {
		SQLiteDatabase db = database();
		String[] columns = { "id", "name", "pickup_date", "confirmation_no", "return_date", "is_tripit", "created_date",
				"modified_date" };
		String where = "itinerary_id=?";
		String orderBy = "pickup_date";
		String[] values = { Integer.toString(itin.getId()) };
		Cursor cursor = db.query("tblcar_rental", columns, where, values, null, null, orderBy);
		List<Itinerary.RentalCar> results = new ArrayList<Itinerary.RentalCar>(cursor.getCount());

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			results.add(itin.new RentalCar(cursor));
			cursor.moveToNext();
		}

		cursor.close();
		Collections.sort(results);
		return results;
	}

	public static List<Itinerary.Cruise> fetchOfflineCruises(Itinerary itin) {
		SQLiteDatabase db = database();
		String[] columns = { "id", "name", "line", "port", "departure_date", "arrival_date", "confirmation" };
		String where = "itinerary_id=?";
		String orderBy = "departure_date";
		String[] values = { Integer.toString(itin.getId()) };
		Cursor cursor = db.query("tblcruise", columns, where, values, null, null, orderBy);
		List<Itinerary.Cruise> results = new ArrayList<Itinerary.Cruise>(cursor.getCount());

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			results.add(itin.new Cruise(cursor));
			cursor.moveToNext();
		}

		cursor.close();
		Collections.sort(results);
		return results;
	}

	/**
	 * Replaces the whole itinerary table: every row is deleted, each replacement is inserted with
	 * creation and modification dates set to now, and the given objects are seeded into the cache
	 * so later lookups return these same instances.
	 */
	public static void updateItineraryList(List<Itinerary> replacements) {
		// Caches are cleared first so no object from the old table survives the replacement.
		invalidateCaches();
		SQLiteDatabase db = database();
		db.delete("tblitinerary_name", null, null);

		SimpleDateFormat formatter = Itinerary.formatter;

		for (int i = 0; i < replacements.size(); i++) {
			Itinerary replacement = replacements.get(i);

			ContentValues values = new ContentValues(9);
			values.put("id", replacement.getId());
			values.put("itinerary_name", replacement.getName());
			values.put("user_id", replacement.getUser().getUserId());
			values.put("is_tripit", replacement.isTripit() ? "1" : "0");
			values.put("start_date", formatter.format(replacement.getStartDate()));
			values.put("end_date", formatter.format(replacement.getEndDate()));
			values.put("webId", replacement.getWebId());
			values.put("created_date", formatter.format(new Date()));
			values.put("modified_date", formatter.format(new Date()));

			db.insert("tblitinerary_name", null, values);
			itineraryCache.put(replacement.getId(), new SoftReference<Itinerary>(replacement));
		}
	}

	/**
	 * True when the two dates fall on different calendar days in local time, ignoring the time of
	 * day; both null counts as equal, exactly one null as different.
	 */
	private static boolean datesNotEqual(Date d1, Date d2) {
		if (d1 == null || d2 == null) {
			return d1 != d2;
		}
		// Uses the Date getters for year, month and day of month; for example, 10:00 and 23:00 on
		// the same day give false, while 23:00 and 01:00 the next day give true.
		return !(d1.getYear() == d2.getYear() && d1.getMonth() == d2.getMonth() && d1.getDate() == d2.getDate());
	}

	/**
	 * Compares a new flight against the stored row with the same id and returns the column names
	 * that differ; a flight not yet stored yields an empty list.
	 */
	private static List<String> findChangedFields(Itinerary.Flight flight) {
		List<String> results = new ArrayList<String>();
		Itinerary.Flight old = fetchOfflineFlightById(flight.getItinerary(), flight.getId());

		if (old != null) {
			// A field is only compared when the stored value is non-null, so a value going from
			// null to set is not reported.
			if (old.getFinalArrivalDate() != null && !old.getFinalArrivalDate().equals(flight.getFinalArrivalDate())) {
				// A time change always adds arrival_time, and also arrival_date when the day
				// moved: 10:00 to 11:00 the same day gives arrival_time only, while a move to the
				// next day gives both.
				if (datesNotEqual(old.getFinalArrivalDate(), flight.getFinalArrivalDate())) {
					results.add("arrival_date");
				}

				results.add("arrival_time");
			}

			if (old.getArrivalGate() != null && !old.getArrivalGate().equals(flight.getArrivalGate())) {
				results.add("arr_gate");
			}

			if (old.getArrivalTerminal() != null && !old.getArrivalTerminal().equals(flight.getArrivalTerminal())) {
				results.add("arr_terminal");
			}

			if (old.getFinalDepartureDate() != null && !old.getFinalDepartureDate().equals(flight.getFinalDepartureDate())) {
				if (datesNotEqual(old.getFinalDepartureDate(), flight.getFinalDepartureDate())) {
					results.add("departure_date");
				}

				results.add("departure_time");
			}

			if (old.getDepartureGate() != null && !old.getDepartureGate().equals(flight.getDepartureGate())) {
				results.add("dep_gate");
			}

			if (old.getDepartureTerminal() != null && !old.getDepartureTerminal().equals(flight.getDepartureTerminal())) {
				results.add("dep_terminal");
			}
		}

		return results;
	}

	/**
	 * Merges by id: stored flights missing from the new list are deleted, changed fields are
	 * recorded, then every new flight is written with replace-on-conflict.
	 */
	public static void updateFlightsForItinerary(Itinerary itin, List<Itinerary.Flight> flights) {
		SQLiteDatabase db = database();
		// Loaded before any write, so this snapshot reflects the stored state the new list is
		// compared against.
		final List<Itinerary.Flight> flightsToDelete = fetchOfflineFlights(itin);
		final List<Itinerary.Flight> flightsToAdd = new ArrayList<Itinerary.Flight>(flights);

		// Only stored flights that are missing from the new list get deleted
		for (Iterator<Itinerary.Flight> delIter = flightsToDelete.iterator(); delIter.hasNext();) {
			Itinerary.Flight toDelete = delIter.next();

			for (Iterator<Itinerary.Flight> addIter = flightsToAdd.iterator(); addIter.hasNext();) {
				Itinerary.Flight toAdd = addIter.next();

				if (toDelete.getId() == toAdd.getId()) {
					delIter.remove();
					break;
				}
			}
		}

		for (Itinerary.Flight del : flightsToDelete) {
			db.delete("tblflight_info", "itinerary_id=? AND id=?",
					new String[] { Integer.toString(itin.getId()), Integer.toString(del.getId()) });
		}

		// Changes are recorded before the flight rows are written, because findChangedFields reads
		// the stored row; if the new rows were written first, old and new would match and nothing
		// would be recorded.
		for (Itinerary.Flight add : flightsToAdd) {
			List<String> fieldsAffected = findChangedFields(add);
			ContentValues values = new ContentValues();
			values.put("flight_id", add.getId());
			values.put("user_id", itin.getUser().getUserId());
			values.put("itinerary_id", itin.getId());

			// The same ContentValues is reused, changing only field_name per insert, so one row is
			// written per changed field for this flight and itinerary.
			for (String field : fieldsAffected) {
				values.put("field_name", field);
				db.insertWithOnConflict("tblflight_change", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}
		}

		// Missing dates are stored as the text "null" rather than SQL NULL, and a missing modified
		// date is replaced by the current time.
		for (Itinerary.Flight add : flightsToAdd) {
			ContentValues values = new ContentValues();
			values.put("id", Integer.toString(add.getId()));
			values.put("airline_code", add.getAirline().getAirlineCode());
			values.put("airline_name", add.getAirline().getAirlineName());
			values.put("arrival_date", add.getArrivalDate() == null ? "null" : Itinerary.formatter.format(add.getArrivalDate()));
			values.put("departure_date", add.getDepartureDate() == null ? "null" : Itinerary.formatter.format(add.getDepartureDate()));
			values.put("status", add.getStatus());
			values.put("status_code", add.getStatusCode());
			values.put("is_tripit", add.isTripit() ? "1" : "0");
			values.put("created_date", add.getCreationDate() == null ? "null" : Itinerary.formatter.format(add.getCreationDate()));
			values.put("modified_date", Itinerary.formatter.format(add.getModifiedDate() == null ? Calendar.getInstance().getTime()
					: add.getModifiedDate()));
			values.put("user_id", Integer.toString(itin.getUser().getUserId()));
			values.put("itinerary_id", Integer.toString(itin.getId()));
			values.put("duration", add.getDuration());
			values.put("departure_airport_name", add.getOriginAirport().getAirportName());
			values.put("departure_airport_code", add.getOriginAirport().getAirportCode());
			values.put("departure_estimated_status", add.getDepartureEstimation());
			values.put("dep_gate", add.getDepartureGate());
			values.put("arrival_airport_name", add.getDestinationAirport().getAirportName());
			values.put("arrival_airport_code", add.getDestinationAirport().getAirportCode());
			values.put("arrival_estimated_status", add.getArrivalEstimation());
			values.put("arr_gate", add.getArrivalGate());
			values.put("webId", Integer.toString(add.getId()));
			values.put("validation_status", add.getValidationStatus());
			values.put("flight_no", Integer.toString(add.getFlightNumber()));
			values.put("dep_terminal", add.getDepartureTerminal());
			values.put("arr_terminal", add.getArrivalTerminal());
			// Replace-on-conflict lets a flight that already exists be overwritten in place
			// instead of being skipped.
			db.insertWithOnConflict("tblflight_info", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		}
	}

	/**
	 * Deletes all lodging rows of the itinerary, then inserts the given list; null confirmation
	 * and room numbers become empty strings, and webId repeats the item id.
	 */
	public static void updateLodgingForItinerary(Itinerary itin, List<Itinerary.Lodging> lodgings) {
		SQLiteDatabase db = database();
		db.delete("tbllodging", "itinerary_id=?", new String[] { Integer.toString(itin.getId()) });

		for (int i = 0; i < lodgings.size(); i++) {
			Itinerary.Lodging lodging = lodgings.get(i);
			ContentValues values = new ContentValues();
			values.put("id", lodging.getId());
			values.put("name", lodging.getName());
			values.put("confirmation_no", lodging.getConfirmationNumber() == null ? "" : lodging.getConfirmationNumber());
			values.put("room_no", lodging.getRoomNumber() == null ? "" : lodging.getRoomNumber());
			values.put("checkin_date", Itinerary.formatter.format(lodging.getCheckinDate()));
			values.put("checkout_date", Itinerary.formatter.format(lodging.getCheckoutDate()));
			values.put("is_tripit", lodging.isTripit() ? "1" : "0");
			values.put("created_date", Itinerary.formatter.format(lodging.getCreationDate()));
			values.put("modified_date", Itinerary.formatter.format(lodging.getModifiedDate()));
			values.put("user_id", itin.getUser().getUserId());
			values.put("itinerary_id", itin.getId());
			values.put("webId", lodging.getId());
			db.insert("tbllodging", null, values);
		}
	}

	/**
	 * Same delete-then-insert pattern as lodging; missing dates become the text "null", is_tripit
	 * is always stored as "0", and both timestamps are set to now.
	 */
	public static void updateRentalCarsForItinerary(Itinerary itin, List<Itinerary.RentalCar> rentals) {
		SQLiteDatabase db = database();
		db.delete("tblcar_rental", "itinerary_id=?", new String[] { Integer.toString(itin.getId()) });

		for (int i = 0; i < rentals.size(); i++) {
			Itinerary.RentalCar rental = rentals.get(i);
			ContentValues values = new ContentValues();
			values.put("id", rental.getId());
			values.put("name", rental.getName());
			values.put("confirmation_no", rental.getConfirmationNumber() == null ? "" : rental.getConfirmationNumber());
			values.put("pickup_date", rental.getPickupDate() == null ? "null" : Itinerary.formatter.format(rental.getPickupDate()));
			values.put("return_date", rental.getReturnDate() == null ? "null" : Itinerary.formatter.format(rental.getReturnDate()));
			values.put("is_tripit", "0");
			values.put("created_date", Itinerary.formatter.format(new Date()));
			values.put("modified_date", Itinerary.formatter.format(new Date()));
			values.put("user_id", itin.getUser().getUserId());
			values.put("itinerary_id", itin.getId());
			values.put("webId", rental.getId());
			db.insert("tblcar_rental", null, values);
		}
	}

	/**
	 * Same delete-then-insert pattern; missing dates are stored as the text "null" and a missing
	 * confirmation as an empty string.
	 */
	public static void updateCruisesForItinerary(Itinerary itin, List<Itinerary.Cruise> cruises) {
		SQLiteDatabase db = database();
		db.delete("tblcruise", "itinerary_id=?", new String[] { Integer.toString(itin.getId()) });

		for (int i = 0; i < cruises.size(); i++) {
			Itinerary.Cruise cruise = cruises.get(i);
			ContentValues values = new ContentValues();
			values.put("id", cruise.getId());
			values.put("name", cruise.getName());
			values.put("line", cruise.getLine());
			values.put("port", cruise.getPort());
			values.put("confirmation", cruise.getConfirmationNumber() == null ? "" : cruise.getConfirmationNumber());
			values.put("departure_date", cruise.getDepartureDate() == null ? "null" : Itinerary.formatter.format(cruise.getDepartureDate()));
			values.put("arrival_date", cruise.getArrivalDate() == null ? "null" : Itinerary.formatter.format(cruise.getArrivalDate()));
			values.put("user_id", itin.getUser().getUserId());
			values.put("itinerary_id", itin.getId());
			values.put("created_date", Itinerary.formatter.format(new Date()));
			values.put("modified_date", Itinerary.formatter.format(new Date()));
			values.put("webId", cruise.getId());
			db.insert("tblcruise", null, values);
		}
	}

	/**
	 * A live cached itinerary is returned without touching the database; otherwise the row is
	 * looked up by its webId column and the result is cached through itineraryFromCursor.
	 */
	public static Itinerary fetchItineraryById(int itineraryId) {
		Itinerary itinerary = null;
		SoftReference<Itinerary> ref = itineraryCache.get(itineraryId);
		if (ref != null && ref.get() != null) {
			itinerary = ref.get();
		} else {
			SQLiteDatabase db = database();
			String sql = "SELECT id, itinerary_name, user_id, is_tripit, start_date, end_date, webId FROM tblitinerary_name "
					+ "WHERE webId = ?";
			Cursor cursor = db.rawQuery(sql, new String[] { Integer.toString(itineraryId) });
			cursor.moveToFirst();

			itinerary = itineraryFromCursor(cursor);
			cursor.close();
		}

		return itinerary;
	}

	/**
	 * Rows with is_flightstats '1' are built without caching, while all other rows go through
	 * airportFromCusror and land in airportCache.
	 */
	public static Airport fetchAirportById(int airportId) {
		SQLiteDatabase db = database();
		String sql = "SELECT id, code, icao_code, iata_code, faa_code, large_medium_small, "
				+ "name, city, state_code, country_code, latitude, longitude, weather_station_code weather_zone, "
				+ "website, is_flightstats " + "FROM tblAirport " + "WHERE id = '" + airportId + "' ";
		Cursor cursor = db.rawQuery(sql, null);
		cursor.moveToFirst();
		Airport airport;

		if (CursorUtils.cursor_get(cursor, "is_flightstats").equals("1")) {
			airport = new Airport(cursor);
		} else {
			airport = airportFromCusror(cursor);
		}

		cursor.close();
		return airport;
	}

	/**
	 * As with airports, only rows whose is_flightstats is not '1' are put in airlineCache.
	 */
	public static Airline fetchAirlineById(int airlineId) {
		SQLiteDatabase db = database();
		String SQL = "SELECT id, code, name, iata_code, icao_code faa_code, is_flightstats " + "FROM tblairline "
				+ "WHERE name != 'null' " + "AND id = '" + airlineId + "' ";

		Cursor cursor = db.rawQuery(SQL, null);
		cursor.moveToFirst();
		Airline airline;

		if (CursorUtils.cursor_get(cursor, "is_flightstats").equals("1")) {
			airline = new Airline(cursor);
		} else {
			airline = airlineFromCursor(cursor);
		}

		cursor.close();
		return airline;
	}

	/**
	 * Averages the active ratings for one airline code, rounded in SQL, and returns the first
	 * column of the single aggregate row.
	 */
	public static Integer fetchAirlineRatingById(String airlineCode) {
		SQLiteDatabase db = database();
		String SQL = "SELECT round(avg(rating)) as average FROM tblairline_rating "
				+ "WHERE is_active = '1' AND airline_code = ? ";

		Cursor cursor = db.rawQuery(SQL, new String[] { String.valueOf(airlineCode) });
		cursor.moveToFirst();
		Integer rating = cursor.getInt(0);
		cursor.close();

		return rating;
	}

	/**
	 * Reloads all stored flights of the itinerary and scans for the id, so each call runs the full
	 * fetchOfflineFlights query; returns null when no flight matches.
	 */
	public static Itinerary.Flight fetchOfflineFlightById(Itinerary itin, int id) {
		List<Itinerary.Flight> flights = fetchOfflineFlights(itin);
		if(flights != null) {
			for (Itinerary.Flight flight : flights) {
				if (flight.getId() == id) {
					return flight;
				}
			}
		}

		return null;
	}

	/**
	 * Resolves the code to the first matching id and then delegates to fetchAirportById, so
	 * caching follows that method's rules.
	 */
	public static Airport fetchAirportByCode(String airportCode) {
		SQLiteDatabase db = database();
		String SQL = "SELECT id FROM tblAirport WHERE code = ?";
		Cursor results = db.rawQuery(SQL, new String[] { airportCode});
		results.moveToFirst();

		Airport airport = fetchAirportById(results.getInt(0));
		results.close();

		return airport;
	}

	public static Airline fetchAirlineByCode(String airlineCode) {
		SQLiteDatabase db = database();
		String SQL = "SELECT id FROM tblairline WHERE code = ?";
		Cursor results = db.rawQuery(SQL, new String[] { airlineCode});
		results.moveToFirst();

		Airline airline = fetchAirlineById(results.getInt(0));
		results.close();

		return airline;
	}

	/**
	 * Builds details from the first row for the code; unlike the airline lookups, the result is
	 * never cached.
	 */
	public static Airline.Details fetchAirlineDetailsByCode(String airlineCode) {
		SQLiteDatabase db = database();
		String SQL = "SELECT id, website, phone_reservation, phone_flight_info, phone_baggage_info, phone_customer_service, "
			    + "bumped_from_flight, cancelled_flight, carryon_bag_rules, checked_bag_rules, delayed_in_airport, delayed_on_plane, "
			    + "overbooked_compensation, unaccompanied_minors, contract_of_carriage, bumped_url, cancelled_url, carryon_url, "
			    + "checked_bag_url, delayed_url, delayed_on_plane_url, overbooked_compensation_url, unaccompanied_minors_url, "
			    + "contract_of_carriage_url FROM tblairline_detail WHERE airline_code = ?";
		Cursor cursor = db.rawQuery(SQL, new String[] { airlineCode});
		
		cursor.moveToFirst();
		Airline.Details details = new Airline.Details(cursor);
		cursor.close();
		
		return details;
	}

	/**
	 * Remembers, per table and column name, whether the column was found, for the life of the
	 * process; invalidateCaches leaves it untouched.
	 */
	private static Map<String, Map<String, Boolean>> containsMap = new HashMap<String, Map<String, Boolean>>();
	/**
	 * Tables skipped by getTableUpdateDates; they hold user and itinerary data written locally,
	 * and names are compared in lower case.
	 */
	private static List<String> bannedTables = Arrays.asList("tbllodgingtempdelete", "tblcar_rentaltempdelete",
			"tblflight_infotempdelete", "tbluser", "tbllodging", "tblcar_rental", "tblflight_info", "tblcruise",
			"tblitinerary_name");

	/**
	 * Decides whether a column exists by checking whether the table's CREATE statement text in
	 * sqlite_master contains the column name, caching each answer so the catalog is queried once
	 * per table and column pair.
	 */
	private static boolean databaseContains(String table, String columnName) {
		boolean contains = true;
		if (containsMap.containsKey(table) && containsMap.get(table).containsKey(columnName)) {
			contains = containsMap.get(table).get(columnName);
		} else {
			SQLiteDatabase db = database();
			Cursor cursor = db.query("sqlite_master", new String[] { "name" }, "tbl_name LIKE ? AND sql LIKE ?",
					new String[] { table, "%" + columnName + "%" }, null, null, null);
			contains = (cursor.getCount() > 0);

			if (!containsMap.containsKey(table)) {
				containsMap.put(table, new HashMap<String, Boolean>());
			}

			containsMap.get(table).put(columnName, contains);
			cursor.close();
		}

		return contains;
	}

	/**
	 * Converts each JSON object into a row, keeping only keys that databaseContains accepts and
	 * storing every value as a string, then inserts the rows with replace-on-conflict.
	 */
	public static void updateDatabaseTable(String tableName, JSONArray rowData) {
		SQLiteDatabase db = database();
		ContentValues[] rows = new ContentValues[rowData.length()];

		try {
			// All rows are built before any insert, so an invalid JSON entry aborts the whole
			// update and leaves the table unchanged.
			for (int i = 0; i < rowData.length(); i++) {
				JSONObject row = rowData.getJSONObject(i);
				Iterator<String> keyIter = row.keys();

				rows[i] = new ContentValues();
				while (keyIter.hasNext()) {
					String key = keyIter.next();

					if (databaseContains(tableName, key)) {
						rows[i].put(key, row.getString(key));
					}
				}
			}
		} catch (JSONException ex) {
			Log.e("DatabaseFetcher",
					"Failed to update database table for name: " + tableName + ", due to invalid JSON! " + ex);
			return;
		}

		// Insertion stops at the first row with no usable keys, so any rows after it are not
		// written.
		for (int i = 0; i < rows.length; i++) {
			if (rows[i] != null && rows[i].size() != 0) {
				db.insertWithOnConflict(tableName, null, rows[i], SQLiteDatabase.CONFLICT_REPLACE);
			} else {
				break;
			}
		}
	}

	/**
	 * Finds every table whose CREATE statement mentions modified_date, drops those in
	 * bannedTables, and maps each lower-cased name to its newest modified_date, in name order.
	 */
	public static Map<String, String> getTableUpdateDates() {
		SQLiteDatabase db = database();
		Cursor cursor = db.query("sqlite_master", new String[] { "name" },
				"type='table' AND sql LIKE '%modified_date%'", null, null, null, "name");
		SortedMap<String, String> results = new TreeMap<String, String>();

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			if (!bannedTables.contains(cursor.getString(0).toLowerCase())) {
				results.put(cursor.getString(0).toLowerCase(), null);
			}

			cursor.moveToNext();
		}

		cursor.close();
		Iterator<String> keyIter = results.keySet().iterator();

		while (keyIter.hasNext()) {
			String tableName = keyIter.next();
			// Sorting descending with a limit of one returns the most recent modified_date,
			// compared as stored text.
			Cursor modifiedDate = db.query(false, tableName, new String[] { "modified_date" }, null, null, null, null,
					"modified_date DESC", "1");
			modifiedDate.moveToFirst();

			// An empty table or a null newest value both map to the same fixed fallback timestamp,
			// so every listed table gets a non-null entry.
			if (modifiedDate.isAfterLast()) {
				modifiedDate.close();
				results.put(tableName, "1972-01-01 00:00:00");
			} else if (modifiedDate.isNull(0)) {
				results.put(tableName, "1972-01-01 00:00:00");
				modifiedDate.close();
			} else {
				results.put(tableName, modifiedDate.getString(0));
				modifiedDate.close();
			}
			
		}

		return results;
	}
}
