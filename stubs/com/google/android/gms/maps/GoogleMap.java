// Plain stand-in for Google Play services' GoogleMap (Maps API v2), not the real map: it keeps markers, camera and listeners and draws nothing.
package com.google.android.gms.maps;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * The my-location layer answers the device's last known location (GPS, else network, else
 * passive provider) while it is enabled.
 */
public final class GoogleMap {

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	private final Context context;
	private final List<Marker> markers = new ArrayList<Marker>();
	private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2.0f);
	private boolean myLocationEnabled = false;
	private OnInfoWindowClickListener onInfoWindowClickListener;

	GoogleMap(Context context) {
		this.context = context;
	}

	public final Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	public final void moveCamera(CameraUpdate update) {
		cameraPosition = update.applyTo(cameraPosition);
	}

	public final void animateCamera(CameraUpdate update) {
		// Moves at once here. The real map animates the move.
		moveCamera(update);
	}

	public final CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	public final boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	public final void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public final Location getMyLocation() {
		if (!myLocationEnabled) {
			return null;
		}
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] { LocationManager.GPS_PROVIDER,
				LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER }) {
			try {
				Location loc = lm.getLastKnownLocation(provider);
				if (loc != null) {
					return loc;
				}
			} catch (RuntimeException ex) {
				// provider missing or not permitted: try the next one
			}
		}
		return null;
	}

	public final void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	/** Stand-in only (for tests): the listener set, to play a tap on a marker's info window. */
	public final OnInfoWindowClickListener getOnInfoWindowClickListener() {
		return onInfoWindowClickListener;
	}

	/** Stand-in only (for tests): the markers added, in order. */
	public final List<Marker> getMarkers() {
		return markers;
	}
}
