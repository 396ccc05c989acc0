/*
 * Stand-in for Google Maps Android API v2's Projection (Play services not available): Web-Mercator
 * maths between LatLng and the view's pixels for the map's camera (target at the centre of the
 * view, 256 dp world at zoom 0, turned by the bearing; tilt is not drawn).
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class Projection {

	static final double MAX_LATITUDE = 85.05112878;

	private final double worldSize;
	private final double centreX, centreY;
	private final double targetX, targetY;
	private final double cos, sin;

	Projection(GoogleMap map) {
		CameraPosition camera = map.getCameraPosition();
		worldSize = worldSize(map, camera.zoom);
		centreX = map.getView().getWidth() / 2.0;
		centreY = map.getView().getHeight() / 2.0;
		targetX = worldX(camera.target.longitude, worldSize);
		targetY = worldY(camera.target.latitude, worldSize);
		double bearing = Math.toRadians(camera.bearing);
		cos = Math.cos(bearing);
		sin = Math.sin(bearing);
	}

	/** The world's width in pixels at a zoom: 256 dp times 2^zoom. */
	static double worldSize(GoogleMap map, float zoom) {
		return 256 * map.getView().getResources().getDisplayMetrics().density * Math.pow(2, zoom);
	}

	static double worldX(double longitude, double worldSize) {
		return (longitude + 180) / 360 * worldSize;
	}

	static double worldY(double latitude, double worldSize) {
		double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
		return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * worldSize;
	}

	public Point toScreenLocation(LatLng location) {
		double dx = worldX(location.longitude, worldSize) - targetX;
		double dy = worldY(location.latitude, worldSize) - targetY;
		// The nearer copy of the world, east or west.
		if (dx > worldSize / 2) {
			dx -= worldSize;
		} else if (dx < -worldSize / 2) {
			dx += worldSize;
		}
		double x = dx * cos + dy * sin;
		double y = -dx * sin + dy * cos;
		return new Point((int) Math.round(centreX + x), (int) Math.round(centreY + y));
	}

	public LatLng fromScreenLocation(Point point) {
		double x = point.x - centreX;
		double y = point.y - centreY;
		double wx = targetX + x * cos - y * sin;
		double wy = targetY + x * sin + y * cos;
		double longitude = wx / worldSize * 360 - 180;
		longitude = ((longitude + 180) % 360 + 360) % 360 - 180;
		double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / worldSize))));
		return new LatLng(latitude, longitude);
	}
}
