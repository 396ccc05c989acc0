/*
 * Stand-in for Google Maps Android API v2's Marker (Play services not available): it keeps its
 * options, can be changed or removed, and knows where its icon and info window stand on the view
 * (for taps).
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;

public class Marker extends MapShape {

	private LatLng position;
	private String title;
	private String snippet;
	private BitmapDescriptor icon;
	private float anchorU, anchorV;
	private boolean draggable;
	private View infoWindow;

	public Marker(GoogleMap map, MarkerOptions options) {
		super(map);
		position = options.position;
		title = options.title;
		snippet = options.snippet;
		icon = options.icon;
		anchorU = options.anchorU;
		anchorV = options.anchorV;
		draggable = options.draggable;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng latlng) {
		position = latlng;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public boolean isDraggable() {
		return draggable;
	}

	@Override
	public void remove() {
		infoWindow = null;
		super.remove();
	}

	/**
	 * Asks the map's InfoWindowAdapter for the window (getInfoWindow, else getInfoContents) and
	 * keeps it; a marker with neither title nor adapter view shows none, as on the real map.
	 */
	public void showInfoWindow() {
		if (!isVisible()) {
			return;
		}
		View view = null;
		GoogleMap.InfoWindowAdapter adapter = map.getInfoWindowAdapter();
		if (adapter != null) {
			view = adapter.getInfoWindow(this);
			if (view == null) {
				view = adapter.getInfoContents(this);
			}
		}
		if (view == null && title != null) {
			android.widget.TextView text = new android.widget.TextView(map.getUiContext());
			text.setText(snippet == null ? title : title + "\n" + snippet);
			view = text;
		}
		if (view != null) {
			view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		}
		infoWindow = view;
	}

	public void hideInfoWindow() {
		infoWindow = null;
	}

	public boolean isInfoWindowShown() {
		return infoWindow != null;
	}

	/** The icon's rectangle on the view: its bitmap (or a 24 x 40 dp pin) set at the anchor. */
	private int[] iconRect() {
		Point p = map.getProjection().toScreenLocation(position);
		float density = map.getUiContext().getResources().getDisplayMetrics().density;
		Bitmap bitmap = icon == null ? null : icon.getBitmap(map.getUiContext());
		int w = bitmap == null ? Math.round(24 * density) : bitmap.getWidth();
		int h = bitmap == null ? Math.round(40 * density) : bitmap.getHeight();
		int left = Math.round(p.x - anchorU * w);
		int top = Math.round(p.y - anchorV * h);
		return new int[] { left, top, left + w, top + h };
	}

	/** Whether a view point falls on the marker's icon. */
	public boolean holds(float x, float y) {
		int[] r = iconRect();
		return r[0] <= x && x <= r[2] && r[1] <= y && y <= r[3];
	}

	/** Whether a view point falls on the shown info window, which stands above the icon's top centre. */
	public boolean infoWindowHolds(float x, float y) {
		if (infoWindow == null) {
			return false;
		}
		int[] r = iconRect();
		float ax = (r[0] + r[2]) / 2f;
		float ay = r[1];
		float w = infoWindow.getMeasuredWidth();
		float h = infoWindow.getMeasuredHeight();
		return ax - w / 2 <= x && x <= ax + w / 2 && ay - h <= y && y <= ay;
	}
}
