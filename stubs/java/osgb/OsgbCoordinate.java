/*
 * Stands in for the OS grid library the app bundled, under the names MapTrailDrawer uses
 * (osgb.*): a British National Grid position, as geo.OsGridReference.
 */
package osgb;

import geo.OsGridReference;

public class OsgbCoordinate extends OsGridReference {

	OsgbCoordinate(OsGridReference reference) {
		super(reference.getEasting(), reference.getNorthing());
	}

	public String toGridReference(GridPrecision precision) {
		return format(Precision.TEN_DIGITS);
	}
}
