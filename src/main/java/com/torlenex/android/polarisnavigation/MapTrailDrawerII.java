package com.torlenex.android.polarisnavigation;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws a trail on Google Maps and saves it, the successor of MapTrailDrawer: strokes drawn on the
 * TrailDrawingBoardViewII over the map, or points plotted by tapping the map, make one trail that
 * can be undone step by step, erased, and saved under a name into AllTables and a trail table of
 * its own. Saved trails can be shown alongside through TrailListDialog.
 */
public class MapTrailDrawerII extends GoogleMapScreen implements TrailDialogListener {

    private TrailDrawingBoardViewII drawingBoard;
    private TextView messageView;
    private boolean drawingEnabled = false;
    private boolean plotEnabled = false;
    /** All points of the drawn trail, and the steps they came in (a stroke, or one plotted pin). */
    private final ArrayList<LatLng> trailPoints = new ArrayList<>();
    private final ArrayList<List<LatLng>> trailSegments = new ArrayList<>();
    /** One entry per step: the pin it plotted, or null for a stroke. */
    private final ArrayList<Marker> pins = new ArrayList<>();
    private Polyline trailLine;
    /** The saved trails TrailListDialog draws, so its button can remove them. */
    private final ArrayList<Polyline> shownTrails = new ArrayList<>();
    private final ArrayList<Marker> waypointMarkers = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        usesGps = false;
        setUpMap(savedInstanceState, R.layout.map_trail_drawer_ii);
        drawingBoard = (TrailDrawingBoardViewII) findViewById(R.id.trail_drawing_board_view);
        messageView = (TextView) findViewById(R.id.map_message);
    }

    /** The waypoints are shown, and the camera starts on the last of them. */
    @Override
    public void onMapReady(GoogleMap map) {
        super.onMapReady(map);
        map.setOnMapClickListener(point -> {
            if (!plotEnabled) return;
            ArrayList<LatLng> pin = new ArrayList<>();
            pin.add(point);
            addStep(pin, map.addMarker(new MarkerOptions().position(point)));
        });
        addWaypointMarkers(waypointMarkers, null);
        if (waypointMarkers.size() > 0) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(waypointMarkers.get(waypointMarkers.size() - 1).getPosition(), (float) zoom));
        }
    }

    /** When a stroke on the drawing board ends, its points become a step of the trail. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = super.dispatchTouchEvent(ev);
        List<Point> strokePoints = drawingBoard.getPointList();
        if (drawingEnabled && googleMap != null && ev.getAction() == MotionEvent.ACTION_UP && strokePoints.size() > 0) {
            // The board lies exactly over the map, so its pixels are the map's.
            Projection projection = googleMap.getProjection();
            ArrayList<LatLng> stroke = new ArrayList<>();
            for (Point p : strokePoints) {
                stroke.add(projection.fromScreenLocation(p));
            }
            clearBoard();
            addStep(stroke, null);
        }
        return handled;
    }

    private void addStep(List<LatLng> points, Marker pin) {
        trailSegments.add(points);
        pins.add(pin);
        trailPoints.addAll(points);
        redrawTrail();
    }

    /** One line through all trail points, in MapTrailDrawer's colour and width. */
    private void redrawTrail() {
        if (trailLine == null) {
            // The thickness preference plus 4, so the default "5" gives 9 dp.
            int width = DisplayUtils.dpToPx(Integer.valueOf(prefs.getString("trail_thickness_pref", "5")) + 4, this);
            trailLine = googleMap.addPolyline(new PolylineOptions().color(0x38000090).width(width));
        }
        trailLine.setPoints(trailPoints);
        messageView.setText(formatTrailDistance());
    }

    private void clearBoard() {
        drawingBoard.getPointList().clear();
        drawingBoard.getPath().reset();
        drawingBoard.invalidate();
    }

    private void vibrate() {
        ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(50);
    }

    /** Turn drawing on and plotting off. */
    public void drawPath(View v) {
        vibrate();
        drawingEnabled = true;
        plotEnabled = false;
        drawingBoard.setVisibility(View.VISIBLE);
    }

    /** Turn plotting on and drawing off: a tap on the map plots a pin. */
    public void plotPath(View v) {
        vibrate();
        plotEnabled = true;
        drawingEnabled = false;
        drawingBoard.setVisibility(View.GONE);
        clearBoard();
    }

    /** Drawing and plotting off, so the map can be dragged. */
    public void dragMap(View v) {
        vibrate();
        drawingEnabled = false;
        plotEnabled = false;
        drawingBoard.setVisibility(View.GONE);
        clearBoard();
    }

    /** Takes back the last stroke or pin. */
    public void undo(View v) {
        dragMap(v);
        if (trailSegments.isEmpty() || googleMap == null) return;
        List<LatLng> last = trailSegments.remove(trailSegments.size() - 1);
        trailPoints.subList(trailPoints.size() - last.size(), trailPoints.size()).clear();
        Marker pin = pins.remove(pins.size() - 1);
        if (pin != null) {
            pin.remove();
        }
        redrawTrail();
    }

    /** Erases all strokes and pins. */
    public void erase(View v) {
        dragMap(v);
        for (Marker pin : pins) {
            if (pin != null) {
                pin.remove();
            }
        }
        pins.clear();
        trailSegments.clear();
        trailPoints.clear();
        if (trailLine != null) {
            trailLine.setPoints(trailPoints);
        }
        messageView.setText("");
    }

    /** Switches between the map and the satellite view. */
    public void onToggleClicked(View view) {
        if (googleMap == null) return;
        googleMap.setMapType(((ToggleButton) view).isChecked() ? GoogleMap.MAP_TYPE_SATELLITE : GoogleMap.MAP_TYPE_NORMAL);
    }

    /** Shows saved trails alongside the drawing; TrailListDialog leaves the camera where it is. */
    public void showTrails(View v) {
        if (googleMap == null) return;
        new TrailListDialog(this, googleMap, shownTrails).show();
    }

    /**
     * The trail length over all points: four decimals in km (S.I.), mi (U.S.) or else nautical
     * miles; empty with fewer than two points.
     */
    private String formatTrailDistance() {
        if (trailPoints.size() < 2) return "";
        double distance = 0;
        for (int i = 1; i < trailPoints.size(); i++) {
            LatLng a = trailPoints.get(i - 1);
            LatLng b = trailPoints.get(i);
            distance += GeoMath.distanceMeters(a.latitude, a.longitude, b.latitude, b.longitude);
        }
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMinimumFractionDigits(4);
        double perMeter = unitPref.equals("S.I.") ? 0.001 : unitPref.equals("U.S.") ? 0.000621371 : 0.000539957;
        String unit = unitPref.equals("S.I.") ? " km" : unitPref.equals("U.S.") ? " mi" : " M";
        return nf.format(Math.round(distance * perMeter * 10000) / 10000.0) + unit;
    }

    /**
     * With more than two trails saved, shows the free version's trail limit, as in MapTrailDrawer,
     * whose OK leads to Upgrade, and answers true.
     */
    static boolean refuseOverTrailLimit(Activity activity) {
        SQLiteDatabase db = activity.openOrCreateDatabase("waypointDb", 0, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS AllTables (Name TEXT, TableName TEXT);");
        Cursor c = db.rawQuery("SELECT * FROM AllTables", null);
        int trails = c.getCount();
        c.close();
        db.close();
        if (trails > 2) {
            new AlertDialog.Builder(activity).setIcon(R.drawable.icon).setTitle(R.string.app_name)
                    .setMessage(R.string.two_trail_limit).setCancelable(false)
                    .setPositiveButton(R.string.ok, (dialog, which) -> {
                        Intent goPremium = new Intent(activity, Upgrade.class);
                        goPremium.putExtra("limits", true);
                        goPremium.putExtra("limit_type", 2);
                        activity.startActivity(goPremium);
                    })
                    .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss()).show();
            return true;
        }
        return false;
    }

    /**
     * Saves the drawn trail under a name. Nothing drawn (fewer than two points) is refused, and
     * so is a trail past the trail limit.
     */
    public void saveTrail(View v) {
        vibrate();
        if (trailPoints.size() < 2) {
            new AlertDialog.Builder(this).setMessage(R.string.there_are_zero_trails)
                    .setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss()).show();
            return;
        }
        if (refuseOverTrailLimit(this)) {
            return;
        }
        final Dialog nameDialog = new Dialog(this);
        nameDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        nameDialog.setContentView(R.layout.trail_name_dialog);
        nameDialog.findViewById(R.id.background_recording_check_box).setVisibility(View.GONE);
        nameDialog.findViewById(R.id.save_trail_name_button).setOnClickListener(view -> {
            String name = ((EditText) nameDialog.findViewById(R.id.trail_name)).getText().toString().trim();
            SQLiteDatabase trailDb = openOrCreateDatabase("waypointDb", 0, null);
            String tableName = TrailList.createTrail(trailDb, name, false);
            if (tableName == null) {
                trailDb.close();
                Toast.makeText(this, name.length() == 0 ? R.string.enter_trail_name : R.string.trail_name_taken, Toast.LENGTH_LONG).show();
                return;
            }
            for (LatLng point : trailPoints) {
                trailDb.execSQL("INSERT INTO " + tableName + " Values(?,?,?)",
                        new Object[]{name, Math.round(point.latitude * 1e6), Math.round(point.longitude * 1e6)});
            }
            trailDb.close();
            nameDialog.dismiss();
            Toast.makeText(this, R.string.trail_saved, Toast.LENGTH_LONG).show();
            erase(view);
        });
        nameDialog.show();
    }

    /** The trails TrailListDialog draws are kept so its button can remove them. */
    @Override
    public void onMarkerAdded(Polyline marker) {
        shownTrails.add(marker);
    }

    /** TrailListDialog has already removed and forgotten the trails it drew. */
    @Override
    public void onTrailsRemoved() {
    }

    /** A trail shown alongside needs no record here: the drawing is what this screen saves. */
    @Override
    public void onTrailSelected(String tableName) {
    }
}
