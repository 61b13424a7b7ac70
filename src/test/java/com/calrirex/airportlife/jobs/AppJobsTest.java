/*
 * Drives the whole app through AppRun under Robolectric and checks what a user sees: tab icons and
 * back navigation, the data files the first start writes and the skipped daily sync, registration,
 * sign-in and forgotten passwords, account changes, First Class billing, GCM push messages,
 * interstitial ad requests with their Flurry log events, and queued crash reports. Each test
 * starts the app with AppRun.start(), then taps, types and hands activity results back to a tab's
 * stack in the order the system would. Account state lives behind the login manager and the
 * server, and it outlasts a single start. Tests therefore make unique user names from the
 * nanosecond clock rather than reusing fixed ones.
 */
package com.calrirex.airportlife.jobs;

import static com.calrirex.airportlife.AppRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.calrirex.airportlife.AppRun;
import com.calrirex.airportlife.GCMIntentService;
import com.calrirex.airportlife.R;
import com.calrirex.airportlife.activities.HomeActivity;
import com.calrirex.airportlife.activities.InfoActivity;
import com.calrirex.airportlife.activities.MainActivity;
import com.calrirex.airportlife.activities.NotificationActivity;
import com.calrirex.airportlife.activities.home.ExpenseTrackerActivity;
import com.calrirex.airportlife.activities.home.ItineraryListActivity;
import com.calrirex.airportlife.activities.home.TravelDealsActivity;
import com.calrirex.airportlife.activities.home.WheresMyCarActivity;
import com.calrirex.airportlife.activities.home.itinerary.ItineraryDetailActivity;
import com.calrirex.airportlife.activities.info.AccountInformationActivity;
import com.calrirex.airportlife.activities.login.FirstClassUpgradeActivity;
import com.calrirex.airportlife.activities.login.ForgotPasswordActivity;
import com.calrirex.airportlife.activities.login.LoginActivity;
import com.calrirex.airportlife.activities.login.RegisterActivity;
import com.calrirex.airportlife.data.AirportLifeLoginManager;
import com.calrirex.airportlife.data.AirportLifeLoginManagerFactory;
import com.calrirex.airportlife.data.DatabaseFetcher;
import com.calrirex.airportlife.data.Itinerary;
import com.calrirex.airportlife.iab.IabHelper;
import com.calrirex.airportlife.iab.Purchase;
import com.onelouder.adlib.AdInterstitial;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Start, start-up data, account, First Class, notifications, ads and crash reports, run from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

	/**
	 * Each call asks the factory for a manager; the tests rely on it seeing the same current user
	 * the app's screens set, e.g. fetchCurrentUser() right after the register form closes.
	 */
	static AirportLifeLoginManager manager() {
		return AirportLifeLoginManagerFactory.createLoginManager();
	}

	/** A new account made through the login manager (signed in, remembered); returns its name */
	static String newUser() {
		// "u" plus the nanosecond clock in base 36, e.g. nanoTime 1000000 gives "ulfls", so
		// repeated calls get names not yet registered as long as the clock has moved.
		String name = "u" + Long.toString(System.nanoTime(), 36);
		// The e-mail is derived from the name, and the password "secret1" is what later sign-ins
		// in these tests use.
		assertTrue(manager().register(name, name + "@example.com", "secret1"));
		return name;
	}

	/** What the stand-in server holds for a user */
	static JSONObject serverUser(String name) throws Exception {
		// The class is loaded through the system class loader and called reflectively; user(name)
		// returns the stored record as a JSON string, parsed here so tests can read fields like
		// device_token and purchase_list.
		Class<?> server = ClassLoader.getSystemClassLoader().loadClass("com.calrirex.standin.StandInServer");
		return new JSONObject((String) server.getMethod("user", String.class).invoke(null, name));
	}

	static int icon(AppRun app, int tab) {
		// The tab widget's child at that index holds the R.id.tabIcon image; its shadow reports
		// the drawable resource it was created from, so callers compare resource ids such as
		// tab_icon_home_selected.
		ImageView iv = (ImageView) app.tabHost().getTabWidget().getChildAt(tab).findViewById(R.id.tabIcon);
		return shadowOf(iv.getDrawable()).getCreatedFromResId();
	}

	/** Taps Home's item i that needs sign-in and opens the sign-in screen it starts */
	static LoginActivity guarded(AppRun app, int i) {
		// Switching to tab 0 first puts the Home screen on top, so the row tapped is Home's; in
		// these tests row 0 leads to the itinerary list, row 3 to Where's My Car and row 6 to the
		// Expense Tracker.
		app.tapTab(0);
		AppRun.tapRow(app.screen(0), R.id.lvHomeItems, i);
		return AppRun.open(LoginActivity.class);
	}

	/** The system's part: a service the app started (GCM's intents to GCMIntentService) runs it */
	static void runService(Intent intent) throws Exception {
		// Flags 0 and start id 1 are passed to onStartCommand; get() returns the created service
		// so its worker looper can be reached.
		Service service = Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1).get();
		// The work runs on the service's own looper, read from its private field and idled so the
		// intent is handled before returning; AppRun.idle(100) then lets the main thread run what
		// the handling posted.
		Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
		shadowOf(looper).idle();
		AppRun.idle(100);
	}

	@Test
	public void start() {
		// A fresh start opens on tab 0 with Home as its screen and the home icon in its selected
		// form.
		AppRun app = AppRun.start();
		assertEquals(0, app.tabHost().getCurrentTab());
		assertTrue(app.screen(0) instanceof HomeActivity);
		assertEquals(R.drawable.tab_icon_home_selected, icon(app, 0));

		app.tapTab(3);
		assertTrue(app.screen(3) instanceof InfoActivity);
		assertEquals(R.drawable.tab_icon_info_selected, icon(app, 3));
		// Only the current tab shows a selected icon; Home's goes back to the plain drawable once
		// tab 3 is chosen.
		assertEquals(R.drawable.tab_icon_home, icon(app, 0));

		// a tab tapped again returns its stack to its first screen
		app.tapTab(0);
		// Travel Tools pushes a second screen onto tab 0's stack, so the re-tap below has
		// something to pop.
		AppRun.tap(app.screen(0).findViewById(R.id.btnTravelTools));
		assertEquals(2, app.stack(0).size());
		app.tapTab(0);
		assertEquals(1, app.stack(0).size());

		// back at a first screen: the previous tab, then (none left) the exit question
		app.main.onBackPressed();
		// Tabs visited were 0, 3, 0, so the first back goes to 3, the next returns to 0, and the
		// third, with no earlier tab left, raises the exit dialog while tab 0 stays current.
		assertEquals(3, app.tabHost().getCurrentTab());
		app.main.onBackPressed();
		app.main.onBackPressed();
		assertEquals(0, app.tabHost().getCurrentTab());
		ShadowAlertDialog exit = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Are you sure you want to exit?", exit.getTitle().toString());
		// The positive button of that dialog finishes the main activity.
		AppRun.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE));
		assertTrue(app.main.isFinishing());
	}

	@Test
	public void startUpData() throws Exception {
		AppRun app = AppRun.start();
		// The first start has already written the database file into the app's private files.
		assertTrue(app.main.getFileStreamPath("data.sqlite.hack.jet").exists());
		// a first run on a platform that lets no app share its files with others
		app.main.getApplicationInfo().targetSdkVersion = 24;
		// Deleting the file and calling initDatabase again checks it is written anew under target
		// SDK 24.
		app.main.deleteFile("cruiselines.txt");
		DatabaseFetcher.initDatabase(app.main);
		assertTrue(app.main.getFileStreamPath("cruiselines.txt").exists());
		// Cached lists are dropped so the two fetches below read the data again and must find
		// airports and airlines.
		DatabaseFetcher.invalidateCaches();
		assertFalse(DatabaseFetcher.fetchAirports().isEmpty());
		assertFalse(DatabaseFetcher.fetchAirlines().isEmpty());
		// The deals feed is read as UTF-8 and must hold at least one deal_title element.
		String deals = new String(Files.readAllBytes(app.main.getFileStreamPath("deals.xml").toPath()), "UTF-8");
		assertTrue(deals.contains("<deal_title>"));

		// a start within a day does not synchronise again
		SharedPreferences prefs = app.main.getSharedPreferences("AirportLifeServiceImpl", Context.MODE_PRIVATE);
		// 23 hours before now, 23 * 3600 * 1000 = 82,800,000 ms, which fits in an int; formatted
		// as MM-dd-yyyy HH:mm:ss, the form the test stores under lastUpdate.
		String earlier = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss").format(new Date(System.currentTimeMillis() - 23 * 3600 * 1000));
		prefs.edit().putString("lastUpdate", earlier).commit();
		AppRun.start();
		// The stored value is unchanged after a second start, so no synchronisation replaced
		// lastUpdate.
		assertEquals(earlier, prefs.getString("lastUpdate", null));
	}

	@Test
	public void register() {
		AppRun app = AppRun.start();
		// Row 0 needs sign-in; after registering, the result chain ends on the itinerary list it
		// leads to.
		LoginActivity login = guarded(app, 0);
		AppRun.tap(login.findViewById(R.id.lvALRegister));
		RegisterActivity form = AppRun.open(RegisterActivity.class);
		String name = "r" + Long.toString(System.nanoTime(), 36);
		AppRun.type(form, R.id.txtUsername, name);
		AppRun.type(form, R.id.txtEmail, name + "@example.com");
		AppRun.type(form, R.id.txtPassword, "secret1");
		// A confirmation differing from the password gives the mismatch toast and the form stays
		// open.
		AppRun.type(form, R.id.txtConfirmPassword, "secret2");
		AppRun.tap(form.findViewById(R.id.btnOk));
		assertEquals("Passwords do not match", ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());

		AppRun.type(form, R.id.txtConfirmPassword, "secret1");
		AppRun.tap(form.findViewById(R.id.btnOk));
		assertTrue(form.isFinishing());
		assertEquals(name, manager().fetchCurrentUser().getUsername());
		// The form's result goes to the sign-in screen, which finishes; its result goes to Home's
		// stack, which then opens the item first tapped.
		AppRun.returnResult(login, form);
		assertTrue(login.isFinishing());
		AppRun.returnResult(app.stack(0), login);
		assertTrue(app.screen(0) instanceof ItineraryListActivity);
	}

	@Test
	public void signIn() throws Exception {
		AppRun app = AppRun.start();
		String name = newUser();
		// Logged out so the guarded row shows the sign-in screen instead of passing straight
		// through.
		manager().logOut();

		// a wrong password, then the forgotten password asked for
		LoginActivity login = guarded(app, 3);
		AppRun.tap(login.findViewById(R.id.lvALSignIn));
		Dialog dialog = AppRun.latestDialog();
		AppRun.type(dialog, R.id.etUsername, name);
		AppRun.type(dialog, R.id.etPassword, "secret9");
		// A wrong password shows the failure toast and leaves the sign-in screen open.
		AppRun.tap(dialog.findViewById(R.id.btnSignIn));
		assertEquals("Failed to log-in. Check your username & password, then try again.", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());

		AppRun.tap(login.findViewById(R.id.lvALSignIn));
		AppRun.tap(AppRun.latestDialog().findViewById(R.id.btnForgotPassword));
		ForgotPasswordActivity forgot = AppRun.open(ForgotPasswordActivity.class);
		// An unknown address gives the failure string with the server's reason appended; a
		// registered one sends and closes the screen.
		AppRun.type(forgot, R.id.etEmail, "nobody@example.com");
		AppRun.tap(forgot.findViewById(R.id.btnSend));
		assertEquals(forgot.getString(R.string.forgot_password_failed) + " No account with this e-mail", ShadowToast.getTextOfLatestToast());
		AppRun.type(forgot, R.id.etEmail, name + "@example.com");
		AppRun.tap(forgot.findViewById(R.id.btnSend));
		assertEquals(forgot.getString(R.string.forgot_password_sent), ShadowToast.getTextOfLatestToast());
		assertTrue(forgot.isFinishing());

		// the right password, remembered
		AppRun.tap(login.findViewById(R.id.lvALSignIn));
		dialog = AppRun.latestDialog();
		AppRun.type(dialog, R.id.etUsername, name);
		AppRun.type(dialog, R.id.etPassword, "secret1");
		((CheckBox) dialog.findViewById(R.id.cbRemember)).setChecked(true);
		AppRun.tap(dialog.findViewById(R.id.btnSignIn));
		assertTrue(login.isFinishing());
		// The sign-in result reaches Home's stack, which opens row 3's screen.
		AppRun.returnResult(app.stack(0), login);
		assertTrue(app.screen(0) instanceof WheresMyCarActivity);

		// the next start signs in again without the dialog
		app = AppRun.start();
		assertEquals(name, manager().fetchCurrentUser().getUsername());
		// Already signed in, the guarded row's sign-in screen finishes at once.
		assertTrue(guarded(app, 3).isFinishing());

		// Facebook: the stand-in's account
		manager().logOut();
		login = guarded(app, 3);
		// The Facebook button signs in and closes the screen with an account whose name starts
		// with "facebook".
		AppRun.tap(login.findViewById(R.id.btnFBSignIn));
		assertTrue(login.isFinishing());
		assertTrue(manager().fetchCurrentUser().getUsername().startsWith("facebook"));
	}

	@Test
	public void accountInformation() throws Exception {
		AppRun app = AppRun.start();
		String name = newUser();
		app.tapTab(3);
		// Account info goes through the sign-in screen, which finishes straight away for a
		// signed-in user; its result then opens the account screen on tab 3.
		AppRun.tap(app.screen(3).findViewById(R.id.btnAcctInfo));
		LoginActivity login = AppRun.open(LoginActivity.class);
		assertTrue(login.isFinishing());
		AppRun.returnResult(app.stack(3), login);
		AccountInformationActivity account = app.screen(3);
		assertEquals(name, text(account, R.id.tvUsername));
		assertEquals(name + "@example.com", text(account, R.id.tvEmail));
		// A new account shows the not-subscribed text.
		assertEquals(account.getString(R.string.account_info_not_subscribed), text(account, R.id.tvSubscription));

		AppRun.type(account, R.id.etOldPassword, "secret1");
		AppRun.type(account, R.id.etNewPassword, "secret2");
		AppRun.type(account, R.id.etConfirmPassword, "secret3");
		AppRun.tap(account.findViewById(R.id.btnChangePassword));
		assertEquals("Passwords do not match", ShadowToast.getTextOfLatestToast());
		AppRun.type(account, R.id.etConfirmPassword, "secret2");
		AppRun.tap(account.findViewById(R.id.btnChangePassword));
		assertEquals(account.getString(R.string.account_info_password_changed), ShadowToast.getTextOfLatestToast());
		// After the change, only the new password signs in.
		assertFalse(manager().loginUser(name, "secret1", false));
		assertTrue(manager().loginUser(name, "secret2", false));

		// Logging out pops tab 3 back to its first screen, and the guarded Home row shows the
		// sign-in screen again.
		AppRun.tap(account.findViewById(R.id.btnLogOut));
		assertFalse(manager().isLoggedIn());
		assertEquals(1, app.stack(3).size());
		assertFalse(guarded(app, 0).isFinishing());
	}

	@Test
	public void firstClassUpgrade() throws Exception {
		AppRun app = AppRun.start();
		AppRun.tap(app.screen(0).findViewById(R.id.btnUpgrade1stClass));
		FirstClassUpgradeActivity upgrade = AppRun.open(FirstClassUpgradeActivity.class);
		AppRun.tap(upgrade.findViewById(R.id.btnSubscribe));
		// Without a signed-in user the subscribe button only reports that sign-in is needed.
		assertEquals(upgrade.getString(R.string.first_class_sign_in), text(upgrade, R.id.tvStatus));

		// signed in: billing answers unpaid, and the screen says so
		String name = newUser();
		// Signed in, billing reports the item unpaid; the status starts with the failure string
		// and the user stays unsubscribed.
		AppRun.tap(upgrade.findViewById(R.id.btnSubscribe));
		assertTrue(text(upgrade, R.id.tvStatus).startsWith(upgrade.getString(R.string.first_class_purchase_failed)));
		assertFalse(manager().fetchCurrentUser().isSubscribed());

		// Where's My Car and the Expense Tracker offer it to a user without First Class
		AppRun.returnResult(app.stack(0), guarded(app, 3));
		AppRun.tap(app.screen(0).findViewById(R.id.btnPersonalCar));
		AppRun.open(FirstClassUpgradeActivity.class);
		AppRun.returnResult(app.stack(0), guarded(app, 6));
		assertTrue(app.screen(0) instanceof ExpenseTrackerActivity);
		AppRun.open(FirstClassUpgradeActivity.class);

		// the next start sends the purchases billing knows of (one the test hands to the stand-in)
		String order = "order-" + System.nanoTime();
		// A purchase record with an order id unique to this run, the First Class product,
		// purchaseTime 0, purchaseState 0 and an empty signature.
		IabHelper.addTestPurchase(new Purchase(IabHelper.ITEM_TYPE_SUBS, "{\"orderId\":\"" + order + "\",\"productId\":\""
				+ FirstClassUpgradeActivity.SKU_FIRST_CLASS + "\",\"purchaseTime\":0,\"purchaseState\":0}", ""));
		// Cleared in finally so the added purchase cannot reach another start, even if this one
		// throws.
		try {
			AppRun.start();
		} finally {
			IabHelper.clearTestPurchases();
		}
		// The server's purchase list has the order, but the local user is still not subscribed.
		assertTrue(serverUser(name).getJSONObject("purchase_list").toString().contains(order));
		assertFalse(manager().fetchCurrentUser().isSubscribed());
	}

	@Test
	public void notifications() throws Exception {
		AppRun app = AppRun.start();
		String name = newUser();
		// GCM answers the start's registration: the id goes with the next sign-in
		Application context = RuntimeEnvironment.getApplication();
		// The start's GCM registration is the next service it started, addressed to
		// GCMIntentService.
		Intent registration = shadowOf(context).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), registration.getComponent().getClassName());
		runService(registration);
		assertTrue(manager().loginUser(name, "secret1", false));
		// The next sign-in sends the registration_id from that intent as the user's device_token.
		assertEquals(registration.getStringExtra("registration_id"), serverUser(name).getString("device_token"));

		// a pushed message about the user's itinerary
		Itinerary itinerary = manager().fetchCurrentUser().addItinerary("Trip to Portland");
		runService(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Your flight is boarding")
				.putExtra("itinerary_id", String.valueOf(itinerary.getId())));
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The first posted notification's content intent is delivered to the running main activity
		// through pause, newIntent and resume.
		Intent opened = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
		app.controller.pause().newIntent(opened).resume();
		AppRun.idle(100);
		// The push text shows in an alert, and tab 0 opens the detail of the itinerary whose id
		// came in the push.
		assertEquals("Your flight is boarding", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ItineraryDetailActivity detail = app.screen(0);
		assertEquals(itinerary.getId(), detail.getIntent().getIntExtra("itinerary_id", -1));

		// a plain push opens NotificationActivity with its text; a newer one finishes it
		NotificationActivity[] notes = new NotificationActivity[2];
		// Each plain push is opened through its notification; the second NotificationActivity
		// finishes the first, while the second closes only on Done.
		for (int i = 0; i < 2; i++) {
			runService(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Gate changed " + i));
			shadowOf(notifications).getAllNotifications().get(0).contentIntent.send();
			notes[i] = AppRun.open(NotificationActivity.class);
			assertEquals("Gate changed " + i, text(notes[i], R.id.tvNotificationText));
		}
		assertTrue(notes[0].isFinishing());
		AppRun.tap(notes[1].findViewById(R.id.btnDone));
		assertTrue(notes[1].isFinishing());

		// started again without the splash, the itinerary still in its intent: its detail opens once
		Bundle info = new Bundle();
		info.putInt("itinerary_id", itinerary.getId());
		// The log is cleared so only this launch's Flurry events are counted below.
		ShadowLog.clear();
		Robolectric.buildActivity(MainActivity.class, new Intent(context, MainActivity.class).putExtra(MainActivity.NO_SPLASH_EXTRA, true)
				.putExtra("flight_info", info)).setup();
		AppRun.idle(100);
		int shown = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent"))
			if (item.msg.equals("Event: Displaying: ItineraryDetailActivity")) shown++;
		// Exactly one "Displaying" event shows the detail opened once from the launch intent, not
		// again.
		assertEquals(1, shown);
	}

	@Test
	public void adsAndAnalytics() throws Exception {
		// The request list is static and kept between tests, so it is emptied before counting.
		AdInterstitial.requests.clear();
		AppRun app = AppRun.start();
		// Starting, switching to Info and opening Travel Deals each add at least one ad request.
		int home = AdInterstitial.requests.size();
		assertTrue(home > 0);
		app.tapTab(3);
		int info = AdInterstitial.requests.size();
		assertTrue(info > home);
		app.tapTab(0);
		AppRun.tap(app.screen(0).findViewById(R.id.btnTravelDeals));
		assertTrue(app.screen(0) instanceof TravelDealsActivity);
		assertTrue(AdInterstitial.requests.size() > info);

		// none for a subscriber
		newUser();
		// A premium subscription with the First Class SKU, now as its date, 0 and a unique order
		// id.
		assertTrue(manager().subscribeToPremium(FirstClassUpgradeActivity.SKU_FIRST_CLASS, new Date(), 0, "order-" + System.nanoTime()));
		// After clearing, the same tab switches and Travel Deals make no ad requests for the
		// subscriber.
		AdInterstitial.requests.clear();
		app.tapTab(3);
		app.tapTab(0);
		AppRun.tap(app.screen(0).findViewById(R.id.btnTravelDeals));
		assertEquals(0, AdInterstitial.requests.size());

		// All Flurry log messages are joined one per line; the trailing newline in each check
		// matches a whole message, not a longer one it begins.
		StringBuilder events = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent"))
			events.append(item.msg).append('\n');
		assertTrue(events.toString().contains("Event: Displaying: InfoActivity\n"));
		assertTrue(events.toString().contains("Event: travel_deals_clicked\n"));
		assertTrue(events.toString().contains("Event: Closing: TravelDealsActivity\n"));
	}

	@Test
	public void crashReports() throws Exception {
		AppRun.start();
		// the system grants the manifest's network-state permission; no network for Parse to send on
		Application context = RuntimeEnvironment.getApplication();
		shadowOf(context).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// a ServiceException: a sign-in the service refuses
		assertFalse(manager().loginUser("nobody" + System.nanoTime(), "secret1", false));
		// Parse keeps unsent commands as files in this directory while the network is absent.
		File queue = new File(context.getDir("Parse", Context.MODE_PRIVATE), "CommandCache");
		String queued = "";
		// Polls up to 100 times, 50 ms apart, about 5 seconds in all, until a file appears; only
		// the first file listed is read.
		for (int i = 0; i < 100 && queued.isEmpty(); i++) {
			Thread.sleep(50);
			File[] files = queue.listFiles();
			if (files != null && files.length > 0)
				queued = new String(Files.readAllBytes(files[0].toPath()), "UTF-8");
		}
		// The queued text is the failure message, so a failing run shows what was queued.
		assertTrue(queued, queued.contains("ACRA"));
		assertTrue(queued, queued.contains("STACK_TRACE"));
	}
}
