/*
 * Stands in for osmdroid-packager's OSMMapTilePackager (obfuscated g.d.d.a_2, not served) under
 * the name TileDownloader calls: the tile count of a box and the removal of the temp tile folder.
 * TilePackager does the work.
 */
package g.d.d;

import maptiles.download.packager.TilePackager;

public class a_2 extends TilePackager {

    /** runFileExpecterWithAbort(minZoom, maxZoom, north, south, east, west) */
    public static long a(int minZoom, int maxZoom, double north, double south, double east, double west) {
        return runFileExpecterWithAbort(minZoom, maxZoom, north, south, east, west);
    }

    /** runCleanup(tempFolder, deleteFolder) */
    public static void a(String tempFolder, boolean deleteFolder) {
        runCleanup(tempFolder, deleteFolder);
    }
}
