/*
 * Editor listener that hides the soft keyboard when the Done action or the Enter key is received,
 * and consumes that event.
 */
package com.calrirex.airportlife.util;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

public class HideOnReturnEditorActionListener implements TextView.OnEditorActionListener {

	private final Context context;
	
	public HideOnReturnEditorActionListener(Context ctx) {
		context = ctx;
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // event can be null for IME actions, so it is checked before its key code is read.
        if (actionId == EditorInfo.IME_ACTION_DONE ||
                (event != null &&
                 event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
        	ActivityUtils.hideKeyboard(context);
        	return true;
        }
        return false;
	}

}
