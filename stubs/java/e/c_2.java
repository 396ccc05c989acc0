/*
 * Stands in for the OS grid library the app bundled, under the name its new-build callers use
 * (e.c_2: a British National Grid reference; a_2 its precision). b() is the northing, c() the
 * easting, a(precision) the written reference. The work is done by geo.OsGridReference.
 */
package e;

import geo.OsGridReference;

public class c_2 extends OsGridReference {

	public enum a_2 { TEN_DIGITS }

	public c_2(double easting, double northing) {
		super(easting, northing);
	}

	public double b() {
		return getNorthing();
	}

	public double c() {
		return getEasting();
	}

	public String a(a_2 precision) {
		return format(Precision.TEN_DIGITS);
	}
}
