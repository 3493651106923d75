// Stand-in for the Google Maps Android API v2 (MarkerOptions), for this build.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

	LatLng position;
	String title;
	String snippet;
	BitmapDescriptor icon;
	/**
	 * This stub's Marker ignores draggable and visible, unlike the Maps API, which applies both.
	 */
	boolean draggable;
	boolean visible = true;

	public MarkerOptions position(LatLng value) {
		position = value;
		return this;
	}

	public MarkerOptions title(String value) {
		title = value;
		return this;
	}

	public MarkerOptions snippet(String value) {
		snippet = value;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor value) {
		icon = value;
		return this;
	}

	public MarkerOptions draggable(boolean value) {
		draggable = value;
		return this;
	}

	public MarkerOptions visible(boolean value) {
		visible = value;
		return this;
	}
}
