package app.maps.tiles;

import java.util.ArrayList;

import org.osmdroid.views.g.q;

public interface TileOverlayList {
    void addOverlays(ArrayList<q> overlays);
    void removeOverlays(ArrayList<q> overlays);
    ArrayList<q> getOverlays ();
    ArrayList<q> getPendingOverlays();
}
