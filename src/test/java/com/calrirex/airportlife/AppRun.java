package com.calrirex.airportlife;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.calrirex.airportlife.activities.MainActivity;
import com.calrirex.airportlife.activities.login.LoginActivity;
import com.calrirex.airportlife.data.AirportLifeLoginManager;
import com.calrirex.airportlife.data.AirportLifeLoginManagerFactory;
import com.calrirex.airportlife.data.AirportLifeServiceFactory;
import com.stackoverflow.creativecommons.ActivityStack;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app as MainActivity joins it, driven as a user would: the start with its splash, the tabs,
 * taps on the screens, and the system's part for activities the app starts (built here, their
 * results handed back).
 */
public class AppRun {

	/**
	 * Tab ids in tab order. stack(i) finds a tab's activity by TABS[i] and tapTab(i) by position,
	 * so both must match the tabs MainActivity adds.
	 */
	public static final String[] TABS = { "Home", "Current Itinerary", "Current Airport", "General Info" };

	public final ActivityController<MainActivity> controller;
	public final MainActivity main;

	/**
	 * The splash takes 150 + 2500 + 1000 = 3650 ms, so idling 5000 ms leaves the tabs up with room
	 * to spare.
	 */
	private AppRun(Intent intent) {
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		main = controller.get();
		// the splash: jet after 150 ms, a 2.5 s flight, then 1 s before the tabs
		idle(5000);
	}

	/**
	 * Starts the app as on a device after a cold start: the stand-in service up, background work
	 * run in turn, and the singletons a process would make anew made anew.
	 */
	public static AppRun start() {
		return start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
	}

	public static AppRun start(Intent intent) {
		StandIn.start();
		// AsyncTask work runs at once on the calling thread instead of on a pool.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Static fields outlive a test in the same JVM. Clearing them keeps a login manager or
		// service from a former run out of this one.
		ReflectionHelpers.setStaticField(AirportLifeLoginManagerFactory.class, "_loginManager", null);
		ReflectionHelpers.setStaticField(AirportLifeServiceFactory.class, "_service", null);
		AirportLifeApp.homeViewCount = AirportLifeApp.infoViewCount = AirportLifeApp.dealsViewCount = 0;
		return new AppRun(intent);
	}

	public static void idle(long millis) {
		// Advances the paused main looper's clock by millis and runs every task due in that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	public TabHost tabHost() {
		return (TabHost) main.findViewById(R.id.tabHost);
	}

	/** Taps the indicator of tab i. */
	public void tapTab(int i) {
		tap(tabHost().getTabWidget().getChildAt(i));
	}

	public ActivityStack stack(int tab) {
		return (ActivityStack) main.getLocalActivityManager().getActivity(TABS[tab]);
	}

	/** The screen on top of a tab's stack. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T screen(int tab) {
		return (T) stack(tab).getLocalActivityManager().getCurrentActivity();
	}

	public static void tap(View view) {
		view.performClick();
		// The 100 ms idle after each action lets posted work and short delays finish before the
		// next step.
		idle(100);
	}

	public static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	public static void type(Dialog dialog, int id, String text) {
		((EditText) dialog.findViewById(id)).setText(text);
	}

	/** An activity's shadow; the tabs' ActivityStacks have their own (see ParentActivityGroupShadow). */
	public static ShadowActivity shadow(Activity activity) {
		return Shadow.extract(activity);
	}

	public static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	public static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Row i of a list: the shown one, else one made by its adapter */
	public static View row(ListView lv, int i) {
		// Only visible rows are children, counted from the first visible position. With position 3
		// first, row 5 is child 2. Rows off screen get a fresh view from the adapter.
		View shown = lv.getChildAt(i - lv.getFirstVisiblePosition());
		return shown != null ? shown : lv.getAdapter().getView(i, null, lv);
	}

	public static void tapRow(Activity screen, int listId, int i) {
		ListView lv = (ListView) screen.findViewById(listId);
		lv.performItemClick(row(lv, i), i, lv.getAdapter().getItemId(i));
		idle(100);
	}

	/** A new user of the stand-in service, signed out again; its password is "secret1" */
	public static String newUser() {
		String name = "u" + System.nanoTime();
		AirportLifeLoginManager login = AirportLifeLoginManagerFactory.createLoginManager();
		assertTrue(login.register(name, name + "@example.com", "secret1"));
		login.logOut();
		return name;
	}

	/** A location fix, taken now, that the context's LocationManager reports from the provider */
	public static void locate(Context context, String provider, double latitude, double longitude) {
		Location here = new Location(provider);
		here.setLatitude(latitude);
		here.setLongitude(longitude);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
	}

	/** The sign-in screen the app started, signed in through its dialog unless the user is signed in already */
	public static LoginActivity signInOnScreen(String name) {
		LoginActivity login = open(LoginActivity.class);
		// A null name skips the dialog, for a user who is signed in already.
		if (name != null) {
			tap(login.findViewById(R.id.lvALSignIn));
			type(latestDialog(), R.id.etUsername, name);
			type(latestDialog(), R.id.etPassword, "secret1");
			tap(latestDialog().findViewById(R.id.btnSignIn));
		}
		// Either way the sign-in screen must have finished, so a result is ready to hand back.
		assertTrue(login.isFinishing());
		return login;
	}

	/** Taps Home's row i, which asks for a sign-in, and goes on through the sign-in screen as signInOnScreen does */
	public void signInThroughRow(int i, String name) {
		tapRow(screen(0), R.id.lvHomeItems, i);
		// The Home tab's stack started the sign-in, so the result goes back to stack(0), not to
		// its top screen.
		returnResult(stack(0), signInOnScreen(name));
	}

	/** The system's part: the next activity the app started, built and shown. */
	public static <T extends Activity> T open(Class<T> expected) {
		// getNextStartedActivity takes the intent off the queue, so each call sees the next start.
		// It gives null when nothing was started.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null || !expected.getName().equals(intent.getComponent().getClassName()))
			throw new AssertionError("expected " + expected.getSimpleName() + " to be started, was " + intent);
		T screen = Robolectric.buildActivity(expected, intent).setup().get();
		idle(100);
		return screen;
	}

	/** The system's part: hands a finished screen's result back to the activity that asked. */
	public static void returnResult(Activity asker, Activity finished) {
		// The finished screen's own intent is passed so the shadow can match it to the request
		// that started it and find its request code.
		shadow(asker).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		idle(100);
	}
}
