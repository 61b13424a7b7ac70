/*
 * Exercises itineraries through AppRun: the Home itinerary list with add, edit-mode delete and its
 * context menu, flights, lodging, rental cars and cruises in an itinerary's detail, and the
 * Current Itinerary and Current Airport tabs. Data is set up directly on the User and Itinerary
 * objects from the login manager, then screens are checked as whole-list strings built by rows(),
 * which flattens each row's visible texts into one line. Dates come from day(), relative to now,
 * and expected texts use the default locale's DateFormat. Date dialogs and selection screens are
 * driven by helpers that tap as a user would and hand results back to the tab's stack.
 */
package com.calrirex.airportlife.jobs;

import static com.calrirex.airportlife.AppRun.newUser;
import static com.calrirex.airportlife.AppRun.row;
import static com.calrirex.airportlife.AppRun.signInOnScreen;
import static com.calrirex.airportlife.AppRun.tapRow;
import static com.calrirex.airportlife.AppRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.calrirex.airportlife.AppRun;
import com.calrirex.airportlife.R;
import com.calrirex.airportlife.activities.FlightActivity;
import com.calrirex.airportlife.activities.ItineraryActivity;
import com.calrirex.airportlife.activities.home.airport.AirportDetailsActivity;
import com.calrirex.airportlife.activities.home.ItineraryListActivity;
import com.calrirex.airportlife.activities.home.itinerary.AddNewFlightActivity;
import com.calrirex.airportlife.activities.home.itinerary.AddNewCruiseActivity;
import com.calrirex.airportlife.activities.home.itinerary.AddNewItineraryActivity;
import com.calrirex.airportlife.activities.home.itinerary.AddNewLodgingActivity;
import com.calrirex.airportlife.activities.home.itinerary.AddNewRentalCarActivity;
import com.calrirex.airportlife.activities.home.itinerary.AirlineSelectionActivity;
import com.calrirex.airportlife.activities.home.itinerary.AirportSelectionActivity;
import com.calrirex.airportlife.activities.home.itinerary.CruiseLineSelectionActivity;
import com.calrirex.airportlife.activities.home.itinerary.ItineraryDetailActivity;
import com.calrirex.airportlife.activities.login.LoginActivity;
import com.calrirex.airportlife.data.AirportLifeLoginManager;
import com.calrirex.airportlife.data.AirportLifeLoginManagerFactory;
import com.calrirex.airportlife.data.AirportLifeServiceFactory;
import com.calrirex.airportlife.data.DatabaseFetcher;
import com.calrirex.airportlife.data.Itinerary;
import com.calrirex.airportlife.data.User;
import com.calrirex.airportlife.util.DateTimeSelectionDialog;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Itineraries, their flights, lodging, rental cars and cruises, the Current Itinerary and Current Airport tabs. */
@RunWith(RobolectricTestRunner.class)
public class ItineraryJobsTest {
	/**
	 * The list's last row, the one that adds; rows() ends every row with a newline, so it closes
	 * every expected list.
	 */
	static final String ADD = "+ Add New Itinerary\n";

	static User signIn(String name) {
		// Signs in without remembering and returns the manager's current user; a refused sign-in
		// fails the test.
		AirportLifeLoginManager login = AirportLifeLoginManagerFactory.createLoginManager();
		assertTrue(login.loginUser(name, "secret1", false));
		return login.fetchCurrentUser();
	}

	/** Home, Itinerary: through the sign-in screen; returns the itinerary list */
	static ItineraryListActivity openItineraries(AppRun app, String signInAs) {
		// Goes through Home's row 0 and its sign-in screen; openDetail passes null because its
		// user is already signed in.
		app.signInThroughRow(0, signInAs);
		return app.screen(0);
	}

	/** The texts of a list's rows, one line each */
	static String rows(Activity screen, int listId) {
		// Each position gets a fresh row from the adapter, not the one on screen, so rows outside
		// the visible area are included too.
		ListView lv = (ListView) screen.findViewById(listId);
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			out.append(texts(lv.getAdapter().getView(i, null, lv)).replaceAll(" +", " ").trim()).append('\n');
		return out.toString();
	}

