/*
 * Runs a full-screen osmdroid map that shows one of several online tile sources, locally stored
 * MBTiles archives, or a transparent tile overlay on top of a base layer, and records the choice
 * in the "map_pref" preference. onCreate reads the preferences and builds the map, markers, scale
 * bar, ad area and dialogs, taking its first centre from the last saved waypoint or from the saved
 * instance state. The options menu later swaps sources through applyTileSource, loadMbTiles and
 * showHikeBikeMap. A RefreshTask posted in onStart copies the map centre into
 * centerLatitude/centerLongitude every second, and those two fields feed both the coordinate line
 * and the waypoints saved through the name dialog. GPS fixes arrive through onLocationChanged
 * between onResume and onPause, and those two methods also reopen and close the waypoint database
 * that the save listeners use.
 */
package com.torlenex.android.polarisnavigation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.osmdroid.views.MapView;

import map.tiles.custom.sources.CanadaTopoSource;
import map.tiles.custom.sources.CycleMapSource;
import map.tiles.custom.sources.EuropeMapSource;
import map.tiles.custom.sources.HikeBikeOverlaySource;
import app.maps.tiles.HikeBikeOverlayTileSource;
import map.tiles.custom.sources.HikeBikeSource;
import map.tiles.custom.sources.MbTilesArchive;
import app.maps.tiles.MbTilesProvider;
import map.tiles.custom.sources.NasaSatelliteSource;
import map.tiles.custom.sources.NoaaChartsBuilder;
import map.tiles.custom.sources.NoaaChartsSource;
import map.tiles.custom.sources.OpenStreetMapSource;
import map.tiles.custom.sources.OperationalChartsBuilder;
import map.tiles.custom.sources.OperationalChartsSource;
import map.tiles.custom.sources.UsgsTopoSource;
import map.tiles.custom.sources.WorldAtlasSource;

/**
 * The LocationListener role receives the GPS fixes that onResume requests and onPause cancels; the
 * activity is also passed as the Context of every TilesOverlay built here.
 */
public class OsmdroidMap extends Activity implements org.osmdroid.tileprovider.IRegisterReceiver, LocationListener {

