package geo.coords.conversion.core.grid;

import geo.coords.conversion.core.Angle;

/**
 * Minimal placeholder (see Angle): only the members PictureMakerService calls.
 */
public class MgrsCoord {

	public int zone;

	public static MgrsCoord fromLatLon(Angle latitude, Angle longitude) {
		throw new UnsupportedOperationException("UTM/MGRS conversion comes with the coordinate-conversion issue");
	}
}
