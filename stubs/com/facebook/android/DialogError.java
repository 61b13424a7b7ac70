// Plain stand-in for the Facebook Android SDK's DialogError, not the real SDK.
package com.facebook.android;

public class DialogError extends Throwable {

	private static final long serialVersionUID = 1L;

	/**
	 * Only the message is kept here. The SDK's DialogError also holds an error code and a failing
	 * URL.
	 */
	public DialogError(String message) {
		super(message);
	}
}