    /**
     * Coordinate line over the map. updateMessageView fills it from the centre fields, and the
     * Canada/Europe menu cases write it directly when they relocate the map.
     */
    public TextView messageView;
    public org.osmdroid.views.overlay.ScaleBarOverlay scaleBarOverlay;
    /**
     * The menu switches below remove and null the other two before creating or keeping one of
     * these three overlays, so at most one of them is set at a time.
     */
    public org.osmdroid.views.overlay.TilesOverlay noaaOverlay;
    public org.osmdroid.views.overlay.TilesOverlay operationalOverlay;
    public org.osmdroid.views.overlay.TilesOverlay hikeBikeOverlay;
    /**
     * Closed in onPause and reopened in onResume, waypointExists and SaveWaypointListener, so code
     * that runs after a pause must check isOpen before using it.
     */
    SQLiteDatabase waypointDb;
    private org.osmdroid.views.MapController mapController;
    /**
     * Starting centre of the map. It comes from the last waypoint row, a fixed default, the saved
     * state or an MBTiles archive, and the waypoint marker is placed here.
     */
    public org.osmdroid.util.GeoPoint currentPoint;
    /**
     * Latest map centre in degrees. RefreshTask rewrites it every second, and SaveNameListener
     * stores exactly these values as the new waypoint.
     */
    public double centerLatitude, centerLongitude;
    private int[] anchorOffset = new int[2];
    private MapView mapView;
    public org.osmdroid.views.overlay.Marker waypointMarker;
    public org.osmdroid.views.overlay.Marker currentPositionMarker;
    /**
     * The same list object that mapView.getOverlays() returns, kept so the Canada and Europe cases
     * can move the waypoint marker without fetching it again.
     */
    public List overlays;
    /**
     * True once RefreshTask has run and scheduled its next run; onStart only posts the task while
     * this is false, and onStop clears it after removing the callbacks.
     */
    boolean refreshPending = false;
    final Handler handler = new Handler();
    RefreshTask refreshTask;
    com.google.android.gms.ads.AdView adView;
    View adImage;
    SharedPreferences prefs;
    String coordinateFormat = "degrees";
    String unitSystem = "U.S.";
    /**
     * Ids of downloaded maps found in the Maps folder. onCreateOptionsMenu rebuilds it, and it
     * stays null until then or while external storage is not mounted or the folder is empty or
     * unreadable.
     */
    private ArrayList downloadedMapIds;
    /**
     * Marks that the map currently draws MBTiles archives. It is saved across restarts, and
     * moveToCurrentPosition uses it to check positions against activeBounds.
     */
    private boolean usingMbTiles = false;
    /**
     * osmdroid BoundingBox arguments are north, east, south, west in degrees, so 85029282 / 1E6
     * gives a north edge of 85.029282. The box limits scrolling on the Canada map and rejects
     * positions outside it.
     */
    private final org.osmdroid.util.BoundingBox canadaBounds = new org.osmdroid.util.BoundingBox(85029282 / 1E6, -14000000 / 1E6, 33797408 / 1E6, -179900000 / 1E6);
    private final org.osmdroid.util.BoundingBox europeBounds = new org.osmdroid.util.BoundingBox(70680575 / 1E6, 45000000 / 1E6, 36586127 / 1E6, -10473632 / 1E6);
    /**
     * Bounds of the archive loadMbTiles read them from. The value stays null until an archive has
     * been loaded, which is why moveToCurrentPosition checks it for null.
     */
    private org.osmdroid.util.BoundingBox activeBounds;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per activity and only posted from onStart, so the one-second centre refresh
        // starts after the view exists.
        refreshTask = new RefreshTask(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String language = prefs.getString("language_pref", "system");
        // Applied before setContentView and before any of the getString calls below.
        new LocaleApplier(this).applyLocale(language);
        // Result code 2 is what the calling activity receives unless something later replaces it.
        setResult(2);
        // Window features must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.osmdroid_map);
        mapView = (MapView) findViewById(R.id.mapview);
        // Zooming goes through the layout's own zoom_plus/zoom_minus buttons, made visible below,
        // and through pinch gestures.
        mapView.setBuiltInZoomControls(false);
        mapView.setMultiTouchControls(true);
        // set the attribution credit for openStreetMaps
        final TextView osmCredit = (TextView) findViewById(R.id.open_street_maps_credit);

        // show the buttons for zooming and moving the map
        Button button = (Button) findViewById(R.id.zoom_plus);
        button.setVisibility(View.VISIBLE);
        button = (Button) findViewById(R.id.zoom_minus);
        button.setVisibility(View.VISIBLE);
        button = (Button) findViewById(R.id.move_to_current_position);
        button.setVisibility(View.VISIBLE);

        // Determine the units (for the scale bar) to be associated with map overlays.
        unitSystem = prefs.getString("unit_pref", "U.S.");

        // The string chosen here selects one of the branches below. A value that matches no branch
        // leaves the OpenStreetMap source installed just before them.
        String mapType = prefs.getString("map_pref", "openstreetmap");


        // Configure the map behavior appropriately, depending on the user's map selection.
        // The default map is "openstreetmap".
            OpenStreetMapSource osmSource  = new OpenStreetMapSource(this);
            // Installed before the branch, so "openstreetmap", "mbtiles", "operational_charts" and
            // any unknown value keep this base layer. The NOAA and operational overlays are drawn
            // on top of it.
            mapView.setTileSource(osmSource.getTileSource());


        if (mapType.equals("worldatlas")) {
            WorldAtlasSource freedomSource  = new WorldAtlasSource(this);
            mapView.setTileSource(freedomSource.getTileSource());
            MapSelectionHelper.applySelection(R.id.worldatlas, mapView);
            osmCredit.setText("© Openstreetmap contributors, ESRI");

        } else if (mapType.equals("cycle")) {
            CycleMapSource cycleSource  = new CycleMapSource(this);
            mapView.setTileSource(cycleSource.getTileSource());
            MapSelectionHelper.applySelection(R.id.cycle, mapView);
        } else if (mapType.equals("nasasatellite")) {
            NasaSatelliteSource nasaSatelliteSource  = new NasaSatelliteSource(this);
            mapView.setTileSource(nasaSatelliteSource.getTileSource());
            MapSelectionHelper.applySelection(R.id.nasasatellite, mapView);
            osmCredit.setText("© US Government - NASA");
        } else if (mapType.equals("usgstopo")) {
            UsgsTopoSource usgsTopoSource = new UsgsTopoSource(this, false);
            mapView.setTileSource(usgsTopoSource.getTileSource());
            MapSelectionHelper.applySelection(R.id.usgstopo, mapView);
            osmCredit.setText("© USGS: The National Map");
        } else if (mapType.equals("usgstopoimagery")) {
            UsgsTopoSource usgsTopoSource = new UsgsTopoSource(this, true);
            mapView.setTileSource(usgsTopoSource.getTileSource());
            MapSelectionHelper.applySelection(R.id.usgstopoimagery, mapView);
            osmCredit.setText("© USGS: The National Map");
        } else if (mapType.equals("noaa_nautical_charts")) {
            // NOAA charts do not replace the base source; they are drawn as a TilesOverlay above
            // the OpenStreetMap layer.
            NoaaChartsSource tileSource = new NoaaChartsBuilder(this, "NOAA_Charts").getTileSource();
            org.osmdroid.tileprovider.MapTileProviderBasic osmTileProvider = new org.osmdroid.tileprovider.MapTileProviderBasic(this, tileSource);
            noaaOverlay = new org.osmdroid.views.overlay.TilesOverlay(
                    osmTileProvider, this);
            // Colour 0 is fully transparent, so tiles that are still loading let the base layer
            // show through instead of a grey grid.
            noaaOverlay.setLoadingBackgroundColor(0);
            mapView.getOverlays().add(noaaOverlay);
            MapSelectionHelper.applySelection(R.id.noaa_nautical_charts, mapView);
            osmCredit.setText("ESRI, NOAA, USGS");
        } else if (mapType.equals("operational_charts")) {
            // Built like the NOAA overlay, but this branch neither calls MapSelectionHelper nor
            // changes the credit text.
            OperationalChartsSource tileSource = new OperationalChartsBuilder(this, "World Operational Charts").getTileSource();
            org.osmdroid.tileprovider.MapTileProviderBasic osmTileProvider = new org.osmdroid.tileprovider.MapTileProviderBasic(this, tileSource);
            operationalOverlay = new org.osmdroid.views.overlay.TilesOverlay(
                    osmTileProvider, this);
            operationalOverlay.setLoadingBackgroundColor(0);
            mapView.getOverlays().add(operationalOverlay);
        } else if (mapType.equals("mbtiles")) {
            // Only the flag is set here. The archives load at the end of setup, once the map has
            // been centred, so loadMbTiles can test that centre against the archive bounds.
            usingMbTiles = true;
        }else if (mapType.equals("hikebike")) {
            // showHikeBikeMap replaces the base source, adds its overlay and writes "hikebike"
            // back into map_pref.
            showHikeBikeMap(osmCredit);

        }else if (mapType.equals("canada_toporama")) {
            CanadaTopoSource canadaTopoSource  = new CanadaTopoSource(this);
            mapView.setTileSource(canadaTopoSource.getTileSource());
            MapSelectionHelper.applySelection(R.id.canada_toporama, mapView);
            // Limits scrolling to canadaBounds; the menu cases clear this limit with a null box
            // whenever another map is chosen.
            mapView.setScrollableAreaLimitDouble(canadaBounds);
            osmCredit.setText("© Canadian Government, Toporama");
        }else if (mapType.equals("europe_map")) {
            EuropeMapSource canadaTopoSource  = new EuropeMapSource(this);
            mapView.setTileSource(canadaTopoSource.getTileSource());
            // Europe gets its own scroll limit. Unlike the other sources, this branch does not
            // call MapSelectionHelper.
            mapView.setScrollableAreaLimitDouble(europeBounds);
            osmCredit.setText("© Openstreetmap contributors, map1.eu");
        }

       

        // Set the current position marker to be used on the OSM map
        // Create an icon from a bitmapFactory, scale it properly, and create a drawable for the marker

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Bitmap bMap = BitmapFactory.decodeResource(getResources(), R.drawable.gps_marker);
        // Scales the GPS icon by density / 2.5. A 100 px wide icon at density 2.0 becomes 80 px,
        // and the final false skips bitmap filtering.
        bMap = Bitmap.createScaledBitmap(bMap, (int)(bMap.getWidth() * metrics.density / 2.5), (int)(bMap.getHeight() * metrics.density / 2.5), false);
        Drawable marker = new BitmapDrawable(getResources(), bMap);

        currentPositionMarker = new org.osmdroid.views.overlay.Marker(mapView);
        currentPositionMarker.setIcon(marker);
        currentPositionMarker.setTitle(getString(R.string.current_position));

        // Find the most recently saved waypoint and use it as the initial location.
        waypointDb = openOrCreateDatabase("waypointDb", SQLiteDatabase.OPEN_READWRITE, null);
        // Create the WAYPOINTS table if it does not exist
        waypointDb.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");

        Cursor cursor = waypointDb.rawQuery("SELECT WaypointName, Latitude, Longitude FROM WAYPOINTS", null);
        // GeoPoint from integer microdegrees. This default is kept when the table is empty.
        currentPoint = new org.osmdroid.util.GeoPoint(50450372, -104612957);

        anchorOffset[0] = 13;
        anchorOffset[1] = 13;
        int zoomLevel = 13;


        // Uses the last row that the query returns. With no rows, the default point and zoom 13
        // stay in place, and neither the Canada nor the Europe override is applied.
        if (cursor.moveToLast()) {
            double latDouble = cursor.getDouble(cursor.getColumnIndex("Latitude"));
            double lonDouble = cursor.getDouble(cursor.getColumnIndex("Longitude"));
            // Degrees become microdegrees with rounding, for example 43.6255441 × 1e6 rounds to
            // 43625544.
            int latitude = (int) Math.round(latDouble * 1e6);
            int longitude = (int) Math.round(lonDouble * 1e6);
            currentPoint = new org.osmdroid.util.GeoPoint(latitude, longitude);
            String nameStr = cursor.getString(cursor.getColumnIndex("WaypointName"));

            // A waypoint with exactly this name does not become the centre: the default point is
            // used instead, with zoom 4.
            if (nameStr.equals("White Sands New Mexico")) {
                currentPoint = new org.osmdroid.util.GeoPoint(50450372, -104612957);
                anchorOffset[0] = 4;
                anchorOffset[1] = 4;
                zoomLevel = 4;
            }
            // On the Canada and Europe maps, the centre is replaced by a fixed point inside the
            // matching bounds, so the first view falls within the scroll limit.
            if (mapType.equals("canada_toporama")) {
                currentPoint = new org.osmdroid.util.GeoPoint(43625544, -79387391);
                centerLatitude = 43.625544;
                centerLongitude = -79.387391;
            }
            if (mapType.equals("europe_map")) {
                currentPoint = new org.osmdroid.util.GeoPoint(47366091, 8541226);
                centerLatitude = 47.366091;
                centerLongitude = 8.541226;
            }
        }

        cursor.close();

        // Restore any incoming bundle.
        if (savedInstanceState != null) {
            // A saved state outranks everything read above, covering the zoom, the MBTiles flag
            // and the centre stored as microdegrees by onSaveInstanceState.
            zoomLevel = savedInstanceState.getInt("zoom_level", 13);
            usingMbTiles = savedInstanceState.getBoolean("usingMbTiles");
            int lastlatitude = savedInstanceState.getInt("latE6");
            int lastlongitude = savedInstanceState.getInt("lonE6");
            centerLatitude = ((double) lastlatitude)/1e6;
            centerLongitude = ((double) lastlongitude)/1e6;
            currentPoint = new org.osmdroid.util.GeoPoint(lastlatitude, lastlongitude);
            lastMapSelection = savedInstanceState.getString("lastMapSelection");
            // A missing key yields null, which is normalised to "" so the saved value is never
            // null.
            if (lastMapSelection == null) lastMapSelection = "";
        }

        mapController = (org.osmdroid.views.MapController) mapView.getController();
        // Two setZoom calls, with the second one winning: for zoomLevel 13 the map goes to 15 and
        // ends at 13.
        mapController.setZoom(zoomLevel + 2);
        mapController.setZoom(zoomLevel);
        mapController.setCenter(currentPoint);

        // Check if there is anything in the mbtiles directory. If so, load them.
        if (usingMbTiles) {
            // Runs after the map has been centred, so a restored or waypoint centre that lies
            // inside the archive bounds is kept; otherwise loadMbTiles moves to the archive
            // centre.
            loadMbTiles(currentPoint);
        }

        // Overlay MapView with waypoint marker
        overlays = mapView.getOverlays();
        Bitmap bMapWp = BitmapFactory.decodeResource(getResources(), R.drawable.pin2);
        Drawable markerWp = new BitmapDrawable(getResources(), bMapWp);
        waypointMarker = new org.osmdroid.views.overlay.Marker(mapView);
        waypointMarker.setIcon(markerWp);
        waypointMarker.setPosition(currentPoint);
        // A null info window means tapping the pin opens no bubble.
        waypointMarker.setInfoWindow((org.osmdroid.views.overlay.infowindow.MarkerInfoWindow) null);
        // Anchoring at horizontal centre and bottom edge puts the tip of the pin on the point
        // rather than the middle of the icon.
        waypointMarker.setAnchor(0.5f, 1.0f);

        mapView.getOverlays().add(waypointMarker);

        //enter waypoint name dialog
        final Dialog nameDialog = new Dialog(this);
        nameDialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
        nameDialog.setContentView(R.layout.waypoint_name_dialog);
        nameDialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon);
        nameDialog.setTitle(getApplicationContext().getResources().getString(R.string.enter_waypoint_name));

        Button saveNameButton = (Button) nameDialog.findViewById(R.id.save_waypoint_name_button);
        // The button variable is reused for the map's Save Waypoint button. saveNameButton belongs
        // to the dialog, not to the activity layout.
        button = (Button) findViewById(R.id.save_waypoint_from_map);

        // Set the onclick method for the Save Waypoint button that will save the new waypoint.
        button.setOnClickListener(new SaveWaypointListener(this, nameDialog));

        // Set the onclick method for the "save name" button.
        saveNameButton.setOnClickListener(new SaveNameListener(this, nameDialog));

        // Create the ad view
        adView = new com.google.android.gms.ads.AdView(this);
        adView.setAdSize(com.google.android.gms.ads.AdSize.BANNER);
        adView.setAdUnitId("YOUR_AD_UNIT_ID");
        RelativeLayout adLayout = (RelativeLayout) findViewById(R.id.ad_layout);
        adLayout.addView(adView);
        adImage = findViewById(R.id.ad_image);

