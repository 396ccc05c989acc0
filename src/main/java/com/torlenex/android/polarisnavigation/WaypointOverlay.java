/*
 * Keeps the overlay's own list of OverlayItems, which ItemizedOverlay reads through size() and
 * createItem(), so every change to the list is followed by populate(). A tap stores the item's row
 * and the item as the focus, and draw() then paints the focused item's title and snippet as
 * stacked labels above its marker.
 */
package com.torlenex.android.polarisnavigation;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The waypoints on a Google Maps v1 map (MapTrailDrawer, MyPlacesMap). A tapped waypoint is focused:
 * its name and coordinates (the item's title and snippet) are shown above its marker.
 */
public class WaypointOverlay extends ItemizedOverlay<OverlayItem> {
	private final List<OverlayItem> items = new ArrayList<OverlayItem>();
	private final MapView mapView;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OverlayItem focused;
	private int markerHeight;
	/** The row of the focused item, read back when the overlay is rebuilt; -1 for none. */
	int focusIndex = -1;

	public WaypointOverlay(Drawable marker, MapView mapView) {
		// boundCenterBottom puts the marker's bottom centre on the item's point, so draw()
		// measures the label's lift upward from that point by markerHeight.
		super(boundCenterBottom(marker));
		this.mapView = mapView;
		paint.setTextSize(DisplayUtils.spToPx(14, mapView.getContext()));
		// The base class reads the list here, while it is still empty, before the first draw or
		// tap.
		populate();
	}

	public void setMarkerHeight(int height) {
		markerHeight = height;
	}

	public void addItem(OverlayItem item) {
		items.add(item);
		populate();
	}

	public void setFocus(OverlayItem item) {
		focused = item;
		mapView.invalidate();
	}

	public void resetFocus() {
		focused = null;
		// Nothing is invalidated here, so an old label stays on screen until the map is next
		// redrawn.
		focusIndex = -1;
	}

	public void clearItems() {
		// Focus is dropped before the list is emptied, so draw() is not left holding an item that
		// is gone.
		resetFocus();
		items.clear();
		populate();
	}

	public void release() {
		clearItems();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return items.get(i);
	}

	@Override
	public int size() {
		return items.size();
	}

	@Override
	protected boolean onTap(int index) {
		focusIndex = index;
		setFocus(items.get(index));
		return true;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, shadow);
		// The labels are painted only on the pass without shadow.
		if (shadow || focused == null) {
			return;
		}
		Point at = mapView.getProjection().toPixels(focused.getPoint(), null);
		// Newlines inside the title or snippet give extra rows, and each row gets its own box.
		String[] lines = (focused.getTitle() + "\n" + focused.getSnippet()).split("\n");
		// With markerHeight 40, font spacing 20 and two rows, y starts at at.y-80, giving
		// baselines at at.y-60 and at.y-40.
		float y = at.y - markerHeight - lines.length * paint.getFontSpacing();
		for (String line : lines) {
			y += paint.getFontSpacing();
			paint.setColor(Color.WHITE);
			// The white box is the width of the row's text and runs from the baseline minus the
			// text size down to the descent.
			canvas.drawRect(at.x - paint.measureText(line) / 2, y - paint.getTextSize(), at.x + paint.measureText(line) / 2, y + paint.descent(), paint);
			paint.setColor(Color.BLACK);
			canvas.drawText(line, at.x - paint.measureText(line) / 2, y, paint);
		}
	}
}
