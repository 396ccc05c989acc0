/*
 * Stands in for the UTM coordinate of the UTM/MGRS library the app bundled: zone, hemisphere,
 * easting and northing of a latitude/longitude, converted by WorldWind's UTMCoord (which finds the
 * zone and hemisphere from the position itself).
 */
package geo.coords.conversion.core.grid;

import geo.coords.conversion.core.Angle;
import gov.nasa.worldwind.geom.coords.UTMCoord;

public class UtmCoord {

	private final UTMCoord utm;

	private UtmCoord(UTMCoord utm) {
		this.utm = utm;
	}

	public static UtmCoord fromLatLon(int zone, Angle latitude, Angle longitude, boolean southern) {
		return new UtmCoord(UTMCoord.fromLatLon(Angle.of(latitude), Angle.of(longitude)));
	}

	@Override
	public String toString() {
		return utm.toString();
	}
}