	/**
	 * Depth first: a visible non-button TextView leaf gives its text and a space, other leaves
	 * give nothing, and groups join their children's texts.
	 */
	static String texts(View v) {
		if (!(v instanceof android.view.ViewGroup))
			return v instanceof TextView && !(v instanceof android.widget.Button) && v.getVisibility() == View.VISIBLE ? ((TextView) v).getText() + " " : "";
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
			out.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
		return out.toString();
	}

	/** Sets the date (and the time) in the DateTimeSelectionDialog the button opens */
	static void pickDate(Activity screen, int button, Date date, boolean withTime) {
		// The first Set confirms the date; with withTime the same dialog then takes hour and
		// minute and Set is tapped again, and lodging dates pass false to stop after the date.
		AppRun.tap(screen.findViewById(button));
		Dialog dialog = AppRun.latestDialog();
		// A Calendar in the default time zone, so the fields set match those the screens format.
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		((DatePicker) dialog.findViewById(R.id.dpDate)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		AppRun.tap(dialog.findViewById(R.id.btnSet));
		if (withTime) {
			((TimePicker) dialog.findViewById(R.id.tpTime)).setHour(c.get(Calendar.HOUR_OF_DAY));
			((TimePicker) dialog.findViewById(R.id.tpTime)).setMinute(c.get(Calendar.MINUTE));
			AppRun.tap(dialog.findViewById(R.id.btnSet));
		}
	}

	/** In the selection screen the app started: searches, taps row i, hands the result back */
	static void select(AppRun app, Class<? extends Activity> type, String search, int i) {
		// The selection screen the app started; typing in its search field filters the list before
		// row i is tapped.
		Activity selection = AppRun.open(type);
		AppRun.type(selection, R.id.etSearch, search);
		tapRow(selection, R.id.lvListView, i);
		// Its result goes to tab 0's stack, where the add screen that started it receives the
		// choice.
		AppRun.returnResult(app.stack(0), selection);
	}

	/** The selection screen the app started, closed (or turned) while its list loads: its dialog goes with it */
	static void closeWhileLoading(Class<? extends Activity> type) {
		// Takes the intent the app just started, so the caller must tap the button again to start
		// a new selection.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The whole lifecycle to destroy runs without waiting for the list to load; the loading
		// dialog must be gone afterwards.
		Robolectric.buildActivity(type, started).create().start().resume().pause().stop().destroy();
		assertFalse(AppRun.latestDialog().isShowing());
	}

	/** A day from now at the given time */
	static Date day(int days, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		// Negative days go back, e.g. day(-1, 10, 0) is yesterday at 10:00.
		c.add(Calendar.DAY_OF_MONTH, days);
		c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), hour, minute, 0);
		// Seconds and milliseconds are zero, e.g. day(10, 8, 30) is ten days ahead at
		// 08:30:00.000, so a date read back from a picker can equal it exactly.
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	static String date(Date d) {
		return DateFormat.getDateInstance(DateFormat.MEDIUM).format(d);
	}

	static String time(Date d) {
		return DateFormat.getTimeInstance(DateFormat.SHORT).format(d);
	}

	/**
	 * The four add rows that end the detail list; with no legs they are the whole list.
	 */
	static final String ADD_LEGS = "+ Add Flight\n+ Add Lodging\n+ Add Rental Car\n+ Add Cruise\n";

	/** Signed in with a new itinerary of that name, its detail open from the itinerary list */
	static ItineraryDetailActivity openDetail(AppRun app, String itineraryName) {
		// A new user with one itinerary, so the list's row 0 is that itinerary and opening it
		// needs no sign-in screen.
		signIn(newUser()).addItinerary(itineraryName);
		ItineraryListActivity list = openItineraries(app, null);
		tapRow(list, R.id.lvItineraries, 0);
		return app.screen(0);
	}

