/*
 * Checks the tab activity stack with a small Screen activity. Before each test, Screen is
 * registered with the package manager and an ActivityStack is built whose "initial_intent" extra
 * starts a root Screen. The tests push, pop, replace and finish screens, then check the stack's
 * size, its current activity and which window fills its content frame. A second test checks that a
 * result is handed only to the screen that asked for it.
 */
package com.calrirex.airportlife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calrirex.airportlife.util.ActivityResultListener;
import com.stackoverflow.creativecommons.ActivityStack;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ActivityStackTest {

	/** A screen that keeps the last result handed to it. */
	public static class Screen extends Activity implements ActivityResultListener {
		/**
		 * The request code and data of the last result this screen received; both stay 0 and null
		 * until a result comes in, which is how the result test tells the root apart from the
		 * asker.
		 */
		int requestCode;
		Intent data;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(new TextView(this));
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			this.requestCode = requestCode;
			this.data = data;
		}
	}

	/**
	 * A fresh stack is built before each test, so the tests share no screens.
	 */
	ActivityStack stack;

	@Before
	public void setUp() {
		ActivityInfo info = new ActivityInfo();
		info.packageName = RuntimeEnvironment.getApplication().getPackageName();
		info.name = Screen.class.getName();
		// Without this entry, intents naming Screen would not resolve when the stack starts one.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(info);
		Intent start = new Intent(RuntimeEnvironment.getApplication(), ActivityStack.class)
				.putExtra("initial_intent", screen());
		// setup() runs the stack through create, start and resume, and the tests expect it to hold
		// the root Screen by then.
		stack = Robolectric.buildActivity(ActivityStack.class, start).setup().get();
	}

	private Intent screen() {
		return new Intent(RuntimeEnvironment.getApplication(), Screen.class);
	}

	private Screen top() {
		// The current activity of the stack's local activity manager is taken as the top of the
		// stack.
		return (Screen) stack.getLocalActivityManager().getCurrentActivity();
	}

	private void assertShown(Activity screen) {
		// The first child of the stack's content frame must be the top screen's decor view, so
		// only that screen is on view.
		View content = ((ViewGroup) stack.findViewById(android.R.id.content)).getChildAt(0);
		assertSame(screen.getWindow().getDecorView(), content);
	}

	@Test
	public void pushedScreenIsShownAndPoppedBack() {
		Screen root = top();
		assertEquals(1, stack.size());
		assertShown(root);

		stack.push("second", screen());
		Screen second = top();
		assertEquals(2, stack.size());
		assertShown(second);

		stack.onBackPressed();
		assertEquals(1, stack.size());
		assertTrue(second.isFinishing());
		assertSame(root, top());
		assertShown(root);

		// a screen finishing itself (default back on a screen) leaves the stack, the tab stays
		stack.push("third", screen());
		// This is the call a child makes on its parent when it finishes itself. The test expects
		// only "third" to leave while the stack activity keeps running.
		stack.finishFromChild(top());
		assertEquals(1, stack.size());
		assertFalse(stack.isFinishing());

		stack.push("a", screen());
		stack.push("b", screen());
		// After "a" and "b" the stack holds root, a and b. Replacing b with c keeps the size at 3.
		stack.popAndReplace("c", screen());
		assertEquals(3, stack.size());
		// Only the root remains, and it is shown again.
		stack.popToBeginning();
		assertEquals(1, stack.size());
		assertShown(root);
	}

	@Test
	public void resultGoesToTheScreenThatAsked() {
		Screen root = top();
		stack.push("asker", screen());
		Screen asker = top();
		Intent pick = new Intent("pick");
		// The pushed screen's parent is the stack, so the request goes out with code 7 from there.
		asker.getParent().startActivityForResult(pick, 7);

		((ShadowActivity) Shadow.extract(stack)).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("picked", "BOS"));
		// The result reaches the stack. The test expects the stack to forward it to the asker with
		// the asker's own request code, and to leave the root's data null.
		assertEquals(7, asker.requestCode);
		assertEquals("BOS", asker.data.getStringExtra("picked"));
		assertNull(root.data);
	}
}
