// Plain stand-in for the Google Play in-app billing sample's Inventory, not the real billing library.
package com.calrirex.airportlife.iab;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The purchases a query found, by SKU. */
public class Inventory {
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public Inventory() { }

	public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }

	public boolean hasPurchase(String sku) { return mPurchaseMap.containsKey(sku); }

	public List<Purchase> getAllPurchases() { return new ArrayList<Purchase>(mPurchaseMap.values()); }

	void addPurchase(Purchase p) { mPurchaseMap.put(p.getSku(), p); }
}
