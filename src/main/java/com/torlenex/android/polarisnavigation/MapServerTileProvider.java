/*
 * Builds a tile image URL from the stored prefix plus the tile's bounding box, taken as min X, min
 * Y, max X, max Y from DensityUtil and joined with encoded commas.
 */
package com.torlenex.android.polarisnavigation;

import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;

public class MapServerTileProvider extends UrlTileProvider {


    private String urlPrefix;

    public MapServerTileProvider(int tileSize, int maxZoom, String urlPrefixRef) {
        super(tileSize, maxZoom);
        urlPrefix = urlPrefixRef;

    }


    @Override
    public URL getTileUrl(int x, int y, int zoom) {

        try {
            // The fixed query asks for a non-transparent PNG image and leaves the other parameters
            // empty.
            String url = urlPrefix + DensityUtil.tileMinX(x, zoom) + "%2C" + DensityUtil.tileMinY(y, zoom) + "%2C" + DensityUtil.tileMaxX(x, zoom) + "%2C" + DensityUtil.tileMaxY(y, zoom) +
                    "&bboxSR=&layers=&layerDefs=&size=&imageSR=&format=png&transparent=false&dpi=&time=&layerTimeOptions=&dynamicLayers=&gdbVersion=&mapScale=&f=image";

            return new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return null;
    }
}
