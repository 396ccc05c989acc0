/*
 * Stand-in for Google Maps Android API v2's UiSettings (Play services not available): it keeps the
 * flags (the stand-in shows no controls). The obfuscated a/b/c/d(boolean) are setCompassEnabled,
 * setMapToolbarEnabled, setRotateGesturesEnabled and setTiltGesturesEnabled.
 */
package com.google.android.gms.maps;

public final class UiSettings {

	private boolean compass = true;
	private boolean mapToolbar = true;
	private boolean rotateGestures = true;
	private boolean tiltGestures = true;
	private boolean zoomControls;
	private boolean zoomGestures = true;
	private boolean scrollGestures = true;
	private boolean myLocationButton = true;

	UiSettings() {
	}

	public void setCompassEnabled(boolean enabled) {
		compass = enabled;
	}

	public boolean isCompassEnabled() {
		return compass;
	}

	public void setMapToolbarEnabled(boolean enabled) {
		mapToolbar = enabled;
	}

	public boolean isMapToolbarEnabled() {
		return mapToolbar;
	}

	public void setRotateGesturesEnabled(boolean enabled) {
		rotateGestures = enabled;
	}

	public boolean isRotateGesturesEnabled() {
		return rotateGestures;
	}

	public void setTiltGesturesEnabled(boolean enabled) {
		tiltGestures = enabled;
	}

	public boolean isTiltGesturesEnabled() {
		return tiltGestures;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControls = enabled;
	}

	public boolean isZoomControlsEnabled() {
		return zoomControls;
	}

	public void setZoomGesturesEnabled(boolean enabled) {
		zoomGestures = enabled;
	}

	public boolean isZoomGesturesEnabled() {
		return zoomGestures;
	}

	public void setScrollGesturesEnabled(boolean enabled) {
		scrollGestures = enabled;
	}

	public boolean isScrollGesturesEnabled() {
		return scrollGestures;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButton = enabled;
	}

	public boolean isMyLocationButtonEnabled() {
		return myLocationButton;
	}

	public void setAllGesturesEnabled(boolean enabled) {
		rotateGestures = enabled;
		tiltGestures = enabled;
		zoomGestures = enabled;
		scrollGestures = enabled;
	}

	// --- the obfuscated names

	public void a(boolean enabled) {
		setCompassEnabled(enabled);
	}

	public void b(boolean enabled) {
		setMapToolbarEnabled(enabled);
	}

	public void c(boolean enabled) {
		setRotateGesturesEnabled(enabled);
	}

	public void d(boolean enabled) {
		setTiltGesturesEnabled(enabled);
	}
}