	@Test
	public void itineraryList() throws Exception {
		AppRun app = AppRun.start();
		String name = newUser();
		signIn(name).addItinerary("Zurich trip");
		// Logged out again so opening the list goes through the sign-in screen as that user.
		AirportLifeLoginManagerFactory.createLoginManager().logOut();

		ItineraryListActivity list = openItineraries(app, name);
		assertEquals("Zurich trip\n" + ADD, rows(list, R.id.lvItineraries));

		// add: an empty name is refused with the service's message, then a named one opens in its detail
		tapRow(list, R.id.lvItineraries, 1);
		AddNewItineraryActivity add = app.screen(0);
		// Saving with no name is refused with the service's reason in the toast; the screen stays.
		AppRun.tap(add.findViewById(R.id.btnSave));
		assertEquals("Failed to save itinerary: Itinerary name is required", ShadowToast.getTextOfLatestToast());
		AppRun.type(add, R.id.etItineraryName, "Austin trip");
		AppRun.tap(add.findViewById(R.id.btnSave));
		assertEquals("Austin trip", text(app.screen(0), R.id.tvTitle));
		app.stack(0).onBackPressed();
		AppRun.idle(100);
		assertEquals("Austin trip\nZurich trip\n" + ADD, rows(list, R.id.lvItineraries));

		// delete in edit mode
		AppRun.tap(list.findViewById(R.id.btnEdit));
		AppRun.tap(row((ListView) list.findViewById(R.id.lvItineraries), 1).findViewById(R.id.btnDelete));
		assertEquals("Austin trip\n" + ADD, rows(list, R.id.lvItineraries));

		// context menu: View opens the detail; Delete of one deleted elsewhere meanwhile says the service's message
		ListView lv = (ListView) list.findViewById(R.id.lvItineraries);
		row(lv, 0).performLongClick();
		// Context menu item 0 is View, item 1 below is Delete.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		AppRun.idle(100);
		assertEquals("Austin trip", text(app.screen(0), R.id.tvTitle));
		app.stack(0).onBackPressed();
		AppRun.idle(100);
		Itinerary austin = (Itinerary) lv.getAdapter().getItem(0);
		// Deleted through the service directly, so the list still shows it when Delete is chosen;
		// the service's reason is toasted and the row is gone afterwards.
		AirportLifeServiceFactory.createService().deleteItinerary(austin);
		row(lv, 0).performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		AppRun.idle(100);
		assertEquals("Failed to delete itinerary: Itinerary not found", ShadowToast.getTextOfLatestToast());
		assertEquals(ADD, rows(list, R.id.lvItineraries));
	}

