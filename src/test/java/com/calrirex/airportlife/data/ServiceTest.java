/*
 * Runs the service and the login manager, made by their factories, against the local web service
 * that StandIn.start launches. setUp starts that server, clears DatabaseFetcher's caches and
 * initialises RestClient, the service and the login manager with the Robolectric application. Each
 * test registers its own account with a nanoTime-based name, so repeated runs against the same
 * server do not clash. Failures come back as ServiceException, and errorOf reads the message the
 * service kept for them.
 */
package com.calrirex.airportlife.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.tylersmith.net.RestClient;
import com.calrirex.airportlife.StandIn;
import com.calrirex.airportlife.data.Airport.Terminal;
import com.calrirex.airportlife.data.Itinerary.Cruise;
import com.calrirex.airportlife.data.Itinerary.Flight;
import com.calrirex.airportlife.data.Itinerary.Lodging;
import com.calrirex.airportlife.data.Itinerary.RentalCar;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The service and the login manager, as the app joins them, against the stand-in web service. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
	/**
	 * One hour in milliseconds (3,600,000); the long literal keeps products such as 72 * HOUR out
	 * of int overflow.
	 */
	private static final long HOUR = 3600 * 1000L;

	private AirportLifeService service;
	private AirportLifeLoginManager login;

	@Before
	public void setUp() {
		// Called first so the API settings are in place before createService builds its service.
		StandIn.start();
		Application app = RuntimeEnvironment.getApplication();
		DatabaseFetcher.initDatabase(app);
		DatabaseFetcher.invalidateCaches();
		RestClient.initRestClient(app);
		service = AirportLifeServiceFactory.createService();
		service.initService(app);
		login = AirportLifeLoginManagerFactory.createLoginManager();
		login.initContext(app);
	}

	private User newUser() {
		// A nanoTime suffix keeps each registration unique against the server's existing accounts.
		String name = "user" + System.nanoTime();
		assertTrue(login.register(name, name + "@example.com", "secret1"));
		// register leaves the new account signed in, so the current user is the one just made.
		return login.fetchCurrentUser();
	}

	/**
	 * Unlike Runnable, this lets the lambdas passed to errorOf throw checked exceptions.
	 */
	private interface Call { void run() throws Exception; }

	/** The message getLastErrorMessage gives after the call's ServiceException */
	private String errorOf(Call call) throws Exception {
		// Only ServiceException counts; any other exception propagates and fails the test.
		try {
			call.run();
		} catch (ServiceException ex) {
			return service.getLastErrorMessage();
		}
		fail("no ServiceException");
		// Unreachable after fail, but the compiler needs a return.
		return null;
	}

	@Test
	public void account() throws Exception {
		User user = newUser();
		String name = user.getUsername();
		assertTrue(user.getAuthenticationToken().length() > 0);
		assertFalse(user.isSubscribed());

		// error answers become ServiceExceptions whose message getLastErrorMessage gives
		assertEquals("Username already exists", errorOf(() -> service.register(name, "other@example.com", "x", null)));
		assertEquals("Invalid username or password", errorOf(() -> service.loginWithCredentials(name, "not the md5", null)));
		User stale = new User();
		stale.setUsername(name);
		stale.setAuthenticationToken("stale");
		// A token the server never issued is rejected even though the username exists.
		assertEquals("Invalid username or authentication token", errorOf(() -> service.fetchItineraries(stale)));

		assertTrue(login.changePassword("secret1", "secret2"));
		// After the change only the new password is accepted.
		assertFalse(login.loginUser(name, "secret1", false));
		assertTrue(login.loginUser(name, "secret2", false));
		assertTrue(login.forgetPassword(name + "@example.com"));
		// An unknown address gives false rather than an exception.
		assertFalse(login.forgetPassword("nobody@example.com"));
		assertTrue(login.sendPurchaseList(new JSONObject().put("purchases", new JSONArray())));

		// the test's own explicit purchase: the service extends the subscription
		assertTrue(login.subscribeToPremium("premium_monthly", new Date(), 1, "order-" + name));
		assertTrue(login.fetchCurrentUser().isSubscribed());

		// a Facebook token stands for one account, made on its first use
		assertTrue(login.loginFacebook("token-" + name));
		User fb = login.fetchCurrentUser();
		assertTrue(login.loginFacebook("token-" + name));
		assertEquals(fb.getUserId(), login.fetchCurrentUser().getUserId());
		assertNotEquals(name, fb.getUsername());
	}

	@Test
	public void synchronisationAndAirportInfo() throws Exception {
		// The bundled database starts with no airports; synchronizeDatabase fills it, and the
		// caches are cleared afterwards so the empty result is not served again.
		assertTrue(DatabaseFetcher.fetchAirports().isEmpty());
		service.synchronizeDatabase();
		DatabaseFetcher.invalidateCaches();

		assertEquals(4, DatabaseFetcher.fetchAirports().size());
		// The flightstats list is kept apart from the main airport list: five entries against
		// four.
		assertEquals(5, DatabaseFetcher.fetchFlightstatsAirports().size());
		assertEquals(4, DatabaseFetcher.fetchAirlines().size());
		assertEquals("1-800-555-0101", DatabaseFetcher.fetchAirlineDetailsByCode("AA").getReservationPhone());
		Airport lax = DatabaseFetcher.fetchAirportByCode("LAX");
		assertEquals("Los Angeles International Airport", lax.getAirportName());
		assertEquals(3, lax.getTerminals().size());
		Terminal t1 = lax.getTerminalById(11);
		assertEquals("lax_terminal_1.pdf", t1.getMap().getUrl());

		List<Airport.Weather.Forecast> forecasts = service.fetchWeather(lax).getForecasts();
		assertEquals(14, forecasts.size());
		assertEquals("morning", forecasts.get(0).getType());
		// Icon URLs are built on the API base that StandIn.start set.
		assertTrue(forecasts.get(0).getIconURL().startsWith(System.getProperty("airportlife.api_base")));
		assertEquals(2, service.fetchTenantsForTerminal(t1).size());
		// Terminal id 0 returns four tenants, while terminal 11 returns two.
		assertEquals(4, service.fetchTenantsForTerminal(lax.getTerminalById(0)).size());

		// ratings and reviews by a signed-in user
		User user = newUser();
		String review = "review " + user.getUsername();
		Airline alaska = DatabaseFetcher.fetchAirlineByCode("AS");
		service.addRatingAndReview(user, alaska, 5, review);
		assertTrue(service.fetchUserRatingForAirline(alaska) > 0);
		assertTrue(service.fetchUserReviewsForAirline(alaska).contains(review));
		service.addRatingAndReview(user, lax, 4, review);
		assertTrue(service.fetchUserRatingForAirport(lax) > 0);
		assertTrue(service.fetchUserReviewsForAirport(lax).contains(review));
		Terminal.Tenant tenant = service.fetchTenantsForTerminal(t1).get(0);
		service.addRatingAndReview(user, tenant, 3, review);
		// The tenant list is fetched again so the new review appears on a freshly built tenant.
		assertTrue(service.fetchTenantsForTerminal(t1).get(0).getReviews().contains(review));

		// the airport wall
		service.addWallPost(lax, user, "post " + user.getUsername());
		// The LAX wall already holds other posts, so index 0 being the new post shows that the
		// newest comes first.
		AirportWallPost post = service.fetchWallPosts(lax).get(0);
		assertEquals("post " + user.getUsername(), post.getPost());
		assertEquals("LAX", post.getAirport().getAirportCode());
		service.addComment(post, user, review);
		assertEquals(review, service.fetchComments(post, user).get(0).getContent());
	}

	@Test
	public void itineraryAndLegs() throws Exception {
		service.synchronizeDatabase();
		User user = newUser();
		// The trip starts one day ahead and lasts three days (72 hours).
		Date start = new Date(new Date().getTime() + 24 * HOUR);
		Itinerary trip = service.addItinerary(user, "Trip", start, new Date(start.getTime() + 72 * HOUR));
		assertEquals("Trip", trip.getName());
		// The name is changed on the object itself; updateItinerary sends it, and the fetch reads
		// it back from the server.
		trip.name = "Trip west";
		service.updateItinerary(trip);
		assertEquals("Trip west", service.fetchItineraries(user).get(0).getName());

		Flight flight = service.addFlight(trip, 12, DatabaseFetcher.fetchAirlineByCode("AA"), start,
				new Date(start.getTime() + 5 * HOUR), DatabaseFetcher.fetchAirportByCode("JFK"), DatabaseFetcher.fetchAirportByCode("LAX"));
		assertEquals("LAX", flight.getDestinationAirport().getAirportCode());
		Lodging lodging = service.addLodging(trip, "Harbor Hotel", "H1", "101", start, new Date(start.getTime() + 48 * HOUR));
		RentalCar car = service.addRentalCar(trip, "Coast Cars", "C1", start, new Date(start.getTime() + 48 * HOUR));
		Cruise cruise = service.addCruise(trip, "Sea Star", "Blue Line", "Long Beach", "S1", start, new Date(start.getTime() + 24 * HOUR));
		assertEquals("Blue Line", cruise.getLine());

		// an update is an add that replaces the leg with the same name
		lodging.roomNumber = "202";
		service.updateLodging(trip, lodging);
		// The count staying at one shows the update did not add a second lodging.
		assertEquals(1, service.fetchLodging(trip).size());
		assertEquals("202", service.fetchLodging(trip).get(0).getRoomNumber());

		service.deleteFlight(trip, flight);
		service.deleteLodging(trip, lodging);
		service.deleteRentalCar(trip, car);
		service.deleteCruise(trip, cruise);
		// Each leg is gone after its own delete, before the itinerary itself is deleted.
		assertTrue(service.fetchFlights(trip).isEmpty() && service.fetchLodging(trip).isEmpty()
				&& service.fetchRentals(trip).isEmpty() && service.fetchCruises(trip).isEmpty());
		service.deleteItinerary(trip);
		assertTrue(service.fetchItineraries(user).isEmpty());
	}
}
