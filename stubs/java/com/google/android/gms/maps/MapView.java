/*
 * Stand-in for Google Maps Android API v2's MapView (Play services not available): a plain
 * FrameLayout with a plain background that hands getMapAsync's callback the stand-in GoogleMap and
 * turns touches into map events (a tap is a marker click on a marker there, else a map click at
 * the projected LatLng; a long press starts dragging a draggable marker; a finger drag pans).
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class MapView extends FrameLayout {

	private static final String STATE = "com.google.android.gms.maps.MapView.camera";

	private final GoogleMap map = new GoogleMap(this);
	private final GestureDetector gestures;
	private Marker dragged;

	public MapView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setBackgroundColor(Color.rgb(0xE8, 0xE8, 0xE8));
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				map.tap(e.getX(), e.getY());
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				dragged = map.longPress(e.getX(), e.getY());
			}

			@Override
			public boolean onScroll(MotionEvent down, MotionEvent e, float distanceX, float distanceY) {
				if (dragged != null) {
					map.drag(dragged, e.getX(), e.getY(), false);
				} else {
					map.pan(distanceX, distanceY);
				}
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (dragged != null && (event.getActionMasked() == MotionEvent.ACTION_MOVE
				|| event.getActionMasked() == MotionEvent.ACTION_UP)) {
			boolean end = event.getActionMasked() == MotionEvent.ACTION_UP;
			map.drag(dragged, event.getX(), event.getY(), end);
			if (end) {
				dragged = null;
			}
			return true;
		}
		return gestures.onTouchEvent(event);
	}

	/** Hands the map to the callback on the main thread, as the real view does once it is ready. */
	public void getMapAsync(final OnMapReadyCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onMapReady(map);
			}
		});
	}

	/** Restores the camera kept by onSaveInstanceState. */
	public void onCreate(Bundle savedInstanceState) {
		Bundle state = savedInstanceState == null ? null : savedInstanceState.getBundle(STATE);
		if (state != null) {
			map.setCamera(new CameraPosition(new LatLng(state.getDouble("lat"), state.getDouble("lng")),
					state.getFloat("zoom"), state.getFloat("tilt"), state.getFloat("bearing")),
					GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
		}
	}

	public void onSaveInstanceState(Bundle outState) {
		CameraPosition camera = map.getCameraPosition();
		Bundle state = new Bundle();
		state.putDouble("lat", camera.target.latitude);
		state.putDouble("lng", camera.target.longitude);
		state.putFloat("zoom", camera.zoom);
		state.putFloat("tilt", camera.tilt);
		state.putFloat("bearing", camera.bearing);
		outState.putBundle(STATE, state);
	}

	/** The lifecycle calls below have nothing to start or free: the stand-in loads no tiles. */
	public void onResume() {
		dragged = null;
	}

	public void onPause() {
		dragged = null;
	}

	public void onDestroy() {
		dragged = null;
	}

	public void onLowMemory() {
		dragged = null;
	}
}
