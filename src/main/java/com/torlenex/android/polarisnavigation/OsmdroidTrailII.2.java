package com.torlenex.android.polarisnavigation;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.view.Display;
import android.view.MenuItem;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.maps.tiles.ArcGisTopoProvider;
import app.maps.tiles.LabelsOverlayProvider;
import app.maps.tiles.LabelsOverlayTileSource;
import app.maps.tiles.MapnikProvider;
import app.maps.tiles.NatGeoSourceFactory;
import app.maps.tiles.NavChartSourceFactory;
import app.maps.tiles.NavChartTileSource;
import app.maps.tiles.NoaaChartSourceFactory;
import app.maps.tiles.NoaaChartTileSource;
import app.maps.tiles.Refreshable;
import app.maps.tiles.SatelliteImageryProvider;
import app.maps.tiles.TileOverlayList;
import app.maps.tiles.ToporamaProvider;
import app.maps.tiles.UsgsTopoProvider;
import app.maps.tiles.WikimediaOsmProvider;

import g.d.e.d_2;
import g.d.f.f_2;
import java.lang.ref.WeakReference;
import java.util.List;
import org.osmdroid.views.MapView;
import org.osmdroid.views.g.h;
import org.osmdroid.views.g.i;
import org.osmdroid.views.g.q;

