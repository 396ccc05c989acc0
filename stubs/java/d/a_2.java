/*
 * Stand-in for the latitude/longitude of the OS grid library the older build bundled (obfuscated as
 * d.a_2): new a_2(lat, lon) is a WGS84 point, c() = toOSGB36, d() = toOSRef (null off the grid).
 * Hands on to geo.LatLonPoint.
 */
package d;

import geo.LatLonPoint;
import geo.OsGridReference;

public class a_2 {

	private final LatLonPoint point;

	public a_2(double latitude, double longitude) {
		point = LatLonPoint.fromWgs84(latitude, longitude);
	}

	/** toOSGB36 */
	public void c() {
		point.convertDatum();
	}

	/** toOSRef */
	public c_2 d() {
		OsGridReference reference = point.toOsGridReference();
		return reference == null ? null : new c_2(reference);
	}
}
