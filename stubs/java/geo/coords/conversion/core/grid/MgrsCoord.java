/*
 * Stands in for the MGRS coordinate of the UTM/MGRS library the app bundled: the MGRS text of a
 * latitude/longitude and its UTM zone, converted by WorldWind's MGRSCoord and UTMCoord.
 */
package geo.coords.conversion.core.grid;

import geo.coords.conversion.core.Angle;
import gov.nasa.worldwind.geom.coords.MGRSCoord;
import gov.nasa.worldwind.geom.coords.UTMCoord;

public class MgrsCoord {

	public int zone;
	private final String text;

	private MgrsCoord(int zone, String text) {
		this.zone = zone;
		this.text = text;
	}

	public static MgrsCoord fromLatLon(Angle latitude, Angle longitude) {
		return new MgrsCoord(UTMCoord.fromLatLon(Angle.of(latitude), Angle.of(longitude)).getZone(),
				MGRSCoord.fromLatLon(Angle.of(latitude), Angle.of(longitude)).toString());
	}

	@Override
	public String toString() {
		return text;
	}
}
