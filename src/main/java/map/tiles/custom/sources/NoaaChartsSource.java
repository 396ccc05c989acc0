package map.tiles.custom.sources;

import app.maps.tiles.NoaaChartTileSource;

/**
 * The NOAA nautical chart tiles of the older osmdroid screens: the app.maps.tiles.NoaaChartTileSource that NoaaChartsBuilder makes.
 */
public class NoaaChartsSource extends NoaaChartTileSource {

    public NoaaChartsSource(NoaaChartTileSource source) {
        super(source.name(), source.getMinimumZoomLevel(), source.getMaximumZoomLevel(), source.getTileSizePixels(),
                source.imageFilenameEnding(), source.getBaseUrl());
    }
}
