package com.torlenex.android.polarisnavigation;

import android.location.Location;
import android.os.Bundle;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

/**
 * The current position on Google Maps, the sibling of OsmdroidCurrentPositionII: the map follows
 * each GPS fix (with autoCenterOn) and the position is shown in the chosen coordinate format with
 * its accuracy.
 */
public class CurrentPositionII extends GoogleMapScreen {

    private LatLng center = new LatLng(33d, -106d);
    private TextView coordinatesView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With extras, "coordinates" holds the last position: latitude, then longitude.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            double[] coords = b.getDoubleArray("coordinates");
            myLatitude = coords[0];
            myLongitude = coords[1];
            center = new LatLng(myLatitude, myLongitude);
        }
        if (savedInstanceState != null) {
            center = new LatLng(savedInstanceState.getDouble("centerLat"), savedInstanceState.getDouble("centerLng"));
        }
        setResult(2);
        setUpMap(savedInstanceState, R.layout.current_position_ii);
        coordinatesView = (TextView) findViewById(R.id.my_cooridnates);
        coordinatesView.setText(R.string.your_current_position);
        coordinatesView.setTextSize(prefs.getFloat("map_title_font_size", 20f));
    }

    @Override
    public void onMapReady(GoogleMap map) {
        super.onMapReady(map);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(center, (float) zoom));
    }

    /**
     * The coordinates and the accuracy, kept to 0.1 m, or whole feet for U.S. units (4.27 m
     * gives 14.0 ft).
     */
    @Override
    public void onLocationChanged(Location location) {
        super.onLocationChanged(location);
        double accuracy = Math.round(location.getAccuracy() * 10.0) / 10.0;
        String accuracyUnit = " m";
        if (unitPref.equals("U.S.")) {
            accuracy = Math.round(accuracy * 3.28084D);
            accuracyUnit = " ft";
        }
        coordinatesView.setText(formatCoordinates(myLatitude, myLongitude) + "\n"
                + getString(R.string.accuracy_) + ":  +/- " + accuracy + accuracyUnit);
    }

    @Override
    protected Class<?> osmdroidSibling() {
        return OsmdroidCurrentPositionII.class;
    }

    @Override
    protected Bundle handOverExtras() {
        Bundle extras = super.handOverExtras();
        extras.putDoubleArray("coordinates", new double[]{myLatitude, myLongitude});
        return extras;
    }

    /** Mode 0 takes the current position. */
    @Override
    protected MapChooserDialog mapChooser() {
        Waypoint wp = new Waypoint(getString(R.string.current_position), myLatitude, myLongitude);
        return new MapChooserDialog(this, 0, new Waypoint[]{wp}, null, null);
    }
}
