/*
 * Drives the app's screens from its start, as a user would, for airline info, airport info and the
 * airport wall, using AppRun to tap, type, idle and reach screens. The helpers rebuild list rows
 * from each adapter and flatten their visible texts into one line per row, so a whole list can be
 * compared with a single string. The stars helpers count lit rating stars by the drawable resource
 * each star was made from. Each test that rates or posts first registers its own nanoTime-named
 * account, and AppRun's back, pause and resume calls move between screens so that refreshed values
 * can be checked.
 */
package com.calrirex.airportlife.jobs;

import static com.calrirex.airportlife.AppRun.newUser;
import static com.calrirex.airportlife.AppRun.tapRow;
import static com.calrirex.airportlife.AppRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calrirex.airportlife.AppRun;
import com.calrirex.airportlife.R;
import com.calrirex.airportlife.activities.home.AirlineListActivity;
import com.calrirex.airportlife.activities.home.AirportListActivity;
import com.calrirex.airportlife.activities.home.AirportWallActivity;
import com.calrirex.airportlife.activities.home.airport.AirportDetailsActivity;
import com.calrirex.airportlife.activities.home.airport.AirportReviewActivity;
import com.calrirex.airportlife.activities.home.airport.TenantReviewActivity;
import com.calrirex.airportlife.activities.home.airport.ViewMapActivity;
import com.calrirex.airportlife.activities.home.airport.ViewTenantsActivity;
import com.calrirex.airportlife.activities.home.airport.WeatherDetailActivity;
import com.calrirex.airportlife.activities.home.airportwall.AirportWallDetailActivity;
import com.calrirex.airportlife.activities.home.airportwall.AirportWallPostDetailActivity;
import com.calrirex.airportlife.activities.home.airline.AirlineDetailsActivity;
import com.calrirex.airportlife.activities.home.airline.AirlineReviewActivity;
import com.calrirex.airportlife.activities.home.airline.PolicyDetailActivity;
import com.calrirex.airportlife.activities.login.LoginActivity;
import com.calrirex.airportlife.data.AirportLifeLoginManagerFactory;

