package com.calrirex.airportlife.util;

import android.content.Intent;

/**
 * Receives activity results that are forwarded to it, e.g. from an activity
 * to one of its fragments.
 */
public interface ActivityResultListener {
	/**
	 * Implementers receive the same arguments the forwarding activity got.
	 */
	void onActivityResult(int requestCode, int resultCode, Intent data);
}