	@Test
	public void flights() {
		AppRun app = AppRun.start();
		ItineraryDetailActivity detail = openDetail(app, "Portland trip");
		assertEquals(ADD_LEGS, rows(detail, R.id.lvItineraryDetails));

		// Row 0 of an empty detail is the add-flight row.
		tapRow(detail, R.id.lvItineraryDetails, 0);
		AddNewFlightActivity add = app.screen(0);
		AppRun.type(add, R.id.etFlightNo, "123");
		AppRun.tap(add.findViewById(R.id.btnSelectAirline));
		// The first selection screen is closed while loading; the second tap starts a new one that
		// is used.
		closeWhileLoading(AirlineSelectionActivity.class);
		AppRun.tap(add.findViewById(R.id.btnSelectAirline));
		select(app, AirlineSelectionActivity.class, "alaska", 1);
		AppRun.tap(add.findViewById(R.id.btnOriginSelection));
		closeWhileLoading(AirportSelectionActivity.class);
		AppRun.tap(add.findViewById(R.id.btnOriginSelection));
		select(app, AirportSelectionActivity.class, "seattle", 1);
		AppRun.tap(add.findViewById(R.id.btnDestinationSelection));
		select(app, AirportSelectionActivity.class, "PDX", 1);
		assertEquals("Alaska Airlines SEA PDX", text(add, R.id.tvAirlineCode) + " " + text(add, R.id.tvOriginAirport) + " " + text(add, R.id.tvDestinationAirport));
		AppRun.tap(add.findViewById(R.id.btnSave));
		// Saving without dates is refused with the service's reason.
		assertEquals("Failed to update flight information: Departure date must be set", ShadowToast.getTextOfLatestToast());
		// Both on day 10: departs 08:30, arrives 09:45.
		Date departs = day(10, 8, 30), arrives = day(10, 9, 45);
		pickDate(add, R.id.btnDepartureDate, departs, true);
		pickDate(add, R.id.btnArrivalDate, arrives, true);
		AppRun.tap(add.findViewById(R.id.btnSave));

		// Saving returns to the same detail instance with a "Flights" header above the new flight
		// row.
		assertTrue(app.screen(0) == detail);
		String flight = "Alaska Airlines Flight 123 SEA to PDX Departs: SEA %s %s Terminal: TBD Gate: TBD Arrives: PDX %s %s Terminal: TBD Gate: TBD\n";
		assertEquals("Flights\n" + String.format(flight, date(departs), time(departs), date(arrives), time(arrives)) + ADD_LEGS,
				rows(detail, R.id.lvItineraryDetails));

		// edit: a later departure and arrival
		tapRow(detail, R.id.lvItineraryDetails, 1);
		AddNewFlightActivity edit = app.screen(0);
		assertEquals("123", text(edit, R.id.etFlightNo));
		departs = day(11, 14, 0);
		arrives = day(11, 15, 20);
		pickDate(edit, R.id.btnDepartureDate, departs, true);
		pickDate(edit, R.id.btnArrivalDate, arrives, true);
		AppRun.tap(edit.findViewById(R.id.btnSave));
		assertEquals("Flights\n" + String.format(flight, date(departs), time(departs), date(arrives), time(arrives)) + ADD_LEGS,
				rows(detail, R.id.lvItineraryDetails));

		// delete
		AppRun.tap(detail.findViewById(R.id.btnEdit));
		AppRun.tap(row((ListView) detail.findViewById(R.id.lvItineraryDetails), 1).findViewById(R.id.btnDelete));
		assertEquals(ADD_LEGS, rows(detail, R.id.lvItineraryDetails));
	}

