// Stand-in for the Google Maps Android API v2 (Marker), for this build. A marker keeps its
// position, title, snippet and icon; showInfoWindow asks the map's InfoWindowAdapter for the
// window's view, as the map does when it draws one.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {

	private final GoogleMap map;
	private LatLng position;
	private String title;
	private String snippet;
	private BitmapDescriptor icon;

	public Marker(GoogleMap map, MarkerOptions options) {
		this.map = map;
		position = options.position;
		title = options.title;
		snippet = options.snippet;
		icon = options.icon;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	/** The marker's image when given as a bitmap, else null; for tests, as nothing is drawn. */
	public Bitmap getIconBitmap() {
		return icon == null ? null : icon.bitmap;
	}

	public void setPosition(LatLng value) {
		position = value;
	}

	public void setTitle(String value) {
		title = value;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setSnippet(String value) {
		snippet = value;
	}

	public void setIcon(BitmapDescriptor value) {
		icon = value;
	}

	public void showInfoWindow() {
		GoogleMap.InfoWindowAdapter adapter = map.getInfoWindowAdapter();
		if (adapter != null && adapter.getInfoWindow(this) == null) {
			adapter.getInfoContents(this);
		}
	}
}
