/*
 * Checks that the app's resources fit the code that uses them. Each listed layout is inflated, and
 * each id that the code looks up in it must be present and be an instance of the named type.
 * Further checks cover the car-details layout, whose map is a support map fragment, and whether
 * the main layout's TabHost can set up. A second test checks the sizes and fixed entries of the
 * string arrays, the label and format strings, that each tab's two icons differ, and that two
 * assets can be opened. Each test first builds a plain Activity, which serves only as a source of
 * resources, assets and an inflater.
 */
package com.calrirex.airportlife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;

import com.calrirex.airportlife.activities.home.airline.PolicyDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

/**
 * A plain Application is used, so no app startup code runs before these resource checks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LayoutsTest {
	/** Each layout with the ids its screen, adapter or dialog looks up, and the type it casts them to. */
	private static final String[] LAYOUTS = {
		"activity_registration txtUsername:EditText txtPassword:EditText txtConfirmPassword:EditText txtEmail:EditText btnOk:Button btnHelp:Button",
		"activity_travel_deals emptyListText:TextView lstDeals:ListView",
		"airline_details tvTitle:TextView tvReservationPhone:TextView tvFlightInfoPhone:TextView tvBaggagePhone:TextView tvCustomerPhone:TextView tvWebsiteURL:TextView lvAirlinePolicies:ListView btnReview:Button star1:ImageView star5:ImageView",
		"airline_listview_cell tvAirlineName:TextView tvAirlineCode:TextView",
		"airport_details tvTitle:TextView tvAirportName:TextView tvAirportLocation:TextView tvWebsiteValue:TextView btnWeather:Button btnMaps:Button btnTenants:Button btnReview:Button star1:ImageView star5:ImageView lvMapsAndTenants:ListView",
		"airport_listview_cell tvAirportName:TextView tvAirportCode:TextView",
		"airport_map_detail wvMap:android.webkit.WebView",
		"airport_tenants_cell tvTenantName:TextView tvTenantLocation:TextView tvTenantDescription:TextView tvPreSecurity:TextView btnReview:Button star1:ImageView star5:ImageView",
		"airport_tenants_detail tvAirportName:TextView btnFood:Button btnService:Button btnShopping:Button btnAll:Button lvTenants:ListView",
		"airport_terminal_cell tvTerminalName:TextView",
		"airport_wall tvTitle:TextView etWallPostText:EditText btnPost:Button lvWallPosts:ListView",
		"airport_wall_comment_cell tvPostContents:TextView tvPostDate:TextView",
		"airport_wall_post_cell tvPostUsername:TextView tvPostDate:TextView tvPostContents:TextView",
		"airport_wall_post_details postCell:View tvPostUsername:TextView tvPostContents:TextView tvPostDate:TextView ivDisclosureArrow:ImageView etCommentText:EditText btnAddComment:Button lvPostComments:ListView",
		"datepicker_date dpDate:DatePicker btnSet:Button",
		"datepicker_time tpTime:TimePicker btnSet:Button",
		"expensetracker btnMailAndAdd:Button btnEditAndDone:Button lvExpenses:ListView",
		"expensetracker_cell_for_date tvDate:TextView tvMealsTitle:TextView tvTransportationTitle:TextView tvMiscTitle:TextView lvMealsItems:LinearLayout lvTransportItems:LinearLayout lvMiscItems:LinearLayout lvDayTotal:LinearLayout tvExpenseTitle:TextView tvExpenseValue:TextView btnDelete:Button",
		"expensetracker_cell_subcell_plain tvExpenseTitle:TextView tvExpenseValue:TextView btnDelete:Button",
		"expensetracker_cell_subcell_bold tvExpenseTitle:TextView tvExpenseValue:TextView btnDelete:Button",
		"expensetracker_cell_trip_total lvTripTotal:LinearLayout tvExpenseTitle:TextView tvExpenseValue:TextView btnDelete:Button",
		"flight lvAirports:ListView",
		"header_and_listview tvTitle:TextView lvListView:ListView searchBox:View etSearch:EditText ibSearchIcon:ImageButton",
		"home lvHomeItems:ListView btnTravelTools:Button btnUpgrade1stClass:Button btnTravelDeals:Button",
		"image_text_list_view_cell titleText:TextView titleImage:ImageView",
		"info btnAcctInfo:Button btnSettings:Button btnTellAFriend:Button btnAboutUs:Button btnContactUs:Button btnTermsOfUse:Button",
		"itinerary lvItineraries:ListView",
		"itinerary_add_listview_cell",
		"itinerary_add_new etItineraryName:EditText btnSave:Button",
		"itinerary_details lvItineraryDetails:ListView tvTitle:TextView btnEdit:Button btnShare:Button",
		"itinerary_details_add_cruise cruiseName:EditText cruiseLine:TextView cruisePort:EditText cruiseConfirmationNumber:EditText btnCruiseLineSelection:View btnSave:Button btnDepartureDate:View btnArrivalDate:View tvDepartureDate:TextView tvArrivalDate:TextView",
		"itinerary_details_add_flight tvAirlineCode:TextView btnSelectAirline:View etFlightNo:EditText tvOriginAirport:TextView btnOriginSelection:View tvDestinationAirport:TextView btnDestinationSelection:View btnDepartureDate:View btnArrivalDate:View tvArrivalDate:TextView tvDepartureDate:TextView btnSave:Button",
		"itinerary_details_add_lodging etName:EditText etConfirmationNumber:EditText etRoomNumber:EditText btnSave:Button btnCheckinDate:View btnCheckoutDate:View tvCheckinDate:TextView tvCheckoutDate:TextView",
		"itinerary_details_add_rental rentalName:EditText rentalConfirmationNumber:EditText btnSave:Button btnPickupDate:View btnReturnDate:View tvPickupDate:TextView tvReturnDate:TextView",
		"itinerary_details_listview_flight_cell btnDelete:Button tvAirlineTitle:TextView tvToFrom:TextView tvFlightNo:TextView tvDepartureAirport:TextView tvDepartureDate:TextView tvDepartureTime:TextView tvDepartureTerminalValue:TextView tvDepartureGateValue:TextView tvArrivalAirport:TextView tvArrivalDate:TextView tvArrivalTime:TextView tvArrivalTerminalValue:TextView tvArrivalGateValue:TextView btnDestinationAirport:Button btnArrivalAirport:Button",
		"itinerary_details_listview_lodging_cell btnDelete:Button tvHotelName:TextView tvCheckIn:TextView tvCheckOut:TextView tvConfirmationNo:TextView tvRoomNo:TextView",
		"itinerary_details_listview_rental_cell btnDelete:Button tvRentalName:TextView tvPickupDate:TextView tvReturnDate:TextView tvConfirmationNo:TextView",
		"itinerary_details_listview_cruise_cell btnDelete:Button tvCruiseName:TextView tvCruiseLine:TextView tvCruisePort:TextView tvCruiseDeparture:TextView tvCruiseArrival:TextView tvCruiseConfirmationNo:TextView",
		"itinerary_details_listview_flight_header", "itinerary_details_listview_flight_add",
		"itinerary_details_listview_lodging_header", "itinerary_details_listview_lodging_add",
		"itinerary_details_listview_rental_header", "itinerary_details_listview_rental_add",
		"itinerary_details_listview_cruise_header", "itinerary_details_listview_cruise_add",
		"itinerary_list lvItineraries:ListView btnEdit:Button",
		"itinerary_listview_cell btnDelete:Button tvItineraryName:TextView",
		"listview_header tvTitle:TextView",
		"login btnFBSignIn:View lvALSignIn:View lvALRegister:View",
		"login_dialog etUsername:EditText etPassword:EditText cbRemember:CheckBox btnCancel:Button btnSignIn:Button btnForgotPassword:Button",
		"main tabHost:TabHost android:tabcontent:FrameLayout android:tabs:TabWidget",
		"notification tvNotificationText:TextView btnDone:Button",
		"policy_detail tvTitle:TextView tvPolicyDetails:TextView btnPolicyWebsite:Button",
		"policy_listview_cell tvPolicyName:TextView",
		"review etFeedback:EditText btnSave:Button lvReviews:ListView star1:ImageView star2:ImageView star3:ImageView star4:ImageView star5:ImageView",
		"review_comment_cell tvReview:TextView",
		"row_travel_deal imgIcon:ImageView txtTitle:TextView txtDetail:TextView",
		"splash ivJet:ImageView",
		"tab_grey tabTitle:TextView tabIcon:ImageView",
		"travel_tools btnFAADelayMap:Button btnTravelWarnings:Button btnCustoms:Button btnTimeZone:Button",
		"tsa_security_rules btnLiquidRules:Button btnProhibitedItems:Button btnAcceptableID:Button btnLaptopBags:Button btnSpecialItems:Button btnBaggageLocks:Button btnDisabilities:Button btnTravelingChildren:Button btnCustomerService:Button",
		"weather_detail tvTitle:TextView tvDate:TextView tvForecast:TextView ivWeatherIcon:ImageView pbImageLoading:ProgressBar pbWeatherLoading:ProgressBar btnPrevDay:Button btnNextDay:Button btnMorning:Button btnEvening:Button",
		"wheres_my_car btnPersonalCar:Button btnRentalCar:Button",
		"wheres_my_car_image_details hpImages:com.github.ysamlan.horizontalpager.HorizontalPager",
		"wheres_my_car_record_voice btnRecord:Button btnPlayback:Button tvTimestamp:TextView pbPlaybackProgress:ProgressBar",
	};

	/**
	 * Each LAYOUTS entry is a layout name followed by id:Type pairs, split on single spaces. An
	 * entry with only a name just has to exist and inflate.
	 */
	@Test
	public void everyLayoutInflatesWithTheViewsItsCodeLooksUp() throws Exception {
		// The activity is only a context here, for its resources, its package name and its
		// inflater.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Resources res = activity.getResources();
		String pkg = activity.getPackageName();
		for (String line : LAYOUTS) {
			// For example, "splash ivJet:ImageView" splits into the layout "splash" and one pair,
			// "ivJet:ImageView".
			String[] parts = line.split(" ");
			// getIdentifier returns 0 for an unknown name, and the next line fails on that with
			// the layout name as the message.
			int layoutId = res.getIdentifier(parts[0], "layout", pkg);
			assertNotEquals(parts[0], 0, layoutId);
			// The layout is inflated with no parent, which is enough to look up its views.
			View root = LayoutInflater.from(activity).inflate(layoutId, null);
			for (int i = 1; i < parts.length; i++) {
				// The last colon is used because a framework id carries its own colon.
				// "android:tabcontent:FrameLayout" gives the name "android:tabcontent" and the
				// type "FrameLayout".
				int colon = parts[i].lastIndexOf(':');
				String name = parts[i].substring(0, colon), type = parts[i].substring(colon + 1);
				// substring(8) drops the 8-character "android:" prefix, so "android:tabs" is
				// looked up as "tabs" in the framework package.
				int id = name.startsWith("android:") ? res.getIdentifier(name.substring(8), "id", "android")
					: res.getIdentifier(name, "id", pkg);
				View v = root.findViewById(id);
				assertNotNull(parts[0] + " has no " + name, v);
				// A name with a dot is taken as a full class name, as with android.webkit.WebView.
				// "View" maps to android.view.View, and any other name gets the android.widget
				// prefix, so "ImageView" becomes android.widget.ImageView. A misspelled type
				// throws ClassNotFoundException and fails the test.
				Class<?> cls = Class.forName(type.contains(".") ? type
					: type.equals("View") ? "android.view.View" : "android.widget." + type);
				// isInstance also accepts subclasses, so a subclass of the named type passes.
				assertTrue(parts[0] + ": " + name + " is not a " + type, cls.isInstance(v));
			}
		}

		// The Where's My Car map is a support fragment the FragmentActivity finds by its id
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).create().get();
		// Setting this layout on a created FragmentActivity inflates its fragment tag, which puts
		// the fragment in the support fragment manager under its id.
		host.setContentView(R.layout.wheres_my_car_details);
		assertTrue(host.getSupportFragmentManager().findFragmentById(R.id.mvMap)
			instanceof com.google.android.gms.maps.SupportMapFragment);
		// The ids looked up in the car-details layout, which is checked separately because it
		// needs a FragmentActivity.
		String[] carViews = { "tvTitle", "ivPhoto", "etMemo", "btnHelp", "btnMapPin", "btnMap", "btnPhoto", "btnVoice",
			"lvPhotosTab", "ivPhoto1", "ivPhoto2", "ivPhoto3", "btnPhoto1Add", "btnPhoto2Add", "btnPhoto3Add",
			"btnPhoto1Del", "btnPhoto2Del", "btnPhoto3Del" };
		for (String name : carViews) {
			View v = host.findViewById(res.getIdentifier(name, "id", pkg));
			// An id beginning with "btn" must be a Button, and any other id only has to be
			// present. A missing button fails too, since instanceof is false for null.
			assertTrue(name, name.startsWith("btn") ? v instanceof Button : v != null);
		}

		// The tab host sets up with its tab widget and content
		TabHost tabHost = (TabHost) LayoutInflater.from(activity).inflate(R.layout.main, null).findViewById(R.id.tabHost);
		// TabHost.setup() throws if it cannot find the framework tabs and tabcontent views, so
		// getting past this line is the check.
		tabHost.setup();
	}

	/**
	 * Checks counts and fixed entries of arrays that callers index by position, plus format
	 * strings, drawables and assets.
	 */
	@Test
	public void stringsArraysDrawablesAndAssetsMatchTheirCallers() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Resources res = activity.getResources();

		// One link per rule or tool button, one title per policy, and the two fixed-index menus
		assertEquals(9, res.getStringArray(R.array.tsa_rules).length);
		// There are 4 travel tool entries, one for each tool button in travel_tools.
		assertEquals(4, res.getStringArray(R.array.travel_tools).length);
		// Every TSA rule entry must be an https link.
		for (String link : res.getStringArray(R.array.tsa_rules)) assertTrue(link, link.startsWith("https://"));
		// There is one policy title for each Policy enum constant, so a title can be looked up for
		// any constant.
		assertEquals(PolicyDetailActivity.Policy.values().length, res.getStringArray(R.array.policy_titles).length);
		// The photo menu is read by index: entry 0 must mention the gallery and entry 1 the photo.
		assertTrue(res.getStringArray(R.array.photo_options)[0].contains("Gallery"));
		assertTrue(res.getStringArray(R.array.photo_options)[1].contains("Photo"));
		// The itinerary context menu is read by index: 0 is View and 1 is Delete.
		assertEquals("View", res.getStringArray(R.array.itinerary_contextmenu_titles)[0]);
		assertEquals("Delete", res.getStringArray(R.array.itinerary_contextmenu_titles)[1]);

		// The edit buttons start on the label their screens compare against; the wall strings take the code
		Button edit = (Button) LayoutInflater.from(activity).inflate(R.layout.itinerary_list, null).findViewById(R.id.btnEdit);
		// The itinerary list's edit button must start with the edit_title text.
		assertEquals(activity.getString(R.string.edit_title), edit.getText().toString());
		// If the two labels were equal, comparing the button's text could not tell the edit state
		// from the done state.
		assertNotEquals(activity.getString(R.string.edit_title), activity.getString(R.string.done_title));
		// The result contains "SFO" only if the format string uses its argument.
		assertTrue(activity.getString(R.string.wall_title, "SFO").contains("SFO"));
		assertTrue(activity.getString(R.string.post_hint, "SFO").contains("SFO"));

		// Each tab's selected icon differs from its plain one
		int[][] tabs = { { R.drawable.tab_icon_home, R.drawable.tab_icon_home_selected },
			{ R.drawable.tab_icon_itinerary, R.drawable.tab_icon_itinerary_selected },
			{ R.drawable.tab_icon_airport, R.drawable.tab_icon_airport_selected },
			{ R.drawable.tab_icon_info, R.drawable.tab_icon_info_selected } };
		// Each pair holds a tab's plain and selected icon, and their raw bytes are compared.
		for (int[] t : tabs) {
			assertFalse(Arrays.equals(bytes(res, t[0]), bytes(res, t[1])));
		}

		// The splash sound opens as a file descriptor (stored uncompressed); the cruise lines read one a line
		AssetFileDescriptor afd = activity.getAssets().openFd("airplane_whoosh.ogg");
		// A length above 0 also fails an empty sound file.
		assertTrue(afd.getLength() > 0);
		// The file is read in the platform's default charset, and only its first line is checked.
		BufferedReader reader = new BufferedReader(new InputStreamReader(activity.getAssets().open("cruiselines.txt")));
		assertEquals("Azamara", reader.readLine());
		reader.close();
	}

	/**
	 * Reads a raw resource to its end in 1024-byte chunks and returns all of its bytes.
	 */
	private static byte[] bytes(Resources res, int id) throws Exception {
		InputStream in = res.openRawResource(id);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		// read returns -1 at the end of the stream, and each pass writes only the n bytes just
		// read.
		for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
		in.close();
		return out.toByteArray();
	}
}
