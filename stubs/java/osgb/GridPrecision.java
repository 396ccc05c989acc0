/*
 * Stands in for the OS grid library the app bundled, under the names MapTrailDrawer uses
 * (osgb.*): the precision of a grid reference. The work is geo.OsGridReference's.
 */
package osgb;

public enum GridPrecision {
	TEN_DIGITS
}
