/*
 * Declares a holder of osmdroid TilesOverlay lists: add or remove a batch, and read the current
 * and pending overlays.
 */
package app.maps.tiles;

import java.util.ArrayList;

import org.osmdroid.views.overlay.TilesOverlay;

public interface TileOverlayList {
    void addOverlays(ArrayList<TilesOverlay> overlays);
    void removeOverlays(ArrayList<TilesOverlay> overlays);
    ArrayList<TilesOverlay> getOverlays ();
    ArrayList<TilesOverlay> getPendingOverlays();
}
