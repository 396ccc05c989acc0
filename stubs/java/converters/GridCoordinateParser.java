/*
 * Stands in for the MGRS text parser under the name SearchByCoordinates uses; it is
 * mgrs.GridCoordinateParser.
 */
package converters;

public class GridCoordinateParser extends mgrs.GridCoordinateParser {
}
