/*
 * Stand-in for Google Maps Android API v2's BitmapDescriptor (Play services not available): it
 * keeps the bitmap, or the drawable resource id.
 */
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapDescriptor {

	private final Bitmap bitmap;
	private final int resourceId;

	BitmapDescriptor(Bitmap bitmap, int resourceId) {
		this.bitmap = bitmap;
		this.resourceId = resourceId;
	}

	/** The bitmap given, or the resource decoded. */
	public Bitmap getBitmap(Context context) {
		if (bitmap == null && resourceId != 0) {
			return BitmapFactory.decodeResource(context.getResources(), resourceId);
		}
		return bitmap;
	}
}
