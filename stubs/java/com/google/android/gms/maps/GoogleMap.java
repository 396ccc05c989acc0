/*
 * Stand-in for Google Maps Android API v2's GoogleMap (Play services not available, so the real SDK
 * never hands out a map). It keeps what the screens set - markers, polylines, tile overlays,
 * camera and listeners - hands it back, and answers taps through its MapView.
 * It draws nothing.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public static final int MAP_TYPE_NONE = 0;
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnCameraIdleListener {
		void onCameraIdle();
	}

	public interface OnCameraMoveListener {
		void onCameraMove();
	}

	public interface OnCameraMoveStartedListener {
		int REASON_GESTURE = 1;
		int REASON_DEVELOPER_ANIMATION = 3;

		void onCameraMoveStarted(int reason);
	}

	public interface OnMarkerDragListener {
		void onMarkerDragStart(Marker marker);

		void onMarkerDrag(Marker marker);

		void onMarkerDragEnd(Marker marker);
	}

	private final MapView view;
	private final List<Marker> markers = new ArrayList<>();
	private final List<Polyline> polylines = new ArrayList<>();
	private final List<TileOverlay> tileOverlays = new ArrayList<>();
	private final UiSettings uiSettings = new UiSettings();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
	private InfoWindowAdapter infoWindowAdapter;
	private OnMapClickListener mapClickListener;
	private OnMarkerClickListener markerClickListener;
	private OnInfoWindowClickListener infoWindowClickListener;
	private OnMarkerDragListener markerDragListener;
	private OnCameraIdleListener cameraIdleListener;
	private OnCameraMoveListener cameraMoveListener;
	private OnCameraMoveStartedListener cameraMoveStartedListener;

	GoogleMap(MapView view) {
		this.view = view;
	}

	// --- shapes

	public final Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		markers.add(marker);
		return marker;
	}

	public final Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(this, options);
		polylines.add(polyline);
		return polyline;
	}

	public final TileOverlay addTileOverlay(TileOverlayOptions options) {
		TileOverlay overlay = new TileOverlay(this, options);
		tileOverlays.add(overlay);
		return overlay;
	}

	/** For the stand-in's shapes: called by their remove(). */
	public final void removeShape(Object shape) {
		markers.remove(shape);
		polylines.remove(shape);
		tileOverlays.remove(shape);
	}

	/** The markers on the map, in the order they were added. */
	public final List<Marker> getMarkers() {
		return new ArrayList<>(markers);
	}

	// --- camera

	public final CameraPosition getCameraPosition() {
		return camera;
	}

	public final void moveCamera(CameraUpdate update) {
		setCamera(update.apply(this), OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
	}

	public final void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	/** Nothing animates here: the camera is at its end at once and the callback is told so. */
	public final void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
		moveCamera(update);
		if (callback != null) {
			callback.onFinish();
		}
	}

	/** Camera moves end at once, so there is never an animation to stop. */
	public final void stopAnimation() {
	}

	void setCamera(CameraPosition position, int reason) {
		float zoom = Math.max(getMinZoomLevel(), Math.min(getMaxZoomLevel(), position.zoom));
		float bearing = position.bearing % 360;
		if (bearing < 0) {
			bearing += 360;
		}
		double lat = Math.max(-Projection.MAX_LATITUDE, Math.min(Projection.MAX_LATITUDE,
				position.target.latitude));
		double lng = ((position.target.longitude + 180) % 360 + 360) % 360 - 180;
		if (position.target.longitude == 180) {
			lng = 180;
		}
		camera = new CameraPosition(new LatLng(lat, lng), zoom, position.tilt, bearing);
		if (cameraMoveStartedListener != null) {
			cameraMoveStartedListener.onCameraMoveStarted(reason);
		}
		if (cameraMoveListener != null) {
			cameraMoveListener.onCameraMove();
		}
		if (cameraIdleListener != null) {
			cameraIdleListener.onCameraIdle();
		}
	}

	public final float getMaxZoomLevel() {
		return 21;
	}

	public final float getMinZoomLevel() {
		return 2;
	}

	public final Projection getProjection() {
		return new Projection(this);
	}

	/** For the stand-in's markers: the context of the map's view. */
	public final android.content.Context getUiContext() {
		return view.getContext();
	}

	/** The view this map lives in; its size is the projection's screen. */
	final MapView getView() {
		return view;
	}


	// --- settings

	public final UiSettings getUiSettings() {
		return uiSettings;
	}

	/** Nothing is drawn, so the map type changes nothing. */
	public final void setMapType(int type) {
	}

	// --- listeners

	public final void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	/** For the stand-in's markers: the adapter their info windows come from. */
	public final InfoWindowAdapter getInfoWindowAdapter() {
		return infoWindowAdapter;
	}

	public final void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public final void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	public final void setOnMarkerDragListener(OnMarkerDragListener listener) {
		markerDragListener = listener;
	}

	public final void setOnCameraIdleListener(OnCameraIdleListener listener) {
		cameraIdleListener = listener;
	}

	public final void setOnCameraMoveListener(OnCameraMoveListener listener) {
		cameraMoveListener = listener;
	}

	public final void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
		cameraMoveStartedListener = listener;
	}

	// --- events, delivered by MapView

	/**
	 * A tap at a view point: the top-most visible marker whose icon (anchored at its position)
	 * holds the point gets the marker click, and unless that listener consumes it the marker's
	 * info window is shown; a tap on a shown info window is an info-window click; else it is a
	 * map click at the projected LatLng.
	 */
	final void tap(float x, float y) {
		for (int k = markers.size() - 1; k >= 0; k--) {
			Marker marker = markers.get(k);
			if (marker.isVisible() && marker.isInfoWindowShown() && marker.infoWindowHolds(x, y)) {
				if (infoWindowClickListener != null) {
					infoWindowClickListener.onInfoWindowClick(marker);
				}
				return;
			}
		}
		for (int k = markers.size() - 1; k >= 0; k--) {
			Marker marker = markers.get(k);
			if (marker.isVisible() && marker.holds(x, y)) {
				if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
					marker.showInfoWindow();
				}
				return;
			}
		}
		for (Marker marker : markers) {
			marker.hideInfoWindow();
		}
		if (mapClickListener != null) {
			mapClickListener.onMapClick(getProjection().fromScreenLocation(
					new android.graphics.Point(Math.round(x), Math.round(y))));
		}
	}

	/** A long press at a view point: a draggable marker there starts a drag. */
	final Marker longPress(float x, float y) {
		for (int k = markers.size() - 1; k >= 0; k--) {
			Marker marker = markers.get(k);
			if (marker.isVisible() && marker.isDraggable() && marker.holds(x, y)) {
				if (markerDragListener != null) {
					markerDragListener.onMarkerDragStart(marker);
				}
				return marker;
			}
		}
		return null;
	}

	/** A dragged marker moves to the projected point; end says the finger is lifted. */
	final void drag(Marker marker, float x, float y, boolean end) {
		marker.setPosition(getProjection().fromScreenLocation(
				new android.graphics.Point(Math.round(x), Math.round(y))));
		if (markerDragListener != null) {
			if (end) {
				markerDragListener.onMarkerDragEnd(marker);
			} else {
				markerDragListener.onMarkerDrag(marker);
			}
		}
	}

	/** A finger drag of the map pans the camera by the pixel offset. */
	final void pan(float dx, float dy) {
		setCamera(CameraUpdateFactory.scrollBy(dx, dy).apply(this), OnCameraMoveStartedListener.REASON_GESTURE);
	}
}