        // The placeholder image and the banner take turns being visible; BannerAdListener switches
        // between them depending on whether an ad loaded.
        adImage.setOnClickListener(new AdImageClickListener(this));
        adView.setAdListener(new BannerAdListener(this));

        messageView = (TextView) findViewById(R.id.map_message);
        messageView.setGravity(Gravity.CENTER);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);

        int version = Build.VERSION.SDK_INT;
        // The scale bar is added to the overlay list after the waypoint marker, so it is drawn
        // above the marker.
        scaleBarOverlay = new org.osmdroid.views.overlay.ScaleBarOverlay(mapView);
        Paint backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.RED);
        scaleBarOverlay.setTextPaint(backgroundPaint);
        scaleBarOverlay.setBarPaint(backgroundPaint);
        // The same red paint serves as both text and bar paint, so the label and the bar share one
        // colour.
        scaleBarOverlay.setTextSize(UnitUtils.dpToPx(14.0F, this));

        // "U.S." selects imperial and "S.I." selects metric; any other stored value falls through
        // to nautical.
        if (unitSystem.equals("U.S.")) {
            scaleBarOverlay.setUnitsOfMeasure(org.osmdroid.views.overlay.ScaleBarOverlay.UnitsOfMeasure.imperial);
        } else if (unitSystem.equals("S.I.")) {
            scaleBarOverlay.setUnitsOfMeasure(org.osmdroid.views.overlay.ScaleBarOverlay.UnitsOfMeasure.metric);
        } else {
            scaleBarOverlay.setUnitsOfMeasure(org.osmdroid.views.overlay.ScaleBarOverlay.UnitsOfMeasure.nautical);
        }

        scaleBarOverlay.setLineWidth(UnitUtils.dpToPx(2.0F, this));
        // xdpi is pixels per inch, so this offset is half an inch from the left edge; at 320 dpi
        // it is 160 px.
        float xOffset = (float) (scaleBarOverlay.xdpi / 2.0);
        float yOffset = UnitUtils.dpToPx(55.0F, this);
        scaleBarOverlay.setScaleBarOffset((int) xOffset, (int) yOffset);
        scaleBarOverlay.drawLongitudeScale(false);
        overlays.add(scaleBarOverlay);


        // On a fresh start with the NOAA or operational overlay, the map opens at zoom 9. A
        // restored state keeps its saved zoom.
        if ((mapView.getOverlays().contains(noaaOverlay) || mapView.getOverlays().contains(operationalOverlay)) && savedInstanceState == null) {
            mapController.setZoom(9);
        }

        View menuButton = findViewById(R.id.menu_dots);

        //Create a PopupMenu, giving it the clicked view for an anchor
        PopupMenu popup = new PopupMenu(this, menuButton);
        //Inflate the menu from xml
        popup.inflate(R.menu.exit_popup_menu);
        //Setup the menu item click handling
        popup.setOnMenuItemClickListener(new MenuItemClickListener(this));
        //Set an OnClickListener so we know when the user taps the anchor view

        menuButton.setOnClickListener(new MenuOpenListener(this, popup));
    }

    /**
     * Swaps the map's tile provider for a new provider for tileSource, then installs the source.
     */
    public void applyTileSource(org.osmdroid.tileprovider.tilesource.ITileSource tileSource) {

        // Clear and reload tile provider for each mapView layer
                org.osmdroid.tileprovider.MapTileProviderBasic osmTileProvider = new org.osmdroid.tileprovider.MapTileProviderBasic(
                        this, tileSource);
                // The new provider is installed first, its cache cleared and the view invalidated;
                // setTileSource then applies the source to that fresh provider, so no tiles from
                // the old source stay cached.
                mapView.setTileProvider(osmTileProvider);
                mapView.getTileProvider().clearTileCache();
                mapView.invalidate();
                mapView.setTileSource(tileSource);
    }

	/**
	 * Loads the MBTiles archives from Polaris_Navigation/mbtiles on external storage and returns
	 * true once they are installed on the map. It returns false when storage is not mounted, the
	 * directory cannot be listed, or no name ends in "mbtiles" or "MBTILES"; a mixed-case ending
	 * such as ".MbTiles" is not detected. Once one name matches, every file in the folder with one
	 * of those endings is opened as an archive. A null gp always recentres on the archive;
	 * a non-null gp is kept when it lies inside the archive bounds.
	 */
	public boolean loadMbTiles(org.osmdroid.util.GeoPoint gp) {
		// Check if mbtiles directory is present. If so, load them.
        // Check if the download directory exists
        boolean mbtilesDirExists = false;
        // Without mounted external storage nothing is read and the method returns false.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File mbtilesDir = new File(Environment.getExternalStoragePublicDirectory("Polaris_Navigation/"), "mbtiles");

            // list() returns null when the folder is missing or not a directory. An empty listing
            // leaves the flag false.
            if (mbtilesDir.list() != null) {
                if (mbtilesDir.list().length == 0) {

                } else {
                    // check which files end with "mbtiles" or "MBTILES"
                    for (String s : mbtilesDir.list()) {
                        // The check is case-sensitive on the ending, so "x.mbtiles" and
                        // "X.MBTILES" match but "x.MbTiles" does not.
                        if (s.endsWith("mbtiles") || s.endsWith("MBTILES")) {
                            mbtilesDirExists = true;
                            break;
                        }
                    }
                }
            }
        }

        if (mbtilesDirExists) {
        
		// Both paths resolve to Polaris_Navigation/mbtiles under the external storage root,
		// because the public-directory call appends its argument to that root.
		File folder = new File(Environment.getExternalStorageDirectory() +
		"/Polaris_Navigation/mbtiles/");
		if(folder.list() == null | folder.length() == 0)
		{
			return false;
		}
		else
		{
			double density = getResources().getDisplayMetrics().density;
			// Tile size scales with screen density, for example 256 × 2.0 = 512 px on a density-2
			// screen.
			int tileSize = (int)(256.0 * density);
			File[] files = folder.listFiles();
			org.osmdroid.tileprovider.MapTileProviderArray tileProvider = null;
			Log.i("File Count = ", files.length  + " files");

            for (File file : files) {
                Log.i("File Path", file.getPath());
            }
			boolean listCleared = false;
			// The first matching file becomes the map's tile provider. Each later archive only
			// adds its provider list to that first one, so every archive is served by a single
			// provider.
			for (File file : files) {
                if (!file.getName().endsWith("mbtiles") && !file.getName().endsWith("MBTILES")) continue;
                MbTilesArchive tileSource = new MbTilesArchive(this, file, tileSize);
            
				// Clear and reload tile provider for each mapView layer
						if (!listCleared) {
							mapView.setTileProvider(tileSource);
							listCleared = true;
						} else {
							((MbTilesArchive) mapView.getTileProvider()).getTileProviderList().addAll(tileSource.getTileProviderList());
						}
				// Ends up holding the last archive opened. File.listFiles gives no guaranteed
				// order, so which archive supplies the bounds and zoom range below depends on the
				// listing.
				tileProvider = tileSource;
			}

			mapView.getTileProvider().clearTileCache();
			mapView.invalidate();

            if (tileProvider != null) {
                MbTilesProvider mb = (MbTilesProvider) tileProvider.getTileSource();
                // Bounds of the last opened archive. moveToCurrentPosition also checks GPS
                // positions against them while usingMbTiles is set.
                activeBounds = mb.getBounds();
                if (gp != null) {
                    // A centre inside the archive is kept as it is; zoom and marker stay unchanged
                    // in that case.
                    if (activeBounds.contains(gp)) {
                        mapView.getController().setCenter(gp);
                    } else {
                        // getCenterWithDateLine also handles boxes that cross the 180° meridian,
                        // so the centre stays inside the archive.
                        currentPoint = activeBounds.getCenterWithDateLine();
                        centerLatitude = currentPoint.getLatitude();
                        centerLongitude = currentPoint.getLongitude();
                        mapView.getController().setCenter(currentPoint);
                        // Now set the zoom level as midway between the max and min values
                        int midZoom = (mb.getMinimumZoomLevel() + mb.getMaximumZoomLevel()) / 2;
                        midZoom = midZoom + 1;
                        mapView.getController().setZoom(midZoom);

                        // Move the waypoint marker to its last location.
                        List markerList = mapView.getOverlays();
                        // Removing and re-adding the marker moves it to the end of the overlay
                        // list, so it is drawn above the new tiles at the new centre.
                        if (markerList.contains(waypointMarker)) {
                            markerList.remove(waypointMarker);
                            waypointMarker.setPosition(currentPoint);
                            markerList.add(waypointMarker);
                        }
                    }
                } else {
                    // A null gp skips the bounds test and always recentres on the archive with the
                    // middle zoom.
                    currentPoint = activeBounds.getCenterWithDateLine();
                    centerLatitude = currentPoint.getLatitude();
                    centerLongitude = currentPoint.getLongitude();
                    mapView.getController().setCenter(currentPoint);
                    // Now set the zoom level as midway between the max and min values
                    int midZoom = (mb.getMinimumZoomLevel() + mb.getMaximumZoomLevel()) / 2;
                    midZoom = midZoom + 1;
                    mapView.getController().setZoom(midZoom);

                    // Move the waypoint marker to its last location.
                    List markerList = mapView.getOverlays();
                    if (markerList.contains(waypointMarker)) {
                        markerList.remove(waypointMarker);
                        waypointMarker.setPosition(currentPoint);
                        markerList.add(waypointMarker);
                    }
                }
            }
			return true;
		  }
		} else {
            return false;
        }
	}

    /**
     * Toggles a rotation lock from the ImageView's tag. ROTATION_0 and ROTATION_180 lock to
     * portrait, ROTATION_90 to landscape, and ROTATION_270 to reverse landscape; a second tap sets
     * the tag back and returns control to the sensor.
     */
    public void handleRotation(View view) {
        ImageView rotationImage = (ImageView) view;
        String tag = (String) rotationImage.getTag();

        Display display = getWindowManager().getDefaultDisplay();
        int displayRotation = display.getRotation();
        int screenRotation;
        // Display rotation values 0 and 2 are ROTATION_0 and ROTATION_180, so both upright and
        // upside-down count as portrait here.
        if (displayRotation == 0 || displayRotation == 2) {
            screenRotation = 0;
        } else {
            screenRotation = 90;
        }
        switch (screenRotation) {
            case 0:
                if (tag.equals("allow_rotation")) {
                    rotationImage.setTag("dont_allow_rotation");
                    rotationImage.setImageResource(R.drawable.dont_rotate_screen);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    rotationImage.setTag("allow_rotation");
                    rotationImage.setImageResource(R.drawable.rotate_screen);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
                break;

            case 90:
                if (tag.equals("allow_rotation")) {
                    rotationImage.setTag("dont_allow_rotation");
                    rotationImage.setImageResource(R.drawable.dont_rotate_screen);
                    if (displayRotation == Surface.ROTATION_90) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    }
                } else {
                    rotationImage.setTag("allow_rotation");
                    rotationImage.setImageResource(R.drawable.rotate_screen);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
                break;
        }
    }

    public void moveToCurrentPosition(View v) {
        // 999 is outside any valid latitude, so it marks that no GPS fix has arrived yet; in that
        // case only a toast is shown.
        if (currentLatitude != 999) {
            String maptype = prefs.getString("map_pref", "openstreetmap");

            // On the bounded maps, a position outside the map's area opens a dialog instead of
            // scrolling the map to a place where it cannot be shown.
            if (maptype.equals("canada_toporama") && !canadaBounds.contains(
                    new org.osmdroid.util.GeoPoint(currentLatitude, currentLongitude))) {
                showPositionNotOnMapDialog();
                return;
            }
            if (maptype.equals("europe_map") && !europeBounds.contains(
                    new org.osmdroid.util.GeoPoint(currentLatitude, currentLongitude))) {
                showPositionNotOnMapDialog();
                return;
            }
            if (usingMbTiles && activeBounds != null && !activeBounds.contains(
                    new org.osmdroid.util.GeoPoint(currentLatitude, currentLongitude))) {
                showPositionNotOnMapDialog();
                return;
            }

            // animateTo scrolls smoothly to the fix and leaves the zoom level unchanged.
            mapController.animateTo(new org.osmdroid.util.GeoPoint(currentLatitude, currentLongitude));
        } else {
            Toast.makeText(OsmdroidMap.this, getString(R.string.waiting_for_satellite), Toast.LENGTH_SHORT).show();
        }
    }
    
    public void zoomIn(View v) {
    	// Invoked from the layout's zoom buttons; the controller takes care of the zoom limits.
    	mapController.zoomIn();
    }
    
    public void zoomOut(View v) {
    	mapController.zoomOut();
    }
    
    // Last position reported by the GPS; 999 until the first fix arrives
    private double currentLatitude = 999;
    private double currentLongitude = 999;

   
    /**
     * Informational dialog with one OK button, used by each of the three bounds checks in
     * moveToCurrentPosition.
     */
    private void showPositionNotOnMapDialog() {
    	AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.current_position);
		alert.setMessage(R.string.position_not_on_this_map);
		alert.setPositiveButton(R.string.ok, new DismissListener(this));
		alert.show();
    }
    
    /**
     * Uses the same mapping as onCreate, so it must be called after unitSystem changes. It does
     * nothing if the scale bar has not been built yet.
     */
    public void updateScaleBarUnits() {
    	if (scaleBarOverlay == null) return;
		if (unitSystem.equals("U.S.")) {
			scaleBarOverlay.setUnitsOfMeasure(org.osmdroid.views.overlay.ScaleBarOverlay.UnitsOfMeasure.imperial);
		} else if (unitSystem.equals("S.I.")) {
			scaleBarOverlay.setUnitsOfMeasure(org.osmdroid.views.overlay.ScaleBarOverlay.UnitsOfMeasure.metric);
		} else {
			scaleBarOverlay.setUnitsOfMeasure(org.osmdroid.views.overlay.ScaleBarOverlay.UnitsOfMeasure.nautical);
		}
	}

    /**
     * Linear search by value: returns the key of the first entry whose value equals mapname, or
     * null when none does. HashMap iteration order is unspecified, so which key comes back for a
     * repeated value is not fixed.
     */
    public Integer findMapId(HashMap hm, String mapname) {
		Integer id = null;
		Iterator it = hm.entrySet().iterator();
		while (it.hasNext()) {

			Map.Entry pairs = (Map.Entry) it.next();
			if (mapname.equals(pairs.getValue())) {
				id = (Integer) pairs.getKey();
				break;
			}
		}
		return id;
	}

    /**
     * Called when the options menu is built. It adds an MBTiles item when archives exist and turns
     * the downloaded-maps entry into a submenu of found maps, rebuilding downloadedMapIds each
     * time.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.osm_map_menu, menu);

        // if mbtiles exist, add options to load them.
        boolean mbtilesDirExists = false;
        // Uses the same archive test as loadMbTiles, so the menu item appears exactly when
        // loadMbTiles would find files.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File mbtilesDir = new File(Environment.getExternalStoragePublicDirectory("Polaris_Navigation/"), "mbtiles");

            if (mbtilesDir.list() != null) {
                if (mbtilesDir.list().length == 0) {

                } else {
                    // check which files end with "mbtiles" or "MBTILES"
                    for (String s : mbtilesDir.list()) {
                        if (s.endsWith("mbtiles") || s.endsWith("MBTILES")) {
                            mbtilesDirExists = true;
                            break;
                        }
                    }
                }
            }
        }

        if (mbtilesDirExists) {
            // 5910431 is the item id handled in onOptionsItemSelected
            menu.add(0, 5910431, menu.size(), getString(R.string.mbTiles));
        }

        // populate downloadedMapIds with ids for current maps in sd card

        boolean isSdCardPresent = false;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            isSdCardPresent = true;
        }
        if (isSdCardPresent) {
            // Each name in this folder is matched against the catalog's map names; files that
            // match no catalog entry are ignored.
            File mapDir = new File(Environment.getExternalStorageDirectory() + "/Polaris_Navigation/Maps");
            String[] mapNameArray = mapDir.list();
           
            // Only file names that appear as values in DownloadedMapCatalog.getMapNames() count as downloaded
            // maps; other files are ignored.
            if (mapNameArray != null && mapNameArray.length > 0) {
            	// Replaced with a new list on every call, so ids from an earlier menu build never
            	// carry over.
            	downloadedMapIds = new ArrayList<Integer>();
                HashMap hm = DownloadedMapCatalog.getMapNames();
                int downloadCount = 0;
               
                // Now check for corresponding maps
                for (int i=0; i<mapNameArray.length; i++) {
                	
                	Integer id = findMapId(hm, mapNameArray[i]);
                	
                	if (id != null) {
                		downloadCount++;
                		downloadedMapIds.add(id);
                	}
                }
                if (downloadCount > 0) {
                	
                	// The placeholder item, whose handler reports that there are no maps, is
                	// replaced by a submenu only when at least one catalog map was found.
                	menu.removeItem(R.id.downloadedmaps);
                	SubMenu subMenu = menu.addSubMenu(0, R.string.downloaded_maps, menu.size(), R.string.vector_maps);
                	for (Integer i : (ArrayList<Integer>) downloadedMapIds) {
                    	// The map id serves both as the item id and as a string resource id for
                    	// the title, because this add overload takes its title as a resource.
                    	subMenu.add(0, i, subMenu.size(), i); 
                    }

                }
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

    	// Downloaded-map ids are checked before the switch, so an id that also equals a menu
    	// constant is treated as a map.
    	if (downloadedMapIds != null && downloadedMapIds.size() > 0) {
    		
    		for (int i : (ArrayList<Integer>) downloadedMapIds) {
    		
    			if (item.getItemId() == i) {

    				String mapname = (String) DownloadedMapCatalog.getMapNames().get(i);
    				SharedPreferences.Editor editor = prefs.edit();
                    // Saving "downloadedmaps" and the name means the map screen chosen at the next
                    // start follows this selection.
                    editor.putString("map_pref", "downloadedmaps").putString("map_name", mapname);
                    editor.commit();

    				// Start the activity displaying the proper downloaded map.
                    Intent intent = new Intent(this, MapsforgeMap.class);
    				Bundle bundle = new Bundle();
    				bundle.putString("mapName", mapname);
    				intent.putExtras(bundle);
    				startActivity(intent);
    				// This screen is closed after the vector-map screen has been started.
    				finish();
    				return super.onOptionsItemSelected(item);
    			}
    		}
    	}

        final TextView osmCredit;
        osmCredit = (TextView) findViewById(R.id.open_street_maps_credit);
    	
        switch (item.getItemId()) {

            // Item id added in onCreateOptionsMenu for MBTiles archives.
            case 5910431:
                usingMbTiles = true;
                org.osmdroid.util.BoundingBox nullBound = null;
                // Clears any Canada or Europe scroll limit first, so loadMbTiles can recentre
                // anywhere; the current centre is passed so it is kept when it lies inside the
                // archive.
                mapView.setScrollableAreaLimitDouble(nullBound);   // clear any former bounds
                org.osmdroid.util.GeoPoint p = (org.osmdroid.util.GeoPoint) mapView.getMapCenter();
                // The return value is not checked: without usable archives, map_pref still becomes
                // "mbtiles" and the overlays are still removed.
                loadMbTiles(p);
                mapView.invalidate();
                mapView.getController().scrollBy(1, 1);
                osmCredit.setText("© OpenStreetMap contributors");
                prefs.edit().putString("map_pref", "mbtiles").commit();

                final List overlaysM = mapView.getOverlays();
                if (overlaysM != null) {
                    if (noaaOverlay != null) {
                        overlaysM.remove(noaaOverlay);
                        // Overlays are both removed from the list and detached, which releases
                        // their tile providers; the fields are then nulled so later switches skip
                        // them.
                        noaaOverlay.onDetach(mapView);
                    }
                    if (operationalOverlay != null) {
                        overlaysM.remove(operationalOverlay);
                        operationalOverlay.onDetach(mapView);
                    }
                    if (hikeBikeOverlay != null) {
                        overlaysM.remove(hikeBikeOverlay);
                        hikeBikeOverlay.onDetach(mapView);
                    }
                }
                noaaOverlay = operationalOverlay = hikeBikeOverlay = null;

                break;
            case R.id.openstreetmap:
                usingMbTiles = false;
                // Changing the base source alone would leave a NOAA, operational or hike-bike
                // overlay drawn on top, so this case also strips all three.
                applyTileSource(new OpenStreetMapSource(this).getTileSource());
                nullBound = null;
                // Bounds are cleared after the source swap, releasing any Canada or Europe scroll
                // limit.
                mapView.setScrollableAreaLimitDouble(nullBound);   // clear any former bounds
                mapView.getController().scrollBy(1, 1);
                prefs.edit().putString("map_pref", "openstreetmap").commit();
                osmCredit.setText("© OpenStreetMap contributors");

                final List overlaysO = mapView.getOverlays();
                if (overlaysO != null) {
                    if (noaaOverlay != null) {
                        overlaysO.remove(noaaOverlay);
                        noaaOverlay.onDetach(mapView);
                    }
                    if (operationalOverlay != null) {
                        overlaysO.remove(operationalOverlay);
                        operationalOverlay.onDetach(mapView);
                    }
                    if (hikeBikeOverlay != null) {
                        overlaysO.remove(hikeBikeOverlay);
                        hikeBikeOverlay.onDetach(mapView);
                    }
                }
                noaaOverlay = operationalOverlay = hikeBikeOverlay = null;

                break;
            case R.id.worldatlas:
                usingMbTiles = false;
                applyTileSource(new WorldAtlasSource(this).getTileSource());
                MapSelectionHelper.applySelection(R.id.worldatlas, mapView);
                nullBound = null;
                mapView.setScrollableAreaLimitDouble(nullBound);   // clear any former bounds
                mapView.getController().scrollBy(1, 1);
                prefs.edit().putString("map_pref", "worldatlas").commit();
                osmCredit.setText("© Openstreetmap contributors, ESRI");

                final List overlaysW = mapView.getOverlays();
                if (overlaysW != null) {
                    if (noaaOverlay != null) {
                        overlaysW.remove(noaaOverlay);
                        noaaOverlay.onDetach(mapView);
                    }
                    if (operationalOverlay != null) {
                        overlaysW.remove(operationalOverlay);
                        operationalOverlay.onDetach(mapView);
                    }
                    if (hikeBikeOverlay != null) {
                        overlaysW.remove(hikeBikeOverlay);
                        hikeBikeOverlay.onDetach(mapView);
                    }
                }
                noaaOverlay = operationalOverlay = hikeBikeOverlay = null;

                break;
            case R.id.cycle:
                usingMbTiles = false;
                applyTileSource(new CycleMapSource(this).getTileSource());
                MapSelectionHelper.applySelection(R.id.cycle, mapView);
                nullBound = null;
                mapView.setScrollableAreaLimitDouble(nullBound);   // clear any former bounds
                mapView.getController().scrollBy(1, 1);
                prefs.edit().putString("map_pref", "cycle").commit();
                osmCredit.setText("© OpenStreetMap contributors");

                final List overlaysC = mapView.getOverlays();
                if (overlaysC != null) {
                    if (noaaOverlay != null) {
                        overlaysC.remove(noaaOverlay);
                        noaaOverlay.onDetach(mapView);
                    }
                    if (operationalOverlay != null) {
                        overlaysC.remove(operationalOverlay);
                        operationalOverlay.onDetach(mapView);
                    }
                    if (hikeBikeOverlay != null) {
                        overlaysC.remove(hikeBikeOverlay);
                        hikeBikeOverlay.onDetach(mapView);
                    }
                }
                noaaOverlay = operationalOverlay = hikeBikeOverlay = null;

                break;
            case R.id.nasasatellite:
                usingMbTiles = false;
                applyTileSource(new NasaSatelliteSource(this).getTileSource());
                MapSelectionHelper.applySelection(R.id.nasasatellite, mapView);
                nullBound = null;
                mapView.setScrollableAreaLimitDouble(nullBound);   // clear any former bounds
                mapView.getController().scrollBy(1, 1);
                prefs.edit().putString("map_pref", "nasasatellite").commit();
                osmCredit.setText("© US Government - NASA, ESRI");

                final List overlaysN = mapView.getOverlays();
                if (overlaysN != null) {
                    if (noaaOverlay != null) {
                        overlaysN.remove(noaaOverlay);
                        noaaOverlay.onDetach(mapView);
                    }
                    if (operationalOverlay != null) {
                        overlaysN.remove(operationalOverlay);
                        operationalOverlay.onDetach(mapView);
                    }
                    if (hikeBikeOverlay != null) {
                        overlaysN.remove(hikeBikeOverlay);
                        hikeBikeOverlay.onDetach(mapView);
                    }
                }
                noaaOverlay = operationalOverlay = hikeBikeOverlay = null;

                break;
            case R.id.usgstopo:
                usingMbTiles = false;
                applyTileSource(new UsgsTopoSource(this, false).getTileSource());
                MapSelectionHelper.applySelection(R.id.usgstopo, mapView);
                nullBound = null;
                mapView.setScrollableAreaLimitDouble(nullBound);   // clear any former bounds
                mapView.getController().scrollBy(1, 1);
                prefs.edit().putString("map_pref", "usgstopo").commit();
                osmCredit.setText("© USGS: The National Map");

                final List overlaysG = mapView.getOverlays();
                if (overlaysG != null) {
                    if (noaaOverlay != null) {
                        overlaysG.remove(noaaOverlay);
                        noaaOverlay.onDetach(mapView);
                    }
                    if (operationalOverlay != null) {
                        overlaysG.remove(operationalOverlay);
                        operationalOverlay.onDetach(mapView);
                    }
                    if (hikeBikeOverlay != null) {
                        overlaysG.remove(hikeBikeOverlay);
                        hikeBikeOverlay.onDetach(mapView);
                    }
                }
                noaaOverlay = operationalOverlay = hikeBikeOverlay = null;

                break;
            case R.id.usgstopoimagery:
                usingMbTiles = false;
                applyTileSource(new UsgsTopoSource(this, true).getTileSource());
                MapSelectionHelper.applySelection(R.id.usgstopoimagery, mapView);
                nullBound = null;
                mapView.setScrollableAreaLimitDouble(nullBound);   // clear any former bounds
                mapView.getController().scrollBy(1, 1);
                prefs.edit().putString("map_pref", "usgstopoimagery").commit();
                osmCredit.setText("© USGS: The National Map");

                final List overlaysGI = mapView.getOverlays();
                if (overlaysGI != null) {
                    if (noaaOverlay != null) {
                        overlaysGI.remove(noaaOverlay);
                        noaaOverlay.onDetach(mapView);
                    }
                    if (operationalOverlay != null) {
                        overlaysGI.remove(operationalOverlay);
                        operationalOverlay.onDetach(mapView);
                    }
                    if (hikeBikeOverlay != null) {
                        overlaysGI.remove(hikeBikeOverlay);
                        hikeBikeOverlay.onDetach(mapView);
                    }
                }
                noaaOverlay = operationalOverlay = hikeBikeOverlay = null;

                break;

            case R.id.canada_toporama:
                usingMbTiles = false;
                nullBound = null;
                mapView.setScrollableAreaLimitDouble(nullBound);   // clear any former bounds
                org.osmdroid.util.GeoPoint gpCan = (org.osmdroid.util.GeoPoint) mapView.getMapCenter();
                // The scroll limit was cleared first so this check and setCenter are not clamped
                // by an earlier box. A centre outside Canada jumps to a fixed point inside
                // canadaBounds.
                if (!canadaBounds.contains(gpCan)) {  // relocate the map if necessary
                    currentPoint = new org.osmdroid.util.GeoPoint(43625544, -79387391);
                    centerLatitude = 43.625544;
                    centerLongitude = -79.387391;
                    mapController.setCenter(currentPoint);
                    // The message line is updated at once rather than waiting up to a second for
                    // RefreshTask.
                    messageView.setText(formatCoordinates(centerLatitude, centerLongitude));
                    // Move the waypoint marker to its last location.
                    if (overlays.contains(waypointMarker)) {
                        overlays.remove(waypointMarker);
                        waypointMarker.setPosition(currentPoint);
                        overlays.add(waypointMarker);
                    }
                }

                applyTileSource(new CanadaTopoSource(this).getTileSource());
                MapSelectionHelper.applySelection(R.id.canada_toporama, mapView);
                mapView.getController().scrollBy(1, 1);
                prefs.edit().putString("map_pref", "canada_toporama").commit();
                osmCredit.setText("© Canadian Government, Toporama");

                final List overlaysT = mapView.getOverlays();
                if (overlaysT != null) {
                    if (noaaOverlay != null) {
                        overlaysT.remove(noaaOverlay);
                        noaaOverlay.onDetach(mapView);
                    }
                    if (operationalOverlay != null) {
                        overlaysT.remove(operationalOverlay);
                        operationalOverlay.onDetach(mapView);
                    }
                    if (hikeBikeOverlay != null) {
                        overlaysT.remove(hikeBikeOverlay);
                        hikeBikeOverlay.onDetach(mapView);
                    }
                }
                noaaOverlay = operationalOverlay = hikeBikeOverlay = null;
                // Zoom is pulled into range for this source: above 17 it drops to 16, and below 1
                // it is raised to 3.
                if (mapView.getZoomLevel() > 17) {
                    mapView.getController().setZoom(16);   // moves to zoom level 16
                }
                if (mapView.getZoomLevel() < 1) {
                    mapView.getController().setZoom(3);   // moves to zoom level 3
                }
                // The scroll limit is applied last, after the centre and zoom have already been
                // moved inside the box.
                mapView.setScrollableAreaLimitDouble(canadaBounds);
                break;

            case R.id.europe_map:
                usingMbTiles = false;
                org.osmdroid.util.BoundingBox nullBounds = null;
                mapView.setScrollableAreaLimitDouble(nullBounds);   // clear any former bounds
                org.osmdroid.util.GeoPoint gpEu = (org.osmdroid.util.GeoPoint) mapView.getMapCenter();
                // Same relocation as the Canada case, using a fixed point inside europeBounds.
                if (!europeBounds.contains(gpEu)) {  // relocate the map if necessary
                    currentPoint = new org.osmdroid.util.GeoPoint(47366091, 8541226);
                    centerLatitude = 47.366091;
                    centerLongitude = 8.541226;
                    mapController.setCenter(currentPoint);
                    messageView.setText(formatCoordinates(centerLatitude, centerLongitude));
                    // Move the waypoint marker to its last location.
                    if (overlays.contains(waypointMarker)) {
                        overlays.remove(waypointMarker);
                        waypointMarker.setPosition(currentPoint);
                        overlays.add(waypointMarker);
                    }
                }

                applyTileSource(new EuropeMapSource(this).getTileSource());

                mapView.getController().scrollBy(1, 1);
                prefs.edit().putString("map_pref", "europe_map").commit();
                osmCredit.setText("© Openstreetmap conributors, Map1.eu");

                final List overlaysEu = mapView.getOverlays();
                if (overlaysEu != null) {
                    if (noaaOverlay != null) {
                        overlaysEu.remove(noaaOverlay);
                        noaaOverlay.onDetach(mapView);
                    }
                    if (operationalOverlay != null) {
                        overlaysEu.remove(operationalOverlay);
                        operationalOverlay.onDetach(mapView);
                    }
                    if (hikeBikeOverlay != null) {
                        overlaysEu.remove(hikeBikeOverlay);
                        hikeBikeOverlay.onDetach(mapView);
                    }
                }
                noaaOverlay = operationalOverlay = hikeBikeOverlay = null;
                if (mapView.getZoomLevel() > 17) {
                    mapView.getController().setZoom(16);   // moves to zoom level 16
                }
                // The lower zoom bound here is 5, so a map zoomed out to 3 comes back to 5.
                if (mapView.getZoomLevel() < 5) {
                    mapView.getController().setZoom(5);   // moves to zoom level 5
                }
                mapView.setScrollableAreaLimitDouble(europeBounds);
                break;

            // NOAA charts keep whatever base source is installed and add their overlay above it;
            // the scroll limit is not touched here.
            case R.id.noaa_nautical_charts:
                usingMbTiles = false;
                mapView.getController().scrollBy(1, 1);
                prefs.edit().putString("map_pref", "noaa_nautical_charts").commit();
                osmCredit.setText("© ESRI, NOAA, USGS");
                if (operationalOverlay != null) {
                    mapView.getOverlays().remove(operationalOverlay);
                    operationalOverlay.onDetach(mapView);
                }
                if (hikeBikeOverlay != null) {
                    mapView.getOverlays().remove(hikeBikeOverlay);
                    hikeBikeOverlay.onDetach(mapView);
                }
                // An existing NOAA overlay is removed too, so choosing NOAA twice still leaves
                // exactly one overlay.
                if (noaaOverlay != null) {
                    mapView.getOverlays().remove(noaaOverlay);
                    noaaOverlay.onDetach(mapView);
                }
                operationalOverlay = null;
                hikeBikeOverlay = null;
                NoaaChartsSource tileSource = new NoaaChartsBuilder(this, "NOAA_Charts").getTileSource();
                org.osmdroid.tileprovider.MapTileProviderBasic osmTileProvider = new org.osmdroid.tileprovider.MapTileProviderBasic(this, tileSource);
                noaaOverlay = new org.osmdroid.views.overlay.TilesOverlay(
                        osmTileProvider, this);
                noaaOverlay.setLoadingBackgroundColor(0);
                mapView.getOverlays().add(noaaOverlay);
                MapSelectionHelper.applySelection(R.id.noaa_nautical_charts, mapView);

                break;
                // Mirrors the NOAA case with the operational-charts source; the base layer and map
                // selection stay as they are.
                case R.id.operational_charts:
                usingMbTiles = false;

                mapView.getController().scrollBy(1, 1);
                prefs.edit().putString("map_pref", "operational_charts").commit();
                osmCredit.setText("© ESRI, NOAA, USGS");
                List listOverlays = mapView.getOverlays();
                if (listOverlays != null) {
                    if (hikeBikeOverlay != null) {
                        listOverlays.remove(hikeBikeOverlay);
                        hikeBikeOverlay.onDetach(mapView);
                    }
                    if (noaaOverlay != null) {
                        listOverlays.remove(noaaOverlay);
                        noaaOverlay.onDetach(mapView);
                    }
                    if (operationalOverlay != null) {
                        listOverlays.remove(operationalOverlay);
                        operationalOverlay.onDetach(mapView);
                    }
                }
                noaaOverlay = null;
                hikeBikeOverlay = null;
                OperationalChartsSource tileSource2 = new OperationalChartsBuilder(this, "World Operational Charts").getTileSource();
                org.osmdroid.tileprovider.MapTileProviderBasic osmTileProvider2 = new org.osmdroid.tileprovider.MapTileProviderBasic(this, tileSource2);
                operationalOverlay = new org.osmdroid.views.overlay.TilesOverlay(
                        osmTileProvider2, this);
                operationalOverlay.setLoadingBackgroundColor(0);
                mapView.getOverlays().add(operationalOverlay);

                break;

            case R.id.hikebike:
                showHikeBikeMap(osmCredit);
                // The limit is cleared after showHikeBikeMap has already swapped the source and
                // overlay.
                mapView.setScrollableAreaLimitDouble((org.osmdroid.util.BoundingBox) null);   // clear any former bounds
                break;
            case R.id.downloadedmaps:
                // This item only remains in the menu when no downloaded maps were found, so it
                // opens a dialog whose OK button leads to the map downloader.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.app_name);
                builder.setMessage(R.string.there_are_no_maps);
                builder.setNegativeButton(R.string.no, new NoClickListener(this));
                builder.setPositiveButton(R.string.ok, new YesClickListener(this));
                builder.show();
                break;

            case R.id.googlemap:
                // Saved before switching, so the Google map screen becomes the choice at the next
                // start; this screen then closes.
                prefs.edit().putString("map_pref", "googlemap").commit();
                // Start the activity displaying Google Map.
                Intent mIntent = new Intent(this, MapII.class);
                startActivity(mIntent);
                finish();
                break;

        }

        // Every handled case still reaches the superclass call.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroys the ad view and clears the overlays so no overlay keeps references after the
        // activity ends.
        if (adView != null) {
            adView.destroy();
        }
        if (mapView != null && mapView.getOverlays() != null) {
            mapView.getOverlays().clear();
        }
    }

    /**
     * Stores the fix for moveToCurrentPosition and redraws the position marker. Removing it before
     * adding again keeps a single copy at the end of the list, above the other overlays.
     */
    public void onLocationChanged(Location loc) {
    	// Store the new position
		 currentLatitude = loc.getLatitude();
		 currentLongitude = loc.getLongitude();
		// Move the current position marker on the map
		if (mapView.getOverlays().contains(currentPositionMarker)) mapView.getOverlays().remove(currentPositionMarker);
	        // The marker is created in onCreate, which runs before onResume requests location
	        // updates, so it exists by the time the first fix arrives.
	        currentPositionMarker.setPosition(new org.osmdroid.util.GeoPoint(currentLatitude, currentLongitude));
	        mapView.getOverlayManager().add(currentPositionMarker);
	        mapView.invalidate();
	}

	public void onProviderDisabled(String provider) {}

	public void onProviderEnabled(String provider) {}

	public void onStatusChanged(String provider, int status, Bundle extras) {}

    /**
     * Saved and restored across restarts; a null from the bundle is stored as "".
     */
    private String lastMapSelection = "";

        @Override
        protected void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            if (mapView != null) {
                // The centre is stored as integer microdegrees; onCreate divides them by 1e6 to
                // rebuild centerLatitude/centerLongitude.
                outState.putInt("zoom_level", mapView.getZoomLevel());
                outState.putBoolean("usingMbTiles", usingMbTiles);
                org.osmdroid.util.GeoPoint geopoint = (org.osmdroid.util.GeoPoint) mapView.getMapCenter();
                int latE6 = geopoint.getLatitudeE6();
                int lonE6 = geopoint.getLongitudeE6();
                outState.putInt("latE6", latE6);
                outState.putInt("lonE6", lonE6);
            }

            outState.putString("lastMapSelection", lastMapSelection);
        }

        @Override
        protected void onStart() {
            super.onStart();
            // Posts one immediate refresh, which then reschedules itself every second. The flag
            // avoids a second chain while one is already pending.
            if (!refreshPending) {
                handler.post(refreshTask);
            }
        }

    @Override
    protected void onStop() {
        super.onStop();
        // Removing the callbacks stops the chain; clearing the flag lets the next onStart start it
        // again.
        handler.removeCallbacks(refreshTask);
        refreshPending = false;
    }


    /**
     * Formats a position according to coordinateFormat. UTM, MGRS and OSGR fall back to decimal
     * degrees when conversion fails, and an unknown format gives an empty string.
     */
    public String formatCoordinates (double lat, double lon) {

        StringBuilder s = new StringBuilder();
        String latRes;
        String lonRes;

        String latStr = getResources().getString(R.string.aLat);
        String lonStr = getResources().getString(R.string.aLng);

        // Check the type of formatting the user wants for the coordinates
        if (coordinateFormat.equals("degrees")) {
            // Rounds to six decimals, for example 12.34567891 becomes 12.345679, followed by a
            // degree sign.
            s.append(latStr + " "); s.append(Math.round(lat * 1e6) / 1e6); s.append("\u00B0, "); s.append(lonStr + " "); s.append(Math.round(lon * 1e6) / 1e6); s.append("\u00B0");
        } else if (coordinateFormat.equals("degmin")) {
            // Location.convert with FORMAT_MINUTES gives text such as "12:20.74073";
            // FORMAT_SECONDS below gives degrees, minutes and seconds separated by colons.
            latRes = Location.convert(lat, Location.FORMAT_MINUTES);
            lonRes = Location.convert(lon, Location.FORMAT_MINUTES);
            s.append(latStr); s.append(" "); s.append(latRes); s.append(", "); s.append(lonStr); s.append(" "); s.append(lonRes);
        } else if (coordinateFormat.equals("degminsec")) {
            latRes = Location.convert(lat, Location.FORMAT_SECONDS);
            lonRes = Location.convert(lon, Location.FORMAT_SECONDS);
            s.append(latStr); s.append(" "); s.append(latRes); s.append(", "); s.append(lonStr); s.append(" "); s.append(lonRes);
        } else if (coordinateFormat.equals("utm")) {
            try {
                geo.coords.conversion.core.Angle lat2 = geo.coords.conversion.core.Angle.fromDegrees(lat);
                geo.coords.conversion.core.Angle lon2 = geo.coords.conversion.core.Angle.fromDegrees(lon);
                s.append("UTM ");
                // The UTM zone is taken from the MGRS conversion of the same point and passed to
                // the UTM conversion.
                geo.coords.conversion.core.grid.UtmCoord umtRef = geo.coords.conversion.core.grid.UtmCoord.fromLatLon
                        (geo.coords.conversion.core.grid.MgrsCoord.fromLatLon(lat2, lon2).zone,
                                lat2, lon2, false);
                s.append(umtRef.toString());
            } catch (Exception nge) {
                // Any exception discards the partly built "UTM " text and writes decimal degrees
                // instead.
                s = new StringBuilder();
                s.append(latStr + " "); s.append(Math.round(lat * 1e6) / 1e6); s.append("\u00B0, "); s.append(lonStr + " "); s.append(Math.round(lon * 1e6) / 1e6); s.append("\u00B0");
            }

        } else if (coordinateFormat.equals("mgrs")) {
            try {
                geo.coords.conversion.core.Angle lat2 = geo.coords.conversion.core.Angle.fromDegrees(lat);
                geo.coords.conversion.core.Angle lon2 = geo.coords.conversion.core.Angle.fromDegrees(lon);
                s = new StringBuilder();
                s.append("MGRS ");
                geo.coords.conversion.core.grid.MgrsCoord umgrsRef = geo.coords.conversion.core.grid.MgrsCoord.fromLatLon
                        (lat2, lon2);
                // Newlines in the MGRS text are removed so the result fits on one line.
                s.append(umgrsRef.toString().replace("\n",""));
            } catch (Exception nge) {
                s = new StringBuilder();
                s.append(latStr + " "); s.append(Math.round(lat * 1e6) / 1e6); s.append("\u00B0, "); s.append(lonStr + " "); s.append(Math.round(lon * 1e6) / 1e6); s.append("\u00B0");
            }

        } else if (coordinateFormat.equals("osgr")) {
            boolean hasException = false;
            geo.LatLonPoint osgr = null;
            geo.OsGridReference ref = null;
            // Converts WGS84 to the grid's datum and then to a grid reference. Only
            // IllegalArgumentException is caught, and a null reference also falls back to decimal
            // degrees.
            try {
                osgr = geo.LatLonPoint.fromWgs84(lat, lon);
                osgr.convertDatum();
                ref = osgr.toGridReference();

            } catch (IllegalArgumentException nge) {
                hasException = true;
            }

            if (hasException || ref == null) {
                s = new StringBuilder();
                s.append(latStr + " "); s.append(Math.round(lat * 1e6) / 1e6); s.append("\u00B0, "); s.append(lonStr + " "); s.append(Math.round(lon * 1e6) / 1e6); s.append("\u00B0");
            } else {
                s = new StringBuilder();
                s.append ("OSGS ");
                // Ten-digit precision, five digits each for easting and northing.
                s.append(ref.format(geo.OsGridReference.Precision.TEN_DIGITS));

            }

        }
        // A coordinateFormat that matches no branch returns "" here.
        return s.toString();
    }
    
    /**
     * Swaps the base source for the hike-bike tiles and adds a transparent hike-bike overlay. The
     * previous hike-bike overlay and the other two overlays are removed first, so only one overlay
     * remains.
     */
    private void showHikeBikeMap(final TextView osmCredit) {
    	usingMbTiles = false;
    	applyTileSource(new HikeBikeSource(this).getTileSource());
        mapView.getController().scrollBy(1, 1);
        prefs.edit().putString("map_pref", "hikebike").commit();
        osmCredit.setText("© OpenStreetMap contributors");
        List listOverlays = mapView.getOverlays();
        if (listOverlays != null) {
        	if (hikeBikeOverlay != null) {
        	  	listOverlays.remove(hikeBikeOverlay);
        	  	hikeBikeOverlay.onDetach(mapView);
        	}
        	if (noaaOverlay != null) {
            	listOverlays.remove(noaaOverlay);
            	noaaOverlay.onDetach(mapView);
            }
        	if (operationalOverlay != null) {
            	listOverlays.remove(operationalOverlay);
            	operationalOverlay.onDetach(mapView);
            }
        }
        noaaOverlay = null;
        operationalOverlay = null;
        HikeBikeOverlayTileSource tileSource = new HikeBikeOverlaySource(this).getTileSource();
        org.osmdroid.tileprovider.MapTileProviderBasic osmTileProvider = new org.osmdroid.tileprovider.MapTileProviderBasic(this, tileSource);
        hikeBikeOverlay = new org.osmdroid.views.overlay.TilesOverlay(
        		osmTileProvider, this);
        hikeBikeOverlay.setLoadingBackgroundColor(0);
        mapView.getOverlays().add(hikeBikeOverlay);
        // Re-adding the scale bar moves it after the new overlay, so it is drawn above the
        // hike-bike tiles.
        if (scaleBarOverlay != null) {
        	mapView.getOverlays().remove(scaleBarOverlay);
        	mapView.getOverlays().add(scaleBarOverlay);
        }
    }

    // This method returns true if the name of the waypoint that the user has entered duplicates a name
    // already in use.
    public boolean waypointExists(String waypointName) {
    	
    	// Check whether a waypoint with the entered name already exists.
        if (waypointDb == null || waypointDb.isOpen() == false) waypointDb = openOrCreateDatabase("waypointDb", SQLiteDatabase.OPEN_READWRITE, null);
        // The database may have been closed by onPause and is reopened just above; creating the
        // table also covers a fresh install.
        waypointDb.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");
        String selectQuery = "SELECT WaypointName, Latitude, Longitude FROM WAYPOINTS WHERE WaypointName = ?";
        // The name is passed as a bound argument, so quotes in it cannot change the query; an
        // exact match on the name is required.
        Cursor c = waypointDb.rawQuery(selectQuery, new String[] {waypointName});
        int count = c.getCount();
        boolean duplicate = false;
        if (count > 0) duplicate = true;
        c.close();
        
        return duplicate;
    }
    
    @Override
    public void openOptionsMenu() {
    	Configuration config = getResources().getConfiguration();
        // On screens larger than SCREENLAYOUT_SIZE_LARGE, the whole screenLayout field is
        // temporarily set to LARGE while the menu opens, then restored.
        if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
    	    int originalScreenLayout = config.screenLayout;
    	    config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
    	    super.openOptionsMenu();
    	    config.screenLayout = originalScreenLayout;
    	} else {
    	    super.openOptionsMenu();
    	}
    }

    @Override
    public void onPause() {
    	 if (adView != null) {
         	adView.pause();
         }
        super.onPause();

        // Release location resources
        LocationManager locationManager = (LocationManager)
                getSystemService(LOCATION_SERVICE);
        // Stopping updates here pairs with the request in onResume, so no GPS fixes are delivered
        // while the screen is paused.
        locationManager.removeUpdates(this);
        
        if (waypointDb != null && waypointDb.isOpen()) {
			// onResume and the save listeners reopen the database before they use it.
			waypointDb.close();
		}
    }
    
    public void updateMessageView() {
    	// A centre of exactly (0, 0) is treated as unset and leaves the message line unchanged.
    	if (messageView != null && (centerLatitude != 0 || centerLongitude != 0)) {
    		messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
			messageView.setText(formatCoordinates(centerLatitude, centerLongitude));
    	}
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reopens the database that onPause closed.
        if (waypointDb == null || waypointDb.isOpen() == false) waypointDb = openOrCreateDatabase("waypointDb", SQLiteDatabase.OPEN_READWRITE, null);

        // load location resources
        LocationManager locationManager = (LocationManager)
                getSystemService(LOCATION_SERVICE);

        try {
            // Asks for GPS fixes every 2000 ms with no minimum distance. Any exception is ignored,
            // and then currentLatitude stays 999 until a later resume succeeds.
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    2000L,
                    0.0f, this);
        } catch (Exception e) {

        }

        if (adView != null) {
        	adView.resume();
        }

        
     // Set the onclick method for the Menu Button
        final TextView menuButton = (TextView) findViewById(R.id.menu_button);
        menuButton.setOnClickListener(new MenuButtonListener(this));
        
        // Read on every resume, so a format changed in settings applies to the next refresh.
        coordinateFormat = prefs.getString("coordinate_pref", "degrees");
    }

    /**
     * Reads the map centre every second into centerLatitude/centerLongitude and shows it in the
     * message line; onStart posts it and onStop removes it.
     */
    static class RefreshTask implements Runnable {
        /**
         * The task holds the activity only weakly, so queued callbacks do not keep a finished
         * activity alive.
         */
        private final java.lang.ref.WeakReference<OsmdroidMap> activityRef;

        RefreshTask(OsmdroidMap activity) {
            activityRef = new java.lang.ref.WeakReference<>(activity);
        }

        @Override
        public void run() {
            OsmdroidMap activity = activityRef.get();
            // When the activity has been collected, the task returns without rescheduling, which
            // ends the chain.
            if (activity == null || activity.mapView == null) return;
            org.osmdroid.api.IGeoPoint center = activity.mapView.getMapCenter();
            activity.centerLatitude = center.getLatitude();
            activity.centerLongitude = center.getLongitude();
            activity.updateMessageView();
            // The flag is set on every run and the task reschedules itself in 1000 ms; only onStop
            // breaks this loop.
            activity.refreshPending = true;
            activity.handler.postDelayed(this, 1000);
        }
    }

    /**
     * Save Waypoint: with more than five waypoints stored the upgrade screen opens (the limit);
     * otherwise the name dialog opens for the map centre.
     */
    static class SaveWaypointListener implements View.OnClickListener {
        private final OsmdroidMap activity;
        private final Dialog nameDialog;

        SaveWaypointListener(OsmdroidMap activity, Dialog nameDialog) {
            this.activity = activity;
            this.nameDialog = nameDialog;
        }

        @Override
        public void onClick(View view) {
            // Opens with mode 0 when onPause has closed the database; the table is then created if
            // missing, so counting works on a fresh install.
            if (activity.waypointDb == null || !activity.waypointDb.isOpen()) {
                activity.waypointDb = activity.openOrCreateDatabase("waypointDb", 0, null);
            }
            activity.waypointDb.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");
            Cursor c = activity.waypointDb.rawQuery("SELECT WaypointName, Latitude, Longitude FROM WAYPOINTS ORDER BY WaypointName", null);
            int count = c.getCount();
            c.close();
            // Counts all stored rows: with 5 waypoints the dialog opens, with 6 or more the
            // upgrade screen opens instead.
            if (count > 5) { //the limit
                Intent goPremium = new Intent(activity, Upgrade.class);
                goPremium.putExtra("limits", true);
                goPremium.putExtra("limit_type", 1);
                activity.startActivity(goPremium);
                return;
            }
            nameDialog.show();
        }
    }

    /**
     * The name dialog's save button: stores the map centre under the typed name (quotes and commas
     * stripped, parentheses turned into underscores), unless that name is already in use.
     */
    static class SaveNameListener implements View.OnClickListener {
        private final OsmdroidMap activity;
        private final Dialog nameDialog;

        SaveNameListener(OsmdroidMap activity, Dialog nameDialog) {
            this.activity = activity;
            this.nameDialog = nameDialog;
        }

        @Override
        public void onClick(View view) {
            android.widget.EditText nameField = (android.widget.EditText) nameDialog.findViewById(R.id.waypoint_name);
            // Strips quotes and commas and turns parentheses into underscores, so "Joe's (camp),
            // north" becomes "Joes _camp_ north".
            String name = nameField.getText().toString().replace("'", "").replace("\"", "")
                    .replace(",", "").replace('(', '_').replace(')', '_');
            // A name that is empty after stripping is ignored, and the dialog stays open.
            if (name.length() == 0) return;
            // The duplicate check runs on the cleaned name, which is the one that gets stored.
            if (activity.waypointExists(name)) {
                Toast.makeText(activity, name + " " + activity.getString(R.string.trail_exists), Toast.LENGTH_LONG).show();
                return;
            }
            // Columns are name, latitude, longitude, a fixed -1000 for ALTITUDE, and the current
            // time in milliseconds. waypointExists has just reopened the database if it was
            // closed.
            activity.waypointDb.execSQL("INSERT INTO WAYPOINTS Values(?,?,?,?,?)",
                    new Object[]{name, activity.centerLatitude, activity.centerLongitude, -1000, System.currentTimeMillis()});
            // The field is cleared before dismissing, so the next waypoint starts with an empty
            // name.
            nameField.setText("");
            nameDialog.dismiss();
            Toast.makeText(activity, activity.getString(R.string.waypoints_saved), Toast.LENGTH_SHORT).show();
        }
    }

    /** The placeholder shown when no ad loads opens the app's store page. */
    static class AdImageClickListener implements View.OnClickListener {
        private final OsmdroidMap activity;

        AdImageClickListener(OsmdroidMap activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            // ACTION_VIEW lets the system choose the app that opens the store listing.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(android.net.Uri.parse("https://play.google.com/store/apps/details?id=com.torlenex.android.gpswaypointsnavigator"));
            activity.startActivity(intent);
        }
    }

    /** Shows the banner once an ad has loaded and the placeholder image when none could load. */
    static class BannerAdListener extends com.google.android.gms.ads.AdListener {
        private final OsmdroidMap activity;

        BannerAdListener(OsmdroidMap activity) {
            this.activity = activity;
        }

        @Override
        public void onAdLoaded() {
            // Swaps the placeholder out for the banner once an ad is available.
            activity.adImage.setVisibility(View.GONE);
            activity.adView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            // On failure, the banner is hidden and the placeholder image shows instead.
            activity.adView.setVisibility(View.GONE);
            activity.adImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Passes the activity to its base class and adds no behaviour of its own.
     */
    static class DismissListener extends OldMapScreenListeners.Dismiss {
        DismissListener(OsmdroidMap activity) {
            super(activity);
        }
    }

    /**
     * Reuses DismissListener for the dialog's negative button.
     */
    static class NoClickListener extends DismissListener {
        NoClickListener(OsmdroidMap activity) {
            super(activity);
        }
    }

    /**
     * Passes the activity to MapDownloaderOpener for the dialog's OK button.
     */
    static class YesClickListener extends MapDownloaderOpener {
        YesClickListener(OsmdroidMap activity) {
            super(activity);
        }
    }

    /**
     * Passes the activity to its base class; onResume attaches it to the menu_button view.
     */
    static class MenuButtonListener extends OldMapScreenListeners.OpenOptionsMenu {
        MenuButtonListener(OsmdroidMap activity) {
            super(activity);
        }
    }

    /**
     * Passes the activity and the popup built in onCreate to its base class.
     */
    static class MenuOpenListener extends OldMapScreenListeners.ShowPopup {
        MenuOpenListener(OsmdroidMap activity, PopupMenu popup) {
            super(activity, popup);
        }
    }

    /**
     * Handles item clicks on the popup built from exit_popup_menu.
     */
    static class MenuItemClickListener extends OldMapScreenListeners.ExitItem {
        MenuItemClickListener(OsmdroidMap activity) {
            super(activity);
        }
    }
}
