package com.torlenex.android.polarisnavigation;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;

/**
 * The saved waypoints on Google Maps, the sibling of OsmdroidViewAllWaypointsII: every waypoint of
 * waypointDb (or only those of folder_waypoints) as a marker, the camera on the last of them, or
 * on mapCenterLat/mapCenterLon at centerZoom when MapManager passes them.
 */
public class ViewAllWaypointsII extends GoogleMapScreen {

    private ArrayList<String> folderWaypoints;
    private LatLng center = new LatLng(33, -107);
    private final ArrayList<Marker> markers = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        LatLng extraCenter = null;
        if (extras != null) {
            folderWaypoints = extras.getStringArrayList("folder_waypoints");
            double lat = extras.getDouble("mapCenterLat", -999);
            double lon = extras.getDouble("mapCenterLon", -999);
            if (lat != -999 && lon != -999) extraCenter = new LatLng(lat, lon);
        }
        // Without a center extra the last waypoint (of the folder, if one is given) is the center.
        SQLiteDatabase db = openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
        db.execSQL(CREATE_WAYPOINTS);
        Cursor c = folderWaypoints == null || folderWaypoints.size() == 0
                ? db.rawQuery("SELECT WaypointName, Latitude, Longitude FROM WAYPOINTS", null)
                : db.rawQuery("SELECT WaypointName, Latitude, Longitude FROM WAYPOINTS where WaypointName = ?",
                        new String[]{folderWaypoints.get(folderWaypoints.size() - 1)});
        if (c.moveToLast()) {
            center = new LatLng(c.getDouble(1), c.getDouble(2));
        }
        c.close();
        db.close();
        if (extraCenter != null) center = extraCenter;
        setResult(2);
        setUpMap(savedInstanceState, R.layout.view_all_waypoints_ii);
        // The start zoom: zoom_level, then centerZoom unless -1, then showWorld forcing 2; saved
        // state wins over all.
        if (extras != null && savedInstanceState == null) {
            if (extras.getInt("centerZoom", -1) != -1) zoom = extras.getInt("centerZoom", -1);
            if (extras.getBoolean("showWorld", false)) zoom = 2;
        }
        if (savedInstanceState != null) {
            center = new LatLng(savedInstanceState.getDouble("centerLat"), savedInstanceState.getDouble("centerLng"));
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        super.onMapReady(map);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(center, (float) zoom));
        addWaypointMarkers(markers, folderWaypoints);
    }

    @Override
    protected Class<?> osmdroidSibling() {
        return OsmdroidViewAllWaypointsII.class;
    }

    @Override
    protected Bundle handOverExtras() {
        Bundle extras = super.handOverExtras();
        extras.putStringArrayList("folder_waypoints", folderWaypoints);
        return extras;
    }

    /** Mode 3 passes the folder's waypoint names on. */
    @Override
    protected MapChooserDialog mapChooser() {
        return new MapChooserDialog(this, 3, folderWaypoints);
    }
}
