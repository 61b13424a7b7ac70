package com.calrirex.airportlife;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.calrirex.airportlife.activities.HomeActivity;
import com.calrirex.airportlife.activities.InfoActivity;
import com.calrirex.airportlife.activities.MainActivity;
import com.calrirex.airportlife.activities.WebActivity;
import com.calrirex.airportlife.activities.home.ExpenseTrackerActivity;
import com.calrirex.airportlife.activities.home.TravelDealsActivity;
import com.calrirex.airportlife.activities.home.expensetracker.AddExpenseActivity;
import com.calrirex.airportlife.activities.home.expensetracker.Expense;
import com.calrirex.airportlife.activities.home.expensetracker.ExpenseCategory;
import com.calrirex.airportlife.activities.home.expensetracker.ExpenseListAdapter;
import com.calrirex.airportlife.activities.info.AboutUsActivity;
import com.calrirex.airportlife.activities.info.AccountInformationActivity;
import com.calrirex.airportlife.activities.info.ContactUsActivity;
import com.calrirex.airportlife.activities.info.LegalInformationActivity;
import com.calrirex.airportlife.activities.info.SettingsActivity;
import com.calrirex.airportlife.activities.login.FirstClassUpgradeActivity;
import com.calrirex.airportlife.activities.login.ForgotPasswordActivity;
import com.calrirex.airportlife.activities.login.LoginActivity;
import com.calrirex.airportlife.data.AirportLifeLoginManager;
import com.calrirex.airportlife.data.AirportLifeLoginManagerFactory;
import com.calrirex.airportlife.data.AirportLifeServiceFactory;
import com.calrirex.airportlife.data.DatabaseFetcher;
import com.calrirex.airportlife.data.ServiceException;
import com.calrirex.airportlife.iab.IabHelper;
import com.calrirex.airportlife.iab.IabResult;
import com.calrirex.airportlife.iab.Purchase;
import com.calrirex.airportlife.util.AcraParseReporter;
import com.calrirex.airportlife.util.DownloadDealsTask;
import com.stackoverflow.creativecommons.ActivityStack;
import com.tylersmith.net.RestClient;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.acra.ACRA;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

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

	/** Runs the main looper until the condition holds (background tasks answer from the stand-in). */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("timed out", condition.getAsBoolean());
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
		String name = newUser();
		ActivityStack stack = stack(InfoActivity.class);
		InfoActivity info = (InfoActivity) top(stack);

		// Account Information: through the sign-in screen, which answers at once for a signed-in user
		click(info, R.id.btnAcctInfo);
		Intent signIn = shadowOf(stack).getNextStartedActivityForResult().intent;
		LoginActivity loginActivity = open(LoginActivity.class, signIn);
		assertTrue(loginActivity.isFinishing());
		shadowOf(stack).receiveResult(signIn, shadowOf(loginActivity).getResultCode(), null);
		Activity account = top(stack);
		assertTrue(account instanceof AccountInformationActivity);
		assertEquals(name, ((TextView) account.findViewById(R.id.tvUsername)).getText().toString());
		assertEquals(name + "@example.com", ((TextView) account.findViewById(R.id.tvEmail)).getText().toString());
		assertEquals(app.getString(R.string.account_info_not_subscribed), ((TextView) account.findViewById(R.id.tvSubscription)).getText().toString());

		type(account, R.id.etOldPassword, "secret1");
		type(account, R.id.etNewPassword, "secret2");
		type(account, R.id.etConfirmPassword, "other");
		click(account, R.id.btnChangePassword);
		assertEquals("Passwords do not match", ShadowToast.getTextOfLatestToast());
		type(account, R.id.etConfirmPassword, "secret2");
		click(account, R.id.btnChangePassword);
		waitFor(() -> app.getString(R.string.account_info_password_changed).equals(ShadowToast.getTextOfLatestToast()));
		// the service now takes the new password only
		assertFalse(login.loginUser(name, "secret1", false));
		assertTrue(login.loginUser(name, "secret2", false));

		click(account, R.id.btnLogOut);
		assertFalse(login.isLoggedIn());
		assertEquals(1, stack.size());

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
	public void forgotPasswordFromSignIn() throws Exception {
		LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(loginActivity, R.id.lvALSignIn);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnForgotPassword).performClick();
		ForgotPasswordActivity forgot = open(ForgotPasswordActivity.class, shadowOf(loginActivity).getNextStartedActivity());

		type(forgot, R.id.etEmail, "nobody@example.com");
		click(forgot, R.id.btnSend);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(app.getString(R.string.forgot_password_failed) + " No account with this e-mail", ShadowToast.getTextOfLatestToast());
		assertFalse(forgot.isFinishing());

		type(forgot, R.id.etEmail, "traveler@example.com");
		click(forgot, R.id.btnSend);
		waitFor(forgot::isFinishing);
		assertEquals(app.getString(R.string.forgot_password_sent), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void firstClassUpgradeFromHome() throws Exception {
		ActivityStack stack = stack(HomeActivity.class);
		click(top(stack), R.id.btnUpgrade1stClass);
		Intent started = shadowOf(app).getNextStartedActivity();
		FirstClassUpgradeActivity upgrade = open(FirstClassUpgradeActivity.class, started);
		TextView status = (TextView) upgrade.findViewById(R.id.tvStatus);

		click(upgrade, R.id.btnSubscribe);
		assertEquals(app.getString(R.string.first_class_sign_in), status.getText().toString());

		// signed in: the billing stand-in answers unpaid, and nothing is subscribed
		newUser();
		click(upgrade, R.id.btnSubscribe);
		assertTrue(status.getText().toString().startsWith(app.getString(R.string.first_class_purchase_failed)));
		assertFalse(login.fetchCurrentUser().isSubscribed());
		assertFalse(upgrade.isFinishing());

		// a purchase billing reports (handed in by the test) is registered with the service
		Purchase bought = new Purchase(IabHelper.ITEM_TYPE_SUBS, "{\"orderId\":\"order-" + System.nanoTime()
				+ "\",\"productId\":\"" + FirstClassUpgradeActivity.SKU_FIRST_CLASS + "\",\"purchaseTime\":"
				+ System.currentTimeMillis() + ",\"purchaseState\":0}", "");
		IabHelper.OnIabPurchaseFinishedListener listener = ReflectionHelpers.getField(upgrade, "purchaseListener");
		listener.onIabPurchaseFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Success"), bought);
		waitFor(upgrade::isFinishing);
		assertTrue(login.fetchCurrentUser().isSubscribed());
	}

	@Test
	public void addExpenseFromExpenseTracker() throws Exception {
		newUser();
		assertTrue(login.subscribeToPremium("first_class_subscription", new java.util.Date(), 0, "order-" + System.nanoTime()));
		ActivityStack stack = stack(ExpenseTrackerActivity.class);
		ExpenseTrackerActivity tracker = (ExpenseTrackerActivity) top(stack);
		click(tracker, R.id.btnEditAndDone);
		click(tracker, R.id.btnMailAndAdd);
		Intent asked = shadowOf(stack).getNextStartedActivityForResult().intent;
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
		shadowOf(stack).receiveResult(asked, Activity.RESULT_OK, shadowOf(add).getResultIntent());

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

	@Test
	public void pushRegistrationAndMessageReachMain() throws Exception {
		GCMIntentService gcm = Robolectric.buildService(GCMIntentService.class).create().get();
		gcm.onRegistered(app, "reg-42");
		assertEquals("reg-42", ReflectionHelpers.getField(login, "deviceToken"));

		gcm.onMessage(app, new Intent().putExtra("message", "Your flight is boarding").putExtra("itinerary_id", "42"));
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> posted = shadowOf(manager).getAllNotifications();
		assertEquals(1, posted.size());
		Intent opened = shadowOf(posted.get(0).contentIntent).getSavedIntent();
		Bundle flightInfo = opened.getBundleExtra("flight_info");
		assertEquals(42, flightInfo.getInt("itinerary_id"));

		Robolectric.buildActivity(MainActivity.class, opened).setup();
		assertEquals("Your flight is boarding",
				shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void serviceErrorsGoToAcraWithTheParseSender() {
		new ServiceException(new Exception("lost connection"));
		List<?> senders = ReflectionHelpers.getField(ACRA.getErrorReporter(), "mReportSenders");
		assertEquals(1, senders.size());
		assertTrue(senders.get(0) instanceof AcraParseReporter);
	}
}
