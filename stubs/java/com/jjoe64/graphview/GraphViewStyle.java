// Stand-in for GraphView 3.x (com.jjoe64.graphview, not served): colours, text size and label
// counts of a graph.
package com.jjoe64.graphview;

import android.graphics.Color;

public class GraphViewStyle {
	int gridColor = Color.DKGRAY;
	int horizontalLabelsColor = Color.WHITE;
	int verticalLabelsColor = Color.WHITE;
	float textSize = 30f;
	/**
	 * The real style leaves these counts at 0, which lets the graph choose them.
	 */
	int numHorizontalLabels = 5;
	int numVerticalLabels = 5;
	int verticalLabelsWidth = 100;

	public void setGridColor(int color) { gridColor = color; }
	public void setHorizontalLabelsColor(int color) { horizontalLabelsColor = color; }
	public void setVerticalLabelsColor(int color) { verticalLabelsColor = color; }
	public void setTextSize(float size) { textSize = size; }
	public void setNumHorizontalLabels(int count) { numHorizontalLabels = count; }
	public void setNumVerticalLabels(int count) { numVerticalLabels = count; }
	public void setVerticalLabelsWidth(int width) { verticalLabelsWidth = width; }
}
