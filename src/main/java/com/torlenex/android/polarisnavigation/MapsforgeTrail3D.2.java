package com.torlenex.android.polarisnavigation;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import org.oscim.layers.tile.vector.VectorTileLayer;
import org.oscim.map.Map;
import org.oscim.theme.ThemeFile;
import org.oscim.theme.VtmThemes;

/**
 * Trail map screen whose context menu hands the trail over to another map screen or changes the
 * render theme in place.
 */
public class MapsforgeTrail3D extends AppCompatActivity implements SensorEventListener,
		MapViewListener, FontSizeDialog.OnArrowVisibilityListener {

	private VectorTileLayer overlayLayer;
	public Map map;
	public ThemeFile renderTheme = VtmThemes.OSMARENDER;
	public String trailName, tableName;
	private Sensor sensor;
	public double lastAltitude = -1000;
	public boolean altitudeKnown = false;
	/**
	 * 999 lies outside any valid latitude or longitude, so these start values cannot be taken for
	 * a real position.
	 */
	public double latitude = 999, longitude = 999;
	public boolean autoCenterOn = false;
	public float bearing = 0f;
	public String coordinateFormat = "degrees";
	public SharedPreferences prefs;

	/**
	 * Handles a selected context menu item: switches to another map source,
	 * changes the render theme or opens the list of downloaded maps
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Declared once because all switch cases share one scope. Each case assigns fresh objects.
		Bundle bundle;
		Intent intent;
		switch (item.getItemId()) {
			case R.id.nasasatellite:
				// Every case that reads map stops while it is null. Only the downloaded-maps item
				// runs without a map.
				if(map == null) break;
				// commit() writes the preference synchronously, so the new map choice is stored
				// before this activity finishes and the next one starts.
				prefs.edit().putString("map_pref", "nasasatellite").commit();
				intent = new Intent(this, OsmdroidTrailII.class);
				bundle = new Bundle();
				bundle.putString("trailName", trailName);
				bundle.putString("tableName", tableName);
				// The cast truncates toward zero, so a value of 14.7 is passed as 14 under
				// "zoom_level". Every map switch below passes this value the same way.
				bundle.putInt("zoom_level", (int) map.g().f());
				bundle.putBoolean("autoCenterOn", autoCenterOn);
				intent.putExtras(bundle);
				startActivity(intent);
				// Finishing here leaves only the newly started map screen, so Back does not return
				// to this one.
				finish();
				break;

			case R.id.canada_toporama:
				if(map == null) break;
				prefs.edit().putString("map_pref", "canada_toporama").commit();
				intent = new Intent(this, OsmdroidTrailII.class);
				bundle = new Bundle();
				bundle.putString("trailName", trailName);
				bundle.putString("tableName", tableName);
				bundle.putInt("zoom_level", (int) map.g().f());
				bundle.putBoolean("autoCenterOn", autoCenterOn);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
				break;

			case R.id.google_maps:
				if(map == null) break;
				prefs.edit().putString("map_pref", "googlemap").commit();
				intent = new Intent(this, TrailII.class);
				bundle = new Bundle();
				bundle.putString("trailName", trailName);
				bundle.putString("tableName", tableName);
				bundle.putInt("zoom_level", (int) map.g().f());
				bundle.putBoolean("autoCenterOn", autoCenterOn);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
				break;

			case R.id.nat_geo:
				if(map == null) break;
				prefs.edit().putString("map_pref", "nat_geo").commit();
				intent = new Intent(this, OsmdroidTrailII.class);
				bundle = new Bundle();
				bundle.putString("trailName", trailName);
				bundle.putString("tableName", tableName);
				bundle.putInt("zoom_level", (int) map.g().f());
				bundle.putBoolean("autoCenterOn", autoCenterOn);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
				break;

			case R.id.usgstopo:
				if(map == null) break;
				prefs.edit().putString("map_pref", "usgstopo").commit();
				intent = new Intent(this, OsmdroidTrailII.class);
				bundle = new Bundle();
				bundle.putString("trailName", trailName);
				bundle.putString("tableName", tableName);
				bundle.putInt("zoom_level", (int) map.g().f());
				bundle.putBoolean("autoCenterOn", autoCenterOn);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
				break;

			case R.id.operational_charts:
				if(map == null) break;
				prefs.edit().putString("map_pref", "operational_charts").commit();
				intent = new Intent(this, OsmdroidTrailII.class);
				bundle = new Bundle();
				bundle.putString("trailName", trailName);
				bundle.putString("tableName", tableName);
				bundle.putInt("zoom_level", (int) map.g().f());
				bundle.putBoolean("autoCenterOn", autoCenterOn);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
				break;

			case R.id.hikebike:
				if(map == null) break;
				prefs.edit().putString("map_pref", "hikebike").commit();
				intent = new Intent(this, OsmdroidTrailII.class);
				bundle = new Bundle();
				bundle.putString("trailName", trailName);
				bundle.putString("tableName", tableName);
				bundle.putInt("zoom_level", (int) map.g().f());
				bundle.putBoolean("autoCenterOn", autoCenterOn);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
				break;

			case R.id.topo_map:
				if(map == null) break;
				// The topo map item stores "cycle" as its preference value, not "topo_map".
				prefs.edit().putString("map_pref", "cycle").commit();
				intent = new Intent(this, OsmdroidTrailII.class);
				bundle = new Bundle();
				bundle.putString("trailName", trailName);
				bundle.putString("tableName", tableName);
				bundle.putInt("zoom_level", (int) map.g().f());
				bundle.putBoolean("autoCenterOn", autoCenterOn);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
				break;

			case R.id.osm_map:
				if(map == null) break;
				prefs.edit().putString("map_pref", "openstreetmap").commit();
				intent = new Intent(this, OsmdroidTrailII.class);
				bundle = new Bundle();
				bundle.putString("trailName", trailName);
				bundle.putString("tableName", tableName);
				bundle.putInt("zoom_level", (int) map.g().f());
				bundle.putBoolean("autoCenterOn", autoCenterOn);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
				break;

			case R.id.worldatlas:
				if(map == null) break;
				prefs.edit().putString("map_pref", "worldatlas").commit();
				intent = new Intent(this, OsmdroidTrailII.class);
				bundle = new Bundle();
				bundle.putString("trailName", trailName);
				bundle.putString("tableName", tableName);
				bundle.putInt("zoom_level", (int) map.g().f());
				bundle.putBoolean("autoCenterOn", autoCenterOn);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
				break;
			case R.id.usgstopoimagery:
				if(map == null) break;
				prefs.edit().putString("map_pref", "usgstopoimagery").commit();
				intent = new Intent(this, OsmdroidTrailII.class);
				bundle = new Bundle();
				bundle.putString("trailName", trailName);
				bundle.putString("tableName", tableName);
				bundle.putInt("zoom_level", (int) map.g().f());
				bundle.putBoolean("autoCenterOn", autoCenterOn);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
				break;

			case R.id.noaa_nautical_charts:
				if(map == null) break;
				prefs.edit().putString("map_pref", "noaa_nautical_charts").commit();
				intent = new Intent(this, OsmdroidTrailII.class);
				bundle = new Bundle();
				bundle.putString("trailName", trailName);
				bundle.putString("tableName", tableName);
				bundle.putInt("zoom_level", (int) map.g().f());
				bundle.putBoolean("autoCenterOn", autoCenterOn);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
				break;

			case R.id.noaa_nautical_charts_enc:
				if(map == null) break;
				prefs.edit().putString("map_pref", "noaa_nautical_charts_enc").commit();
				intent = new Intent(this, OsmdroidTrailII.class);
				bundle = new Bundle();
				bundle.putString("trailName", trailName);
				bundle.putString("tableName", tableName);
				bundle.putInt("zoom_level", (int) map.g().f());
				bundle.putBoolean("autoCenterOn", autoCenterOn);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
				break;

			case R.id.day_style_driving:
				if(map == null) break;
				// The field is set before loading, so it holds the theme last applied from this
				// menu.
				renderTheme = VtmThemes.DEFAULT;
				loadMapFile(renderTheme);
				// The stored theme numbers are 1 for the default style, 0 for hiking and 2 for
				// night. These are the only values written to "mapsforge_theme_3d".
				prefs.edit().putInt("mapsforge_theme_3d", 1).commit();
				break;

			case R.id.day_style_hiking:
				if(map == null) break;
				// The hiking theme is read from an XML file in the app assets rather than taken
				// from a built-in theme.
				renderTheme = new org.oscim.android.theme.AssetsRenderTheme(this.getAssets(), "", "renderthemes/hiking_style.xml");
				loadMapFile(renderTheme);
				prefs.edit().putInt("mapsforge_theme_3d", 0).commit();
				break;

			case R.id.night_style:
				if(map == null) break;
				renderTheme = VtmThemes.NEWTRON;
				loadMapFile(renderTheme);
				prefs.edit().putInt("mapsforge_theme_3d", 2).commit();
				break;

			case R.id.downloadedmaps:
				LocationListDialog locationDialog = new LocationListDialog(this, 4, null, trailName, tableName);
				boolean foundMaps = locationDialog.loadMapFiles();

				// The list is built and shown only if loadMapFiles reported maps. Otherwise the
				// user is offered the downloader.
				if (foundMaps) {
					locationDialog.setUpList();
					locationDialog.show();
				} else {
					AlertDialog.Builder adb = new AlertDialog.Builder(this);
					adb.setTitle(R.string.app_name);
					adb.setMessage(R.string.there_are_no_maps);
					adb.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Intent intent = new Intent(MapsforgeTrail3D.this,
									MapDownloader.class);
							// Accepting opens the map downloader and closes this screen.
							startActivity(intent);
							finish();
						}
					});
					adb.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

					adb.show();
				}
				break;

			case R.id.download:
				if(map == null) break;
				// The map null check comes first, so without a map even the storage message is not
				// shown.
				if (Environment.getExternalStorageState().equals(
						android.os.Environment.MEDIA_MOUNTED)) {
					// With no mbtiles file present nothing happens: no preference is written and
					// no screen is opened.
					if (hasMbtilesFile()) {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("map_pref", "mbtiles");
						editor.commit();
						intent = new Intent(this, OsmdroidTrailII.class);
						bundle = new Bundle();
						bundle.putString("trailName", trailName);
						bundle.putString("tableName", tableName);
						bundle.putInt("zoom_level", (int) map.g().f());
						bundle.putBoolean("autoCenterOn", autoCenterOn);
						intent.putExtras(bundle);
						startActivity(intent);
						finish();
					}

				} else {
					AlertDialog.Builder adb = new AlertDialog.Builder(this);
					adb.setTitle(R.string.app_name);
					adb.setMessage(R.string.sd_card_required_for_download);
					adb.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

					adb.show();
				}

				break;
		}

		return super.onContextItemSelected(item);
	}

}
