package com.torlenex.android.polarisnavigation;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Which vector-map file belongs to which region. The key is the region's string resource id, as
 * RegionCatalog holds it; the value is the name of the region's .map file in the Maps folder, made
 * from the region name ("Alaska - North" gives "alaska_north.map"). Each call builds a new map, so
 * a caller may clear the one it got.
 */
public class DownloadedMapCatalog {

    public static HashMap<Integer, String> getMapFileNames() {
        HashMap<Integer, String> fileNames = new HashMap<>();
        for (Map.Entry<String, Integer> region : new RegionCatalog().getAllRegions().entrySet()) {
            fileNames.put(region.getValue(), region.getKey().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_") + ".map");
        }
        return fileNames;
    }

    public static HashMap<Integer, String> getFileLookupTable() {
        return getMapFileNames();
    }

    public static HashMap<Integer, String> getMapNames() {
        return getMapFileNames();
    }

    public static HashMap<Integer, String> getMaps() {
        return getMapFileNames();
    }
}
