/*
 * Stand-in for Google Maps Android API v2's Projection under its obfuscated name maps.g_2 (Play
 * services not available). Projection does the work.
 */
package com.google.android.gms.maps;

public class g_2 extends Projection {

	g_2(GoogleMap map) {
		super(map);
	}
}
