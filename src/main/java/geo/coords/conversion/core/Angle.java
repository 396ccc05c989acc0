package geo.coords.conversion.core;

/**
 * Minimal placeholder so PictureMakerService compiles in the services branch: the UTM/MGRS
 * conversion belongs to the coordinate-conversion issue, whose class replaces this one at merge.
 * Until then PictureMakerService takes its own fallback (plain degrees).
 */
public class Angle {

	public static Angle fromDegrees(double degrees) {
		throw new UnsupportedOperationException("UTM/MGRS conversion comes with the coordinate-conversion issue");
	}
}
