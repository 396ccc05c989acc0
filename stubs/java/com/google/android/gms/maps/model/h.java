/*
 * Stand-in for Google Maps Android API v2's Polyline under its obfuscated name model.h (Play
 * services not available): the type handed to TrailDialogListener.onMarkerAdded; the map's
 * addPolyline makes these. Polyline does the work.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public class h extends Polyline {

	public h(GoogleMap map, PolylineOptions options) {
		super(map, options);
	}
}
