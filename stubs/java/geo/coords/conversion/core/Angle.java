/*
 * Stands in for the Angle of the UTM/MGRS library the app bundled (geo.coords.conversion.core):
 * an angle in degrees, handed on to WorldWind's coordinate classes (ww-geo-coords).
 */
package geo.coords.conversion.core;

public class Angle {

	final gov.nasa.worldwind.geom.Angle angle;

	private Angle(double degrees) {
		angle = gov.nasa.worldwind.geom.Angle.fromDegrees(degrees);
	}

	public static Angle fromDegrees(double degrees) {
		return new Angle(degrees);
	}

	public static gov.nasa.worldwind.geom.Angle of(Angle angle) {
		return angle.angle;
	}
}
