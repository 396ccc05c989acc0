/*
 * Stand-in for Google Maps Android API v2's GoogleMap under its obfuscated name maps.c_2 (Play
 * services not available): the map type TrailListDialog is handed. GoogleMap does the work.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.h;

public abstract class c_2 {

	/** addPolyline. */
	public abstract h a(PolylineOptions options);

	/** animateCamera. */
	public abstract void a(CameraUpdate update);
}
