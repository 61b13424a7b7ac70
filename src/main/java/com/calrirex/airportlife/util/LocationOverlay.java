/*
 * Holds a map pin's position and the marker that shows it on a GoogleMap. Custom serialization
 * writes only latitude and longitude, so after deserialising the marker is null and setContext
 * must be called to show the pin again. setLocation moves the marker when there is one and
 * otherwise only updates the stored position.
 */
package com.calrirex.airportlife.util;

import android.location.Location;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.calrirex.airportlife.R;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class LocationOverlay implements Serializable {

	private static final long serialVersionUID = -1991747201004607746L;
	private LatLng location;
	private Marker marker;

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeDouble(location.latitude);
		out.writeDouble(location.longitude);
	}

	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		// Java evaluates constructor arguments left to right, so the first double read is
		// latitude, matching the write order.
		location = new LatLng(in.readDouble(), in.readDouble());
	}

	public void setContext(GoogleMap map) {
		// A marker is added only once. Later calls with a different map do nothing while a marker
		// exists.
		if (marker == null) {
			MarkerOptions mOpts = new MarkerOptions();
			mOpts.position(location);
			mOpts.title("Dropped Pin");
			BitmapDescriptor pinIcon = BitmapDescriptorFactory
					.fromResource(R.drawable.wheres_my_car_map_pin);
			mOpts.icon(pinIcon);
			mOpts.snippet("Lat: " + location.latitude + "\nLong: "
					+ location.longitude);

			marker = map.addMarker(mOpts);
		}
	}

	public void setLocation(Location mLocation) {
		// A null location is ignored, so the pin stays where it was.
		if (mLocation != null) {
			location = new LatLng(mLocation.getLatitude(),
					mLocation.getLongitude());
			if (marker != null) {
				marker.setPosition(location);
				marker.setSnippet("Lat: " + location.latitude + "\nLong: "
						+ location.longitude);
			}
		}
	}

	public LocationOverlay() {
	}

	public LocationOverlay(Location location, GoogleMap map) {
		this.location = new LatLng(location.getLatitude(),
				location.getLongitude());
		setContext(map);
	}

}
