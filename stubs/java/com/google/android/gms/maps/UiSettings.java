/*
 * Stand-in for Google Maps Android API v2's UiSettings (Play services not available): the stand-in
 * shows no controls and turns no gestures, so the flags change nothing. The obfuscated
 * a/b/c/d(boolean) are setCompassEnabled, setMapToolbarEnabled, setRotateGesturesEnabled and
 * setTiltGesturesEnabled.
 */
package com.google.android.gms.maps;

public final class UiSettings {

	UiSettings() {
	}

	public void setCompassEnabled(boolean enabled) {
	}

	public void setMapToolbarEnabled(boolean enabled) {
	}

	public void setRotateGesturesEnabled(boolean enabled) {
	}

	public void setTiltGesturesEnabled(boolean enabled) {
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
