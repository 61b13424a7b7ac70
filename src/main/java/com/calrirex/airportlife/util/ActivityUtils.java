/*
 * Hides the soft keyboard for the view that has focus; nothing happens unless the context is an
 * Activity with a focused view.
 */
package com.calrirex.airportlife.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class ActivityUtils {
	
	public static void hideKeyboard(Context ctx) {
		// Only an Activity can report a current focus, so other contexts are ignored.
		if (ctx instanceof Activity) {
			Activity context = (Activity) ctx;
			View currentFocus = context.getCurrentFocus();
			if (currentFocus != null) {
				InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromInputMethod(currentFocus.getWindowToken(), 0);			
				inputManager.hideSoftInputFromWindow(currentFocus.getApplicationWindowToken(), 0);
			}
		}

	}
}
