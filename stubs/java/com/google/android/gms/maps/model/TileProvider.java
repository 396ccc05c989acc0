/*
 * Stand-in for Google Maps Android API v2's TileProvider (Play services not available): nothing
 * is drawn, so no tile is asked for.
 */
package com.google.android.gms.maps.model;

public interface TileProvider {
}
