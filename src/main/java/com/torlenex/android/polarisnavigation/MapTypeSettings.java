package com.torlenex.android.polarisnavigation;

import org.osmdroid.views.MapView;

/** The name one older osmdroid screen uses for MapSelectionHelper. */
public class MapTypeSettings extends MapSelectionHelper {

    public static void apply(int menuId, MapView mapView) {
        applySelection(menuId, mapView);
    }
}
