package com.torlenex.android.polarisnavigation;

import android.app.Activity;
import android.content.Context;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.layer.overlay.Marker;

/**
 * A pin on a mapsforge map screen, with an optional bubble. Tapping the pin shows its bubble on
 * the screen's map (R.id.mapview), and tapping it again hides it. Without a bubble (or a screen)
 * it is a plain marker, such as the blinking "you are here" dot.
 */
public class WaypointMarker extends Marker {

	public BubbleMarker bubble;
	private Context context;

	public WaypointMarker(LatLong latLong, Bitmap bitmap, int horizontalOffset, int verticalOffset) {
		super(latLong, bitmap, horizontalOffset, verticalOffset);
	}

	public WaypointMarker(LatLong latLong, Bitmap bitmap, int horizontalOffset, int verticalOffset, Context context) {
		this(latLong, bitmap, horizontalOffset, verticalOffset);
		this.context = context;
	}

	public WaypointMarker(LatLong latLong, Bitmap bitmap, int horizontalOffset, int verticalOffset,
			BubbleMarker bubble, Context context) {
		this(latLong, bitmap, horizontalOffset, verticalOffset, context);
		this.bubble = bubble;
	}

	public void setBubble(BubbleMarker bubble) {
		this.bubble = bubble;
	}

	@Override
	public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY) {
		if (bubble == null || !(context instanceof Activity) || !contains(layerXY, tapXY)) {
			return false;
		}
		MapView mapView = (MapView) ((Activity) context).findViewById(R.id.mapview);
		if (mapView == null) {
			return false;
		}
		Layers layers = mapView.getLayerManager().getLayers();
		if (layers.contains(bubble)) {
			layers.remove(bubble);
		} else {
			layers.add(bubble);
		}
		return true;
	}
}
