/*
 * Builds the image URL for each map tile. The tile's column, row and zoom go through DensityUtil
 * into Mercator X/Y edges, which are joined with encoded commas after the stored prefix and
 * followed by a fixed 256-pixel image query.
 */
package com.torlenex.android.polarisnavigation;

import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;

public class ExportImageTileProvider extends UrlTileProvider {


    private String urlPrefix;

    public ExportImageTileProvider(int tileSize, int maxZoom, String urlPrefixRef) {
        super(tileSize, maxZoom);
        urlPrefix = urlPrefixRef;

    }


    @Override
    public URL getTileUrl(int x, int y, int zoom) {
        try {

            // Edges go in the order column x, row y + 1, column x + 1, row y, so the next column
            // and row close the tile's box.
            String url = urlPrefix + DensityUtil.longitudeToMercatorX(DensityUtil.tileToLongitude(x, zoom)) + "%2C" +
                    DensityUtil.latitudeToMercatorY(DensityUtil.tileToLatitude(y + 1, zoom)) + "%2C" +
                    DensityUtil.longitudeToMercatorX(DensityUtil.tileToLongitude(x + 1, zoom)) + "%2C" +
                    DensityUtil.latitudeToMercatorY(DensityUtil.tileToLatitude(y, zoom)) +
                    "&bboxSR=102100&imageSR=102100&size=256%2C256&f=image";

            return new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return null;
    }
}