	@Test
	public void lodgingRentalCarsCruises() {
		AppRun app = AppRun.start();
		ItineraryDetailActivity detail = openDetail(app, "Caribbean trip");
		int lv = R.id.lvItineraryDetails;

		// Row 1 is add lodging while the detail has no legs.
		tapRow(detail, lv, 1);
		AddNewLodgingActivity lodging = app.screen(0);
		AppRun.type(lodging, R.id.etName, "Harbor Hotel");
		AppRun.type(lodging, R.id.etConfirmationNumber, "HH-778");
		AppRun.type(lodging, R.id.etRoomNumber, "1204");
		AppRun.tap(lodging.findViewById(R.id.btnSave));
		assertEquals("Failed to save lodging: Check-in date is required", ShadowToast.getTextOfLatestToast());
		// Lodging takes dates only: check-in on day 20 and check-out on day 23, both at midnight.
		Date in = day(20, 0, 0), out = day(23, 0, 0);
		pickDate(lodging, R.id.btnCheckinDate, in, false);
		pickDate(lodging, R.id.btnCheckoutDate, out, false);
		AppRun.tap(lodging.findViewById(R.id.btnSave));
		// the bound's own day can be picked, whatever milliseconds the bound and the clock hold
		Date[] picked = new Date[1];
		// The bound is midnight plus 999 ms; picking that same day must still return midnight with
		// zero milliseconds.
		new DateTimeSelectionDialog(detail, new Date(in.getTime() + 999), null, (dialog, date) -> picked[0] = date, true).show();
		((DatePicker) AppRun.latestDialog().findViewById(R.id.dpDate)).updateDate(1900 + in.getYear(), in.getMonth(), in.getDate());
		AppRun.tap(AppRun.latestDialog().findViewById(R.id.btnSet));
		assertEquals(in, picked[0]);

		// After lodging, rows are: add flight, Lodging header, the hotel, add lodging, add rental
		// car and add cruise, so 4 adds a rental car.
		tapRow(detail, lv, 4);
		AddNewRentalCarActivity rental = app.screen(0);
		AppRun.type(rental, R.id.rentalName, "Compact car");
		AppRun.type(rental, R.id.rentalConfirmationNumber, "RC-55");
		Date pickup = day(20, 10, 15), back = day(23, 18, 0);
		pickDate(rental, R.id.btnPickupDate, pickup, true);
		pickDate(rental, R.id.btnReturnDate, back, true);
		AppRun.tap(rental.findViewById(R.id.btnSave));

		// The rental car adds a header and a row above, moving add cruise to 7.
		tapRow(detail, lv, 7);
		AddNewCruiseActivity cruise = app.screen(0);
		AppRun.type(cruise, R.id.cruiseName, "Island hopper");
		AppRun.type(cruise, R.id.cruisePort, "Miami");
		AppRun.type(cruise, R.id.cruiseConfirmationNumber, "CR-9");
		AppRun.tap(cruise.findViewById(R.id.btnCruiseLineSelection));
		select(app, CruiseLineSelectionActivity.class, "celeb", 1);
		Date sails = day(21, 16, 0), docks = day(22, 8, 0);
		pickDate(cruise, R.id.btnDepartureDate, sails, true);
		pickDate(cruise, R.id.btnArrivalDate, docks, true);
		AppRun.tap(cruise.findViewById(R.id.btnSave));

		// Rental cars and cruises show date and time; lodging shows dates only.
		DateFormat dt = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
		// The room, rental confirmation and port are placeholders so one template checks both
		// before and after the edits.
		String legs = "+ Add Flight\nLodging\nHarbor Hotel Check-in: " + date(in) + " Check-out: " + date(out) + " Confirmation #: HH-778 Room: %s\n"
				+ "+ Add Lodging\nRental Cars\nCompact car Pick-up: " + dt.format(pickup) + " Return: " + dt.format(back) + " Confirmation #: %s\n"
				+ "+ Add Rental Car\nCruises\nIsland hopper Line: Celebrity Cruises Port: %s Departs: " + dt.format(sails) + " Returns: " + dt.format(docks)
				+ " Confirmation #: CR-9\n+ Add Cruise\n";
		assertEquals(String.format(legs, "1204", "RC-55", "Miami"), rows(detail, lv));

		// edit each: a tap on the row opens it in its add screen
		tapRow(detail, lv, 2);
		AppRun.type(app.screen(0), R.id.etRoomNumber, "1410");
		AppRun.tap(((Activity) app.screen(0)).findViewById(R.id.btnSave));
		tapRow(detail, lv, 5);
		AppRun.type(app.screen(0), R.id.rentalConfirmationNumber, "RC-56");
		AppRun.tap(((Activity) app.screen(0)).findViewById(R.id.btnSave));
		tapRow(detail, lv, 8);
		AppRun.type(app.screen(0), R.id.cruisePort, "Nassau");
		AppRun.tap(((Activity) app.screen(0)).findViewById(R.id.btnSave));
		assertEquals(String.format(legs, "1410", "RC-56", "Nassau"), rows(detail, lv));

		AppRun.tap(detail.findViewById(R.id.btnEdit));
		// Deleting from the bottom up keeps the lower indices pointing at the same rows.
		for (int i : new int[] { 8, 5, 2 })
			AppRun.tap(row((ListView) detail.findViewById(lv), i).findViewById(R.id.btnDelete));
		assertEquals(ADD_LEGS, rows(detail, lv));
	}

