package com.torlenex.android.polarisnavigation;

import android.content.Context;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.layer.overlay.Marker;

/**
 * The bubble of a WaypointMarker on a mapsforge map screen: a picture of the label (name and
 * coordinates) drawn above the pin. It keeps the waypoint's name so the screen can redraw the
 * label in another coordinate format.
 */
public class BubbleMarker extends Marker {

	public String waypointName;

	public BubbleMarker(LatLong latLong, Bitmap bitmap, int horizontalOffset, int verticalOffset, Context context) {
		super(latLong, bitmap, horizontalOffset, verticalOffset);
	}

	public BubbleMarker(LatLong latLong, Bitmap bitmap, int horizontalOffset, int verticalOffset, String waypointName,
			Context context) {
		this(latLong, bitmap, horizontalOffset, verticalOffset, context);
		this.waypointName = waypointName;
	}
}
