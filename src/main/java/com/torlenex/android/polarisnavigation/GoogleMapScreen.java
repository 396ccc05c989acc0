package com.torlenex.android.polarisnavigation;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import geo.LatLonPoint;
import geo.OsGridReference;
import geo.coords.conversion.core.Angle;
import geo.coords.conversion.core.grid.MgrsCoord;
import geo.coords.conversion.core.grid.UtmCoord;

import java.io.File;
import java.util.List;

/**
 * What the Google Maps screens (MapII, ViewWaypointII, ViewAllWaypointsII, CurrentPositionII,
 * MapTrailDrawerII) share, as their osmdroid siblings do it: the language and the zoom_level /
 * autoCenterOn extras, the map view's life cycle, the GPS fix as a position marker, the coordinate
 * formats of coordinate_pref, the waypoints of waypointDb as markers, and the map-type menu of
 * TrailII that hands over to the osmdroid sibling, the downloaded maps or the map downloader.
 */
public abstract class GoogleMapScreen extends AppCompatActivity implements OnMapReadyCallback, LocationListener {

    static final String CREATE_WAYPOINTS = "CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)";

    protected SharedPreferences prefs;
    protected MapView mapView;
    protected GoogleMap googleMap;
    protected Marker positionMarker;
    /** The last fix (or the position the caller passed), 999 while there is none. */
    protected double myLatitude = 999;
    protected double myLongitude = 999;
    protected double zoom = 13;
    protected boolean autoCenterOn = false;
    protected boolean usesGps = true;
    protected String coordinateFormat = "degrees";
    protected String unitPref = "U.S.";

    /**
     * The osmdroid screen a raster map type hands over to; only screens with a map-type menu
     * (a map_layers_button) have one.
     */
    protected Class<?> osmdroidSibling() {
        return null;
    }

    /** The chooser of the downloaded (vector) maps for this screen's job, as osmdroidSibling. */
    protected MapChooserDialog mapChooser() {
        return null;
    }

