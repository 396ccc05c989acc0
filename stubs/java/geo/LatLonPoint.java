/*
 * Stands in for the OS grid library the app bundled (geo.LatLonPoint; the same class is named
 * e.LatLonPoint in other builds). A latitude/longitude on the OSGB36 datum of the British National
 * Grid, as given by OsGridReference.toLatLon() or typed from an OS map (fromWgs84 makes a GPS
 * point); convertDatum() moves it to the other datum (OSGB36 <-> WGS84) with the Ordnance Survey's
 * Helmert transformation.
 */
package geo;

public class LatLonPoint {

	private double latitude;
	private double longitude;
	private boolean wgs84 = false;

	public LatLonPoint(double latitude, double longitude) {
		if (latitude < -90 || latitude > 90 || longitude < -180 || longitude > 180) {
			throw new IllegalArgumentException("latitude/longitude out of range");
		}
		this.latitude = latitude;
		this.longitude = longitude;
	}

	/** A point on WGS84, the datum of GPS. */
	public static LatLonPoint fromWgs84(double latitude, double longitude) {
		LatLonPoint p = new LatLonPoint(latitude, longitude);
		p.wgs84 = true;
		return p;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/** The grid reference of this point, or null when it lies off the National Grid. */
	public OsGridReference toOsGridReference() {
		LatLonPoint p = this;
		if (wgs84) {
			p = fromWgs84(latitude, longitude);
			p.convertDatum();
		}
		double[] en = OsGridReference.project(Math.toRadians(p.latitude), Math.toRadians(p.longitude));
		if (en[0] < 0 || en[0] >= 700000 || en[1] < 0 || en[1] >= 1300000) {
			return null;
		}
		return new OsGridReference(en[0], en[1]);
	}

	public OsGridReference toGridReference() {
		return toOsGridReference();
	}

	/** OSGB36 -> WGS84, or back when the point is already on WGS84 (OS Helmert parameters). */
	public void convertDatum() {
		double sign = wgs84 ? -1 : 1;
		double[] from = wgs84 ? WGS84 : AIRY;
		double[] to = wgs84 ? AIRY : WGS84;
		double tx = sign * 446.448, ty = sign * -125.157, tz = sign * 542.060, s = sign * -20.4894e-6;
		double rx = Math.toRadians(sign * 0.1502 / 3600), ry = Math.toRadians(sign * 0.2470 / 3600),
				rz = Math.toRadians(sign * 0.8421 / 3600);

		double phi = Math.toRadians(latitude), lambda = Math.toRadians(longitude);
		double e2 = 1 - (from[1] * from[1]) / (from[0] * from[0]);
		double nu = from[0] / Math.sqrt(1 - e2 * Math.sin(phi) * Math.sin(phi));
		double x = nu * Math.cos(phi) * Math.cos(lambda);
		double y = nu * Math.cos(phi) * Math.sin(lambda);
		double z = (1 - e2) * nu * Math.sin(phi);

		double x2 = tx + (1 + s) * x - rz * y + ry * z;
		double y2 = ty + rz * x + (1 + s) * y - rx * z;
		double z2 = tz - ry * x + rx * y + (1 + s) * z;

		e2 = 1 - (to[1] * to[1]) / (to[0] * to[0]);
		double p = Math.sqrt(x2 * x2 + y2 * y2);
		phi = Math.atan2(z2, p * (1 - e2));
		for (int i = 0; i < 10; i++) {
			nu = to[0] / Math.sqrt(1 - e2 * Math.sin(phi) * Math.sin(phi));
			phi = Math.atan2(z2 + e2 * nu * Math.sin(phi), p);
		}
		latitude = Math.toDegrees(phi);
		longitude = Math.toDegrees(Math.atan2(y2, x2));
		wgs84 = !wgs84;
	}

	static final double[] AIRY = {6377563.396, 6356256.909};
	static final double[] WGS84 = {6378137.0, 6356752.3142};
}
