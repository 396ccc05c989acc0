package com.torlenex.android.polarisnavigation;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Date;

/**
 * The map screen on Google Maps (map_pref "googlemap"), the sibling of OsmdroidMapII: it opens on
 * the last saved waypoint, a tap moves the red pin there and shows its coordinates, the pin can be
 * saved as a named waypoint, and the saved waypoints can be shown.
 */
public class MapII extends GoogleMapScreen {

    public double savedLat = 999;
    public double savedLng = 999;
    private LatLng center;
    private Marker pinMarker;
    private TextView coordinateReport;
    private boolean showMarkers = false;
    private final ArrayList<Marker> markers = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SQLiteDatabase waypointDb = openOrCreateDatabase("waypointDb", 0, null);
        waypointDb.execSQL(CREATE_WAYPOINTS);
        // As OsmdroidMapII: the last row of WAYPOINTS is the starting center; without rows (or
        // with the sample "White Sands New Mexico" last) the fixed center, the latter at zoom 4.
        center = new LatLng(50.450372, -104.612957);
        Cursor c = waypointDb.rawQuery("SELECT WaypointName, Latitude, Longitude FROM WAYPOINTS", null);
        boolean whiteSands = false;
        if (c.moveToLast()) {
            whiteSands = c.getString(0).equals("White Sands New Mexico");
            if (!whiteSands) {
                center = new LatLng(c.getDouble(1), c.getDouble(2));
            }
        }
        c.close();
        waypointDb.close();
        setUpMap(savedInstanceState, R.layout.map_ii);
        if (whiteSands && savedInstanceState == null) {
            zoom = 4;
        }
        if (savedInstanceState != null) {
            savedLat = savedInstanceState.getDouble("saveableLat", 999);
            savedLng = savedInstanceState.getDouble("saveableLng", 999);
            center = new LatLng(savedInstanceState.getDouble("centerLat"), savedInstanceState.getDouble("centerLng"));
            showMarkers = savedInstanceState.getBoolean("showMarkers", false);
        }
        // The result code reaches the caller however this screen finishes.
        setResult(21864);
        coordinateReport = (TextView) findViewById(R.id.coordinate_report);
        findViewById(R.id.save_waypoint_from_map).setOnClickListener(v -> saveWaypoint());
        findViewById(R.id.show_hide_markers_button).setOnClickListener(v -> showHideMarkers());
    }

    @Override
    public void onMapReady(GoogleMap map) {
        super.onMapReady(map);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(center, (float) zoom));
        // Without a saved pin it waits at the center, but saving still needs a tap.
        pinMarker = map.addMarker(new MarkerOptions().position(savedLat != 999 ? new LatLng(savedLat, savedLng) : center));
        map.setOnMapClickListener(point -> {
            ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(30);
            savedLat = point.latitude;
            savedLng = point.longitude;
            pinMarker.setPosition(point);
            coordinateReport.setText(formatCoordinates(savedLat, savedLng));
        });
        if (showMarkers) {
            addWaypointMarkers(markers, null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (savedLat != 999 && savedLng != 999) {
            coordinateReport.setText(formatCoordinates(savedLat, savedLng));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putDouble("saveableLat", savedLat);
        outState.putDouble("saveableLng", savedLng);
        outState.putBoolean("showMarkers", showMarkers);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected Class<?> osmdroidSibling() {
        return OsmdroidMapII.class;
    }

    @Override
    protected MapChooserDialog mapChooser() {
        return new MapChooserDialog(this, 6, null, null, null);
    }

    /** Shows the saved waypoints, loading them on first use, or hides them again. */
    public void showHideMarkers() {
        if (googleMap == null) return;
        showMarkers = !showMarkers;
        if (showMarkers && markers.isEmpty()) {
            addWaypointMarkers(markers, null);
        }
        for (Marker marker : markers) {
            marker.setVisible(showMarkers);
        }
    }

    /**
     * Saves the pin as a named waypoint. With more than five waypoints saved the upgrade screen
     * opens instead, as in OsmdroidMapII.
     */
    public void saveWaypoint() {
        SQLiteDatabase waypointDb = openOrCreateDatabase("waypointDb", 0, null);
        waypointDb.execSQL(CREATE_WAYPOINTS);
        Cursor c2 = waypointDb.rawQuery("SELECT WaypointName FROM WAYPOINTS", null);
        int count = c2.getCount();
        c2.close();
        waypointDb.close();
        if (count > 5) { //the limit
            Intent goPremium = new Intent(this, Upgrade.class);
            goPremium.putExtra("limits", true);
            goPremium.putExtra("limit_type", 1);
            startActivity(goPremium);
            return;
        }
        if (savedLat == 999 || savedLng == 999) {
            new AlertDialog.Builder(this).setMessage(R.string.no_waypoint_created)
                    .setNeutralButton(R.string.ok, (dialog, which) -> dialog.dismiss()).show();
            return;
        }
        final Dialog nameDialog = new Dialog(this);
        nameDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        nameDialog.setContentView(R.layout.waypoint_name_dialog);
        final EditText nameField = (EditText) nameDialog.findViewById(R.id.waypoint_name);
        nameDialog.findViewById(R.id.save_waypoint_name_button).setOnClickListener(v -> {
            // Quotes and commas are stripped and parentheses become underscores.
            String name = nameField.getText().toString().replace("'", "").replace("\"", "")
                    .replace(",", "").replace('(', '_').replace(')', '_');
            if (name.length() == 0) return;
            SQLiteDatabase db = openOrCreateDatabase("waypointDb", 0, null);
            Cursor c = db.rawQuery("SELECT WaypointName FROM WAYPOINTS WHERE WaypointName = ?", new String[]{name});
            boolean exists = c.getCount() > 0;
            c.close();
            if (exists) {
                db.close();
                new AlertDialog.Builder(this).setTitle(R.string.app_name)
                        .setMessage(name + " " + getString(R.string.trail_exists))
                        .setNeutralButton(R.string.ok, (dialog, which) -> dialog.dismiss()).show();
                return;
            }
            // Altitude unknown (-1000) and the time of saving, as OsmdroidMapII stores them.
            db.execSQL("INSERT INTO WAYPOINTS Values(?,?,?,?,?)",
                    new Object[]{name, savedLat, savedLng, -1000, new Date().getTime()});
            db.close();
            nameDialog.dismiss();
            Toast.makeText(this, R.string.waypoints_saved, Toast.LENGTH_SHORT).show();
        });
        nameDialog.show();
    }
}
