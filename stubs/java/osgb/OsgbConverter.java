/*
 * Stands in for the OS grid library the app bundled, under the names MapTrailDrawer uses
 * (osgb.*): converts a GPS (WGS84) position to the British National Grid through geo.LatLonPoint.
 */
package osgb;

import geo.LatLonPoint;
import geo.OsGridReference;

public class OsgbConverter {
	private final LatLonPoint point;
	private OsgbCoordinate coordinate;

	/** Throws IllegalArgumentException for a latitude or longitude out of range. */
	public OsgbConverter(double latitude, double longitude) {
		point = LatLonPoint.fromWgs84(latitude, longitude);
	}

	public void calculate() {
		OsGridReference reference = point.toOsGridReference();
		coordinate = reference == null ? null : new OsgbCoordinate(reference);
	}

	/** The grid position, or null when the point lies off the National Grid. */
	public OsgbCoordinate getCoordinate() {
		return coordinate;
	}
}
