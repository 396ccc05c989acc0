/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps): moves and zooms its MapView.
 */
package com.google.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mapView.moveTo(point, mapView.getZoomLevel());
	}

	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	public int setZoom(int zoomLevel) {
		mapView.moveTo(mapView.getMapCenter(), zoomLevel);
		return mapView.getZoomLevel();
	}

	public boolean zoomIn() {
		return setZoom(mapView.getZoomLevel() + 1) > 0;
	}

	public boolean zoomOut() {
		return setZoom(mapView.getZoomLevel() - 1) > 0;
	}
}
