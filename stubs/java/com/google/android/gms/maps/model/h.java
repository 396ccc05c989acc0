/*
 * Stand-in for a Google Maps v2 map shape under its obfuscated name model.h (the type handed to
 * TrailDialogListener.onMarkerAdded; the map screens get it back from addPolyline). Only the type
 * is used so far.
 */
package com.google.android.gms.maps.model;

public class h {
}
