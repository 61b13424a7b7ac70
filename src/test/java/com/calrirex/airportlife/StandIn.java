package com.calrirex.airportlife;

/**
 * Starts the stand-in web service and deals feed (com.calrirex.standin.StandInServer) once per
 * JVM on 127.0.0.1 with a free port, and points the app's settings at it. Call it before the app
 * first makes its service (AirportLifeServiceFactory keeps one).
 *
 * Robolectric loads classes once per sandbox, so the server is started from the system class
 * loader (one instance for the whole JVM, not instrumented) and its port kept in a System property.
 */
public class StandIn {

	public static final String PORT_PROPERTY = "airportlife.standin.port";

	/** Returns the base URL of the stand-in, e.g. http://127.0.0.1:PORT */
	public static String start() {
		// One lock for every sandbox in the JVM, so two starting together start only one server.
		synchronized (System.getProperties()) {
			if (System.getProperty(PORT_PROPERTY) == null) {
				try {
					// The system class loader gives one server class for the whole JVM; a
					// sandbox's loader would give each sandbox its own copy.
					Class<?> server = ClassLoader.getSystemClassLoader().loadClass("com.calrirex.standin.StandInServer");
					// The static start returns the port, and the property records that the server
					// is running.
					System.setProperty(PORT_PROPERTY, String.valueOf(server.getMethod("start").invoke(null)));
				} catch (Exception ex) {
					throw new IllegalStateException("Could not start the stand-in web service", ex);
				}
			}
			String base = "http://127.0.0.1:" + System.getProperty(PORT_PROPERTY);
			// Set on every call, also after the first, so each sandbox's app points at the one
			// running server.
			System.setProperty("airportlife.api_base", base);
			System.setProperty("airportlife.deals_url", base + "/deals/offers.xml");
			return base;
		}
	}
}
