package geo.coords.conversion.core.grid;

import geo.coords.conversion.core.Angle;

/**
 * Minimal placeholder (see Angle): only the members PictureMakerService calls.
 */
public class UtmCoord {

	public static UtmCoord fromLatLon(int zone, Angle latitude, Angle longitude, boolean southern) {
		throw new UnsupportedOperationException("UTM/MGRS conversion comes with the coordinate-conversion issue");
	}
}
