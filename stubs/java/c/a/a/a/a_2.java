/*
 * Stand-in for the Angle of the UTM/MGRS library the older build bundled (obfuscated as c.a.a.a.a_2):
 * a(double) = fromDegrees. Hands on to geo.coords.conversion.core.Angle.
 */
package c.a.a.a;

import geo.coords.conversion.core.Angle;

public class a_2 {

	final Angle angle;

	private a_2(Angle angle) {
		this.angle = angle;
	}

	/** fromDegrees */
	public static a_2 a(double degrees) {
		return new a_2(Angle.fromDegrees(degrees));
	}

	public static Angle of(a_2 angle) {
		return angle.angle;
	}
}
