package com.torlenex.android.polarisnavigation;

import org.osmdroid.views.MapView;

/** The name one older osmdroid screen uses for MapSelectionHelper. */
public class ChartOverlayHelper extends MapSelectionHelper {

    public static void configure(int menuId, MapView mapView) {
        applySelection(menuId, mapView);
    }
}
