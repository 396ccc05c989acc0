// Stand-in for GraphView 3.x (com.jjoe64.graphview, not served): a view that keeps a title, its
// series and a style, and draws the axes, grid and labels; subclasses draw the series.
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public abstract class GraphView extends LinearLayout {

	public static class GraphViewData {
		private final double x;
		private final double y;

		public GraphViewData(double x, double y) {
			this.x = x;
			this.y = y;
		}

		public double getX() { return x; }
		public double getY() { return y; }
	}

	private final String title;
	private final GraphViewStyle style = new GraphViewStyle();
	private final List<GraphViewSeries> series = new ArrayList<GraphViewSeries>();
	private CustomLabelFormatter labelFormatter;
	protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public GraphView(Context context, String title) {
		super(context);
		this.title = title;
		setWillNotDraw(false);
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public GraphViewStyle getGraphViewStyle() { return style; }
	public void setCustomLabelFormatter(CustomLabelFormatter formatter) { labelFormatter = formatter; }
	public void addSeries(GraphViewSeries s) { series.add(s); invalidate(); }
	public List<GraphViewSeries> getSeries() { return series; }
	/** The graph is drawn whole, so it neither scales nor scrolls. */
	public void setScalable(boolean scalable) { }
	public void setScrollable(boolean scrollable) { }

	/** Draws one series into the plot area; the bounds are those of all series. */
	protected abstract void drawSeries(Canvas canvas, GraphViewSeries s, float left, float top,
			float width, float height, double minX, double maxX, double minY, double maxY);

	private String label(double value, boolean isValueX) {
		String text = labelFormatter == null ? null : labelFormatter.formatLabel(value, isValueX);
		return text != null ? text : String.valueOf(Math.round(value * 100) / 100d);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (GraphViewSeries s : series) {
			for (GraphViewData d : s.getValues()) {
				if (d == null) continue;
				minX = Math.min(minX, d.getX()); maxX = Math.max(maxX, d.getX());
				minY = Math.min(minY, d.getY()); maxY = Math.max(maxY, d.getY());
			}
		}
		if (minX > maxX) return;
		if (maxX == minX) maxX = minX + 1;
		if (maxY == minY) maxY = minY + 1;
		float text = style.textSize;
		float left = style.verticalLabelsWidth, top = text * 2.5f;
		float width = getWidth() - left - text * 2.5f, height = getHeight() - top - text * 2;
		paint.setTextSize(text);
		paint.setStrokeWidth(1);
		paint.setColor(style.horizontalLabelsColor);
		canvas.drawText(title, left, text * 1.5f, paint);
		// Counts below two become two, so a count of 0 is not chosen automatically as in the real
		// graph.
		int columns = Math.max(2, style.numHorizontalLabels), rows = Math.max(2, style.numVerticalLabels);
		for (int i = 0; i < columns; i++) {
			float x = left + width * i / (columns - 1);
			paint.setColor(style.gridColor);
			canvas.drawLine(x, top, x, top + height, paint);
			paint.setColor(style.horizontalLabelsColor);
			paint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(label(minX + (maxX - minX) * i / (columns - 1), true), x, top + height + text * 1.5f, paint);
			paint.setTextAlign(Paint.Align.LEFT);
		}
		for (int i = 0; i < rows; i++) {
			float y = top + height - height * i / (rows - 1);
			paint.setColor(style.gridColor);
			canvas.drawLine(left, y, left + width, y, paint);
			paint.setColor(style.verticalLabelsColor);
			canvas.drawText(label(minY + (maxY - minY) * i / (rows - 1), false), 0, y, paint);
		}
		for (GraphViewSeries s : series) {
			drawSeries(canvas, s, left, top, width, height, minX, maxX, minY, maxY);
		}
	}
}
