package map.tiles.custom.sources;

import app.maps.tiles.NavChartTileSource;

/**
 * The World Operational Charts tiles of the older osmdroid screens: the app.maps.tiles.NavChartTileSource that OperationalChartsBuilder makes.
 */
public class OperationalChartsSource extends NavChartTileSource {

    public OperationalChartsSource(NavChartTileSource source) {
        super(source.name(), source.getMinimumZoomLevel(), source.getMaximumZoomLevel(), source.getTileSizePixels(),
                source.imageFilenameEnding(), source.getBaseUrl());
    }
}
