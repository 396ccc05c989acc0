package com.torlenex.android.polarisnavigation;

/**
 * Minimal placeholder so PictureMakerService compiles in the services branch: the OSGB grid
 * conversion (geo.LatLonPoint / geo.OsGridReference) belongs to the coordinate-conversion issue,
 * and these names are to be pointed at it at merge. Until then every point counts as off the
 * grid, which PictureMakerService answers with plain WGS84 degrees.
 */
public class OsGridConversion {

	public static class LatLonPoint {
		public LatLonPoint(double latitude, double longitude) {
			throw new IllegalArgumentException("OSGB conversion comes with the coordinate-conversion issue");
		}

		public void convertDatum() {
		}

		public OsGridReference toGridReference() {
			return null;
		}
	}

	public static class OsGridReference {
		public enum Precision { TEN_DIGITS }

		public double getEasting() {
			return 0;
		}

		public double getNorthing() {
			return 0;
		}

		public String format(Precision precision) {
			return "";
		}
	}
}
