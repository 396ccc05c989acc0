package com.torlenex.android.polarisnavigation;

import android.location.Location;
import android.os.Bundle;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * One waypoint on Google Maps, the sibling of OsmdroidViewWaypointII: the waypoint's marker and
 * name, and with each GPS fix the distance and bearing to it over its coordinates.
 */
public class ViewWaypointII extends GoogleMapScreen {

    private double destLatitude;
    private double destLongitude;
    private String waypointName = "";
    private LatLng center;
    private TextView positionText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            myLatitude = extras.getDouble("myLat", 999);
            myLongitude = extras.getDouble("myLng", 999);
            destLatitude = extras.getDouble("latitude", 999);
            destLongitude = extras.getDouble("longitude", 999);
            waypointName = extras.getString("name", "");
        } else {
            // As the sibling: without extras a fixed point, and no distance until a fix.
            destLatitude = 33;
            destLongitude = -106;
        }
        center = new LatLng(destLatitude, destLongitude);
        if (savedInstanceState != null) {
            // A rotation keeps the view where the user left it.
            center = new LatLng(savedInstanceState.getDouble("centerLat"), savedInstanceState.getDouble("centerLng"));
        }
        setResult(2);
        setUpMap(savedInstanceState, R.layout.view_waypoint_ii);
        ((TextView) findViewById(R.id.waypoint_title)).setText(waypointName);
        positionText = (TextView) findViewById(R.id.waypoint_position);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        super.onMapReady(map);
        map.addMarker(new MarkerOptions().position(new LatLng(destLatitude, destLongitude)).title(waypointName));
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(center, (float) zoom));
    }

    @Override
    public void onResume() {
        super.onResume();
        showDistance();
    }

    @Override
    public void onLocationChanged(Location location) {
        super.onLocationChanged(location);
        showDistance();
    }

    /**
     * "7.671 mi  @ 45°" over the waypoint's coordinates, as the sibling formats them (three
     * decimals; U.S. miles, S.I. kilometres, else nautical miles); only the coordinates until
     * there is a position.
     */
    private void showDistance() {
        String coordinates = formatCoordinates(destLatitude, destLongitude);
        // UTM and MGRS are joined on one line so the text keeps two lines.
        if (coordinateFormat.equals("utm") || coordinateFormat.equals("mgrs")) {
            coordinates = coordinates.replace("\n", " ");
        }
        if (myLatitude == 999 || myLongitude == 999) {
            positionText.setText(coordinates);
            return;
        }
        double distance = GeoMath.distanceMeters(myLatitude, myLongitude, destLatitude, destLongitude);
        double perMeter = unitPref.equals("U.S.") ? 0.000621371 : unitPref.equals("S.I.") ? 0.001 : 0.000539957;
        String unit = unitPref.equals("U.S.") ? " mi" : unitPref.equals("S.I.") ? " km" : " M";
        long degrees = Math.round(GeoMath.bearingDegrees(myLatitude, myLongitude, destLatitude, destLongitude));
        positionText.setText(Math.round(distance * 1000 * perMeter) / 1000.0 + unit + "  @ " + degrees + "\u00B0\n" + coordinates);
    }

    @Override
    protected Class<?> osmdroidSibling() {
        return OsmdroidViewWaypointII.class;
    }

    @Override
    protected Bundle handOverExtras() {
        Bundle extras = super.handOverExtras();
        extras.putDouble("myLat", myLatitude);
        extras.putDouble("myLng", myLongitude);
        extras.putDouble("latitude", destLatitude);
        extras.putDouble("longitude", destLongitude);
        extras.putString("name", waypointName);
        return extras;
    }

    /** Mode 5 takes the current position first and the waypoint second. */
    @Override
    protected MapChooserDialog mapChooser() {
        Waypoint here = new Waypoint(getString(R.string.current_position), myLatitude, myLongitude);
        return new MapChooserDialog(this, 5, new Waypoint[]{here, new Waypoint(waypointName, destLatitude, destLongitude)}, null, null);
    }
}
