package com.calrirex.airportlife;

import org.robolectric.TestLifecycleApplication;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;

/**
 * Robolectric runs this in place of the manifest's AirportLifeApp ("Test" + its name). A device
 * creates the application once per process, Robolectric once per test in one JVM, and Parse
 * refuses a second initialize: after each test Parse's (package-private) plugin holder and its queue
 * of saveEventually are reset, and ACRA forgets its application so the next one inits it anew.
 */
public class TestAirportLifeApp extends AirportLifeApp implements TestLifecycleApplication {
	@Override public void beforeTest(Method method) {}

	@Override public void prepareTest(Object test) {}

	@Override public void afterTest(Method method) {
		// Loaded through the application's own class loader, so the Parse classes of this sandbox
		// are the ones reset.
		ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(getClassLoader(), "com.parse.Parse"), "eventuallyQueue", null);
		// Resetting the plugin holder lets the next test's application call Parse's initialize
		// again without a refusal.
		ReflectionHelpers.callStaticMethod(ReflectionHelpers.loadClass(getClassLoader(), "com.parse.ParsePlugins"), "reset");
		// ACRA's static application is cleared so the next application's init is not skipped.
		ReflectionHelpers.setStaticField(org.acra.ACRA.class, "mApplication", null);
	}
}
