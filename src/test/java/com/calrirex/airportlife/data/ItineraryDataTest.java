/*
 * Tests the local tables kept by DatabaseFetcher and the way Itinerary's leg getters use them.
 * setUp fills the airport, airline and itinerary tables, then puts a dynamic proxy in
 * AirportLifeServiceFactory's static _service. Each fetch call on the proxy takes the next answer
 * from the queue, so the answers must be queued in the same order as the getter calls that use
 * them. Once the queue is empty every call fails, and the getters fall back to what earlier calls
 * stored. tearDown puts the previous service back so later tests see the real one.
 */
package com.calrirex.airportlife.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The bundled database and the itinerary legs kept in it. The service is a proxy that answers
 * the fetch* calls from a queue and fails (ServiceException) once the queue is empty.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ItineraryDataTest {
	/**
	 * One entry per fetch call, consumed head first; each list must hold the element type that the
	 * called fetch method returns.
	 */
	private final Deque<List<?>> answers = new ArrayDeque<List<?>>();
	private Field serviceField;
	private Object previousService;
	private Itinerary itinerary;

	@Before
	public void setUp() throws Exception {
		DatabaseFetcher.initDatabase(RuntimeEnvironment.getApplication());
		// Clears cached query results so the reads below go to the tables that were just written,
		// not to results kept from an earlier test.
		DatabaseFetcher.invalidateCaches();
		// The unknown not_a_column key does not stop the row from being stored: two airports are
		// counted later.
		DatabaseFetcher.updateDatabaseTable("tblairport", new JSONArray("["
				+ "{id:1, code:'PDX', name:'Portland', latitude:'45.5', longitude:'-122.6', is_active:'1', is_flightstats:'0', modified_date:'2024-01-01 00:00:00', not_a_column:'x'},"
				+ "{id:2, code:'SEA', name:'Seattle', latitude:'47.4', longitude:'-122.3', is_active:'1', is_flightstats:'0', modified_date:'2024-03-02 10:00:00'}]"));
		DatabaseFetcher.updateDatabaseTable("tblairline", new JSONArray(
				"[{id:1, code:'AS', name:'Alaska', is_active:'1', is_flightstats:'0', modified_date:'2024-01-01 00:00:00'}]"));

		User user = new User();
		user.setUserId(7);
		itinerary = new Itinerary(new JSONObject("{id:5, itinerary_name:'Trip', is_tripit:'0', "
				+ "start_date:'2024-05-01 00:00:00', end_date:'2024-05-03 00:00:00'}"), user);
		// Stored so that fetchItineraryById(5) can find the itinerary by its web id after the
		// caches are cleared.
		DatabaseFetcher.updateItineraryList(Collections.singletonList(itinerary));

		serviceField = AirportLifeServiceFactory.class.getDeclaredField("_service");
		serviceField.setAccessible(true);
		// Kept so tearDown can restore the static field, which stays shared across tests.
		previousService = serviceField.get(null);
		serviceField.set(null, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { AirportLifeService.class },
				(proxy, method, args) -> {
					// Every call whose name does not start with fetch fails, as does any fetch
					// once the queue has run out.
					if (!method.getName().startsWith("fetch") || answers.isEmpty()) {
						throw new ServiceException();
					}
					return answers.poll();
				}));
	}

	@After
	public void tearDown() throws Exception {
		serviceField.set(null, previousService);
	}

	/**
	 * Builds a one-flight answer for flight 31, PDX to SEA on AS, on the itinerary's first day;
	 * only departure time, departure gate and arrival vary, and the arrival string "null" stands
	 * for no arrival.
	 */
	private List<Itinerary.Flight> flight(String departureTime, String gate, String arrival) throws Exception {
		return Arrays.asList(itinerary.new Flight(new JSONObject("{id:31, flight_no:'123', airline_code:'AS', "
				+ "origin_airport_code:'PDX', dest_airport_code:'SEA', departure_date:'2024-05-01 " + departureTime + "', "
				+ "arrival_date:'" + arrival + "', dep_gate:'" + gate + "', arr_gate:'C3'}")));
	}

	@Test
	public void flightChangesBetweenFetchesKeptWithTheStoredFlights() throws Exception {
		answers.add(flight("10:00:00", "A1", "2024-05-01 14:00:00"));
		// On the first fetch there is no stored flight to compare with, so no field is marked
		// dirty.
		assertFalse(itinerary.getFlights().get(0).isDepartureGateDirty());

		// same day, later time, other gate
		answers.add(flight("12:00:00", "B2", "2024-05-01 14:00:00"));
		// Compared with the stored 10:00 departure at gate A1: the gate and the time differ, the
		// day and the arrival do not, so only those two flags are set.
		Itinerary.Flight changed = itinerary.getFlights().get(0);
		assertTrue(changed.isDepartureGateDirty() && changed.isDepartureTimeDirty());
		assertFalse(changed.isDepartureDateDirty() || changed.isArrivalTimeDirty() || changed.isArrivalGateDirty());

		// the service fails: the stored flight, with its changes
		Itinerary.Flight stored = itinerary.getFlights().get(0);
		// The queue is empty now, so the getter fails over to the stored row; the airport and
		// airline are resolved through the rows inserted in setUp.
		assertEquals("B2", stored.getDepartureGate());
		assertEquals("SEA", stored.getDestinationAirport().getAirportCode());
		assertEquals("Alaska", stored.getAirline().getAirlineName());
		assertTrue(stored.isDepartureGateDirty() && stored.isDepartureTimeDirty());

		// the service no longer gives an arrival: a change, not a failed update
		answers.add(flight("12:00:00", "B2", "null"));
		// The stored arrival becoming absent sets the arrival-date flag, and the getter does not
		// fail.
		assertTrue(itinerary.getFlights().get(0).isArrivalDateDirty());
	}

	@Test
	public void legsFromDatabaseWhenServiceFails() throws Exception {
		answers.add(Arrays.asList(
				itinerary.new Lodging(new JSONObject("{id:41, name:'Late', confirmation_no:'X', room_no:'2', "
						+ "checkin_date:'2024-05-02 15:00:00', checkout_date:'2024-05-03 11:00:00'}")),
				itinerary.new Lodging(new JSONObject("{id:42, name:'Early', confirmation_no:'Y', room_no:'1', "
						+ "checkin_date:'2024-05-01 15:00:00', checkout_date:'2024-05-02 11:00:00'}"))));
		// The call is needed only to take the queued answer and write both lodgings to the table.
		itinerary.getLodging();
		// a rental car saved without dates
		answers.add(Collections.singletonList(itinerary.new RentalCar(new JSONObject(
				"{id:51, name:'Car', confirmation_no:'Z', pickup_date:'null', return_date:'null'}"))));
		itinerary.getRentals();

		// the itinerary as read back from the table by its web id, then the service fails
		DatabaseFetcher.invalidateCaches();
		// With the caches cleared, this itinerary is rebuilt from its row, and its leg getters
		// fail on the empty queue and read the stored legs.
		Itinerary stored = DatabaseFetcher.fetchItineraryById(5);
		assertEquals("Trip", stored.getName());
		List<Itinerary.Lodging> lodging = stored.getLodging();
		assertEquals(2, lodging.size());
		// The service answered Late first, yet Early comes first here, so the stored lodgings are
		// ordered by check-in.
		assertEquals("Early", lodging.get(0).getName());
		assertEquals("2", lodging.get(1).getRoomNumber());
		List<Itinerary.RentalCar> rentals = stored.getRentals();
		assertEquals("Car", rentals.get(0).getName());
		// A leg saved with no dates comes back with a null pickup date rather than failing to
		// load.
		assertEquals(null, rentals.get(0).getPickupDate());
	}

	@Test
	public void synchronisedTablesWithTheirNewestDates() throws Exception {
		Map<String, String> dates = DatabaseFetcher.getTableUpdateDates();
		// The keys are the synchronised tables, including those that were never written in this
		// test.
		assertEquals(new TreeSet<String>(Arrays.asList("tblairline", "tblairline_detail", "tblairline_rating", "tblairport",
				"tblairport_map", "tbltenant", "tblterminal")), dates.keySet());
		// The later of the two modified_date values inserted in setUp wins.
		assertEquals("2024-03-02 10:00:00", dates.get("tblairport"));
		// tblterminal got no rows here and still reports a fixed non-null date.
		assertEquals("1972-01-01 00:00:00", dates.get("tblterminal"));

		// a row sent again replaces the stored one
		DatabaseFetcher.updateDatabaseTable("tblairport", new JSONArray(
				"[{id:1, code:'PDX', name:'Portland Intl', latitude:'45.5', longitude:'-122.6', is_active:'1', is_flightstats:'0', modified_date:'2024-04-01 00:00:00'}]"));
		assertEquals("2024-04-01 00:00:00", DatabaseFetcher.getTableUpdateDates().get("tblairport"));
		// The count stays at two, so the resent id 1 replaced its row instead of adding one.
		assertEquals(2, DatabaseFetcher.fetchAirports().size());
		assertEquals("Portland Intl", DatabaseFetcher.fetchAirportById(1).getAirportName());
	}
}
