package com.calrirex.airportlife;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.calrirex.airportlife.activities.InfoActivity;
import com.calrirex.airportlife.activities.WebActivity;
import com.calrirex.airportlife.activities.home.ExpenseTrackerActivity;
import com.calrirex.airportlife.activities.home.TravelDealsActivity;
import com.calrirex.airportlife.activities.home.expensetracker.AddExpenseActivity;
import com.calrirex.airportlife.activities.home.expensetracker.Expense;
import com.calrirex.airportlife.activities.home.expensetracker.ExpenseCategory;
import com.calrirex.airportlife.activities.home.expensetracker.ExpenseListAdapter;
import com.calrirex.airportlife.activities.info.AboutUsActivity;
import com.calrirex.airportlife.activities.info.ContactUsActivity;
import com.calrirex.airportlife.activities.info.LegalInformationActivity;
import com.calrirex.airportlife.activities.info.SettingsActivity;
import com.calrirex.airportlife.data.AirportLifeLoginManager;
import com.calrirex.airportlife.data.AirportLifeLoginManagerFactory;
import com.calrirex.airportlife.data.AirportLifeServiceFactory;
import com.calrirex.airportlife.data.DatabaseFetcher;
import com.calrirex.airportlife.util.DownloadDealsTask;
import com.stackoverflow.creativecommons.ActivityStack;
import com.tylersmith.net.RestClient;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The screens the first commit starts but did not have, each opened from its caller. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private Application app;
	private AirportLifeLoginManager login;

	@Before
	public void setUp() {
		StandIn.start();
		app = RuntimeEnvironment.getApplication();
		DatabaseFetcher.initDatabase(app);
		RestClient.initRestClient(app);
		AirportLifeServiceFactory.createService().initService(app);
		login = AirportLifeLoginManagerFactory.createLoginManager();
		login.initContext(app);
		login.logOut();
	}

	private String newUser() {
		String name = "u" + (System.nanoTime() % 100000000L);
		assertTrue(login.register(name, name + "@example.com", "secret1"));
		return name;
	}

	private ActivityStack stack(Class<? extends Activity> root) {
		Intent start = new Intent(app, ActivityStack.class).putExtra("initial_intent", new Intent(app, root));
		return Robolectric.buildActivity(ActivityStack.class, start).setup().get();
	}

	private static Activity top(ActivityStack stack) {
		return stack.getLocalActivityManager().getCurrentActivity();
	}

	/** Builds the activity the caller started, as the system would. */
	private static <T extends Activity> T open(Class<T> type, Intent started) {
		assertEquals(type.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(type, started).setup().get();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	@Test
	public void generalInfoScreens() throws Exception {
		ActivityStack stack = stack(InfoActivity.class);
		InfoActivity info = (InfoActivity) top(stack);

		// the plain screens
		int[] buttons = { R.id.btnSettings, R.id.btnAboutUs, R.id.btnTermsOfUse };
		Class<?>[] screens = { SettingsActivity.class, AboutUsActivity.class, LegalInformationActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			click(info, buttons[i]);
			assertEquals(screens[i], top(stack).getClass());
			stack.onBackPressed();
		}

		// Contact Us composes an e-mail to the contact address
		click(info, R.id.btnContactUs);
		Activity contact = top(stack);
		assertTrue(contact instanceof ContactUsActivity);
		shadowOf(app).clearNextStartedActivities();
		click(contact, R.id.btnEmailUs);
		Intent mail = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { app.getString(R.string.contact_us_email) }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	@Test
	public void addExpenseFromExpenseTracker() throws Exception {
		newUser();
		assertTrue(login.subscribeToPremium("first_class_subscription", new java.util.Date(), 0, "order-" + System.nanoTime()));
		ActivityStack stack = stack(ExpenseTrackerActivity.class);
		ExpenseTrackerActivity tracker = (ExpenseTrackerActivity) top(stack);
		click(tracker, R.id.btnEditAndDone);
		click(tracker, R.id.btnMailAndAdd);
		Intent asked = AppRun.shadow(stack).getNextStartedActivityForResult().intent;
		AddExpenseActivity add = open(AddExpenseActivity.class, asked);

		click(add, R.id.btnSave);
		assertEquals(app.getString(R.string.add_expense_bad_amount), ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());

		((DatePicker) add.findViewById(R.id.dpDate)).updateDate(2024, 4, 3);
		((Spinner) add.findViewById(R.id.spCategory)).setSelection(1);
		type(add, R.id.etAmount, "12.50");
		type(add, R.id.etDescription, "Taxi");
		click(add, R.id.btnSave);
		assertTrue(add.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		AppRun.shadow(stack).receiveResult(asked, Activity.RESULT_OK, shadowOf(add).getResultIntent());

		ExpenseListAdapter adapter = (ExpenseListAdapter) ((ListView) tracker.findViewById(R.id.lvExpenses)).getAdapter();
		assertEquals(1, adapter.getDayCount());
		assertEquals("2024-05-03", adapter.dayAtIndex(0));
		List<Expense> day = adapter.getExpensesForDay("2024-05-03");
		assertEquals(ExpenseCategory.TRANSPORTATION, day.get(0).getCategory());
		assertEquals(12.5f, day.get(0).getAmount(), 0.001f);
		assertEquals("Taxi", day.get(0).getDescription());
	}

	@Test
	public void dealOpensInWebScreen() throws Exception {
		new DownloadDealsTask(app).execute().get();
		ActivityStack stack = stack(TravelDealsActivity.class);
		ListView deals = (ListView) top(stack).findViewById(R.id.lstDeals);
		assertTrue(deals.getCount() > 0);
		deals.performItemClick(deals.getAdapter().getView(0, null, deals), 0, 0);

		WebActivity web = (WebActivity) top(stack);
		String url = web.getIntent().getStringExtra("url");
		assertTrue(url.startsWith(StandIn.start()));
		assertEquals(url, shadowOf((android.webkit.WebView) web.findViewById(R.id.wvPage)).getLastLoadedUrl());
	}
}
