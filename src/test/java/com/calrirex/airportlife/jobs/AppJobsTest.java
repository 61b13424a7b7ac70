package com.calrirex.airportlife.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.calrirex.airportlife.AppRun;
import com.calrirex.airportlife.R;
import com.calrirex.airportlife.activities.HomeActivity;
import com.calrirex.airportlife.activities.InfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Start, start-up data, account, upgrade, notifications, ads and crash reports, run from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

	static int icon(AppRun app, int tab) {
		ImageView iv = (ImageView) app.tabHost().getTabWidget().getChildAt(tab).findViewById(R.id.tabIcon);
		return shadowOf(iv.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void start() {
		AppRun app = AppRun.start();
		assertEquals(0, app.tabHost().getCurrentTab());
		assertTrue(app.screen(0) instanceof HomeActivity);
		assertEquals(R.drawable.tab_icon_home_selected, icon(app, 0));

		app.tapTab(3);
		assertTrue(app.screen(3) instanceof InfoActivity);
		assertEquals(R.drawable.tab_icon_info_selected, icon(app, 3));
		assertEquals(R.drawable.tab_icon_home, icon(app, 0));

		// a tab tapped again returns its stack to its first screen
		app.tapTab(0);
		AppRun.tap(app.screen(0).findViewById(R.id.btnTravelTools));
		assertEquals(2, app.stack(0).size());
		app.tapTab(0);
		assertEquals(1, app.stack(0).size());

		// back at a first screen: the previous tab, then (none left) the exit question
		app.main.onBackPressed();
		AppRun.idle(100);
		assertEquals(3, app.tabHost().getCurrentTab());
		app.main.onBackPressed();
		app.main.onBackPressed();
		AppRun.idle(100);
		assertEquals(0, app.tabHost().getCurrentTab());
		assertEquals("Are you sure you want to exit?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertFalse(app.main.isFinishing());
	}
}
