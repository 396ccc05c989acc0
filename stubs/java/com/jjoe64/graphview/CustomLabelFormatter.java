// Stand-in for GraphView 3.x (com.jjoe64.graphview, not served): formats an axis label; null keeps
// the default text.
package com.jjoe64.graphview;

public interface CustomLabelFormatter {
	String formatLabel(double value, boolean isValueX);
}
