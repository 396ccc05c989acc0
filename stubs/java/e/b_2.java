/*
 * Stands in for the OS grid library the app bundled, under the name its new-build callers use
 * (e.b_2: a latitude/longitude). Made from a GPS (WGS84) position; e() moves it to the OSGB36
 * datum of the British National Grid and f() gives its grid reference (null off the Grid). The
 * work is done by geo.LatLonPoint.
 */
package e;

import geo.LatLonPoint;
import geo.OsGridReference;

public class b_2 {

	private final LatLonPoint point;

	public b_2(double latitude, double longitude) {
		point = LatLonPoint.fromWgs84(latitude, longitude);
	}

	/** WGS84 -> OSGB36. */
	public void e() {
		point.convertDatum();
	}

	/** The grid reference of this point, or null when it lies off the National Grid. */
	public c_2 f() {
		OsGridReference ref = point.toOsGridReference();
		return null == ref ? null : new c_2(ref.getEasting(), ref.getNorthing());
	}
}
