// Stand-in for GraphView 3.x (com.jjoe64.graphview, not served): draws each series as a line
// through its points.
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;

public class LineGraphView extends GraphView {

	public LineGraphView(Context context, String title) {
		super(context, title);
	}

	@Override
	protected void drawSeries(Canvas canvas, GraphViewSeries s, float left, float top,
			float width, float height, double minX, double maxX, double minY, double maxY) {
		paint.setColor(s.style.color);
		paint.setStrokeWidth(s.style.thickness);
		float lastX = 0, lastY = 0;
		boolean first = true;
		for (GraphViewData d : s.getValues()) {
			if (d == null) continue;
			float x = left + (float) ((d.getX() - minX) / (maxX - minX)) * width;
			float y = top + height - (float) ((d.getY() - minY) / (maxY - minY)) * height;
			if (!first) canvas.drawLine(lastX, lastY, x, y, paint);
			lastX = x;
			lastY = y;
			first = false;
		}
	}
}
