// Plain stand-in for the Google Play in-app billing sample's IabResult, not the real billing library.
package com.calrirex.airportlife.iab;

public class IabResult {
	int mResponse;
	String mMessage;

	/**
	 * The message is kept as given. The sample's IabResult adds a description of the response code
	 * to it.
	 */
	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public int getResponse() { return mResponse; }
	public String getMessage() { return mMessage; }
	public boolean isSuccess() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }
	public boolean isFailure() { return !isSuccess(); }

	public String toString() { return "IabResult: " + mMessage + " (response: " + mResponse + ")"; }
}
