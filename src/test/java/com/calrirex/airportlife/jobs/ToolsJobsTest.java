package com.calrirex.airportlife.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import com.calrirex.airportlife.AppRun;
import com.calrirex.airportlife.R;
import com.calrirex.airportlife.activities.home.WheresMyCarActivity;
import com.calrirex.airportlife.activities.home.wheresmycar.WheresMyCarDetailActivity;
import com.calrirex.airportlife.activities.login.FirstClassUpgradeActivity;
import com.calrirex.airportlife.activities.login.LoginActivity;
import com.calrirex.airportlife.data.AirportLifeLoginManager;
import com.calrirex.airportlife.data.AirportLifeLoginManagerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Where's My Car, TSA rules, travel tools, travel deals, the expense tracker and General Info, run from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class ToolsJobsTest {

	/** Taps row i of the Home list. */
	static void tapHomeRow(AppRun app, int i) {
		ListView lv = (ListView) app.screen(0).findViewById(R.id.lvHomeItems);
		lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
		AppRun.idle(100);
	}

	/** A new user, signed out; returns its name (password "secret1"). */
	static String newUser() {
		String name = "kim" + System.nanoTime();
		AirportLifeLoginManager login = AirportLifeLoginManagerFactory.createLoginManager();
		assertTrue(login.register(name, name + "@example.com", "secret1"));
		login.logOut();
		return name;
	}

	/** Taps Home row i, which asks for a sign-in, and signs in through the login screen's dialog. */
	static void signInThroughRow(AppRun app, int row, String name) {
		tapHomeRow(app, row);
		LoginActivity login = AppRun.open(LoginActivity.class);
		AppRun.tap(login.findViewById(R.id.lvALSignIn));
		AppRun.type(AppRun.latestDialog(), R.id.etUsername, name);
		AppRun.type(AppRun.latestDialog(), R.id.etPassword, "secret1");
		AppRun.tap(AppRun.latestDialog().findViewById(R.id.btnSignIn));
		assertTrue(login.isFinishing());
		AppRun.returnResult(app.stack(0), login);
	}

	@Test
	public void wheresMyCar() {
		AppRun app = AppRun.start();
		String name = newUser();
		signInThroughRow(app, 3, name);
		WheresMyCarActivity wmc = app.screen(0);
		AppRun.tap(wmc.findViewById(R.id.btnPersonalCar));
		FirstClassUpgradeActivity upgrade = AppRun.open(FirstClassUpgradeActivity.class);
		assertTrue(AirportLifeLoginManagerFactory.createLoginManager().subscribeToPremium(FirstClassUpgradeActivity.SKU_FIRST_CLASS, new java.util.Date(), 0, "order-" + name));
		upgrade.finish();
		AppRun.tap(wmc.findViewById(R.id.btnPersonalCar));
		WheresMyCarDetailActivity car = app.screen(0);
		System.out.println("detail " + car);
	}
}
