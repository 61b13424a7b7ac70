// Plain stand-in for Google Play services' CameraUpdate (Maps API v2), not the real map.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/** A move of the camera: a new target, a new zoom, or both (null / NaN leave it as it is). */
public final class CameraUpdate {

	private final LatLng target;
	private final float zoom;

	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	CameraPosition applyTo(CameraPosition position) {
		return new CameraPosition(target != null ? target : position.target,
				Float.isNaN(zoom) ? position.zoom : zoom);
	}
}
