/*
 * Turns in-app billing data into JSON: the inventory form attaches a "purchases" array and fills
 * it with one object per purchase, built by the single-purchase form.
 */
package com.calrirex.airportlife.iab;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonConverter {
	final static String TAG = JsonConverter.class.getName();
	public static JSONObject populate(JSONObject jo, Inventory inv) {
		try {
			JSONArray ja = new JSONArray();
			jo.put("purchases", ja);
			for(Purchase p : inv.getAllPurchases()) {
				JSONObject jj = populate(new JSONObject(), p);
				// A purchase whose conversion threw comes back null and is left out, so the array
				// holds only complete entries.
				if(jj != null)
					ja.put(jj);
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
		return jo;
	}
	
	public static JSONObject populate(JSONObject jo, Purchase p) {
		try {
			jo.put("itemType", p.getItemType());
			jo.put("orderId", p.getOrderId());
			jo.put("packageName", p.getPackageName());
			jo.put("sku", p.getSku());
			jo.put("purchaseTime", p.getPurchaseTime());
			jo.put("purchaseState", p.getPurchaseState());
			jo.put("developerPayload", p.getDeveloperPayload());
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
			jo = null;
		}
		return jo;
	}
}
