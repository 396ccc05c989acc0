/*
 * Stand-in for Google Maps Android API v2's BitmapDescriptorFactory (Play services not
 * available): the descriptor keeps the bitmap. a(Bitmap) is the obfuscated fromBitmap.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

	public static final float HUE_RED = 0.0f;
	public static final float HUE_ORANGE = 30.0f;
	public static final float HUE_YELLOW = 60.0f;
	public static final float HUE_GREEN = 120.0f;
	public static final float HUE_CYAN = 180.0f;
	public static final float HUE_AZURE = 210.0f;
	public static final float HUE_BLUE = 240.0f;
	public static final float HUE_VIOLET = 270.0f;
	public static final float HUE_MAGENTA = 300.0f;
	public static final float HUE_ROSE = 330.0f;

	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor fromBitmap(Bitmap image) {
		return new BitmapDescriptor(image, 0, HUE_RED);
	}

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(null, resourceId, HUE_RED);
	}

	public static BitmapDescriptor defaultMarker() {
		return defaultMarker(HUE_RED);
	}

	public static BitmapDescriptor defaultMarker(float hue) {
		return new BitmapDescriptor(null, 0, hue);
	}

	public static BitmapDescriptor a(Bitmap image) {
		return fromBitmap(image);
	}
}
