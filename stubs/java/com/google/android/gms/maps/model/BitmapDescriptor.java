/*
 * Stand-in for Google Maps Android API v2's BitmapDescriptor (Play services not available): it
 * keeps the bitmap, or the drawable resource id, or the hue of a default marker.
 */
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapDescriptor {

	private final Bitmap bitmap;
	private final int resourceId;
	private final float hue;

	BitmapDescriptor(Bitmap bitmap, int resourceId, float hue) {
		this.bitmap = bitmap;
		this.resourceId = resourceId;
		this.hue = hue;
	}

	/** The bitmap given, or the resource decoded; null for a default marker. */
	public Bitmap getBitmap(Context context) {
		if (bitmap == null && resourceId != 0) {
			return BitmapFactory.decodeResource(context.getResources(), resourceId);
		}
		return bitmap;
	}

	public int getResourceId() {
		return resourceId;
	}

	/** The hue of a default marker. */
	public float getHue() {
		return hue;
	}
}
