// Plain stand-in for the onelouder ad library's (PinSight) AdView, not the real ad service.
package com.onelouder.adlib;

import android.content.Context;

public class AdView {

	/** The product id last set (read by tests). */
	public static String productInfo;

	public static void setProductInfo(Context context, String productId) {
		productInfo = productId;
	}
}
