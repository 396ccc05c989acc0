/*
 * Stand-in for Google Maps Android API v2's CameraUpdateFactory (Play services not available).
 * The obfuscated a() / b() are zoomIn / zoomOut, a(LatLng, float) is newLatLngZoom.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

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

	public static CameraUpdate zoomTo(final float zoom) {
		return new CameraUpdate(map -> new CameraPosition.Builder(map.getCameraPosition()).zoom(zoom).build());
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

	/**
	 * Centres the bounds and takes the highest zoom at which they fit in the view, less padding;
	 * bearing and tilt become 0, as on the real map.
	 */
	public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
		return new CameraUpdate(map -> fit(map, bounds, map.getView().getWidth(), map.getView().getHeight(), padding));
	}

	public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height,
			final int padding) {
		return new CameraUpdate(map -> fit(map, bounds, width, height, padding));
	}

	private static CameraPosition fit(GoogleMap map, LatLngBounds bounds, int width, int height, int padding) {
		double worldWidth = Projection.worldSize(map, 0);
		double x1 = Projection.worldX(bounds.southwest.longitude, worldWidth);
		double x2 = Projection.worldX(bounds.northeast.longitude, worldWidth);
		if (x2 < x1) {
			x2 += worldWidth;
		}
		double y1 = Projection.worldY(bounds.northeast.latitude, worldWidth);
		double y2 = Projection.worldY(bounds.southwest.latitude, worldWidth);
		double spanX = Math.max(x2 - x1, 1e-9);
		double spanY = Math.max(y2 - y1, 1e-9);
		double zoom = Math.min(Math.log((width - 2 * padding) / spanX), Math.log((height - 2 * padding) / spanY))
				/ Math.log(2);
		return new CameraPosition(bounds.getCenter(), (float) zoom, 0, 0);
	}

	// --- the obfuscated names

	public static CameraUpdate a() {
		return zoomIn();
	}

	public static CameraUpdate b() {
		return zoomOut();
	}

	public static CameraUpdate a(LatLng target, float zoom) {
		return newLatLngZoom(target, zoom);
	}
}
