/*
 * Checked exception for non-fatal service problems; it does not report to ACRA, and
 * subscribeToPremium turns it into a null result.
 */
package com.calrirex.airportlife.data;

public class ServiceWarning extends Exception {

	private static final long serialVersionUID = 711983160708376327L;

	public ServiceWarning() {
		super();
	}

	public ServiceWarning(String detailMessage) {
		super(detailMessage);
	}

	public ServiceWarning(Throwable throwable) {
		super(throwable);
	}

	public ServiceWarning(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
