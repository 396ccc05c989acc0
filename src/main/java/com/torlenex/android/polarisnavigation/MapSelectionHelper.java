package com.torlenex.android.polarisnavigation;

import org.osmdroid.views.MapView;

/**
 * Applies a map-type menu choice of the older osmdroid screens to their MapView: the overlays of
 * the raster maps downloaded for it, as MapTileHelper.addMapOverlays does for the newer screens.
 */
public class MapSelectionHelper {

    public static void applySelection(int menuId, MapView mapView) {
        MapTileHelper.addMapOverlays(menuId, mapView, mapView.getContext());
    }

    public static void applyMapSelection(int menuId, MapView mapView) {
        applySelection(menuId, mapView);
    }
}
