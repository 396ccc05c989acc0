/*
 * Stand-in for Google Maps Android API v2's Tile (Play services not available): an image tile's
 * size and encoded bytes.
 */
package com.google.android.gms.maps.model;

public final class Tile {

	public final int width;
	public final int height;
	public final byte[] data;

	public Tile(int width, int height, byte[] data) {
		this.width = width;
		this.height = height;
		this.data = data;
	}
}
