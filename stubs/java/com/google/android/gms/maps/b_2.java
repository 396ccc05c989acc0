/*
 * Stand-in for Google Maps Android API v2's CameraUpdateFactory under its obfuscated name maps.b_2
 * (Play services not available): TrailListDialog calls a(LatLng, zoom) = newLatLngZoom on it.
 * CameraUpdateFactory does the work.
 */
package com.google.android.gms.maps;

public final class b_2 extends CameraUpdateFactory {

	private b_2() {
	}
}
