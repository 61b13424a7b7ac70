package com.calrirex.airportlife.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calrirex.airportlife.AppRun;
import com.calrirex.airportlife.R;
import com.calrirex.airportlife.activities.home.AirlineListActivity;
import com.calrirex.airportlife.activities.home.airline.AirlineDetailsActivity;
import com.calrirex.airportlife.activities.home.airline.AirlineReviewActivity;
import com.calrirex.airportlife.activities.home.airline.PolicyDetailActivity;
import com.calrirex.airportlife.activities.login.LoginActivity;
import com.calrirex.airportlife.data.AirportLifeLoginManagerFactory;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Airline info, airport info and the airport wall, run from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class AirlineAirportJobsTest {

	/** Taps row i of a screen's list. */
	static void tapRow(Activity screen, int listId, int i) {
		ListView lv = (ListView) screen.findViewById(listId);
		lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, lv.getAdapter().getItemId(i));
		AppRun.idle(100);
	}

	/** The texts of a list's rows, one line each */
	static String rows(Activity screen, int listId) {
		ListView lv = (ListView) screen.findViewById(listId);
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			out.append(texts(lv.getAdapter().getView(i, null, lv))).append('\n');
		return out.toString();
	}

	static String texts(View v) {
		if (v instanceof TextView) return ((TextView) v).getText() + " ";
		StringBuilder out = new StringBuilder();
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				out.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
		return out.toString();
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void airlineInfo() {
		AppRun app = AppRun.start();
		tapRow(app.screen(0), R.id.lvHomeItems, 1);
		AirlineListActivity list = app.screen(0);
		assertEquals("A \nAlaska Airlines AS \nAmerican Airlines AA \nD \nDelta Air Lines DL \nU \nUnited Airlines UA \n", rows(list, R.id.lvListView));
		AppRun.type(list, R.id.etSearch, "xyz");
		assertEquals("", rows(list, R.id.lvListView));
		AppRun.type(list, R.id.etSearch, "ua");
		assertEquals("U \nUnited Airlines UA \n", rows(list, R.id.lvListView));
		AppRun.type(list, R.id.etSearch, "delta");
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
		AppRun.open(LoginActivity.class).finish();
		String user = "al" + System.nanoTime();
		AirportLifeLoginManagerFactory.createLoginManager().register(user, user + "@example.com", "pass123");
		AppRun.tap(details.findViewById(R.id.btnReview));
		AirlineReviewActivity review = AppRun.open(AirlineReviewActivity.class);
		AppRun.tap(review.findViewById(R.id.star4));
		AppRun.type(review, R.id.etFeedback, "Friendly crew");
		AppRun.tap(review.findViewById(R.id.btnSave));
		assertTrue(review.isFinishing());
		review = AppRun.open(AirlineReviewActivity.class);
		assertTrue(rows(review, R.id.lvReviews).contains("Friendly crew"));
	}
}
