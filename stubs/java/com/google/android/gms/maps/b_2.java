/*
 * Stand-in for Google Maps Android API v2's CameraUpdateFactory under its obfuscated name maps.b_2
 * (Play services not available): a(LatLng, zoom) is newLatLngZoom.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class b_2 {

	private b_2() {
	}

	public static CameraUpdate a(LatLng target, float zoom) {
		return CameraUpdateFactory.newLatLngZoom(target, zoom);
	}
}