import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Airline info, airport info and the airport wall, run from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class AirlineAirportJobsTest {

	/** Row i of a screen's list */
	static View cell(Activity screen, int listId, int i) {
		// Asks the adapter for a new view with no convertView, so rows that are off screen or not
		// yet laid out can be read too.
		ListView lv = (ListView) screen.findViewById(listId);
		return lv.getAdapter().getView(i, null, lv);
	}

	/** The shown texts of a list's rows, one line each */
	static String rows(Activity screen, int listId) {
		StringBuilder out = new StringBuilder();
		// Loops over every adapter position, letter section headers included, so "A " counts as a
		// row of its own.
		for (int i = 0; i < ((ListView) screen.findViewById(listId)).getCount(); i++)
			out.append(texts(cell(screen, listId, i))).append('\n');
		return out.toString();
	}

	/**
	 * Walks the tree depth first; a view that is not VISIBLE adds nothing, and each TextView,
	 * buttons included, adds its text plus a space, so a row with "Alaska Airlines" and "AS" gives
	 * "Alaska Airlines AS ".
	 */
	static String texts(View v) {
		// Only the view's own visibility is checked here, but a hidden parent returns before its
		// children are visited.
		if (v.getVisibility() != View.VISIBLE) return "";
		if (v instanceof TextView) return ((TextView) v).getText() + " ";
		StringBuilder out = new StringBuilder();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			out.append(texts(((ViewGroup) v).getChildAt(i)));
		return out.toString();
	}

	/** How many of a screen's five stars are lit */
	static int stars(Activity screen) {
		return stars(screen.getWindow().getDecorView());
	}

	static int stars(View screen) {
		int lit = 0;
		for (int id : new int[] { R.id.star1, R.id.star2, R.id.star3, R.id.star4, R.id.star5 })
			if (shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId() == R.drawable.star_rating_enabled) lit++;
		return lit;
	}

	@Test
	public void airlineInfo() {
		AppRun app = AppRun.start();
		// Row 1 of the home list opens the airline list.
		tapRow(app.screen(0), R.id.lvHomeItems, 1);
		AirlineListActivity list = app.screen(0);
		// Airlines are listed under first-letter headers, one header for each letter that has a
		// match.
		assertEquals("A \nAlaska Airlines AS \nAmerican Airlines AA \nD \nDelta Air Lines DL \nU \nUnited Airlines UA \n", rows(list, R.id.lvListView));
		AppRun.type(list, R.id.etSearch, "xyz");
		// With no match, the headers disappear as well.
		assertEquals("", rows(list, R.id.lvListView));
		AppRun.type(list, R.id.etSearch, "ua");
		// "ua" appears in no airline's name, so the search also matches the code, ignoring case.
		assertEquals("U \nUnited Airlines UA \n", rows(list, R.id.lvListView));
		AppRun.type(list, R.id.etSearch, "delta");
		// Index 1 because index 0 is the "D" header.
		tapRow(list, R.id.lvListView, 1);

		AirlineDetailsActivity details = app.screen(0);
		assertEquals("Delta Air Lines", text(details, R.id.tvTitle));
		assertEquals("1-800-555-0301 1-800-555-0304 http://www.delta.example", text(details, R.id.tvReservationPhone) + " "
				+ text(details, R.id.tvCustomerPhone) + " " + text(details, R.id.tvWebsiteURL));
		tapRow(details, R.id.lvAirlinePolicies, 4);
		PolicyDetailActivity policy = app.screen(0);
		assertEquals("Checked Bags", text(policy, R.id.tvTitle));
		assertEquals("Checked bag fees depend on the route.", text(policy, R.id.tvPolicyDetails).trim());
		AppRun.tap(policy.findViewById(R.id.btnPolicyWebsite));
		assertEquals("http://www.delta.example/policies/checked-bags",
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
		app.stack(0).onBackPressed();

		// rating without an account opens the sign-in screen
		AppRun.tap(details.findViewById(R.id.btnReview));
		// Rating without an account leads to the sign-in screen, which is closed here without
		// signing in.
		AppRun.open(LoginActivity.class).finish();
		String user = "al" + System.nanoTime();
		// Registering signs the new account in, so the next tap on Review opens the review screen
		// instead.
		AirportLifeLoginManagerFactory.createLoginManager().register(user, user + "@example.com", "pass123");
		AppRun.tap(details.findViewById(R.id.btnReview));
		AirlineReviewActivity review = AppRun.open(AirlineReviewActivity.class);
		AppRun.tap(review.findViewById(R.id.star4));
		AppRun.type(review, R.id.etFeedback, "Friendly crew");
		AppRun.tap(review.findViewById(R.id.btnSave));
		assertTrue(review.isFinishing());
		// Pausing and resuming the details screen makes it read the rating again.
		app.controller.pause().resume(); // the details screen shows again with the new rating
		AppRun.idle(100);
		// Four stars lit, matching the fourth star tapped on the review screen.
		assertEquals(4, stars(details));
		AppRun.tap(details.findViewById(R.id.btnReview));
		review = AppRun.open(AirlineReviewActivity.class);
		assertTrue(rows(review, R.id.lvReviews).contains("Friendly crew"));
	}

	@Test
	public void airportInfo() {
		AppRun app = AppRun.start();
		tapRow(app.screen(0), R.id.lvHomeItems, 2);
		AirportListActivity list = app.screen(0);
		assertEquals("J \nJohn F. Kennedy International Airport JFK \nL \nLos Angeles International Airport LAX \nS \n"
				+ "San Francisco International Airport SFO \nSeattle-Tacoma International Airport SEA \n", rows(list, R.id.lvListView));
		AppRun.type(list, R.id.etSearch, "zzz");
		assertEquals("", rows(list, R.id.lvListView));
		// "new york" is in neither JFK's name nor its code, so the airport search also covers its
		// location.
		AppRun.type(list, R.id.etSearch, "new york");
		assertEquals("J \nJohn F. Kennedy International Airport JFK \n", rows(list, R.id.lvListView));
		AppRun.type(list, R.id.etSearch, "sfo");
		// Index 1, after the "S" header.
		tapRow(list, R.id.lvListView, 1);

		AirportDetailsActivity details = app.screen(0);
		assertEquals("San Francisco International Airport - SFO / San Francisco, CA, US / http://sfo.airport.example",
				text(details, R.id.tvAirportName) + " / " + text(details, R.id.tvAirportLocation) + " / " + text(details, R.id.tvWebsiteValue));
		// The first row is the airport's own map; then come its terminals.
		assertEquals("Airport \nInternational Terminal \nTerminal 2 \n", rows(details, R.id.lvMapsAndTenants));

		AppRun.tap(details.findViewById(R.id.btnWeather));
		WeatherDetailActivity weather = app.screen(0);
		assertEquals("Fog", text(weather, R.id.tvForecast));
		// The first forecast shown is for today, labelled with the full US-English weekday name.
		assertTrue(text(weather, R.id.tvDate).startsWith(LocalDate.now().getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.US)));
		assertTrue(((ImageView) weather.findViewById(R.id.ivWeatherIcon)).getDrawable() instanceof BitmapDrawable);
		AppRun.tap(weather.findViewById(R.id.btnEvening));
		assertEquals("Partly cloudy", text(weather, R.id.tvForecast));
		AppRun.tap(weather.findViewById(R.id.btnNextDay));
		// The next day's morning forecast, after the evening one of the first day.
		AppRun.tap(weather.findViewById(R.id.btnMorning));
		assertEquals("Sunny", text(weather, R.id.tvForecast));
		app.stack(0).onBackPressed();

		tapRow(details, R.id.lvMapsAndTenants, 1);
		ViewMapActivity map = app.screen(0);
		// The map file's path appears percent-encoded (%2F for /) at the end of the URL the
		// WebView loads.
		assertTrue(shadowOf((WebView) map.findViewById(R.id.wvMap)).getLastLoadedUrl().endsWith("%2Fupload%2Fmap%2Fsfo_international.pdf"));
		app.stack(0).onBackPressed();

		String user = "ap" + System.nanoTime();
		AirportLifeLoginManagerFactory.createLoginManager().register(user, user + "@example.com", "pass123");
		AppRun.tap(details.findViewById(R.id.btnTenants));
		// After the Tenants button, row 2 of the same list opens that terminal's tenants.
		tapRow(details, R.id.lvMapsAndTenants, 2);
		ViewTenantsActivity tenants = app.screen(0);
		// The Food tab is the one shown first, and this terminal has no food tenants.
		assertEquals("", rows(tenants, R.id.lvTenants)); // the Food tab
		AppRun.tap(tenants.findViewById(R.id.btnShopping));
		assertEquals("Golden Gate Gifts Pre-security Gate D10 Souvenirs and local crafts. Review \n", rows(tenants, R.id.lvTenants));
		AppRun.tap(tenants.findViewById(R.id.btnAll));
		// All shows both tenants, while the Shopping tab showed one.
		assertEquals(2, ((ListView) tenants.findViewById(R.id.lvTenants)).getCount());
		AppRun.tap(cell(tenants, R.id.lvTenants, 0).findViewById(R.id.btnReview));
		TenantReviewActivity tenantReview = app.screen(0);
		AppRun.tap(tenantReview.findViewById(R.id.star5));
		AppRun.type(tenantReview, R.id.etFeedback, "Nice postcards");
		AppRun.tap(tenantReview.findViewById(R.id.btnSave));
		// Saving a tenant review returns to the tenant list rather than opening another screen.
		assertTrue(app.screen(0) instanceof ViewTenantsActivity);
		app.stack(0).onBackPressed();
		tapRow(details, R.id.lvMapsAndTenants, 2);
		tenants = app.screen(0);
		AppRun.tap(tenants.findViewById(R.id.btnAll));
		// The tenant screen is opened again so that the new five-star rating is read afresh.
		assertEquals(5, stars(cell(tenants, R.id.lvTenants, 0)));
		AppRun.tap(cell(tenants, R.id.lvTenants, 0).findViewById(R.id.btnReview));
		assertTrue(rows(app.screen(0), R.id.lvReviews).contains("Nice postcards"));
		app.stack(0).onBackPressed();
		// Two backs: first from the review list, then from the tenant screen, back to the details
		// screen.
		app.stack(0).onBackPressed();

		AppRun.tap(details.findViewById(R.id.btnReview));
		AirportReviewActivity review = AppRun.open(AirportReviewActivity.class);
		AppRun.tap(review.findViewById(R.id.star3));
		AppRun.type(review, R.id.etFeedback, "Clean and quick");
		AppRun.tap(review.findViewById(R.id.btnSave));
		assertTrue(review.isFinishing());
		app.controller.pause().resume();
		AppRun.idle(100);
		// Three stars lit after resume, matching the star3 tap.
		assertEquals(3, stars(details));
		AppRun.tap(details.findViewById(R.id.btnReview));
		assertTrue(rows(AppRun.open(AirportReviewActivity.class), R.id.lvReviews).contains("Clean and quick"));
	}

	@Test
	public void airportWall() {
		AppRun app = AppRun.start();
		String user = newUser();
		// Row 4 of the home list leads to the airport wall, passing through sign-in with the new
		// user.
		app.signInThroughRow(4, user);

		// left before a location comes: it waits no more, and its dialog is gone
		AirportWallActivity wall = app.screen(0);
		app.stack(0).onBackPressed();
		// Leaving removes every location listener the screen registered and closes its waiting
		// dialog.
		assertTrue(shadowOf((LocationManager) wall.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
		assertFalse(AppRun.latestDialog().isShowing());

		// the location arrives after the screen asks for it, a little north of LAX
		app.signInThroughRow(4, null);
		wall = app.screen(0);
		// The list stays empty until a location arrives.
		assertEquals(0, ((ListView) wall.findViewById(R.id.lvListView)).getCount());
		AppRun.locate(wall, LocationManager.NETWORK_PROVIDER, 33.96, -118.41);
		AppRun.idle(100);
		// Airports are sorted by distance from the fix and shown in whole miles: LAX 1 mi, then
		// SFO 336 mi, and so on out to JFK.
		assertEquals("Los Angeles International Airport (LAX) 1 mi \nSan Francisco International Airport (SFO) 336 mi \n"
				+ "Portland International Airport (PDX) 832 mi \nSeattle-Tacoma International Airport (SEA) 952 mi \n"
				+ "John F. Kennedy International Airport (JFK) 2474 mi \n", rows(wall, R.id.lvListView));
		AppRun.type(wall, R.id.etSearch, "new york");
		assertEquals("John F. Kennedy International Airport (JFK) 2474 mi \n", rows(wall, R.id.lvListView));
		AppRun.type(wall, R.id.etSearch, "los");
		// Index 0, since this list has no section headers.
		tapRow(wall, R.id.lvListView, 0);

		AirportWallDetailActivity posts = app.screen(0);
		assertTrue(rows(posts, R.id.lvWallPosts).contains("traveler Security lines at Terminal 1 are short this morning."));
		AppRun.type(posts, R.id.etWallPostText, "  ");
		AppRun.tap(posts.findViewById(R.id.btnPost));
		// A post of only spaces is refused with a toast, so the text is trimmed before it is
		// checked.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Did you forget to type?"));
		AppRun.type(posts, R.id.etWallPostText, "Free charging at gate 40");
		AppRun.tap(posts.findViewById(R.id.btnPost));
		// A successful post empties the input field.
		assertEquals("", text(posts, R.id.etWallPostText));
		String listed = rows(posts, R.id.lvWallPosts);
		// The new post is listed first, prefixed with the poster's username and followed by the
		// older posts.
		assertTrue(listed, listed.startsWith(user + " Free charging at gate 40") && listed.contains("traveler Security lines"));

		// a comment added before the post has loaded waits for it
		ListView wallPosts = (ListView) posts.findViewById(R.id.lvWallPosts);
		wallPosts.performItemClick(AppRun.row(wallPosts, 0), 0, 0);
		AirportWallPostDetailActivity post = app.screen(0);
		AppRun.type(post, R.id.etCommentText, "Thanks, found it");
		AppRun.tap(post.findViewById(R.id.btnAddComment));
		// The field is emptied so that the later tap with no text can check the empty-comment
		// toast.
		AppRun.type(post, R.id.etCommentText, "");
		assertEquals("Free charging at gate 40", text(post, R.id.tvPostContents));
		assertEquals(0, ((ListView) post.findViewById(R.id.lvPostComments)).getCount());
		AppRun.tap(post.findViewById(R.id.btnAddComment));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Did you forget to type?"));
		AppRun.type(post, R.id.etCommentText, "Thanks, found it");
		AppRun.tap(post.findViewById(R.id.btnAddComment));
		assertTrue(rows(post, R.id.lvPostComments).startsWith("Thanks, found it "));
		assertEquals("", text(post, R.id.etCommentText));

		// a location 0.5 km nearer Seattle than Portland: Seattle first
		app.tapTab(0);
		app.signInThroughRow(4, null);
		AppRun.locate(app.screen(0), LocationManager.NETWORK_PROVIDER, 46.5211, -122.4531);
		AppRun.idle(100);
		String nearby = rows(app.screen(0), R.id.lvListView);
		// Seattle is listed first at 64 mi, ahead of Portland, so the sort holds for a difference
		// of 0.5 km.
		assertTrue(nearby, nearby.startsWith("Seattle-Tacoma International Airport (SEA) 64 mi \nPortland"));
	}
}
