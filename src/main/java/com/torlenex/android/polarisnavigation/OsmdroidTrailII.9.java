package com.torlenex.android.polarisnavigation;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import app.maps.tiles.Refreshable;
import app.maps.tiles.TileOverlayList;

import g.d.e.d_2;
import g.d.f.f_2;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.osmdroid.views.MapView;
import org.osmdroid.views.g.h;
import org.osmdroid.views.g.i;

public class OsmdroidTrailII extends AppCompatActivity implements d_2,
        MapViewListener, SensorEventListener,
        FontSizeDialog.FontSizeListener, TileOverlayList, Refreshable {

    private SharedPreferences preferences;

    private CopyOnWriteArrayList<f_2> trailPoints;
    private MapView mapView;
    private i locationOverlay;
    private TrailMarkerOverlay bubbleOverlay;
    private List<h> overlayList;
    private String unitSystem = "U.S.";
    private boolean isLocationEnabled = false;
    private boolean isUpdating = false;
    private Runnable updateRunnable;
    private double altitudeValue = 999.0;
    private long lastFixTime = 0L;
    private f_2 selectedPoint = null;
    private f_2 maxAltitudePoint;
    private f_2 minAltitudePoint;

    private String distanceUnit = "mi";

    private g.d.a.b_2 mapController;

    private double minAltitude;



    /**
     * Runs on a background thread; onPostExecute runs on the UI thread. The activity is held
     * weakly so a pending task does not keep a closed screen alive.
     */
    public static class ElevationFetcher extends AsyncTask<TextView, Void, Double> {
        private WeakReference<OsmdroidTrailII> activity;
        private double latitude, longitude;
        private int pointIndex;
        boolean active = true;

        @Override
        protected void onPostExecute(Double altitude)
        {
            OsmdroidTrailII activity = this.activity.get();
            // The activity may already have been collected by the time the result arrives; nothing
            // is drawn then.
            if (activity == null) {
                return;
            }

            // Nothing is drawn while active is still true, or when the altitude is below -2000.
            if (active || altitude < -2000.0) {
                return;
            }


           ViewGroup markerView = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.trail_bubble, null);
           TextView ttv = markerView.findViewById(R.id.distance_from_start);
           TextView edv = markerView.findViewById(R.id.distance_from_end);
           TextView tpv = markerView.findViewById(R.id.trail_point);
           TextView piat = markerView.findViewById(R.id.trail_point_altitude);


           // Checking the bounds here also keeps every get(i + 1) and get(j + 1) in both loops
           // inside the list.
           if (pointIndex > -1 && activity.trailPoints != null && activity.trailPoints.size() != 0 && pointIndex < activity.trailPoints.size()) {
               // Stored coordinates are divided by 1E6, so 47123456 becomes 47.123456.
               tpv.setText(activity.formatCoordinates(activity.trailPoints.get(pointIndex).m() / 1E6, activity.trailPoints.get(pointIndex).n() / 1E6));

               // Max altitude
               if (activity.trailPoints.get(pointIndex) == activity.maxAltitudePoint) {
                   TextView tv = markerView.findViewById(R.id.max_altitude);
                   tv.setVisibility(View.VISIBLE);
                   tv.setText(R.string.max_altitude);
               }

               //Min altitude
               if (activity.trailPoints.get(pointIndex) == activity.minAltitudePoint) {
                   // Max and min share one view. If a point is both, the min text is set last and
                   // wins.
                   TextView tv = markerView.findViewById(R.id.max_altitude);
                   tv.setVisibility(View.VISIBLE);
                   tv.setText(R.string.min_altitude);
               }

               // Sums segment lengths along the trail, not straight lines. With 5 points and index
               // 2, the first total covers 0-1 and 1-2, and the second covers 2-3 and 3-4. The
               // first point gives 0 from start; the last gives 0 to end.
               double totalDistance1 = 0.0;
               double totalDistance2 = 0.0;
               // Distance along the trail from its start to the selected point
               for (int i = 0; i < pointIndex; i++) {
                   totalDistance1 += GeoMath.distanceMeters(
                           activity.trailPoints.get(i).m() / 1E6,
                           activity.trailPoints.get(i).n() / 1E6,
                           activity.trailPoints.get(i + 1).m() / 1E6,
                           activity.trailPoints.get(i + 1).n() / 1E6);
               }

               // Distance along the trail from the selected point to its end
               for (int j = pointIndex, k = activity.trailPoints.size() - 1; j < k; j++) {
                   totalDistance2 += GeoMath.distanceMeters(
                           activity.trailPoints.get(j).m() / 1E6,
                           activity.trailPoints.get(j).n() / 1E6,
                           activity.trailPoints.get(j + 1).m() / 1E6,
                           activity.trailPoints.get(j + 1).n() / 1E6);
               }

               final double distanceU;
               final double distanceL;
               // Any value other than "U.S." or "S.I." falls through to nautical miles. The chosen
               // unit is also written back to the activity.
               if (activity.unitSystem.equals("U.S.")) {
                   distanceU = DensityUtil.toMiles(totalDistance1);
                   distanceL = DensityUtil.toMiles(totalDistance2);
                   activity.distanceUnit = "mi";

               } else if (activity.unitSystem.equals("S.I.")) {
                   distanceU = DensityUtil.toKilometers(totalDistance1);
                   distanceL = DensityUtil.toKilometers(totalDistance2);
                   activity.distanceUnit = "km";
               } else {
                   distanceU = DensityUtil.toNauticalMiles(totalDistance1);
                   distanceL = DensityUtil.toNauticalMiles(totalDistance2);
                   activity.distanceUnit = "M";
               }

               // The raw double is shown without rounding.
               ttv.setText(distanceU + " " + activity.distanceUnit);
               edv.setText(distanceL + " " + activity.distanceUnit);


               piat.setVisibility(View.VISIBLE);
               // The int cast drops the fraction toward zero, so 123.9 shows as 123.
               piat.setText(activity.formatAltitude((int) altitude.doubleValue()));



               // The inflated view is never attached; only its rendered drawable is placed on the
               // map.
               Drawable markerDrawable = activity.viewToDrawable(activity, markerView);


               // Create and add a marker overlay (bubbleOverlay)
               if (activity.bubbleOverlay != null && activity.locationOverlay != null) {
                   activity.bubbleOverlay.removeMarker(activity.locationOverlay);
               }
               activity.bubbleOverlay = new TrailMarkerOverlay(markerDrawable, activity);
               activity.bubbleOverlay.addMarker(activity.trailPoints.get(pointIndex), "", "");

               if (!activity.overlayList.contains(activity.bubbleOverlay)) {
                   activity.overlayList.add(activity.bubbleOverlay);
                   // The map is redrawn only when the overlay was newly added.
                   if (activity.mapView != null) {
                       activity.mapView.invalidate();
                   }
               }
           }
        }
    }



}