    /**
     * Reads the language, the zoom_level and autoCenterOn extras (saved state wins), sets the
     * layout and starts the map view; the map arrives in onMapReady.
     */
    protected void setUpMap(Bundle savedInstanceState, int layout) {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        new LanguageSetter(this).applyLanguage(prefs.getString("language_pref", "system"));
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            zoom = extras.getInt("zoom_level", 13);
            autoCenterOn = extras.getBoolean("autoCenterOn", false);
        }
        if (savedInstanceState != null) {
            zoom = savedInstanceState.getDouble("zoom_level", zoom);
            autoCenterOn = savedInstanceState.getBoolean("autoCenterOn", autoCenterOn);
            myLatitude = savedInstanceState.getDouble("myLatitude", 999);
            myLongitude = savedInstanceState.getDouble("myLongitude", 999);
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layout);
        View mapType = findViewById(R.id.map_layers_button);
        if (mapType != null) {
            registerForContextMenu(mapType);
            mapType.setOnClickListener(View::showContextMenu);
        }
        mapView = (MapView) findViewById(R.id.map);
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
    }

    /** The saved Google map type (1 normal, 2 satellite, 3 terrain, 4 hybrid), as TrailII keeps it. */
    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        map.setMapType(prefs.getInt("google_map_type", 1));
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        // Re-read here so a change made on another screen applies on return.
        coordinateFormat = prefs.getString("coordinate_pref", "degrees");
        unitPref = prefs.getString("unit_pref", "U.S.");
        if (!usesGps) return;
        try {
            // Fixes every 2 seconds; without location permission the screen just gets no fix.
            ((LocationManager) getSystemService(LOCATION_SERVICE)).requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0f, this);
        } catch (SecurityException e) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(this);
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        mapView.onSaveInstanceState(outState);
        outState.putBoolean("autoCenterOn", autoCenterOn);
        outState.putDouble("myLatitude", myLatitude);
        outState.putDouble("myLongitude", myLongitude);
        if (googleMap != null) {
            outState.putDouble("zoom_level", googleMap.getCameraPosition().zoom);
            outState.putDouble("centerLat", googleMap.getCameraPosition().target.latitude);
            outState.putDouble("centerLng", googleMap.getCameraPosition().target.longitude);
        }
        super.onSaveInstanceState(outState);
    }

    /** Moves the position marker to the fix and, with autoCenterOn, the camera with it. */
    @Override
    public void onLocationChanged(Location location) {
        myLatitude = location.getLatitude();
        myLongitude = location.getLongitude();
        if (googleMap == null) return;
        LatLng here = new LatLng(location.getLatitude(), location.getLongitude());
        if (positionMarker == null) {
            positionMarker = googleMap.addMarker(new MarkerOptions().position(here)
                    .title(getString(R.string.current_position))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.here_on)));
        } else {
            positionMarker.setPosition(here);
        }
        if (autoCenterOn) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(here));
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * Adds a marker (name, coordinates) for each row of WAYPOINTS, or only for the rows named in
     * names when that list is given.
     */
    protected void addWaypointMarkers(List<Marker> markers, List<String> names) {
        SQLiteDatabase db = openOrCreateDatabase("waypointDb", 0, null);
        db.execSQL(CREATE_WAYPOINTS);
        Cursor c = db.rawQuery("SELECT WaypointName, Latitude, Longitude FROM WAYPOINTS", null);
        while (c.moveToNext()) {
            String name = c.getString(0);
            if (names != null && names.size() > 0 && !names.contains(name)) continue;
            double lat = c.getDouble(1);
            double lng = c.getDouble(2);
            markers.add(googleMap.addMarker(new MarkerOptions().position(new LatLng(lat, lng))
                    .title(name).snippet(formatCoordinates(lat, lng))));
        }
        c.close();
        db.close();
    }

    /**
     * The position in coordinate_pref's format; UTM, MGRS and OSGR fall back to decimal degrees
     * where the grid does not reach.
     */
    public String formatCoordinates(double latitude, double longitude) {
        String degrees = getString(R.string.latitude_label) + " " + Math.round(latitude * 1e6) / 1e6 + "\u00b0\n"
                + getString(R.string.longitude_label) + " " + Math.round(longitude * 1e6) / 1e6 + "\u00b0\n(WGS84)";
        try {
            if (coordinateFormat.equals("degminsec") || coordinateFormat.equals("degmin")) {
                int format = coordinateFormat.equals("degmin") ? Location.FORMAT_MINUTES : Location.FORMAT_SECONDS;
                return getString(R.string.latitude_label) + " " + Location.convert(latitude, format) + "\n"
                        + getString(R.string.longitude_label) + " " + Location.convert(longitude, format) + "\n(WGS84)";
            } else if (coordinateFormat.equals("utm")) {
                Angle lat = Angle.fromDegrees(latitude);
                Angle lng = Angle.fromDegrees(longitude);
                return "UTM\n" + UtmCoord.fromLatLon(MgrsCoord.fromLatLon(lat, lng).zone, lat, lng, false);
            } else if (coordinateFormat.equals("mgrs")) {
                return "MGRS\n" + MgrsCoord.fromLatLon(Angle.fromDegrees(latitude), Angle.fromDegrees(longitude)).toString().replace("\n", "");
            } else if (coordinateFormat.equals("osgr")) {
                OsGridReference osgr = LatLonPoint.fromWgs84(latitude, longitude).toOsGridReference();
                if (osgr != null) {
                    // Northing first, then easting, in whole metres, then the ten-digit reference.
                    return "OSGS\n" + Math.round(osgr.getNorthing()) + ", " + Math.round(osgr.getEasting()) + "\n"
                            + osgr.format(OsGridReference.Precision.TEN_DIGITS);
                }
            }
        } catch (Exception e) {
        }
        return degrees;
    }

    /** The map-type menu of TrailII, with the MBTiles entry only when such files are present. */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        File dir = getExternalFilesDir("mbtiles");
        String[] files = dir == null ? null : dir.list((d, name) -> name.endsWith("mbtiles"));
        getMenuInflater().inflate(files != null && files.length > 0
                ? R.menu.map_activity_context_menu_with_mb_tiles : R.menu.map_activity_context_menu, menu);
        menu.setHeaderTitle(R.string.select_map_type);
    }

    /** Extras handed to the osmdroid sibling; each screen adds its own. */
    protected Bundle handOverExtras() {
        Bundle extras = new Bundle();
        extras.putInt("zoom_level", googleMap != null ? (int) googleMap.getCameraPosition().zoom : 13);
        extras.putBoolean("autoCenterOn", autoCenterOn);
        return extras;
    }

    /**
     * A Google map type is set here and saved as google_map_type; downloaded maps open the
     * chooser (or offer the downloader); any other type is saved as map_pref (the item's name)
     * and handed to the osmdroid sibling, which this screen gives way to.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (googleMap == null) return true;
        int id = item.getItemId();
        int[] googleTypes = {R.id.google_map, R.id.google_map_satellite, R.id.google_map_terrain, R.id.google_map_hybrid};
        for (int type = 1; type <= googleTypes.length; type++) {
            if (id == googleTypes[type - 1]) {
                googleMap.setMapType(type);
                prefs.edit().putInt("google_map_type", type).commit();
                return true;
            }
        }
        if (id == R.id.downloadedmaps) {
            openMapChooser();
            return true;
        }
        if (osmdroidSibling() == null) return super.onContextItemSelected(item);
        if (id == R.id.noaa_nautical_charts || id == R.id.noaa_nautical_charts_enc) {
            prefs.edit().putBoolean("marine_navigation_pref", true).commit();
        }
        prefs.edit().putString("map_pref", id == R.id.mb_tiles ? "mbtiles" : getResources().getResourceEntryName(id)).commit();
        Intent intent = new Intent(this, osmdroidSibling());
        intent.putExtras(handOverExtras());
        startActivity(intent);
        finish();
        return true;
    }

    private void openMapChooser() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            builder.setMessage(R.string.sd_card_required_for_download);
            builder.setNeutralButton(R.string.ok, (dialog, which) -> dialog.dismiss());
            builder.show();
            return;
        }
        MapChooserDialog chooser = mapChooser();
        if (chooser.loadMapFiles()) {
            chooser.setUpList();
            chooser.show();
            return;
        }
        builder.setMessage(R.string.there_are_no_maps);
        builder.setPositiveButton(R.string.yes, (dialog, which) -> {
            dialog.dismiss();
            startActivity(new Intent(this, MapDownloader.class));
            finish();
        });
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
        builder.show();
    }
}
