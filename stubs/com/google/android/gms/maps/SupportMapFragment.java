// Plain stand-in for Google Play services' SupportMapFragment (Maps API v2), not the real map: no map is drawn.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** Shows a plain empty view and hands out one GoogleMap that keeps its state. */
public class SupportMapFragment extends Fragment {

	private GoogleMap map;

	public SupportMapFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// An empty frame here; the real fragment draws the map.
		return new FrameLayout(inflater.getContext());
	}

	/** The fragment's map, or null while the fragment is not attached to an activity. */
	public final GoogleMap getMap() {
		if (map == null && getActivity() != null) {
			map = new GoogleMap(getActivity().getApplicationContext());
		}
		return map;
	}
}
