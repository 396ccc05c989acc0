/*
 * Stand-in for the UTM coordinate of the UTM/MGRS library the older build bundled (obfuscated as
 * c.a.a.a.b.i): a(zone, lat, lon, southern) = fromLatLon, toString() = the UTM text. Hands on to
 * geo.coords.conversion.core.grid.UtmCoord.
 */
package c.a.a.a.b;

import geo.coords.conversion.core.grid.UtmCoord;

public class i {

	private final UtmCoord utm;

	private i(UtmCoord utm) {
		this.utm = utm;
	}

	/** fromLatLon */
	public static i a(int zone, c.a.a.a.a_2 latitude, c.a.a.a.a_2 longitude, boolean southern) {
		return new i(UtmCoord.fromLatLon(zone, c.a.a.a.a_2.of(latitude), c.a.a.a.a_2.of(longitude), southern));
	}

	@Override
	public String toString() {
		return utm.toString();
	}
}
