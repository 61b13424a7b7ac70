// Plain stand-in for Google Play services' BitmapDescriptorFactory (Maps API v2), not the real map.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}

	private BitmapDescriptorFactory() {
	}
}
