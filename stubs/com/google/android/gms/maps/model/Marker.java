// Plain stand-in for Google Play services' Marker (Maps API v2), not the real map: it keeps its state and draws nothing.
package com.google.android.gms.maps.model;

public final class Marker {

	private LatLng position;
	private final String title;
	private String snippet;

	/** Stand-in only: GoogleMap.addMarker makes markers with this. */
	public Marker(MarkerOptions options) {
		// A null position is kept here; real addMarker throws.
		position = options.position;
		title = options.title;
		snippet = options.snippet;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}
}
