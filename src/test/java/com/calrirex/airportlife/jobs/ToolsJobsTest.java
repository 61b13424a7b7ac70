/*
 * Robolectric tests that drive the app from a fresh start with the AppRun helper, through Home
 * rows and tabs into Where's My Car, the TSA and travel tool links, travel deals, the expense
 * tracker and General Info. Each test taps real views and then checks the screens, intents, files
 * and view texts that result. Several tests start the app a second time with AppRun.start() and
 * expect the first run's memo and expenses to still be there. The static helpers at the bottom tap
 * through photo dialogs, collect opened links, flatten a view tree into text and count the detail
 * screen's queued callbacks on the main looper.
 */
package com.calrirex.airportlife.jobs;

import static com.calrirex.airportlife.AppRun.newUser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.calrirex.airportlife.AppRun;
import com.calrirex.airportlife.R;
import com.calrirex.airportlife.activities.HomeActivity;
import com.calrirex.airportlife.activities.WebActivity;
import com.calrirex.airportlife.activities.home.ExpenseTrackerActivity;
import com.calrirex.airportlife.activities.home.TravelDealsActivity;
import com.calrirex.airportlife.activities.home.WheresMyCarActivity;
import com.calrirex.airportlife.activities.home.expensetracker.AddExpenseActivity;
import com.calrirex.airportlife.activities.home.wheresmycar.ImageDetailsActivity;
import com.calrirex.airportlife.activities.home.wheresmycar.RecordVoiceActivity;
import com.calrirex.airportlife.activities.home.wheresmycar.WheresMyCarDetailActivity;
import com.calrirex.airportlife.activities.info.AboutUsActivity;
import com.calrirex.airportlife.activities.info.ContactUsActivity;
import com.calrirex.airportlife.activities.info.LegalInformationActivity;
import com.calrirex.airportlife.activities.info.SettingsActivity;
import com.calrirex.airportlife.activities.login.FirstClassUpgradeActivity;
import com.calrirex.airportlife.data.AirportLifeLoginManager;
import com.calrirex.airportlife.data.AirportLifeLoginManagerFactory;
import com.github.ysamlan.horizontalpager.HorizontalPager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Where's My Car, TSA rules, travel tools, travel deals, the expense tracker and General Info, run
 * from the app's start. Native graphics: photos are encoded and decoded as on a device (the legacy
 * BitmapFactory makes a bitmap even of an empty file, the one an emptied photo slot leaves).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToolsJobsTest {

	/** Taps row i of the Home list. */
	static void tapHomeRow(AppRun app, int i) {
		// The row is tapped on whatever screen(0) returns, so callers must have Home on top of tab
		// 0.
		AppRun.tapRow(app.screen(0), R.id.lvHomeItems, i);
	}

	@Test
	public void wheresMyCar() throws Exception {
		AppRun app = AppRun.start();
		String name = newUser();
		// Row 3 of Home, signed in as a new user, leaves the Where's My Car screen on top.
		app.signInThroughRow(3, name);
		WheresMyCarActivity wmc = app.screen(0);
		// The user has no subscription yet, so this first tap opens the upgrade screen rather than
		// the car's details.
		AppRun.tap(wmc.findViewById(R.id.btnPersonalCar));
		FirstClassUpgradeActivity upgrade = AppRun.open(FirstClassUpgradeActivity.class);
		// The subscription is granted straight through the login manager rather than through the
		// upgrade screen's purchase flow, using an order id unique to this user.
		assertTrue(AirportLifeLoginManagerFactory.createLoginManager().subscribeToPremium(FirstClassUpgradeActivity.SKU_FIRST_CLASS, new Date(), 0, "order-" + name));
		upgrade.finish();
		// With the subscription in place, the same button now opens the detail screen.
		AppRun.tap(wmc.findViewById(R.id.btnPersonalCar));
		WheresMyCarDetailActivity car = app.screen(0);
		assertEquals("My Personal Car", ((TextView) car.findViewById(R.id.tvTitle)).getText().toString());

		// no fix yet: the screen polls for one while it is shown, one poller at a time
		assertEquals(1, pollers());
		// Two pause and resume cycles: each pause must leave no poller, and each resume must post
		// just one, so the count after the loop is still 1 and not 3.
		for (int i = 0; i < 2; i++) {
			app.controller.pause();
			assertEquals(0, pollers());
			app.controller.resume();
		}
		assertEquals(1, pollers());

		// the pin: no fix yet drops nothing, then the fix is pinned, and a later fix moves it
		GoogleMap map = ((SupportMapFragment) car.getSupportFragmentManager().findFragmentById(R.id.mvMap)).getMap();
		AppRun.tap(car.findViewById(R.id.btnMapPin));
		// No permission and no fix yet, so the pin tap adds no marker.
		assertEquals(0, map.getMarkers().size());
		shadowOf(app.main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// Fixes at 40.6413 and then 40.6420 with a pin tap after each: the marker count stays at
		// one, and it holds the later latitude.
		fix(40.6413);
		AppRun.tap(car.findViewById(R.id.btnMapPin));
		fix(40.6420);
		AppRun.tap(car.findViewById(R.id.btnMapPin));
		assertEquals(1, map.getMarkers().size());
		assertEquals(40.6420, map.getMarkers().get(0).getPosition().latitude, 1e-6);
		// 40.6420 shows as "40.642" in the snippet, so the latitude is printed without a trailing
		// zero.
		assertTrue(map.getMarkers().get(0).getSnippet().startsWith("Lat: 40.642\n"));

		// photos: slot 1 from the camera (the thumbnail it hands back), slot 2 from the gallery (a content Uri)
		AppRun.tap(car.findViewById(R.id.btnPhoto));
		// Option 1 of the dialog is the camera; the started intent is checked before its result is
		// delivered.
		ShadowActivity.IntentForResult asked = pickPhoto(app, car, R.id.btnPhoto1Add, 1);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.intent.getAction());
		// The camera hands back a 160x120 bitmap in the "data" extra, yet the slot is checked
		// below to hold a bitmap 800 wide, so the screen resizes what it receives.
		AppRun.shadow(app.stack(0)).receiveResult(asked.intent, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888)));
		// Option 0 is the gallery, which asks for a pick whose result comes back as a content Uri.
		asked = pickPhoto(app, car, R.id.btnPhoto2Add, 0);
		assertEquals(Intent.ACTION_PICK, asked.intent.getAction());
		ContentValues image = new ContentValues();
		image.put(MediaStore.Images.Media.DISPLAY_NAME, "beach.png");
		image.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		// A MediaStore row is inserted and its DATA path read back, so the app finds a real file
		// when it resolves the Uri.
		Uri media = car.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
		Cursor row = car.getContentResolver().query(media, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		row.moveToFirst();
		File file = new File(row.getString(0));
		row.close();
		// The path's directory may not exist yet in the test file system, so it is created before
		// the PNG is written.
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		// A 1200x900 PNG; the gallery slot is checked below to hold a bitmap 600 wide.
		Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		AppRun.shadow(app.stack(0)).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(media));
		ImageView[] slots = { car.findViewById(R.id.ivPhoto1), car.findViewById(R.id.ivPhoto2), car.findViewById(R.id.ivPhoto3) };
		Bitmap camera = bitmap(slots[0]), gallery = bitmap(slots[1]);
		assertEquals(800, camera.getWidth());
		assertEquals(600, gallery.getWidth());
		// The large preview shows the first filled slot, here the camera's photo.
		assertEquals(camera, bitmap(car.findViewById(R.id.ivPhoto)));

		// the pager, opened on the tapped photo
		AppRun.tap(slots[1]);
		// Tapping slot 2 opens the image pager on that photo.
		ImageDetailsActivity pager = AppRun.open(ImageDetailsActivity.class);
		HorizontalPager pages = pager.findViewById(R.id.hpImages);
		// Three pages, one per slot, although slot 3 is empty; currentScreen 1 is the second page,
		// the one tapped.
		assertEquals(3, pages.getChildCount());
		assertEquals(1, (int) ReflectionHelpers.getField(pages, "currentScreen"));
		assertEquals(600, bitmap((ImageView) pages.getChildAt(1)).getWidth());

		// delete the camera's photo: the gallery's becomes the preview
		AppRun.tap(car.findViewById(R.id.btnPhoto1Del));
		// With slot 1 emptied, the preview moves on to the next filled slot, the gallery photo.
		assertEquals(gallery, bitmap(car.findViewById(R.id.ivPhoto)));

		// a voice memo, recorded (the recorder's file written as the device would) and played back
		AppRun.tap(car.findViewById(R.id.btnVoice));
		RecordVoiceActivity voice = AppRun.open(RecordVoiceActivity.class);
		Button record = voice.findViewById(R.id.btnRecord), play = voice.findViewById(R.id.btnPlayback);
		// Playback stays disabled until something has been recorded.
		assertTrue(!play.isEnabled());
		AppRun.tap(record);
		// The recorder under Robolectric writes no file, so three bytes are put in the screen's
		// own directory under its record file name.
		Files.write(new File(voice.getDir("wheres_my_car_personal_car", 0), RecordVoiceActivity.record_file).toPath(), new byte[] { 1, 2, 3 });
		// Three seconds pass on the looper clock between start and stop.
		AppRun.idle(3000);
		AppRun.tap(record);
		// Every media source reports a 3000 ms duration, so the timestamp's end reads 0:03.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		AppRun.tap(play);
		// After one second of playback the timestamp should read 0:01 of 0:03.
		AppRun.idle(1000);
		TextView time = voice.findViewById(R.id.tvTimestamp);
		// The screen's timer ticks in real time, so this waits up to 30 times 100 ms, about three
		// seconds, idling the looper each time so the timer's updates land.
		for (int i = 0; i < 30 && !time.getText().toString().equals("Time: 0:01 - 0:03"); i++) {
			Thread.sleep(100); // the screen's timer ticks in real time
			AppRun.idle(1);
		}
		assertEquals("Time: 0:01 - 0:03", time.getText().toString());
		// played to its end, then again: the finished player is released; so is the playing one when the screen is destroyed without finish (a rotation)
		AppRun.idle(3000);
		// The player field is read before and after the tap: the tap puts a new player in the
		// field, and the old one must have reached END, the released state.
		MediaPlayer ended = ReflectionHelpers.getField(voice, "player");
		AppRun.tap(play);
		MediaPlayer playing = ReflectionHelpers.getField(voice, "player");
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(ended).getState());
		// The activity is destroyed without finish(), the path a rotation takes, and the player
		// still playing must be released as well.
		ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(voice);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).getState());

		// the text memo; leaving the screen keeps it all, and it is there again when opened anew
		AppRun.type(car, R.id.etMemo, "Level 3, row F");
		// Back leaves the detail screen; the memo, pin and photos must survive to the reopened
		// screen below.
		app.stack(0).onBackPressed();
		AppRun.idle(100);
		AppRun.tap(wmc.findViewById(R.id.btnPersonalCar));
		car = app.screen(0);
		assertEquals("Level 3, row F", ((EditText) car.findViewById(R.id.etMemo)).getText().toString());
		assertEquals(40.6420, ((SupportMapFragment) car.getSupportFragmentManager().findFragmentById(R.id.mvMap)).getMap().getMarkers().get(0).getPosition().latitude, 1e-6);
		// The preview is 600 wide because the camera's photo was deleted, leaving the gallery's.
		assertEquals(600, bitmap(car.findViewById(R.id.ivPhoto)).getWidth());
		assertEquals(600, bitmap(car.findViewById(R.id.ivPhoto2)).getWidth());

		// a memo changed, then the app paused and its process killed: the memo is kept
		AppRun.type(car, R.id.etMemo, "Level 4, row A");
		// Only pause runs before a fresh AppRun.start() stands in for a new process, so the
		// changed memo has to be saved on pause.
		app.controller.pause();
		app = AppRun.start();
		app.signInThroughRow(3, null);
		AppRun.tap(app.screen(0).findViewById(R.id.btnPersonalCar));
		assertEquals("Level 4, row A", AppRun.text(app.screen(0), R.id.etMemo));
	}

	@Test
	public void tsaRulesAndTravelTools() {
		AppRun app = AppRun.start();
		// Row 5 of Home is the TSA rules screen.
		tapHomeRow(app, 5);
		List<String> rules = links(app.screen(0), R.id.btnLiquidRules, R.id.btnProhibitedItems, R.id.btnAcceptableID,
				R.id.btnLaptopBags, R.id.btnSpecialItems, R.id.btnBaggageLocks, R.id.btnDisabilities,
				R.id.btnTravelingChildren, R.id.btnCustomerService);
		// Index 0 is the liquids button, 2 acceptable ID and 8 customer service, in the order the
		// ids are passed.
		assertTrue(rules.get(0).contains("liquids") && rules.get(2).contains("identification") && rules.get(8).contains("contact"));
		app.stack(0).onBackPressed();
		// Back to Home, then its travel tools button.
		AppRun.tap(app.screen(0).findViewById(R.id.btnTravelTools));
		List<String> tools = links(app.screen(0), R.id.btnFAADelayMap, R.id.btnTravelWarnings, R.id.btnCustoms, R.id.btnTimeZone);
		assertTrue(tools.get(0).contains("faa.gov") && tools.get(2).contains("cbp.gov") && tools.get(3).contains("worldclock"));
	}

	/** Taps each button in turn; returns the links they opened, each a web page of its own. */
	static List<String> links(Activity screen, int... buttons) {
		List<String> links = new ArrayList<String>();
		for (int id : buttons) {
			AppRun.tap(screen.findViewById(id));
			// getNextStartedActivity takes the intent off the application's queue, so each tap
			// reads the one it started.
			Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, opened.getAction());
			assertTrue(opened.getDataString().startsWith("https://"));
			// A repeated link fails here, so every button must open a page of its own.
			assertTrue(!links.contains(opened.getDataString()));
			links.add(opened.getDataString());
		}
		return links;
	}

	@Test
	public void travelDeals() throws Exception {
		AppRun app = AppRun.start();
		AppRun.tap(app.screen(0).findViewById(R.id.btnTravelDeals));
		TravelDealsActivity deals = app.screen(0);
		ListView lv = deals.findViewById(R.id.lstDeals);
		// The bundled feed holds four deals, and the list keeps only the three still running.
		assertEquals(3, lv.getAdapter().getCount()); // the feed's fourth deal has ended
		View row = lv.getAdapter().getView(1, null, lv);
		assertEquals("Weekend fares to the coast", ((TextView) row.findViewById(R.id.txtTitle)).getText().toString().trim());
		assertEquals("Round trips for the weekend at reduced fares.", ((TextView) row.findViewById(R.id.txtDetail)).getText().toString());
		// Clicking position 1, the second row, opens the web screen on the page ending
		// /deals/2.html.
		lv.performItemClick(row, 1, 1);
		AppRun.idle(100);
		WebActivity web = app.screen(0);
		assertTrue(shadowOf((WebView) web.findViewById(R.id.wvPage)).getLastLoadedUrl().endsWith("/deals/2.html"));

		// a deal on its last day is still shown
		String today = new SimpleDateFormat("MM/dd/yyyy").format(new Date());
		Files.write(deals.getFileStreamPath("deals.xml").toPath(), ("<deals><deal><deal_id>5</deal_id><deal_start>" + today
				+ "</deal_start><deal_end>" + today + "</deal_end></deal></deals>").getBytes("UTF-8"));
		// Back to Home and in again, so the list is built from the new file.
		app.stack(0).popToBeginning();
		AppRun.tap(app.screen(0).findViewById(R.id.btnTravelDeals));
		assertEquals(1, ((ListView) ((Activity) app.screen(0)).findViewById(R.id.lstDeals)).getAdapter().getCount());

		// no feed downloaded: the empty text
		app.stack(0).popToBeginning();
		// With the feed file deleted, the screen shows the empty text and hides the list.
		deals.deleteFile("deals.xml");
		AppRun.tap(app.screen(0).findViewById(R.id.btnTravelDeals));
		assertEquals(View.VISIBLE, app.screen(0).findViewById(R.id.emptyListText).getVisibility());
		assertEquals(View.GONE, app.screen(0).findViewById(R.id.lstDeals).getVisibility());
	}

	@Test
	public void expenseTracker() {
		AppRun app = AppRun.start();
		String name = newUser();
		AirportLifeLoginManager login = AirportLifeLoginManagerFactory.createLoginManager();
		// Signing in first means the row below needs no name.
		assertTrue(login.loginUser(name, "secret1", true));

		// no subscription: the upgrade screen, and back from it to Home
		app.signInThroughRow(6, null);
		FirstClassUpgradeActivity upgrade = AppRun.open(FirstClassUpgradeActivity.class);
		// Finishing the upgrade screen while the app is paused must leave Home on top after
		// resume, not the tracker.
		app.controller.pause();
		upgrade.finish();
		app.controller.resume();
		AppRun.idle(100);
		assertTrue(app.screen(0) instanceof HomeActivity);

		assertTrue(login.subscribeToPremium(FirstClassUpgradeActivity.SKU_FIRST_CLASS, new Date(), 0, "order-" + name));
		app.signInThroughRow(6, null);
		ExpenseTrackerActivity tracker = app.screen(0);
		// Each of the two buttons changes with the mode: mail and add share one, edit and done the
		// other; edit mode turns "Mail" into "Add".
		Button mailAdd = tracker.findViewById(R.id.btnMailAndAdd), editDone = tracker.findViewById(R.id.btnEditAndDone);
		assertEquals("Mail", mailAdd.getText().toString());
		AppRun.tap(editDone);
		assertEquals("Add", mailAdd.getText().toString());
		AppRun.tap(mailAdd);
		AddExpenseActivity add = AppRun.open(AddExpenseActivity.class);
		// With no amount the save is refused with a toast and the add screen stays open, so save()
		// below reuses it.
		AppRun.tap(add.findViewById(R.id.btnSave)); // no amount yet
		assertEquals(add.getString(R.string.add_expense_bad_amount), ShadowToast.getTextOfLatestToast());
		// Categories 0, 1 and 2 are shown as Meals, Transportation and Misc in the rows checked
		// below.
		save(app, add, 3, 0, "18.40", "Lunch");
		addExpense(app, tracker, 3, 1, "12.50", "Taxi");
		addExpense(app, tracker, 4, 2, "5", "Magazine");
		ListView lv = tracker.findViewById(R.id.lvExpenses);
		// The newest day comes first; 18.40 + 12.50 = 30.90 for May 3, and 30.90 + 5.00 = 35.90
		// for the trip.
		assertEquals("2024-05-04 Misc Magazine $5.00 Misc Total: $5.00 Day Total: $5.00 |"
				+ "2024-05-03 Meals Lunch $18.40 Meals Total: $18.40 Transportation Taxi $12.50 Transportation Total: $12.50 Day Total: $30.90 |"
				+ "Trip Total: $35.90 |", rows(lv));

		// delete the magazine in edit mode
		AppRun.tap(lv.getAdapter().getView(0, null, lv).findViewById(R.id.lvMiscItems).findViewById(R.id.btnDelete));
		assertTrue(rows(lv).endsWith("Day Total: $30.90 |Trip Total: $30.90 |"));

		// mail the report
		AppRun.tap(editDone);
		AppRun.tap(mailAdd);
		Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("text/html", mail.getType());
		// The HTML body's runs of whitespace are collapsed to single spaces before the texts are
		// searched.
		String body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().replaceAll("\\s+", " ");
		assertTrue(body, body.contains("Trip Expenses") && body.contains("Taxi") && body.contains("Day Total: $30.90") && body.contains("Trip Total: $30.90"));

		// after a restart
		app = AppRun.start();
		app.signInThroughRow(6, null);
		assertTrue(rows((ListView) app.screen(0).findViewById(R.id.lvExpenses)).endsWith("Day Total: $30.90 |Trip Total: $30.90 |"));
	}

	@Test
	public void generalInfo() {
		AppRun app = AppRun.start();
		// Tab 3 is General Info.
		app.tapTab(3);
		Activity info = app.screen(3);
		AppRun.tap(info.findViewById(R.id.btnTellAFriend));
		Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Check out AirportLife", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().startsWith("I'm using AirportLife"));

		assertTrue(texts(opened(app, info, R.id.btnAboutUs, AboutUsActivity.class)).contains("AirportLife keeps your trip"));
		assertTrue(texts(opened(app, info, R.id.btnTermsOfUse, LegalInformationActivity.class)).contains("you agree to these terms"));
		opened(app, info, R.id.btnSettings, SettingsActivity.class);
		AppRun.tap(opened(app, info, R.id.btnContactUs, ContactUsActivity.class).findViewById(R.id.btnEmailUs));
		Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("contact@airportlife.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	/** Back to General Info if a screen is on it, then taps a button there: the screen it pushes on the tab, shown. */
	static View opened(AppRun app, Activity info, int button, Class<? extends Activity> expected) {
		// If an earlier call left a screen on the tab, one back press returns to General Info;
		// only one level is undone.
		if (app.screen(3) != info) {
			app.stack(3).onBackPressed();
			AppRun.idle(100);
			assertEquals(info, app.screen(3));
		}
		AppRun.tap(info.findViewById(button));
		assertEquals(expected, app.screen(3).getClass());
		// The whole window's decor view, so texts() sees everything the screen shows.
		return app.screen(3).getWindow().getDecorView();
	}

	/** Adds an expense through the add screen, on day 2024-05-day. */
	static void addExpense(AppRun app, ExpenseTrackerActivity tracker, int day, int category, String amount, String description) {
		AppRun.tap(tracker.findViewById(R.id.btnMailAndAdd));
		save(app, AppRun.open(AddExpenseActivity.class), day, category, amount, description);
	}

	static void save(AppRun app, AddExpenseActivity add, int day, int category, String amount, String description) {
		((DatePicker) add.findViewById(R.id.dpDate)).updateDate(2024, 4, day);
		((Spinner) add.findViewById(R.id.spCategory)).setSelection(category);
		AppRun.type(add, R.id.etAmount, amount);
		AppRun.type(add, R.id.etDescription, description);
		AppRun.tap(add.findViewById(R.id.btnSave));
		// Delivers the add screen's result to the tracker below it on tab 0's stack.
		AppRun.returnResult(app.stack(0), add);
	}

	/** The list's rows, the shown texts of each, rows ended by "|" */
	static String rows(ListView lv) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			out.append(texts(lv.getAdapter().getView(i, null, lv))).append('|');
		return out.toString();
	}

	static String texts(View v) {
		// Hidden views and everything inside them add no text.
		if (v.getVisibility() != View.VISIBLE) return "";
		// Button extends TextView and is left out; each text is trimmed and then followed by one
		// space, hence strings such as "Day Total: $5.00 |".
		if (v instanceof TextView && !(v instanceof Button)) return ((TextView) v).getText().toString().trim() + " ";
		StringBuilder out = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				out.append(texts(((ViewGroup) v).getChildAt(i)));
		return out.toString();
	}

	/** The device's location fix (on the GPS provider) moves to the given latitude. */
	static void fix(double latitude) {
		// The longitude is fixed at -73.7781; only the latitude varies between fixes.
		AppRun.locate(RuntimeEnvironment.getApplication(), LocationManager.GPS_PROVIDER, latitude, -73.7781);
	}

	/** Taps a photo slot's add button and picks option i (0 gallery, 1 camera); returns what was started for the result. */
	static ShadowActivity.IntentForResult pickPhoto(AppRun app, Activity car, int button, int option) {
		AppRun.tap(car.findViewById(button));
		// The dialog's list item is clicked by position with no row view; the option number is
		// passed as both position and id.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, option, option);
		AppRun.idle(100);
		// The activity started for a result is read from the shadow of the activity on top of tab
		// 0's stack.
		return AppRun.shadow(app.stack(0)).getNextStartedActivityForResult();
	}

	/** Messages queued on the main looper that run code of WheresMyCarDetailActivity */
	static int pollers() {
		int n = 0;
		// Walks the main looper's queued messages through the MessageQueue's mMessages and next
		// fields, counting those whose callback's class is nested in WheresMyCarDetailActivity.
		for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next"))
			if (m.getCallback() != null && m.getCallback().getClass().getEnclosingClass() == WheresMyCarDetailActivity.class) n++;
		return n;
	}

	static Bitmap bitmap(ImageView v) {
		// Fails with a ClassCastException if the view's drawable is not a BitmapDrawable.
		return ((BitmapDrawable) v.getDrawable()).getBitmap();
	}
}
