/*
 * Stand-in for Google Maps Android API v2's LatLng (an immutable point in degrees), under the
 * obfuscated field names its callers read: a = latitude, b = longitude.
 */
package com.google.android.gms.maps.model;

public final class LatLng {

	public final double a;
	public final double b;

	public LatLng(double latitude, double longitude) {
		a = latitude;
		b = longitude;
	}
}
