package com.torlenex.android.polarisnavigation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.android.maps.MapView;

/**
 * A scale bar for the Google Maps v1 screens (MapTrailDrawer, MyPlacesMap): a line standing for a round distance
 * in the chosen units at the map's centre latitude, with its length written above it.
 */
public class ScaleBarOverlay extends com.google.android.maps.Overlay {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/** Metres per unit, and the unit's name. */
	private double unitMeters = 1609.344;
	private String unitName = "mi";
	private int x;
	private int y;

	public ScaleBarOverlay(Context context) {
		paint.setColor(Color.BLACK);
		paint.setStrokeWidth(3);
	}

	public void setSize(int textSize) {
		paint.setTextSize(textSize);
	}

	public void useUsUnits() {
		unitMeters = 1609.344;
		unitName = "mi";
	}

	public void useSiUnits() {
		unitMeters = 1000;
		unitName = "km";
	}

	public void useNauticalUnits() {
		unitMeters = 1852;
		unitName = "M";
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow || mapView.getWidth() == 0) {
			return;
		}
		double latitude = Math.toRadians(mapView.getMapCenter().getLatitudeE6() / 1e6);
		double pixelsPerUnit = mapView.getProjection().metersToEquatorPixels(1f) / Math.cos(latitude) * unitMeters;
		// The largest 1, 2 or 5 times a power of ten that fits in a third of the map's width.
		double units = Math.pow(10, Math.floor(Math.log10(mapView.getWidth() / 3.0 / pixelsPerUnit)));
		for (int step : new int[] {5, 2}) {
			if (units * step * pixelsPerUnit <= mapView.getWidth() / 3.0) {
				units *= step;
				break;
			}
		}
		float left = x + 10;
		// A negative offset counts up from the map's bottom edge.
		float base = y < 0 ? mapView.getHeight() + y : y + paint.getTextSize() * 2;
		canvas.drawLine(left, base, (float) (left + units * pixelsPerUnit), base, paint);
		canvas.drawText((units < 1 ? String.valueOf((float) units) : String.valueOf((long) units)) + " " + unitName,
				left, base - paint.descent() - 4, paint);
	}
}
