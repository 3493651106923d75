// Stand-in for the Google Maps Android API v2 (UiSettings), for this build. The stand-in map draws
// no controls and takes no gestures, so these only record what the app asked for.
package com.google.android.gms.maps;

public final class UiSettings {

	private boolean zoomControls = true;
	private boolean compass = true;
	private boolean myLocationButton = true;
	private boolean scrollGestures = true;
	private boolean zoomGestures = true;
	private boolean tiltGestures = true;
	private boolean rotateGestures = true;

	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControls = enabled;
	}

	public void setCompassEnabled(boolean enabled) {
		compass = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButton = enabled;
	}

	public void setScrollGesturesEnabled(boolean enabled) {
		scrollGestures = enabled;
	}

	public void setZoomGesturesEnabled(boolean enabled) {
		zoomGestures = enabled;
	}

	public void setTiltGesturesEnabled(boolean enabled) {
		tiltGestures = enabled;
	}

	public void setRotateGesturesEnabled(boolean enabled) {
		rotateGestures = enabled;
	}
}
