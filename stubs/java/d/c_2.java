/*
 * Stand-in for the grid reference of the OS grid library the older build bundled (obfuscated as
 * d.c_2): b() = easting, a() = northing, a(precision) = the grid reference text. Hands on to
 * geo.OsGridReference.
 */
package d;

import geo.OsGridReference;

public class c_2 {

	private final OsGridReference reference;

	c_2(OsGridReference reference) {
		this.reference = reference;
	}

	/** getEasting */
	public double b() {
		return reference.getEasting();
	}

	/** getNorthing */
	public double a() {
		return reference.getNorthing();
	}

	/** the grid reference at the given precision */
	public String a(b_2 precision) {
		return reference.format(OsGridReference.Precision.TEN_DIGITS);
	}
}
