package com.calrirex.airportlife;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Runs the app the way its host does: starts the stand-in web service, launches the manifest's
 * launcher activity, lets the splash finish, prints the texts of the screen then shown and writes
 * a picture of it to target/start.png. Not a test: the build leaves it out; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		System.out.println("Stand-in web service and deals feed at " + StandIn.start());

		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The activity class comes from the manifest's launcher entry, so it is not named here.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

		// the splash: jet after 150 ms, a 2.5 s flight, then 1 s before the tabs
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// let the start-up tasks (synchronisation, deals) answer
		for (int i = 0; i < 20; i++) {
			// Background tasks run on real threads, so real time must pass; idling then runs what
			// they posted to the main looper. 20 rounds of 100 ms give them about 2 s.
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}

		View root = activity.getWindow().getDecorView();
		System.out.println("Screen shown by " + launcher.getSimpleName() + ":");
		printTexts(root);

		// The decor view must already be laid out: createBitmap rejects a width or height of 0.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target", "start.png");
		// Makes target when the run starts from a tree that has none yet.
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		// PNG is lossless, so the quality argument 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Picture of the screen: " + png.getAbsolutePath());
	}

	/**
	 * Depth first; a view that is not shown, itself or through an ancestor, is skipped along with
	 * all its children.
	 */
	private static void printTexts(View view) {
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
