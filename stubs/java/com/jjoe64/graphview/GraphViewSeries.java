// Stand-in for GraphView 3.x (com.jjoe64.graphview, not served): one series of points with its
// line colour and thickness (the name it is given is not drawn).
package com.jjoe64.graphview;

public class GraphViewSeries {

	public static class GraphViewSeriesStyle {
		final int color;
		final int thickness;

		public GraphViewSeriesStyle(int color, int thickness) {
			this.color = color;
			this.thickness = thickness;
		}
	}

	final GraphViewSeriesStyle style;
	private final GraphView.GraphViewData[] values;

	public GraphViewSeries(String description, GraphViewSeriesStyle style, GraphView.GraphViewData[] values) {
		this.style = style;
		this.values = values;
	}

	public GraphView.GraphViewData[] getValues() {
		return values;
	}
}
