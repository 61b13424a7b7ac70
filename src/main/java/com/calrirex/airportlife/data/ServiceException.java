/*
 * Checked exception for failed service calls; each constructor that takes a message or cause also
 * reports to ACRA's error reporter.
 */
package com.calrirex.airportlife.data;

import org.acra.ACRA;

public class ServiceException extends Exception {
	private static final long serialVersionUID = 2163820979448900665L;
	
	public ServiceException() {
		super();
	}
	
	public ServiceException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
		// Reports only the cause, so the message is not part of that report.
		ACRA.getErrorReporter().handleException(throwable);
	}
	
	public ServiceException(String detailMessage) {
		super(detailMessage);
		ACRA.getErrorReporter().handleException(this);
	}
	
	public ServiceException(Throwable throwable) {
		super(throwable);
		ACRA.getErrorReporter().handleException(throwable);
	}
}
