/*
 * Stand-in for the MGRS coordinate of the UTM/MGRS library the older build bundled (obfuscated as
 * c.a.a.a.b.a_2): a(lat, lon) = fromLatLon, field d = the UTM zone, toString() = the MGRS text.
 * Hands on to geo.coords.conversion.core.grid.MgrsCoord.
 */
package c.a.a.a.b;

import geo.coords.conversion.core.grid.MgrsCoord;

public class a_2 {

	public int d;
	private final MgrsCoord mgrs;

	private a_2(MgrsCoord mgrs) {
		this.mgrs = mgrs;
		this.d = mgrs.zone;
	}

	/** fromLatLon */
	public static a_2 a(c.a.a.a.a_2 latitude, c.a.a.a.a_2 longitude) {
		return new a_2(MgrsCoord.fromLatLon(c.a.a.a.a_2.of(latitude), c.a.a.a.a_2.of(longitude)));
	}

	@Override
	public String toString() {
		return mgrs.toString();
	}
}