	@Test
	public void currentItineraryTab() {
		AppRun app = AppRun.start();
		String name = newUser();
		Itinerary later = signIn(name).addItinerary("Later trip");
		// A flight 30 days ahead and a rental car without dates: neither covers the current date.
		later.addFlight(77, DatabaseFetcher.fetchAirlineByCode("DL"), DatabaseFetcher.fetchAirportByCode("JFK"),
				DatabaseFetcher.fetchAirportByCode("LAX"), day(30, 9, 0), day(30, 12, 0));
		later.addRentalCar("Compact", "RC-2", null, null);
		AirportLifeLoginManagerFactory.createLoginManager().logOut();

		// signed out: the tab asks to sign in (the system pauses the app while the sign-in screen is up)
		app.tapTab(1);
		// Paused while the sign-in screen is up and resumed after its result, so the tab's screen
		// sees a resume as with the system.
		app.controller.pause();
		AppRun.returnResult(app.stack(1), signInOnScreen(name));
		app.controller.resume();
		AppRun.idle(100);
		assertTrue(app.screen(1) instanceof ItineraryActivity);
		// Signed in, the tab finds no itinerary covering now and says so.
		assertEquals("There are no itineraries for the current date. Please try adding an itinerary, and then return.", ShadowToast.getTextOfLatestToast());

		// a rental car from yesterday to tomorrow: back on the tab, its itinerary opens in its detail
		Itinerary today = AirportLifeLoginManagerFactory.createLoginManager().fetchCurrentUser().addItinerary("Today trip");
		// Yesterday 10:00 to tomorrow 10:00 covers now; the cruise has no dates.
		today.addRentalCar("Midsize", "MS-1", day(-1, 10, 0), day(1, 10, 0));
		today.addCruise("Island hopper", "Celebrity Cruises", "Miami", "CR-9", null, null);
		// Leaving and returning to the tab looks again, and it opens the detail of the itinerary
		// covering now.
		app.tapTab(0);
		app.tapTab(1);
		assertTrue(app.screen(1) instanceof ItineraryDetailActivity);
		assertEquals("Today trip", text(app.screen(1), R.id.tvTitle));

		// shared, the cruise without dates says N/A; back, the tab's list of today's itineraries stays
		AppRun.tap(((Activity) app.screen(1)).findViewById(R.id.btnShare));
		// The started activity's intent carries the share intent under EXTRA_INTENT; the cruise
		// without dates is written as "N/A - N/A".
		Intent shared = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(shared.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Confirmation No: CR-9\nN/A - N/A"));
		app.stack(1).onBackPressed();
		AppRun.idle(100);
		// Back shows the tab's list of itineraries covering now, only "Today trip".
		assertEquals("Today trip\n", rows(app.screen(1), R.id.lvItineraries));
	}

	@Test
	public void currentAirportTab() {
		AppRun app = AppRun.start();
		Itinerary trip = signIn(newUser()).addItinerary("East coast");
		// Two flights, SEA to JFK and JFK to PDX, give the tab three airports to list.
		trip.addFlight(12, DatabaseFetcher.fetchAirlineByCode("AS"), DatabaseFetcher.fetchAirportByCode("SEA"), DatabaseFetcher.fetchAirportByCode("JFK"), day(5, 7, 0), day(5, 15, 0));
		trip.addFlight(13, DatabaseFetcher.fetchAirlineByCode("AS"), DatabaseFetcher.fetchAirportByCode("JFK"), DatabaseFetcher.fetchAirportByCode("PDX"), day(9, 7, 0), day(9, 13, 0));

		// no network: the tab says so
		ConnectivityManager connectivity = (ConnectivityManager) app.main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network is kept so it can be restored after the no-network case.
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		app.tapTab(2);
		assertEquals("No internet connection. Please return once you have a valid network connection.", ShadowToast.getTextOfLatestToast());
		FlightActivity airports = app.screen(2);

		// back with a network and a recent location near PDX: the nearest airport and the flights' airports by distance
		shadowOf(connectivity).setActiveNetworkInfo(network);
		// A network-provider location near PDX, the reference point for the distances.
		AppRun.locate(airports, LocationManager.NETWORK_PROVIDER, 45.60, -122.62);
		app.tapTab(0);
		app.tapTab(2);
		// The nearest airport comes first, then the flights' airports by distance; PDX is listed
		// once though also a flight airport.
		assertEquals("Portland International Airport (PDX) 1 mi\nSeattle-Tacoma International Airport (SEA) 128 mi\n"
				+ "John F. Kennedy International Airport (JFK) 2454 mi\n", rows(airports, R.id.lvAirports));
		// Row 1 is SEA, whose details open on tab 2.
		tapRow(airports, R.id.lvAirports, 1);
		assertTrue(app.screen(2) instanceof AirportDetailsActivity);
		assertEquals("Seattle-Tacoma International Airport - SEA", text(app.screen(2), R.id.tvAirportName));
	}
}
