/*
 * Stands in for the MGRS text parser the app bundled (mgrs.GridCoordinateParser, also named
 * converters.GridCoordinateParser): an MGRS string such as "33TWG0000049776" to {latitude,
 * longitude} in degrees, converted by WorldWind's MGRSCoord (ww-geo-coords). Throws
 * IllegalArgumentException for text that is not MGRS.
 */
package mgrs;

import gov.nasa.worldwind.geom.coords.MGRSCoord;

public class GridCoordinateParser {

	public static double[] parse(String mgrs) {
		MGRSCoord coord = MGRSCoord.fromString(mgrs.trim());
		return new double[] {coord.getLatitude().degrees, coord.getLongitude().degrees};
	}
}