public class OsmdroidTrailII extends AppCompatActivity implements d_2,
		MapViewListener, SensorEventListener, FontSizeDialog.FontSizeListener,
		TileOverlayList,
		Refreshable {

	/**
	 * Counts recording time in ticks and refreshes the record icon on each tick; finishing does
	 * nothing.
	 */
	private static class ElapsedTimer extends CountDownTimer {

		private WeakReference<OsmdroidTrailII> activityRef;

		public ElapsedTimer(long millisInFuture, long countDownInterval,
								OsmdroidTrailII activity) {
			super(millisInFuture, countDownInterval);
			// Held weakly so a running timer does not keep a closed activity in memory. Once the
			// activity is collected, every tick returns without doing anything.
			this.activityRef = new WeakReference<OsmdroidTrailII>(activity);
		}

		@Override
		public void onFinish() {
			// Nothing to do when the timer finishes
		}

		@Override
		public void onTick(long millisUntilFinished) {
			OsmdroidTrailII activity = activityRef.get();
			if (activity == null) {
				return; // Activity has been garbage collected
			}
			// blinkCounter runs 0..59 and the 60th tick wraps it to 0 and adds a minute. So 60
			// ticks make one minute and 3600 ticks make one hour.
			if (activity.blinkCounter < 59) {
				activity.blinkCounter++;
			} else {
				activity.blinkCounter = 0;
				activity.elapsedMinutes++;
			}
			// Minutes reach 60 only right after the increment above. This wraps them to 0 and
			// carries one hour; hours never wrap.
			if (activity.elapsedMinutes == 60) {
				activity.elapsedMinutes = 0;
				activity.elapsedHours++;
			}
			activity.toggleRecordIcon();
		}

	}

	private AlphaAnimation fadeOutAnimation;
	private boolean autoCenterOn = false;
	/**
	 * 999 lies outside any valid latitude or longitude. Until a real value replaces it, every
	 * point built from these fields is off the globe.
	 */
	private double latitude = 999;
	private double longitude = 999;
	private long lastFixTime = 0;
	private long elapsedTimeMillis = 0;
	private MapView mapView;
	private ImageView compassImage;
	private String tableName;
	private String trailName;
	private String encodedTrailPath;
	private SharedPreferences preferences;
	private boolean usingMbTiles = false;
	private final g.d.f.a_2 canadaBounds = new g.d.f.a_2(85.029282,
			-14.000000, 33.797408, -179.900000);
	private final g.d.f.a_2 europeBounds = new g.d.f.a_2(70.680575,
			45.000000, 36.586127, -10.473632);
	/**
	 * Holds "canada_toporama" only after the Canada map is chosen; every other map resets it to
	 * "". That way the recentering on leaving a region runs once. The initial value is not
	 * regional, so the first switch never recenters.
	 */
	private String lastMapSelection = "openstreetmap";
	private g.d.a.b_2 mapController;
	private boolean stateFlag = false;
	private Sensor rotationSensor;
	private float compassAzimuth = 0f;
	private boolean compassReady = false;

	private boolean compassEnabled = false;
	/**
	 * The next three fields hold tile layers added on top of the base map. Each map switch removes
	 * them from the overlay list before replacing or clearing them.
	 */
	private q operationalChartsOverlay;
	private q noaaChartsOverlay;
	private float currentRotation = 0f;
	private double altitudeValue = 999;
	private Runnable updateRunnable;
	private String distanceUnit = "mi";
	private AlphaAnimation fadeInAnimation2;
	private f_2 selectedPoint = null;
	private q compassOverlay;
	private TextView totalDistanceView;
	private double computedTrailDistance = 0;
	private i locationOverlay;
	private TrailOverlay trailOverlay;
	private LocationManager locationManager;
	private Display display;

	/**
	 * Switches the map chosen from the context menu. Each map case clears any scroll limit,
	 * installs the tile source, stores the choice under "map_pref", sets the credits text, removes
	 * leftover tile layers and updates lastMapSelection. "googlemap" and "downloadedmaps" leave
	 * this screen instead.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		TextView tvMapCredits = (TextView) findViewById(R.id.credits);
		final int id = item.getItemId();

		switch (id) {
			case R.id.nat_geo: {

				usingMbTiles = false;
				NatGeoSourceFactory natGeoFactory = new NatGeoSourceFactory(this);
				setMapSource(natGeoFactory.create());
				mapView.setTileSource(natGeoFactory.create());
				MapTileHelper.addMapOverlays(id, mapView, this);
				mapView.setScrollableAreaLimitDouble(null);
				mapView.getController().b(1, 1);
				preferences
						.edit()
						.putString("map_pref", "nat_geo")
						.commit();

				tvMapCredits.setText("© National Geographic");

				// Removes the tile layers a previous choice added (charts or labels), then clears
				// their fields so a later switch never removes a stale layer. Every map case
				// repeats this.
				List<h> overlays = mapView.getOverlays();
				if (overlays != null) {
					if (noaaChartsOverlay != null)
						overlays.remove(noaaChartsOverlay);
					if (operationalChartsOverlay != null)
						overlays.remove(operationalChartsOverlay);
					if (compassOverlay != null)
						overlays.remove(compassOverlay);
				}
				compassOverlay = null;
				noaaChartsOverlay = null;
				operationalChartsOverlay = null;

				// && binds tighter than ||, so the unbracketed test below reads (Canada and
				// outside) or (Europe and outside), the same as the bracketed tests in other
				// cases.
				f_2 userGeoPoint = new f_2(latitude, longitude);
				// Leaving a regional map while outside its area: center on the current location.
				if ((lastMapSelection.equals("canada_toporama") && (!canadaBounds.a(userGeoPoint)))
						|| lastMapSelection.equals("europe_map")
						&& (!europeBounds.a(userGeoPoint))) {
					mapView.getController().b(userGeoPoint);
				}
				lastMapSelection = "";
				break;
			}

			case R.id.operational_charts: {
				usingMbTiles = false;
				mapView.getController().b(1, 1);
				preferences
						.edit()
						.putString("map_pref", "operational_charts")
						.commit();
				tvMapCredits.setText("© ESRI, NOAA, USGS");

				List<h> overlays = mapView.getOverlays();
				if (overlays != null) {
					if (noaaChartsOverlay != null)
						overlays.remove(noaaChartsOverlay);
					if (operationalChartsOverlay != null)
						overlays.remove(operationalChartsOverlay);
					if (compassOverlay != null)
						overlays.remove(compassOverlay);
				}
				MapTileHelper.addMapOverlays(id, mapView, this);
				operationalChartsOverlay = null;
				noaaChartsOverlay = null;
				compassOverlay = null;
				NavChartTileSource webSource = new NavChartSourceFactory(
						this, "World Operational Charts").create();
				g.d.e.i tileProvider = new g.d.e.i(
						this, webSource);
				operationalChartsOverlay = new q(tileProvider, this);
				operationalChartsOverlay.b(0);
				// Index 0 puts the chart first in the osmdroid overlay list, which is drawn in
				// order, so it sits beneath the overlays already on the map.
				overlays.add(0, operationalChartsOverlay);
				mapView.setScrollableAreaLimitDouble(null);

				// The base source switches to Mapnik only when leaving a regional map while
				// outside its area. Otherwise the chart layer is laid over whatever base source is
				// current.
				if (((lastMapSelection.equals("canada_toporama") && (!canadaBounds
						.a(latitude, longitude))) || lastMapSelection
						.equals("europe_map")
						&& (!europeBounds.a(latitude, longitude)))) {
					final MapnikProvider mapnikProvider = new MapnikProvider(this);
					setMapSource(mapnikProvider.createSource());
					mapView.setTileSource(mapnikProvider.createSource());
					mapView.getController().b(
							new f_2(latitude, longitude));
					lastMapSelection = "";

				}

				break;

			}

			case R.id.noaa_nautical_charts: {
				// Choosing NOAA charts also turns marine_navigation_pref on; no case here turns it
				// off.
				preferences.edit().putBoolean("marine_navigation_pref", true).commit();

				usingMbTiles = false;
				mapView.setScrollableAreaLimitDouble(null);
				mapView.getController().b(1, 1);
				preferences
						.edit()
						.putString("map_pref", "noaa_nautical_charts")
						.commit();
				tvMapCredits.setText("© ESRI, NOAA, USGS");

				List<h> overlays = mapView.getOverlays();
				if (overlays != null) {
					if (noaaChartsOverlay != null)
						overlays.remove(noaaChartsOverlay);
					if (operationalChartsOverlay != null)
						overlays.remove(operationalChartsOverlay);
					if (compassOverlay != null)
						overlays.remove(compassOverlay);
				}
				operationalChartsOverlay = null;
				noaaChartsOverlay = null;
				compassOverlay = null;
				NoaaChartTileSource webSource = new NoaaChartSourceFactory(
						this, "NOAA_Charts").create();
				g.d.e.i tileProvider = new g.d.e.i(
						this, webSource);
				noaaChartsOverlay = new q(tileProvider,
						this);
				noaaChartsOverlay.b(0);
				overlays.add(0, noaaChartsOverlay);
				MapTileHelper.addMapOverlays(id, mapView, this);

				f_2 userGeoPoint = new f_2(latitude, longitude);
				if (((lastMapSelection.equals("canada_toporama") && (!canadaBounds
						.a(userGeoPoint))) || lastMapSelection
						.equals("europe_map")
						&& (!europeBounds.a(userGeoPoint)))) {
					mapView.getController().b(userGeoPoint);
				}

				lastMapSelection = "";

				// Shown after the chart layer is in place.
				NoaaWarningDialog.showRasterWarningWithCallback(this, mapView, R.string.noaa_raster_warning);
				break;



			}

			case R.id.noaa_nautical_charts_enc: {
				openEncCharts();
				break;
			}

			case R.id.usgstopo: {


				usingMbTiles = false;
				mapView.setScrollableAreaLimitDouble(null);  // Initially disable any limits

				UsgsTopoProvider usgsProvider = new UsgsTopoProvider(this, false);

				setMapSource(usgsProvider.createSource());

				mapView.setTileSource(usgsProvider.createSource());

				MapTileHelper.addMapOverlays(id, mapView, this);

				final int zoomLevel = 1;
				mapView.getController().b(zoomLevel, zoomLevel);

				preferences.edit().putString("map_pref", "usgstopo").commit();

				tvMapCredits.setText("© USGS: The National Map");

				List<h> overlays = mapView.getOverlays();
				if (overlays != null) {
					if (noaaChartsOverlay != null)
						overlays.remove(noaaChartsOverlay);
					if (operationalChartsOverlay != null)
						overlays.remove(operationalChartsOverlay);
					if (compassOverlay != null)
						overlays.remove(compassOverlay);
				}

				operationalChartsOverlay = null;
				noaaChartsOverlay = null;
				compassOverlay = null;

				// Leaving a regional map while outside its area: center on the current location.
				f_2 userGeoPoint = new f_2(latitude, longitude);
				if (((lastMapSelection.equals("canada_toporama") && (!canadaBounds.a(userGeoPoint))
				) || (lastMapSelection.equals("europe_map") && (!europeBounds.a(userGeoPoint))))) {
					mapView.getController().b(userGeoPoint);
				}
				lastMapSelection = "";
				break;

			}

			case R.id.usgstopoimagery: {

				usingMbTiles = false;
				mapView.setScrollableAreaLimitDouble(null);  // Initially disable any limits

				UsgsTopoProvider usgsProvider = new UsgsTopoProvider(this, true);

				setMapSource(usgsProvider.createSource());

				mapView.setTileSource(usgsProvider.createSource());

				MapTileHelper.addMapOverlays(id, mapView, this);

				final int zoomLevel = 1;
				mapView.getController().b(zoomLevel, zoomLevel);

				preferences.edit().putString("map_pref", "usgstopoimagery").commit();

				tvMapCredits.setText("© USGS: The National Map");

				List<h> overlays = mapView.getOverlays();
				if (overlays != null) {
					if (noaaChartsOverlay != null)
						overlays.remove(noaaChartsOverlay);
					if (operationalChartsOverlay != null)
						overlays.remove(operationalChartsOverlay);
					if (compassOverlay != null)
						overlays.remove(compassOverlay);
				}

				operationalChartsOverlay = null;
				noaaChartsOverlay = null;
				compassOverlay = null;

				// Leaving a regional map while outside its area: center on the current location.
				f_2 userGeoPoint = new f_2(latitude, longitude);
				if (((lastMapSelection.equals("canada_toporama") && (!canadaBounds.a(userGeoPoint))
				) || (lastMapSelection.equals("europe_map") && (!europeBounds.a(userGeoPoint))))) {
					mapView.getController().b(userGeoPoint);
				}
				lastMapSelection = "";

				break;
			}



			case R.id.cycle: {

				usingMbTiles = false;

				ArcGisTopoProvider cycleProvider = new ArcGisTopoProvider(this, "CycleMap");
				setMapSource(cycleProvider.createSource());
				mapView.setTileSource(cycleProvider.createSource());

				MapTileHelper.addMapOverlays(id, mapView, this);
				mapView.setScrollableAreaLimitDouble(null);
				mapView.getController().b(1, 1);
				preferences.edit().putString("map_pref", "cycle").commit();
				tvMapCredits.setText("© OpenStreetMap contributors");

				List<h> overlays = mapView.getOverlays();
				if (overlays != null) {
					if (noaaChartsOverlay != null)
						overlays.remove(noaaChartsOverlay);
					if (operationalChartsOverlay != null)
						overlays.remove(operationalChartsOverlay);
					if (compassOverlay != null)
						overlays.remove(compassOverlay);
				}

				operationalChartsOverlay = null;
				noaaChartsOverlay = null;
				compassOverlay = null;

				f_2 userGeoPoint = new f_2(latitude, longitude);
				if (((lastMapSelection.equals("canada_toporama") && (!canadaBounds.a(userGeoPoint))
				) || (lastMapSelection.equals("europe_map") && (!europeBounds.a(userGeoPoint))))) {
					mapView.getController().b(userGeoPoint);
				}
				lastMapSelection = "";


				break;
			}


			case R.id.hikebike: {
				mapView.setScrollableAreaLimitDouble(null);

				switchToCyclOsm(tvMapCredits);
				MapTileHelper.addMapOverlays(id, mapView, this);

				f_2 userGeoPoint = new f_2(latitude, longitude);
				if (((lastMapSelection.equals("canada_toporama") && (!canadaBounds.a(userGeoPoint))
				) || (lastMapSelection.equals("europe_map") && (!europeBounds.a(userGeoPoint))))) {
					mapView.getController().b(userGeoPoint);
				}
				lastMapSelection = "";

				break;
			}

			case R.id.openstreetmap: {

				usingMbTiles = false;
				MapnikProvider mapnikProvider = new MapnikProvider(this);

				setMapSource(mapnikProvider.createSource());
				mapView.setTileSource(mapnikProvider.createSource());

				MapTileHelper.addMapOverlays(id, mapView, this);
				mapView.setScrollableAreaLimitDouble(null);
				mapView.getController().b(1, 1);
				preferences.edit().putString("map_pref", "openstreetmap").commit();
				tvMapCredits.setText("© OpenStreetMap contributors");

				List<h> overlays = mapView.getOverlays();
				if (overlays != null) {
					if (noaaChartsOverlay != null)
						overlays.remove(noaaChartsOverlay);
					if (operationalChartsOverlay != null)
						overlays.remove(operationalChartsOverlay);
					if (compassOverlay != null)
						overlays.remove(compassOverlay);
				}
				operationalChartsOverlay = null;
				noaaChartsOverlay = null;
				compassOverlay = null;

				f_2 userGeoPoint = new f_2(latitude, longitude);
				if (((lastMapSelection.equals("canada_toporama") && (!canadaBounds.a(userGeoPoint))
				) || (lastMapSelection.equals("europe_map") && (!europeBounds.a(userGeoPoint))))) {
					mapView.getController().b(userGeoPoint);
				}
				lastMapSelection = "";


				break;
			}



			case R.id.worldatlas: {
				usingMbTiles = false;

				WikimediaOsmProvider worldAtlasProvider = new WikimediaOsmProvider(this);

				setMapSource(worldAtlasProvider.createSource());
				mapView.setTileSource(worldAtlasProvider.createSource());

				MapTileHelper.addMapOverlays(id, mapView, this);
				mapView.setScrollableAreaLimitDouble(null);

				final int zoomLevel = 1;
				mapView.getController().b(zoomLevel, zoomLevel);

				preferences.edit().putString("map_pref", "worldatlas").commit();

				tvMapCredits.setText("© Openstreetmap contributors, ESRI");

				List<h> overlays = mapView.getOverlays();
				if (overlays != null) {
					if (noaaChartsOverlay != null)
						overlays.remove(noaaChartsOverlay);
					if (operationalChartsOverlay != null)
						overlays.remove(operationalChartsOverlay);
					if (compassOverlay != null)
						overlays.remove(compassOverlay);
				}

				operationalChartsOverlay = null;
				noaaChartsOverlay = null;
				compassOverlay = null;



				f_2 userGeoPoint = new f_2(latitude, longitude);
				// Leaving a regional map while outside its area: center on the current location.
				if (((lastMapSelection.equals("canada_toporama") && (!canadaBounds.a(userGeoPoint)))
						|| (lastMapSelection.equals("europe_map") && (!europeBounds.a(userGeoPoint))))) {

					mapView.getController().b(userGeoPoint);

				}
				lastMapSelection = "";



				break;
			}

			case R.id.nasasatellite: {

				usingMbTiles = false;
				SatelliteImageryProvider satelliteProvider = new SatelliteImageryProvider(this);

				setMapSource(satelliteProvider.createSource());
				mapView.setTileSource(satelliteProvider.createSource());

				MapTileHelper.addMapOverlays(id, mapView, this);
				mapView.setScrollableAreaLimitDouble(null);
				mapView.getController().b(1, 1);

				preferences.edit().putString("map_pref", "nasasatellite").commit();
				tvMapCredits.setText("© US Government - NASA, ESRI");
				List<h> overlays = mapView.getOverlays();
				if (overlays != null) {
					if (noaaChartsOverlay != null)
						overlays.remove(noaaChartsOverlay);
					if (operationalChartsOverlay != null)
						overlays.remove(operationalChartsOverlay);
					if (compassOverlay != null)
						overlays.remove(compassOverlay);
					// The labels layer is added only when the overlay list is non-null; the two
					// chart fields are cleared either way.
					LabelsOverlayProvider labelsProvider = new LabelsOverlayProvider(this);

					LabelsOverlayTileSource labelsSource = labelsProvider.createSource();
					g.d.e.i tileProvider = new g.d.e.i(
							this, labelsSource);
					// compassOverlay holds the labels layer here. It is left set below so the next
					// map switch can remove it.
					compassOverlay = new q(
							tileProvider, this);
					compassOverlay.b(0);
					overlays.add(0, compassOverlay);
				}

				operationalChartsOverlay = null;
				noaaChartsOverlay = null;


				f_2 userGeoPoint = new f_2(latitude, longitude);
				if (((lastMapSelection.equals("canada_toporama") && (!canadaBounds.a(userGeoPoint))
				) || (lastMapSelection.equals("europe_map") && (!europeBounds.a(userGeoPoint))))) {
					mapView.getController().b(userGeoPoint);
				}
				lastMapSelection = "";

				break;
			}

			case R.id.mb_tiles: {
				preferences.edit().putString("map_pref", "mbtiles").commit();

				// This case stores "mbtiles", never recenters on leaving a region, and resets
				// lastMapSelection.
				usingMbTiles = true;
				// Built from the current latitude and longitude, not from the visible map center.
				final f_2 centerOfScreen = new f_2(latitude, longitude);

				mapView.setScrollableAreaLimitDouble(null);

				loadMbtiles(centerOfScreen);
				MapTileHelper.addMapOverlays(id, mapView, this);

				mapView.invalidate();
				mapView.getController().b(1, 1);
				tvMapCredits.setText("© OpenStreetMap contributors");
				List<h> overlays = mapView.getOverlays();
				if (overlays != null) {
					if (noaaChartsOverlay != null)
						overlays.remove(noaaChartsOverlay);
					if (operationalChartsOverlay != null)
						overlays.remove(operationalChartsOverlay);
					if (compassOverlay != null)
						overlays.remove(compassOverlay);
				}
				operationalChartsOverlay = null;
				noaaChartsOverlay = null;
				compassOverlay = null;

				lastMapSelection = "";


				break;

			}

			case R.id.canada_toporama: {
				usingMbTiles = false;

				mapView.setScrollableAreaLimitDouble(null);  // Initially disable any limits

				ToporamaProvider toporamaProvider = new ToporamaProvider(this);

				setMapSource(toporamaProvider.createSource());
				mapView.setTileSource(toporamaProvider.createSource());

				MapTileHelper.addMapOverlays(id, mapView, this);


				final int zoomLevel = 1;
				mapView.getController().b(zoomLevel, zoomLevel);

				preferences.edit().putString("map_pref", "canada_toporama").commit();
				tvMapCredits.setText("© Canadian Government, Toporama");

				List<h> overlays = mapView.getOverlays();
				if (overlays != null) {
					if (noaaChartsOverlay != null)
						overlays.remove(noaaChartsOverlay);
					if (operationalChartsOverlay != null)
						overlays.remove(operationalChartsOverlay);
					if (compassOverlay != null)
						overlays.remove(compassOverlay);
				}

				operationalChartsOverlay = null;
				noaaChartsOverlay = null;
				compassOverlay = null;

				// Location outside the Canadian map area: center on Toronto
				if (!canadaBounds.a(latitude, longitude)) {
					final f_2 torontoPoint = new f_2(43.625544, -79.387391);
					mapView.getController().b(torontoPoint);
					showOffMapDialog();
				}
				// Clamps the zoom after centering: above 17 drops to 16, below 1 rises to 3.
				if (mapView.getZoomLevelDouble() > 17) {
					mapView.getController().a(16.0);
				}
				if (mapView.getZoomLevelDouble() < 1) {
					mapView.getController().a(3.0);
				}
				// Coming from the Europe map with a location inside Canada: center on that location.
				if ((lastMapSelection.equals("europe_map")) && canadaBounds.a(latitude, longitude)) {
					mapView.getController().b(new f_2(latitude, longitude));
				}
				// The next switch reads this to decide whether to recenter on the user's location.
				lastMapSelection = "canada_toporama";

				// The Canada limit is applied last, after centering and zoom. Every other case
				// clears it with setScrollableAreaLimitDouble(null) before moving the map.
				mapView.setScrollableAreaLimitDouble(canadaBounds);


				break;
			}

			case R.id.googlemap:
				Intent intent = new Intent(this, TrailII.class);
				// commit() writes before returning, so the choice is stored before TrailII starts
				// and this activity finishes.
				preferences.edit().putString("map_pref", "googlemap").commit();
				Bundle extras = new Bundle();
				// Trail, table and auto-center state are handed over so TrailII shows the same
				// trail.
				extras.putString("trailName", trailName);
				extras.putString("tableName", tableName);
				// The cast applies to the zoom alone, before the addition. For example, zoom 12.7
				// becomes 12, then getScreenDensity() is added.
				extras.putInt("zoom_level", (int) mapView.getZoomLevelDouble() + getScreenDensity());

				extras.putBoolean("autoCenterOn", autoCenterOn);
				intent.putExtras(extras);
				startActivity(intent);
				// Closes this screen so TrailII replaces it rather than stacking on it.
				finish();
				break;

			case R.id.downloadedmaps:
				// Downloaded maps are looked for only when external storage is mounted; otherwise
				// the user is told an SD card is required.
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					final LocationListDialog dialog = new LocationListDialog(
							this, 4, null, trailName, tableName);
					// With no map files, the user is offered the downloader. Accepting also
					// finishes this activity.
					if (dialog.loadMapFiles()) {
						dialog.setUpList();
						dialog.show();
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								OsmdroidTrailII.this);
						builder.setTitle(R.string.app_name);
						builder.setMessage(R.string.there_are_no_maps);
						builder.setPositiveButton(R.string.yes,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
										final Intent intent = new Intent(
												OsmdroidTrailII.this,
												MapDownloader.class);
										startActivity(intent);
										finish();
									}
								});

						builder.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
						final AlertDialog alert = builder.create();
						alert.show();
					}
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							OsmdroidTrailII.this);
					builder.setTitle(R.string.app_name);
					builder.setMessage(R.string.sd_card_required_for_download);
					builder.setNeutralButton(R.string.ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					final AlertDialog alert = builder.create();
					alert.show();
				}
				break;
		}
		return super.onContextItemSelected(item);
	}

}
