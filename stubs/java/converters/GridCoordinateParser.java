package converters;

/**
 * Stands in for the MGRS text parser under the name SearchByCoordinates uses; it is
 * mgrs.GridCoordinateParser.
 */
public class GridCoordinateParser extends mgrs.GridCoordinateParser {
}
