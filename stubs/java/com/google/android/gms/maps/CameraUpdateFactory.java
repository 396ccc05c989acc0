/*
 * Stand-in for Google Maps Android API v2's CameraUpdateFactory (Play services not available).
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Updates can be made here before any map is ready or MapsInitializer has run, unlike the Maps
 * SDK, whose factory throws until it is initialised.
 */
public class CameraUpdateFactory {

	public static CameraUpdate newCameraPosition(final CameraPosition position) {
		return new CameraUpdate(map -> position);
	}

	public static CameraUpdate newLatLng(final LatLng target) {
		return new CameraUpdate(map -> new CameraPosition.Builder(map.getCameraPosition()).target(target).build());
	}

	public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
		return new CameraUpdate(map -> new CameraPosition.Builder(map.getCameraPosition()).target(target)
				.zoom(zoom).build());
	}

	public static CameraUpdate zoomBy(final float amount) {
		return new CameraUpdate(map -> new CameraPosition.Builder(map.getCameraPosition())
				.zoom(map.getCameraPosition().zoom + amount).build());
	}

	public static CameraUpdate zoomIn() {
		return zoomBy(1);
	}

	public static CameraUpdate zoomOut() {
		return zoomBy(-1);
	}

	/** Moves the camera target by the given pixels on the screen. */
	public static CameraUpdate scrollBy(final float xPixel, final float yPixel) {
		return new CameraUpdate(map -> {
			Projection projection = map.getProjection();
			Point centre = projection.toScreenLocation(map.getCameraPosition().target);
			LatLng target = projection.fromScreenLocation(new Point(Math.round(centre.x + xPixel),
					Math.round(centre.y + yPixel)));
			return new CameraPosition.Builder(map.getCameraPosition()).target(target).build();
		});
	}
}
