/*
 * Stand-in for Google Maps Android API v2's PolylineOptions under its obfuscated name model.i
 * (Play services not available). PolylineOptions does the work.
 */
package com.google.android.gms.maps.model;

public class i extends PolylineOptions {
}
