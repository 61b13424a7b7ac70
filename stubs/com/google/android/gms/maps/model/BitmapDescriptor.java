// Plain stand-in for Google Play services' BitmapDescriptor (Maps API v2), not the real map.
package com.google.android.gms.maps.model;

/** Names the image a marker would be drawn with. */
public final class BitmapDescriptor {

	final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
