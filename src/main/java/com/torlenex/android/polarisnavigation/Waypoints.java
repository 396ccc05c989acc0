/*
 * Lists saved waypoints from a local SQLite WAYPOINTS table in name order, each row showing the
 * name, coordinates in the chosen format, distance from the current fix, altitude and save time.
 * GPS updates keep myLat and myLng current, and NMEA GGA listeners keep currentAltitude current.
 * reloadWaypoints rebuilds the adapter with those values, and saving the current location writes
 * them as a new row. Tapping a row opens a context menu for navigation, map, photo, sharing,
 * clipboard, Wikipedia, Street View or elevation actions, while the options menu adds waypoints
 * and maps them all. onPause closes the database and removes the listeners, onResume reopens and
 * re-registers them, and elevation lookups run on a background task that asks up to four web
 * services in turn.
 */
package com.torlenex.android.polarisnavigation;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.hardware.Camera;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import geo.LatLonPoint;
import geo.OsGridReference;
import geo.coords.conversion.core.Angle;
import geo.coords.conversion.core.grid.MgrsCoord;
import geo.coords.conversion.core.grid.UtmCoord;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Waypoints extends ListActivity implements LocationListener {

	/**
	 * Rows from the WAYPOINTS table in WaypointName order, rebuilt by reloadWaypoints and by the
	 * save handler. The adapter indexes it by list position, so position i is the i-th name in
	 * sort order.
	 */
	private Waypoint[] waypoints;
	/**
	 * Asks for a name when the current location is saved; the save button's listener reads the
	 * entered text back from it and dismisses it once the row is inserted.
	 */
	private Dialog waypointNameDialog;
	/**
	 * Points at the same dialog as waypointNameDialog once a save starts; while it is non-null,
	 * onLocationChanged writes the latest fix accuracy into its accuracy_statement view.
	 */
	private Dialog accuracyDialog = null;
	/**
	 * Shared handle for reads and writes. onPause closes it, so code that runs later tests for
	 * null or closed and reopens "waypointDb" before use.
	 */
	private SQLiteDatabase database;
	/**
	 * Name of the waypoint being saved. getPhotoFile builds the photo file name from it and
	 * onActivityResult forwards it to PictureActivity; it is kept in the saved instance state
	 * because the camera round trip can recreate the activity.
	 */
	private String waypointName;
	private LocationManager locationManager;
	/**
	 * Last known fix, copied from location updates or the launching intent. It is sent to the
	 * navigation screen and used as the start of the driving route, where 999 or 0 counts as not
	 * known.
	 */
	private double lastLat, lastLng;

	private boolean listReady = false;
	private SharedPreferences preferences;
	/**
	 * Default source, replaced in onResume by the stored map_pref; only the options-menu map
	 * actions read this field, while the context menu reads the preference directly.
	 */
	private String mapPreference = "googlemap";
	/**
	 * Selects the branch in formatCoordinates: degrees, degmin, degminsec, utm, mgrs or osgr. Any
	 * other value makes formatCoordinates return an empty string.
	 */
	private String coordinatePreference = "degrees";
	/**
	 * Comes from the launching intent's degreePref extra and is passed on to the navigation
	 * screen; the popup menu sets it to the same value as coordinatePreference.
	 */
	private String degreePreference;
	private Context context = this;
	/**
	 * Names in the same order as waypoints, filled alongside it.
	 */
	private String []waypointNames = new String[0];
	private int waypointCount;
	private boolean mapsAvailable = false;
	/**
	 * Content URI from the app's FileProvider where the camera app writes the photo; null when no
	 * photo file could be prepared.
	 */
	private Uri photoUri;
	/**
	 * Absolute path set by getPhotoFile and kept in the instance state, because onActivityResult
	 * needs it after the camera app returns; it stays null until a photo file is prepared.
	 */
	private String picturePath = null;
	/**
	 * "U.S." shows feet and miles, "S.I." shows metres and kilometres, and any other value shows
	 * nautical miles for distance; onResume defaults it to "U.S.".
	 */
	private String unitPreference;
	/**
	 * Held so onDestroy can cancel a lookup that is still running.
	 */
	private ElevationTask elevationTask;
	/**
	 * Altitude in metres from the latest GGA sentence, stored with a newly saved waypoint. The
	 * starting value -1000 is the value the adapter treats as no altitude, so a waypoint saved
	 * before any GGA altitude arrives shows none.
	 */
	private double currentAltitude = -1000;
	private boolean altitudeAvailable;

	@TargetApi(24)
	private Api24NmeaListener nmeaListener;
	private LegacyNmeaListener legacyNmeaListener;
	/**
	 * "pointer" (the onResume default) makes the go-to action open Navigate; any other value opens
	 * Radar.
	 */
	private String targetingPreference;
	/**
	 * 999 marks an unknown position: the adapter skips distances, saving is refused, and onResume
	 * and onLocationChanged fill the value in while it is still 999.
	 */
	private double myLat = 999;
	private double myLng = 999;
	/**
	 * Read from TOTALDISTANCETABLE in onResume or from the launching intent, and only passed
	 * through to the navigation screen.
	 */
	private double totalDistance;
	/**
	 * Fallback row index for menu items whose menu info is null; it is written only when an item
	 * matches none of the handled ids.
	 */
	private int lastSelectedPosition;
	/**
	 * Passed to the search dialog as app data by onSearchRequested.
	 */
	public boolean doingMapSearch = false;
	// The elevation services calculate_altitude asks in turn. The first, second and fourth are opened
	// as HttpsURLConnection, so they take https URLs only; the third takes http or https.
	static String epqsUrl = "https://nationalmap.gov/epqs/pqs.php";
	/**
	 * Second service; queried with locations=lat,lng, and the value is read from a lowercase
	 * <elevation> element in the XML reply.
	 */
	static String googleElevationUrl = "https://maps.googleapis.com/maps/api/elevation/xml";
	/**
	 * Third service; the lat,lng pair is appended to the path and the reply is a JSON array.
	 */
	static String dataScienceToolkitUrl = "http://www.datasciencetoolkit.org/coordinates2statistics/";
	/**
	 * Fourth service; replies with a JSON object whose results array holds the elevation.
	 */
	static String openElevationLookupUrl = "https://api.open-elevation.com/api/v1/lookup";
	/**
	 * Acts only on the camera result for a newly saved waypoint, request code 100. When
	 * photo_coord_pref is on (default true) and the capture succeeded, it sends the photo path,
	 * the current fix and the waypoint name to PictureActivity under request code 80. Results for
	 * other request codes, including 80, 3 and 2, are not acted on.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		boolean photoCoordinatePreference = prefs.getBoolean("photo_coord_pref", true);
		if (requestCode == 100 && photoCoordinatePreference && resultCode == RESULT_OK){   // photo for waypoint
			// picturePath is set only once getPhotoFile has built the photo file and survives
			// recreation through onSaveInstanceState, so null here means no file was prepared.
			if (picturePath != null) {
				Intent intent = new Intent(this, PictureActivity.class);
				intent.putExtra("pathToPictureFile", picturePath);
				intent.putExtra("waypointLat", myLat);
				intent.putExtra("waypointLng", myLng);
				intent.putExtra("waypointName", waypointName);
				startActivityForResult(intent, 80); 
			}
		}
	}

	/**
	 * Dispatches the waypoint context menu by item id. Most branches fetch the Waypoint at the
	 * touched row from the list view, return true at once when it is null, copy its name and
	 * coordinates into extras and start another activity or dialog. Branches that do not return
	 * early end with super's result; only an id matching none of them records the position in
	 * lastSelectedPosition.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) { 
		AdapterView.AdapterContextMenuInfo info;
		int position;

		// A menu info of another type throws ClassCastException, which aborts with false before
		// any action.
		try {
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			Log.i("Context Menu Error", "Menu setup failed");
			return false;
		}
		// With no menu info the fallback is lastSelectedPosition; the google_maps, map-source and
		// download_maps branches use this value, while the others read info.position directly.
		if (info != null)
			position = info.position;
		else
			position = lastSelectedPosition;

		if (item.getItemId() == R.id.go_to_waypoint) { // navigate to waypoint
			position = info.position;
			// Bundle up info about the waypoint to send along to the navigation activity.
			Object obj = this.getListView().getItemAtPosition(position);
			Waypoint waypoint = (Waypoint) obj;
			if (waypoint == null)
				return true;

			final String name = waypoint.getName();
			final double lat = waypoint.getLatitude();
			final double lng = waypoint.getLongitude();

			// The target goes under both lat/lng and stored_latitude/stored_longitude, together
			// with the display preferences, totalDistance and the last fix, so the navigation
			// screen gets everything from the extras.
			Bundle extras = new Bundle();

			extras.putDouble("lat", lat);
			extras.putDouble("lng", lng);
			extras.putDouble("stored_latitude", lat);
			extras.putDouble("stored_longitude", lng);
			extras.putString("name", name);
			extras.putString("degreePref", degreePreference);
			extras.putString("unitPref", unitPreference);
			extras.putDouble("totalDistance", totalDistance);
			extras.putDouble("lastLng", lastLng);
			extras.putDouble("lastLat", lastLat);
			// Radar is the default; a targeting preference of "pointer" switches to Navigate.
			Class<?> cClass = Radar.class;
			if (targetingPreference.equals("pointer"))
				cClass = Navigate.class;
			Intent navIntent = new Intent(getApplicationContext(), 	cClass);
			navIntent.putExtras(extras);

			// Request code 3; onActivityResult acts only on code 100, so this screen's result
			// changes nothing here.
			startActivityForResult(navIntent, 3);  
		}

		else if (item.getItemId() == R.id.delete_waypoint) {
			// Started without extras, so the screen does not receive the touched waypoint.
			startActivity((new Intent(Waypoints.this, DeleteWaypoint.class)));   // delete a waypoint;
		}

		else if (item.getItemId() == R.id.edit_waypoint_name) {
			startActivity((new Intent(Waypoints.this, EditWaypoint.class)));   // edit waypoint name
		}

		else if (item.getItemId() == R.id.map_waypoint) {
			position = info.position;
			// Bundle up info about the waypoint to send along to Map activity.
			Object obj = this.getListView().getItemAtPosition(position);
			Waypoint waypoint = (Waypoint) obj;
			if (waypoint == null)
				return true;

			final String name = waypoint.getName();
			final double lat = waypoint.getLatitude();
			final double lng = waypoint.getLongitude();
			Bundle extras = new Bundle();
			extras.putDouble("latitude", lat);
			extras.putDouble("longitude", lng);
			extras.putString("name", name);
			extras.putDouble("myLat", myLat);
			extras.putDouble("myLng", myLng);

			// The preference is read here rather than from mapPreference, so a source chosen
			// through one of the map items below in this same session is used at once.
			String mapPref =  preferences.getString("map_pref", "googlemap");
			Intent intent;
			MapTileHelper mapTileHelper = new MapTileHelper(Waypoints.this);

			// Show a Satellite image of that spot on a map using Google Maps API
			if (mapPref.equals("googlemap")) {
				intent = new Intent(Waypoints.this, ViewWaypointII.class);
				intent.putExtras(extras);
				startActivity(intent);
			}
			// Show a map of that spot using the OsmDroid API
			else if (mapTileHelper.isKnownMapSource(mapPref) || (mapPref.equals("mbtiles") && mapTileHelper.hasMbtilesFiles())) {
				intent = new Intent(Waypoints.this, OsmdroidViewWaypointII.class);
				intent.putExtras(extras);
				startActivity(intent);
			}
			// Show downloaded maps
			else if (mapPref.equals("downloadedmaps") && mapTileHelper.hasDownloadedMaps()) {
				String mapName = preferences.getString("map_name", "");
				File storageDirectory = Waypoints.this.getExternalFilesDir("Maps");
				File map = new File(storageDirectory, mapName);
				if (DownloadedMapCatalog.getMaps().containsValue(mapName) && map.exists()){
					intent = new Intent(Waypoints.this, MapsforgeViewWaypoint3D.class);
					extras.putString("mapName", mapName);
					intent.putExtras(extras);
					startActivity(intent);
				}
				else {
					// A missing downloaded map resets map_pref to googlemap before falling back,
					// so the next request goes straight to the Google viewer.
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("map_pref", "googlemap");
					editor.commit();
					intent = new Intent(Waypoints.this, ViewWaypointII.class);
					intent.putExtras(extras);
					startActivity(intent);
				}
			}

			else {
				// Any other preference that can't be served, such as "mbtiles" with no files, is
				// also reset to googlemap.
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("map_pref", "googlemap");
				editor.commit();
				intent = new Intent(Waypoints.this, ViewWaypointII.class);
				intent.putExtras(extras);
				startActivity(intent);
			}

		}

		else if (item.getItemId() == R.id.view_photo) {
			Object obj = this.getListView().getItemAtPosition(info.position);
			Waypoint waypoint = (Waypoint) obj;
			// The photo is looked up as IMG_<name>.png in the same public Pictures folder that
			// getPhotoFile writes to.
			String state = Environment.getExternalStorageState();
			File externalDir = null;
			if (state.equals(Environment.MEDIA_MOUNTED)) {
				externalDir = Environment.getExternalStoragePublicDirectory("Pictures/Polaris_Navigation/Waypoints/Waypoint_Photos");
				// Read the image from external storage
				if (waypoint != null) {
					String name = waypoint.getName();
					File pictureFile = new File(externalDir, "IMG_" + name + ".png");
					// The file is exposed through the app's FileProvider authority with a read
					// grant so an outside viewer can open it.
					Uri photoURI = FileProvider.getUriForFile(Waypoints.this, "com.torlenex.android.polarisnavigation.fileprovider", pictureFile);
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.setDataAndType(photoURI, "image/png");
					// The view intent starts only when the file exists; otherwise a dialog reports
					// that there is no photo.
					if (pictureFile.exists())
						startActivity(intent);
					else {
						AlertDialog.Builder alert = new AlertDialog.Builder(Waypoints.this);
						String title = getResources().getString(R.string.photo_does_not_exist);
						alert.setMessage(title + ".");
						alert.setTitle(title);
						alert.setIcon(R.drawable.icon);
						AlertDialog dialog = alert.create();
						dialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						dialog.show();

					}
				}
			}
			else {
				AlertDialog.Builder alert = new AlertDialog.Builder(Waypoints.this);
				alert.setMessage(getResources().getString(R.string.cannot_read_sd_card));
				alert.setTitle(getResources().getString(R.string.cannot_read_sd_card));
				alert.setIcon(R.drawable.icon);
				AlertDialog dialog = alert.create();
				dialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		}

		else if (item.getItemId() == R.id.drive_to_waypoint) {
			// 999 is the unknown-position marker, and 0 is what lastLat holds when neither the
			// intent nor a fix has set it, since getDouble defaults to 0 in onCreate.
			if (lastLat == 999 || lastLat == 0) {
				// Current location is not known yet.
				AlertDialog.Builder alert = new AlertDialog.Builder(Waypoints.this);
				alert.setIcon(R.drawable.icon);
				alert.setTitle(getApplicationContext().getResources().getString(R.string.app_name));
				alert.setMessage(getApplicationContext().getResources().getString(R.string.waiting_for_satellite));
				alert.setCancelable(false);
				alert.setNeutralButton(getApplicationContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

					}
				});
				alert.create().show();
			}
			else {
				Object obj = this.getListView().getItemAtPosition(info.position);
				Waypoint waypoint = (Waypoint) obj;

				if (waypoint == null)
					return true;

				double destinationLat = waypoint.getLatitude();
				double destinationLng = waypoint.getLongitude();

				// check to see if Google Maps is installed on the device. If not offer to install.    
				boolean installed = isPackageInstalled("com.google.android.apps.maps",this);

				if (installed){
					// saddr is the current fix and daddr the waypoint, e.g.
					// saddr=32.7,-106.1&daddr=33.0,-105.9. The intent names the Maps activity
					// class directly, and if it cannot start, the install dialog is shown instead.
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?saddr=" + lastLat + "," + lastLng + "&daddr=" + destinationLat + "," + destinationLng));
					intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
					try {
						startActivity(intent);
					}
					catch (Exception e) {
						showGoogleMapsNotInstalledDialog();
					}
				}
				else {
					showGoogleMapsNotInstalledDialog();
				}
			}
		}

		else if (item.getItemId() == R.id.calculate_altitude) {
			// The lookup needs a network connection; without one only a notice is shown.
			if (!isNetworkAvailable()) {
				showInternetRequiredDialog();
			}
			else {
				Object obj = this.getListView().getItemAtPosition(info.position);
				Waypoint waypoint = (Waypoint) obj;
				final float storedAltitude = waypoint.getAltitude();
				if (waypoint == null)
					return true;

				final double lat = waypoint.getLatitude();
				final double lng = waypoint.getLongitude();
				final String waypointName = waypoint.getName();
				// The service takes x as longitude and y as latitude, so a waypoint at 32.77,
				// -106.17 gives ?x=-106.17&y=32.77&units=Meters&output=xml.
				final String elevationUrl = epqsUrl + "?x=" + String.valueOf(lng) + "&y=" + String.valueOf(lat) + "&units=Meters&output=xml";
				final Dialog ele_dialog = new Dialog(Waypoints.this);
				ele_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				ele_dialog.setContentView(R.layout.show_altitude_dialog);

				Button closeButton = (Button)ele_dialog.findViewById(R.id.close_button);
				closeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {					
						ele_dialog.dismiss();
					}
				});
				TextView waypointNameTextView = (TextView)ele_dialog.findViewById(R.id.waypoint_name_tx);
				waypointNameTextView.setText(waypointName);

				ele_dialog.getWindow().setBackgroundDrawableResource(R.drawable.transparent_background); 

				// The task gets the dialog, coordinates, stored altitude and name. It writes the
				// fetched value to the database only when the stored altitude is -1000, and it
				// updates the dialog only if the dialog is still showing when the result arrives.
				elevationTask = (ElevationTask) new ElevationTask(ele_dialog, lat, lng, storedAltitude, waypointName, this).execute(elevationUrl);
				ele_dialog.show();
			}

		}

		else if (item.getItemId() == R.id.google_maps) {
			// This and the map-source branches below use the computed position, which falls back
			// to lastSelectedPosition when there is no menu info.
			Object obj = getListView().getItemAtPosition(info == null ? position : info.position);
			Waypoint waypoint = (Waypoint) obj;

			if (waypoint == null)
				return true;

			final double lat = waypoint.getLatitude();
			final double lng = waypoint.getLongitude();
			final String waypointName = waypoint.getName();

			Bundle extras = new Bundle();

			extras.putDouble("latitude", lat);
			extras.putDouble("longitude", lng);
			extras.putString("name", waypointName);

			Intent intent = new Intent(Waypoints.this, ViewWaypointII.class);
			intent.putExtras(extras);
			startActivity(intent);
		}

		else if (item.getItemId() == R.id.openstreetmap) {
			// Each map-source item first stores its source in map_pref, making it the default for
			// later map actions, then opens the OsmDroid viewer with the waypoint.
			preferences.edit().putString("map_pref", "openstreetmap").commit();
			Object obj = getListView().getItemAtPosition(info == null ? position : info.position);
			Waypoint waypoint = (Waypoint) obj;

			if (waypoint == null)
				return true;

			final double lat = waypoint.getLatitude();
			final double lng = waypoint.getLongitude();
			final String waypointName = waypoint.getName();

			Bundle extras = new Bundle();

			extras.putDouble("latitude", lat);
			extras.putDouble("longitude", lng);
			extras.putString("name", waypointName);

			Intent intent = new Intent(Waypoints.this, OsmdroidViewWaypointII.class);
			intent.putExtras(extras);
			startActivity(intent);

		}

		else if (item.getItemId() == R.id.worldatlas) {
			preferences.edit().putString("map_pref", "worldatlas").commit();
			Object obj = getListView().getItemAtPosition(info == null ? position : info.position);
			Waypoint waypoint = (Waypoint) obj;

			if (waypoint == null)
				return true;

			final double lat = waypoint.getLatitude();
			final double lng = waypoint.getLongitude();
			final String waypointName = waypoint.getName();

			Bundle extras = new Bundle();

			extras.putDouble("latitude", lat);
			extras.putDouble("longitude", lng);
			extras.putString("name", waypointName);

			Intent intent = new Intent(Waypoints.this, OsmdroidViewWaypointII.class);
			intent.putExtras(extras);
			startActivity(intent);

		}

		else if (item.getItemId() == R.id.nasasatellite) {
			preferences.edit().putString("map_pref", "nasasatellite").commit();
			Object obj = getListView().getItemAtPosition(info == null ? position : info.position);
			Waypoint waypoint = (Waypoint) obj;

			if (waypoint == null)
				return true;

			final double lat = waypoint.getLatitude();
			final double lng = waypoint.getLongitude();
			final String waypointName = waypoint.getName();

			Bundle extras = new Bundle();

			extras.putDouble("latitude", lat);
			extras.putDouble("longitude", lng);
			extras.putString("name", waypointName);

			Intent intent = new Intent(Waypoints.this, OsmdroidViewWaypointII.class);
			intent.putExtras(extras);
			startActivity(intent);

		}

		else if (item.getItemId() == R.id.topo_map) {
			// The topographic item stores "cycle" as the map source.
			preferences.edit().putString("map_pref", "cycle").commit();
			Object obj = getListView().getItemAtPosition(info == null ? position : info.position);
			Waypoint waypoint = (Waypoint) obj;

			if (waypoint == null)
				return true;

			final double lat = waypoint.getLatitude();
			final double lng = waypoint.getLongitude();
			final String waypointName = waypoint.getName();

			Bundle extras = new Bundle();

			extras.putDouble("latitude", lat);
			extras.putDouble("longitude", lng);
			extras.putString("name", waypointName);

			Intent intent = new Intent(Waypoints.this, OsmdroidViewWaypointII.class);
			intent.putExtras(extras);
			startActivity(intent);

		}


		else if (item.getItemId() == R.id.download_maps) {
			// A chooser is built here only to call loadMapFiles; false means no downloaded map
			// files were found.
			mapsAvailable = new MapChooserDialog(Waypoints.this, 5, null, null, null).loadMapFiles();
			if (mapsAvailable == false) {
				AlertDialog.Builder alert = new AlertDialog.Builder(Waypoints.this);
				alert.setTitle(R.string.app_name);
				alert.setMessage(R.string.there_are_no_maps);
				alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				// OK opens the map downloader and finishes this activity.
				alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Waypoints.this, MapDownloader.class);
						startActivity(intent);
						finish();
					}
				});
				alert.show();
			}
			else {
				Object obj = getListView().getItemAtPosition(info == null ? position : info.position);
				Waypoint waypoint = (Waypoint) obj;

				if (waypoint == null)
					return true;
				// The chooser gets two points: the current position first (999, 999 while still
				// unknown), then the touched waypoint.
				Waypoint[] locations = {new Waypoint(getString(R.string.current_position), myLat, myLng), waypoint};
				MapChooserDialog mapChooser = new MapChooserDialog(Waypoints.this, 5, locations, null, null);
				mapChooser.setUpList();
				mapChooser.show();

			}
		}
		else if (item.getItemId() == R.id.usgstopo) {
			preferences.edit().putString("map_pref", "usgstopo").commit();
			Object obj = getListView().getItemAtPosition(info == null ? position : info.position);
			Waypoint waypoint = (Waypoint) obj;

			if (waypoint == null)
				return true;

			final double lat = waypoint.getLatitude();
			final double lng = waypoint.getLongitude();
			final String waypointName = waypoint.getName();

			Bundle extras = new Bundle();

			extras.putDouble("latitude", lat);
			extras.putDouble("longitude", lng);
			extras.putString("name", waypointName);

			Intent intent = new Intent(Waypoints.this, OsmdroidViewWaypointII.class);
			intent.putExtras(extras);
			startActivity(intent);

		}

		else if (item.getItemId() == R.id.usgstopoimagery) {
			preferences.edit().putString("map_pref", "usgstopoimagery").commit();
			Object obj = getListView().getItemAtPosition(info == null ? position : info.position);
			Waypoint waypoint = (Waypoint) obj;

			if (waypoint == null)
				return true;

			final double lat = waypoint.getLatitude();
			final double lng = waypoint.getLongitude();
			final String waypointName = waypoint.getName();

			Bundle extras = new Bundle();

			extras.putDouble("latitude", lat);
			extras.putDouble("longitude", lng);
			extras.putString("name", waypointName);

			Intent intent = new Intent(Waypoints.this, OsmdroidViewWaypointII.class);
			intent.putExtras(extras);
			startActivity(intent);

		}

		else if (item.getItemId() == R.id.send_waypoint) {

			Object obj = this.getListView().getItemAtPosition(info.position);
			Waypoint waypoint = (Waypoint) obj;

			if (waypoint == null)
				return true;

			final double lat = waypoint.getLatitude();
			final double lng = waypoint.getLongitude();
			final String name = waypoint.getName();
			String timestamp;

			Date date = new Date();
			// Date.toLocaleString formats the send time in the device's locale for the sign-off
			// line.
			timestamp = date.toLocaleString();

			final Resources currentResources = getApplicationContext().getResources();
			String subject = currentResources.getString(R.string.lets_meet);
			// The body gives the name and the decimal latitude and longitude, then the same point
			// in degrees-minutes and degrees-minutes-seconds from Location.convert; for example,
			// 32.5 becomes 32:30 in the minutes form.
			String body = currentResources.getString(R.string.meet_me) + "\n\n" + name + "\n\n" + currentResources.getString(R.string.latitude_) + lat + currentResources.getString(R.string.linebreak_longitude) + lng + "\n\n" + "(" + Location.convert(lat, Location.FORMAT_MINUTES) + ", " + Location.convert(lng, Location.FORMAT_MINUTES) + ")\n" + "(" + Location.convert(lat, Location.FORMAT_SECONDS) + ", " + Location.convert(lng, Location.FORMAT_SECONDS) + ")\n";
			try {

				Angle latitude = Angle.fromDegrees(lat);
				Angle longitude = Angle.fromDegrees(lng);
				// The UTM zone comes from the MGRS conversion of the same point; any exception
				// leaves the body without the UTM line.
				String utm = "(UTM: " + UtmCoord.fromLatLon(MgrsCoord.fromLatLon(latitude, longitude).zone, latitude, longitude, false).toString() + ")";
				body = body + utm;
			} catch (Exception e) {/**/}

			// Map links open at zoom level 15, followed by the send time.
			body = body  + "\n\n" + currentResources.getString(R.string.waypoint_meeting_place) + "\n" + "http://maps.google.com/maps?t=h&q=loc:" + lat + "," + lng + "&z=15" +
					"\n\n" + currentResources.getString(R.string.bing_maps) + "http://www.bing.com/maps/?v=2&cp=" + lat + "~" + lng + "&lvl=15&dir=0&sty=h&q=" + lat + "," + lng +
					"\n\n" + currentResources.getString(R.string.sent_from) + "\n" + timestamp;


			// Final copies let the anonymous click listener capture the finished text.
			final String subject2 = subject;
			final String body2 = body;

			final CharSequence [] entries = {context.getString(R.string.email_waypoint), context.getString(R.string.sms_waypoint)};
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setCancelable(true);
			builder.setItems(entries, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					Intent intent;
					switch (which) {
					case 0: // email
						intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("text/plain");
						// EXTRA_EMAIL is an empty string, so no recipient is filled in.
						intent.putExtra(android.content.Intent.EXTRA_EMAIL, "");
						intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject2);
						intent.putExtra(android.content.Intent.EXTRA_TEXT, body2);    
						startActivity(Intent.createChooser(intent, "Send mail..."));
						break;
					case 1: // sms
						intent = new Intent(Intent.ACTION_VIEW);
						// The SMS body joins subject and body; when no app handles the intent, a
						// toast says no messaging app was found.
						intent.putExtra("sms_body", subject2 + "\n\n" + body2);
						intent.setType("vnd.android-dir/mms-sms");
						try {
							startActivity(intent);
						}
						catch (ActivityNotFoundException e) {
							Toast toast = Toast.makeText(Waypoints.this, 
									getString(R.string.messaging_app_not_found),
									Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
						}
						break;
					}
				}
			});
			builder.show();
		}

		else if (item.getItemId() == R.id.copy_waypoint) {
			Object obj = this.getListView().getItemAtPosition(info.position);
			Waypoint waypoint = (Waypoint) obj;

			if (waypoint == null)
				return true;

			final double lat = waypoint.getLatitude();
			final double lng = waypoint.getLongitude();
			final String name = waypoint.getName();
			// spread=true asks for the labelled multi-line form in the current coordinate format.
			String coordinateString = formatCoordinates(lat, lng, true);

			// Above SDK 11 the clip goes through android.content.ClipboardManager, labelled with
			// the name plus "coordinates"; older versions use the text-only clipboard.
			if (Build.VERSION.SDK_INT > 11) {
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText(
						name + " " + getString(R.string.coordinates), coordinateString);
				clipboard.setPrimaryClip(clip);
			}
			else {
				android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText(coordinateString);
			}
			Toast toast = Toast.makeText(Waypoints.this, this.getString(R.string.coordinates_copied), Toast.LENGTH_LONG);
			toast.show();
		}


		else if (item.getItemId() == R.id.waypoint_wiki) {

			Object obj = this.getListView().getItemAtPosition(info.position);
			Waypoint waypoint = (Waypoint) obj;

			if (waypoint == null)
				return true;

			final double lat = waypoint.getLatitude();
			final double lng = waypoint.getLongitude();

			showWikipediaNearby(lat, lng);
		}

		else if (item.getItemId() == R.id.street_view) {
			Object obj = this.getListView().getItemAtPosition(info.position);
			Waypoint waypoint = (Waypoint) obj;

			if (waypoint == null)
				return true;

			final double lat = waypoint.getLatitude();
			final double lng = waypoint.getLongitude();
			openStreetView(lat, lng);
		}

		else
			lastSelectedPosition = position;


		return super.onContextItemSelected(item);
	}

	/**
	 * Prepares the screen before the first onResume. It applies the chosen language, gets the
	 * location manager, creates the NMEA listener for this SDK level, reads the launch extras and
	 * then the saved state, and makes sure the WAYPOINTS table exists. It then sets the layout and
	 * window colours, sets result code 3 and wires the popup menu. The list itself is filled later
	 * by onResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		// Set the translation language for the app.
		String language = preferences.getString("language_pref", "system");
		LanguageSetter languageSetter= new LanguageSetter(this);
		languageSetter.apply(language);

		locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);              

		// SDK 24 and up use OnNmeaMessageListener; older versions use GpsStatus.NmeaListener,
		// which onResume and onPause register and remove through reflection.
		if (Build.VERSION.SDK_INT >= 24) {
			nmeaListener = new Api24NmeaListener(this);
		}
		else {
			legacyNmeaListener = new LegacyNmeaListener(this);
		}

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// myLat and myLng default to 999 when missing, but lastLat and lastLng fall to 0,
			// which is why the driving action also treats 0 as unknown.
			myLat = extras.getDouble("lat", 999);
			myLng = extras.getDouble("lng", 999);
			unitPreference = extras.getString("unitPref");
			degreePreference = extras.getString("degreePref");
			totalDistance = extras.getDouble("totalDistance");
			lastLat = extras.getDouble("lat");
			lastLng = extras.getDouble("lng");

		}
		// Restore saved state.
		if (savedInstanceState != null) {
			// Saved state is read after the extras, so a position saved before recreation replaces
			// the one from the launching intent.
			waypointName = savedInstanceState.getString("waypointName");
			myLat = savedInstanceState.getDouble("rawLat", 999);
			myLng = savedInstanceState.getDouble("rawLng", 999);
			picturePath = savedInstanceState.getString("pathToPictureFile");
		}

		database = openOrCreateDatabase("waypointDb", SQLiteDatabase.OPEN_READWRITE, null);
		database.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");

		setContentView(R.layout.list_background);


		if (android.os.Build.VERSION.SDK_INT >= 21) {
			Window window = getWindow();

			// draw the system bar backgrounds and set the navigation bar color
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			getWindow().setNavigationBarColor(Color.BLACK);

		}

		// Prepare Activity for finishing.
		Intent result = new Intent();
		// Result code 3 is set up front, so the caller receives it however this screen is closed.
		setResult(3,result);





		// Set up popup menu
		final View view = (View) findViewById(R.id.menu_dots);
		// Coordinate items store coordinate_pref and update both format fields, and unit items
		// store unit_pref. Each item then calls reloadWaypoints so every row is rebuilt in the new
		// format.
		final PopupMenu popup = new PopupMenu(this, view);
		popup.inflate(R.menu.compass_popup_menu);
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {

				switch (item.getItemId()) {
				
				case R.id.mgrs:
					preferences.edit().putString("coordinate_pref", "mgrs").commit();
					coordinatePreference = "mgrs";
					degreePreference = "mgrs";
					reloadWaypoints();
					break;

				case R.id.utm:
					preferences.edit().putString("coordinate_pref", "utm").commit();
					coordinatePreference = "utm";
					degreePreference = "utm";
					reloadWaypoints();
					break;

				case R.id.osgr:
					preferences.edit().putString("coordinate_pref", "osgr").commit();
					coordinatePreference = "osgr";
					degreePreference = "osgr";
					reloadWaypoints();
					break;

				case R.id.degrees:
					preferences.edit().putString("coordinate_pref", "degrees").commit();
					coordinatePreference = "degrees";
					degreePreference = "degrees";
					reloadWaypoints();
					break;

				case R.id.deg_min:
					preferences.edit().putString("coordinate_pref", "degmin").commit();
					coordinatePreference = "degmin";
					degreePreference = "degmin";
					reloadWaypoints();
					break;

				case R.id.deg_min_sec:
					preferences.edit().putString("coordinate_pref", "degminsec").commit();
					coordinatePreference = "degminsec";
					degreePreference = "degminsec";
					reloadWaypoints();
					break;

				// formatDistance matches "U.S." and "S.I." exactly; "Nautical" falls to its last
				// branch.
				case R.id.us:
					unitPreference = "U.S.";
					preferences.edit().putString("unit_pref", "U.S.").commit();
					reloadWaypoints();
					break;

				case R.id.metric:
					unitPreference = "S.I.";
					preferences.edit().putString("unit_pref", "S.I.").commit();
					reloadWaypoints();
					break;

				case R.id.nautical:
					unitPreference = "Nautical";
					preferences.edit().putString("unit_pref", "Nautical").commit();
					reloadWaypoints();
					break;

				}
				return true;
			}
		});

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view1) {
				popup.show();
			}
		});
	}
	////////////////////////////////END ONCREATE//////////////////////////////////
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The context menu is inflated only for the waypoint list view.
		super.onCreateContextMenu(menu, v, menuInfo);
		// Set up context menu to deal with a specific waypoint on the list
		if (v.getId() == android.R.id.list) { 
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.waypoint_list_context_menu, menu);
		}
	}

	/**
	 * Returns a new empty Dialog built on the application context for any id.
	 */
	@Override
	public Dialog onCreateDialog(int id) {
		Context mContext = getApplicationContext();
		Dialog dialog = new Dialog(mContext);

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.waypoint_menu, menu);
		return true;
	}

	/**
	 * cancel(true) may interrupt the elevation request in progress, and AsyncTask does not call
	 * onPostExecute for a cancelled task, so nothing is written to this screen afterwards.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (elevationTask != null)
			elevationTask.cancel(true);
	}

	/**
	 * The first fix while either coordinate is still 999 triggers reloadWaypoints so distances
	 * appear; the fields are set before that call because the adapter copies them. Later fixes
	 * only update the fields, so row distances keep the values from the last reload.
	 */
	@Override
	public void onLocationChanged(Location location) {
		// Find current location.
		if (myLat == 999 || myLng == 999) {
			lastLat = myLat = location.getLatitude();
			lastLng = myLng = location.getLongitude();
			reloadWaypoints();
		}

		lastLat = myLat = location.getLatitude();
		lastLng = myLng = location.getLongitude();

		if (accuracyDialog != null){
			try {
				// Accuracy arrives in metres; for "U.S." it is multiplied by 3.2808399 feet per
				// metre, so 10 m becomes 32.8 and shows as "+/- 33 ft". Any exception, such as the
				// view being absent, is ignored.
				double testAccuracy = location.getAccuracy();
				String accuracy = "";
				if (!unitPreference.equals("U.S."))
					accuracy = (int) Math.round(testAccuracy) + " m";
				else {
					testAccuracy *= 3.2808399;
					accuracy = (int)Math.round(testAccuracy) + " ft";
				}

				TextView text = (TextView)accuracyDialog.findViewById(R.id.accuracy_statement);
				text.setText("+/- " + accuracy);
			} catch (Exception e) {/**/}
		}

	}

	/**
	 * Handles the options menu. Map actions use the mapPreference field loaded in onResume, and
	 * adding by address or from the current position is limited by the number of saved rows.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) { 
		closeOptionsMenu();
		Intent intent;

		switch (item.getItemId()) {

		case R.id.calculator:
			intent = new Intent(Waypoints.this, WaypointCalculator.class);
			startActivity(intent);

			break;

		case R.id.choice_delete_waypoint:
			intent = new Intent(Waypoints.this, DeleteWaypoint.class);
			startActivity(intent);

			break;

		case R.id.choice_edit_waypoint:
			intent = new Intent(Waypoints.this, EditWaypoint.class);
			startActivity(intent);

			break;

		case R.id.choice_enter_address:
			if (!isNetworkAvailable()) {
				showInternetRequiredDialog();
				return true;
			}
			// onPause may have closed the database, so it is reopened before counting rows.
			if (database == null || database.isOpen() == false)
				database = openOrCreateDatabase("waypointDb", SQLiteDatabase.OPEN_READWRITE, null);

			database.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");
			Cursor cursor = database.rawQuery("SELECT WaypointName, Latitude, Longitude FROM WAYPOINTS ORDER BY WaypointName", null);
			// More than five saved waypoints opens the Upgrade screen with limit type 1; five or
			// fewer opens the system search. For example, six rows open Upgrade and five open
			// search.
			if (cursor.getCount() > 5){
				Intent intent1 = new Intent(Waypoints.this, Upgrade.class);
				intent1.putExtra("limits", true);
				intent1.putExtra("limit_type", 1);
				startActivity(intent1);
			}
			else {
				onSearchRequested();
			}
			cursor.close();
			return true;

		case R.id.choice_enter_coordinates:
			// The dialog starts with degrees selected. OK stores the chosen format in
			// coordinate_pref and opens the matching entry screen: Coordinates for the three
			// degree formats, and a dedicated screen for UTM, MGRS or OSGR.
			final Dialog coordinateDialog = new Dialog(Waypoints.this);
			coordinateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			coordinateDialog.setContentView(R.layout.coordinate_entry_dialog);
			Button okButton = (Button)coordinateDialog.findViewById(R.id.button_show_coordinate_entry_screen);
			coordinateDialog.show();
			final RadioGroup coordinateRadioGroup = (RadioGroup)coordinateDialog.findViewById(R.id.coordinate_radio_group);
			coordinateRadioGroup.check(R.id.radio_degrees);

			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					int id = coordinateRadioGroup.getCheckedRadioButtonId();
					switch (id){
					case R.id.radio_degrees:
						Waypoints.this.preferences.edit().putString("coordinate_pref", "degrees").commit();
						break;
					case R.id.radio_degmin:
						Waypoints.this.preferences.edit().putString("coordinate_pref", "degmin").commit();
						break;
					case R.id.radio_degminsec:
						Waypoints.this.preferences.edit().putString("coordinate_pref", "degminsec").commit();
						break;
					case R.id.radio_utm:
						Waypoints.this.preferences.edit().putString("coordinate_pref", "utm").commit();
						Intent utmIntent = new Intent(Waypoints.this, UTMCoordinateEntry.class);
						startActivity(utmIntent);
						coordinateDialog.dismiss();
						return;
					case R.id.radio_mgrs:
						Waypoints.this.preferences.edit().putString("coordinate_pref", "mgrs").commit();
						Intent mgrsIntent = new Intent(Waypoints.this, MGRSCoordinateEntry.class);
						// MGRS and OSGR entry use request code 2, which onActivityResult does not
						// act on.
						startActivityForResult(mgrsIntent, 2);
						coordinateDialog.dismiss();
						return;
					case R.id.radio_osgr:
						Waypoints.this.preferences.edit().putString("coordinate_pref", "osgr").commit();
						Intent osgrIntent = new Intent(Waypoints.this, OSGRCoordinateEntry.class);
						startActivityForResult(osgrIntent, 2);
						coordinateDialog.dismiss();
						return;
					}

					Intent coordinateIntent = new Intent(Waypoints.this, Coordinates.class);
					startActivity(coordinateIntent);
					coordinateDialog.dismiss();

				}
			});

			break;

		case R.id.choice_map:
			//Determine map preference

			String mapPref =  mapPreference;
			Intent intent5;
			MapTileHelper mapTileHelper = new MapTileHelper(Waypoints.this);

			// Show a Satellite image of that spot on a map using Google Maps API
			if (mapPref.equals("googlemap")) {
				intent5 = new Intent(Waypoints.this, MapII.class);
				startActivity(intent5);
			}
			// Show a map of that spot using the OsmDroid API
			else if (mapTileHelper.isKnownMapSource(mapPref) || (mapPref.equals("mbtiles") && mapTileHelper.hasMbtilesFiles())) {
				intent5 = new Intent(Waypoints.this, OsmdroidMapII.class);
				startActivity(intent5);
			}
			// Show downloaded maps
			else if (mapPref.equals("downloadedmaps") && mapTileHelper.hasDownloadedMaps()) {
				String mapName = preferences.getString("map_name", "");
				File storageDirectory = Waypoints.this.getExternalFilesDir("Maps");
				File map = new File(storageDirectory, mapName);
				if (DownloadedMapCatalog.getMaps().containsValue(mapName) && map.exists()){
					intent5 = new Intent(Waypoints.this, MapsforgeMap3D.class);
					Bundle extras = new Bundle();
					extras.putString("mapName", mapName);
					extras.putBoolean("autoCenterOn", false);
					intent5.putExtras(extras);
					startActivityForResult(intent5, 2);
				}
				else {
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("map_pref", "googlemap");
					editor.commit();
					intent5 = new Intent(Waypoints.this, MapII.class);
					startActivity(intent5);
				}
			}

			else {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("map_pref", "googlemap");
				editor.commit();
				intent5 = new Intent(Waypoints.this, MapII.class);
				startActivity(intent5);
			}


			break;

		case R.id.choice_save_current_location:

			if (database == null || database.isOpen() == false)
				database = openOrCreateDatabase("waypointDb", SQLiteDatabase.OPEN_READWRITE, null);

			database.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");
			Cursor cursorX = database.rawQuery("SELECT WaypointName, Latitude, Longitude FROM WAYPOINTS ORDER BY WaypointName", null);
			int numberOfSavedWaypoints = cursorX.getCount();
			// Same limit as address entry: more than five saved rows opens Upgrade and stops
			// before any location check.
			if (numberOfSavedWaypoints > 5){
				Intent intent1 = new Intent(Waypoints.this, Upgrade.class);
				intent1.putExtra("limits", true);
				intent1.putExtra("limit_type", 1);
				startActivity(intent1);
				cursorX.close();
				break;
			}

			// If both coordinates are unknown, the try-again notice appears; if only one is
			// unknown, the waiting-for-satellite alert appears; otherwise the naming dialog opens.
			if (myLat == 999 && myLng == 999) {
				showWaitForSatelliteDialog();
				cursorX.close();
				break;
			}

			if (myLat == 999 || myLng == 999) {
				// Current location is not known yet.
				AlertDialog.Builder alert = new AlertDialog.Builder(Waypoints.this);
				alert.setIcon(R.drawable.icon);
				alert.setTitle(getApplicationContext().getResources().getString(R.string.app_name));
				alert.setMessage(getApplicationContext().getResources().getString(R.string.waiting_for_satellite));
				alert.setCancelable(false);
				alert.setNeutralButton(getApplicationContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

					}
				});
				alert.create().show();
				cursorX.close();
				break;
			}

			else {
				waypointNameDialog = new Dialog(Waypoints.this);
				// Sharing the instance lets location updates write the current accuracy into the
				// naming dialog while the user types.
				accuracyDialog = waypointNameDialog;
				waypointNameDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				waypointNameDialog.setContentView(R.layout.waypoint_name_dialog);
				ViewGroup titleBackground = (ViewGroup)waypointNameDialog.findViewById(R.id.accuracy_title);
				titleBackground.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
				Button saveButton = (Button)waypointNameDialog.findViewById(R.id.save_waypoint_name_button);
				saveButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						String waypointTempName = ((TextView)waypointNameDialog.findViewById(R.id.waypoint_name)).getText().toString();
						// Remove apostrophes, quotation marks, etc. from waypointTempName.
						waypointTempName = waypointTempName.replace("'", "").replace("\"", "").replace(",", "");
						// Removing apostrophes and quotation marks keeps the name from ending the
						// quoted literal in the INSERT below. Commas are removed too and
						// parentheses become underscores, so "Lake's (north)" becomes "Lakes
						// _north_".
						waypointTempName = waypointTempName.replace('(', '_').replace(')', '_');
						// A name that is empty after cleaning is not saved; a toast asks for one.
						if (waypointTempName.length() > 0) {
							waypointName = waypointTempName;
							// A name exactly matching an existing one is refused with an alert
							// instead of adding a second row.
							if (waypointExists(waypointName) == false) {
								if (database == null || database.isOpen() == false)
									database = openOrCreateDatabase("waypointDb", SQLiteDatabase.OPEN_READWRITE, null);

								database.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");
								// The row gets the current fix, currentAltitude (-1000 when no GGA
								// altitude has arrived) and the save time in milliseconds since
								// the epoch.
								long timestamp = new Date().getTime();
								database.execSQL("INSERT INTO WAYPOINTS Values('" + waypointTempName + "'," + myLat + "," + myLng + "," + currentAltitude + "," + timestamp + ")"); 

								// Rebuilds the list as reloadWaypoints does, but without inserting
								// the sample row or touching the menu button and list styling.
								Cursor cursor = database.rawQuery("SELECT WaypointName, Latitude, Longitude, ALTITUDE, TIMESTAMP FROM WAYPOINTS ORDER BY WaypointName", null);
								int count = cursor.getCount();
								Waypoints.this.waypointCount = count;
								waypoints = new Waypoint[count];
								waypointNames = new String[count];
								if (cursor.moveToFirst()) {
									for (int i = 0; i < count; i++){
										String waypointName = cursor.getString(cursor.getColumnIndex("WaypointName"));
										double latitude = cursor.getDouble(cursor.getColumnIndex("Latitude"));
										double longitude = cursor.getDouble(cursor.getColumnIndex("Longitude"));
										float altitude = cursor.getFloat(cursor.getColumnIndex("ALTITUDE"));
										long wypTimestamp = cursor.getLong(cursor.getColumnIndex("TIMESTAMP"));

										Waypoint waypoint = new Waypoint(waypointName, latitude, longitude, altitude, wypTimestamp);

										waypoints[i] = waypoint;
										waypointNames[i] = waypoint.getName();

										cursor.moveToNext();
									}
								}

								cursor.close();

								setListAdapter(new WaypointAdapter(Waypoints.this, waypoints, myLat, myLng, unitPreference));
								listReady = true;
								ListView lv = Waypoints.this.getListView();
								Waypoints.this.registerForContextMenu(lv);
								lv.setTextFilterEnabled(true);
								lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									@Override
									public void onItemClick(AdapterView<?> list,View view, int position, long id) {
										view.showContextMenu();
									}
								});
								waypointNameDialog.dismiss();


								// Ask to use camera if there is one.
								if (Camera.getNumberOfCameras() <= 0) {
									return;
								} else {
									// A device with at least one camera is asked whether to
									// photograph the new waypoint; with none, the save ends after
									// the list refresh.
									final AlertDialog.Builder dialog = new AlertDialog.Builder(Waypoints.this);
									dialog.setTitle(R.string.photograph_waypoint);
									dialog.setMessage(R.string.photograph_waypoint);
									String yes = getResources().getString(R.string.yes);
									String no = getResources().getString(R.string.no);
									dialog.setPositiveButton(yes, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialogInterface, int which) {
											Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
											cameraIntent.addFlags(0x3);
											// getPhotoUri sets picturePath as a side effect; null
											// means external storage is not mounted or the photo
											// folder could not be created.
											photoUri = getPhotoUri(1);
											if (photoUri == null) {
												String title = getResources().getString(R.string.cannot_read_sd_card);
												// The yes/no builder is reused to show the storage
												// error, with its positive button replaced by OK.
												dialog.setMessage(title);
												dialog.setTitle(title);
												dialog.setIcon(R.drawable.icon);
												AlertDialog alertDialog = dialog.create();
												alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														dialog.dismiss();
													}
												});
												alertDialog.show();
												
											} else {
												// Every activity that can take the capture intent
												// gets read and write access to the URI, because the
												// camera app writes the image through the
												// FileProvider URI.
												List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(cameraIntent, PackageManager.MATCH_DEFAULT_ONLY);
												for (ResolveInfo resolveInfo : resInfoList) {
													String packageName = resolveInfo.activityInfo.packageName;
													grantUriPermission(packageName, photoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
												}

												// "output" is the key of MediaStore.EXTRA_OUTPUT;
												// request code 100 routes the result to
												// onActivityResult.
												cameraIntent.putExtra("output", photoUri);
												startActivityForResult(cameraIntent, 100);
											}
										}
									});
									dialog.setNegativeButton(no, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										} 
									});
									dialog.create().show();
								}

							} 
							else { // Waypoint exists.
								AlertDialog.Builder alert = new AlertDialog.Builder(Waypoints.this);
								alert.setIcon(R.drawable.icon);
								alert.setTitle(getApplicationContext().getResources().getString(R.string.app_name));
								alert.setMessage(waypointTempName + " " + getApplicationContext().getResources().getString(R.string.trail_exists));
								alert.setCancelable(false);
								alert.setNeutralButton(getApplicationContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();

									}
								});
								alert.create().show();

							}
						}
						else {
							Toast toast = Toast.makeText(Waypoints.this, getString(R.string.enter_waypoint_name), Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
						}
					}
				});
				waypointNameDialog.show();
				// Focus is requested after show so the name field is ready for typing.
				EditText editText = (EditText)waypointNameDialog.findViewById(R.id.waypoint_name);
				editText.requestFocus();
				editText.setSelected(true);
			}
			// Closes cursorX on the path that opened the naming dialog; the earlier exits close it
			// themselves.
			cursorX.close();

			break;

		case R.id.choice_settings:
			startActivity((new Intent(Waypoints.this, UnitsActivity.class)));

			break;

		case R.id.choice_upgrade:
			startActivity((new Intent(Waypoints.this, Upgrade.class)));

			break;

		case R.id.view_all_waypoints:

			// show map of all waypoints.

			String mapPref2 =  mapPreference;
			// Same source rules as the single-waypoint map action, using the all-waypoints
			// viewers.
			Intent intent3;
			MapTileHelper mapTileHelper4 = new MapTileHelper(Waypoints.this);

			// Show a Satellite image on a map using Google Maps API
			if (mapPref2.equals("googlemap")) {
				intent3 = new Intent(Waypoints.this, ViewAllWaypointsII.class);
				startActivity(intent3);
			}
			// Show a map using the OsmDroid API
			else if (mapTileHelper4.isKnownMapSource(mapPref2) || (mapPref2.equals("mbtiles") && mapTileHelper4.hasMbtilesFiles())) {
				intent3 = new Intent(Waypoints.this, OsmdroidViewAllWaypointsII.class);
				startActivity(intent3);
			}
			// Show downloaded maps
			else if (mapPref2.equals("downloadedmaps") && mapTileHelper4.hasDownloadedMaps()) {
				String mapName = preferences.getString("map_name", "");
				File storageDirectory = Waypoints.this.getExternalFilesDir("Maps");
				File map = new File(storageDirectory, mapName);
				if (DownloadedMapCatalog.getMaps().containsValue(mapName) && map.exists()){
					intent3 = new Intent(Waypoints.this, MapsforgeViewAllWaypoints3D.class);
					Bundle extras = new Bundle();
					extras.putString("mapName", mapName);
					extras.putBoolean("autoCenterOn", false);
					intent3.putExtras(extras);
					startActivity(intent3);
				}
				else {
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("map_pref", "googlemap");
					editor.commit();
					intent = new Intent(Waypoints.this, ViewAllWaypointsII.class);
					startActivity(intent);
				}
			}

			else {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("map_pref", "googlemap");
				editor.commit();
				intent = new Intent(Waypoints.this, ViewAllWaypointsII.class);
				startActivity(intent);
			}

			break;

		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Releases what onResume acquired: it closes the database, stops GPS updates and removes the
	 * NMEA listener, through reflection below SDK 24. Any failure during removal is ignored.
	 */
	@Override
	public void onPause() {
		super.onPause();

		if (database != null && database.isOpen())
			database.close();

		locationManager.removeUpdates(this);
		if (Build.VERSION.SDK_INT >= 24) {
			locationManager.removeNmeaListener(nmeaListener);
		}
		else {
			try {
				Class<?>[] getClasses = {GpsStatus.NmeaListener.class};
				Method methodInvoke = LocationManager.class
						.getMethod("removeNmeaListener", getClasses);
				methodInvoke.invoke(locationManager, legacyNmeaListener);
			} catch (Exception e) {/**/}
		}

	}

	@Override
	public void onProviderDisabled(String provider) {}

	@Override
	public void onProviderEnabled(String provider) {}

	/**
	 * Reopens the database, registers GPS updates at most every 2000 ms with no minimum distance,
	 * and adds the NMEA listener. It then reloads the preferences and reads totalDistance, plus a
	 * fallback position while myLat is 999, from the first TOTALDISTANCETABLE row before
	 * rebuilding the list. Exceptions from registration, such as a SecurityException without
	 * location permission, are swallowed, so the list still loads.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (database == null || database.isOpen() == false)
			database = openOrCreateDatabase("waypointDb", SQLiteDatabase.OPEN_READWRITE, null);
		database.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");
		try {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0, this);
			if (Build.VERSION.SDK_INT >= 24) {
				locationManager.addNmeaListener(nmeaListener);
			}
			else {
				try {
					Class<?>[] getClasses = {GpsStatus.NmeaListener.class};
					Method methodInvoke = LocationManager.class
							.getMethod("addNmeaListener", getClasses);
					methodInvoke.invoke(locationManager, legacyNmeaListener);
				} catch (Exception e) {/**/}
			}
		} catch (Exception e) {/**/}
		// Preferences are reread on every resume, so changes made in the settings screen apply
		// when returning here.
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		targetingPreference = preferences.getString("targeting_pref", "pointer");
		mapPreference = preferences.getString("map_pref", "googlemap");
		coordinatePreference = preferences.getString("coordinate_pref", "degrees");
		unitPreference = preferences.getString("unit_pref", "U.S.");

		// Created here so the query below works on a first run; an empty table yields no row and
		// nothing is read.
		database.execSQL("CREATE TABLE IF NOT EXISTS TOTALDISTANCETABLE (TotalDistance REAL, Lat REAL, Lng REAL);");
		Cursor cursor = database.rawQuery("SELECT TotalDistance, Lat, Lng FROM TOTALDISTANCETABLE", null);
		if (cursor.moveToFirst()) {
			totalDistance = cursor.getDouble(cursor.getColumnIndex("TotalDistance"));
			// Only myLat is tested, but both coordinates are copied from the same row.
			if (myLat == 999) {
				myLat = cursor.getDouble(cursor.getColumnIndex("Lat"));
				myLng = cursor.getDouble(cursor.getColumnIndex("Lng"));
			}

		}
		cursor.close();

		// On an empty table, the first call inserts the sample row after taking its count, so its
		// arrays are empty; the second call reads that row back and shows it.
		reloadWaypoints();
		reloadWaypoints();
	}

	/**
	 * Stores the keys that onCreate reads back: waypoint name, position and photo path.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		bundle.putString("waypointName", waypointName);
		bundle.putDouble("rawLat", myLat);
		bundle.putDouble("rawLng", myLng);
		bundle.putString("pathToPictureFile", picturePath);
	}

	/**
	 * Starts the system search with doingMapSearch in the app data and reports the request as
	 * handled.
	 */
	@Override
	public boolean onSearchRequested() {
		Bundle appData = new Bundle();
		appData.putBoolean("doingMapSearch", doingMapSearch);
		startSearch(null, false, appData, false);
		return true;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}

	/**
	 * On screens whose size class is above LARGE, screenLayout is set to LARGE for the duration of
	 * the super call and then restored; smaller screens open the menu unchanged.
	 */
	@Override
	public void openOptionsMenu() {
		Configuration config = getResources().getConfiguration();
		if((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >
		Configuration.SCREENLAYOUT_SIZE_LARGE) {
			int originalScreenLayout = config.screenLayout;
			config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
			super.openOptionsMenu();
			config.screenLayout = originalScreenLayout;
		} else {
			super.openOptionsMenu();
		}
	}

	/**
	 * Notice shown when neither coordinate has a fix yet at save time.
	 */
	private void showWaitForSatelliteDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.app_name);
		alert.setIcon(R.drawable.icon);
		alert.setMessage(R.string.waiting_for_sat_try_again);
		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alert.show();
	}

	// Waypoint Manager

	public void reloadWaypoints() {
		// Re-reads every row in name order into waypoints and waypointNames, then builds a new
		// adapter with the current myLat, myLng and unitPreference. It also wires the menu button,
		// shows or collapses it per hide_menu, styles the list and makes a tap open the context
		// menu.
		if (database == null || database.isOpen() == false)
			database = openOrCreateDatabase("waypointDb", SQLiteDatabase.OPEN_READWRITE, null);
		Cursor cursor = database.rawQuery("SELECT WaypointName, Latitude, Longitude, ALTITUDE, TIMESTAMP FROM WAYPOINTS ORDER BY WaypointName", null);
		int count = cursor.getCount();
		waypoints = new Waypoint[count];
		waypointNames = new String[count];

		// The sample row is added after count was taken, so it shows from the next call; its
		// timestamp 0 hides the date and its altitude 1216 is displayed.
		if (count == 0) {
			database.execSQL("INSERT INTO WAYPOINTS Values('White Sands New Mexico',32.778949,-106.17325,1216, 0)");
		}

		if (cursor.moveToFirst()) {
			for (int i = 0; i < count; i++){

				String waypointName = cursor.getString(cursor.getColumnIndex("WaypointName"));
				double latitude = cursor.getDouble(cursor.getColumnIndex("Latitude"));
				double longitude = cursor.getDouble(cursor.getColumnIndex("Longitude"));
				float altitude = cursor.getFloat(cursor.getColumnIndex("ALTITUDE"));
				long timestamp = cursor.getLong(cursor.getColumnIndex("TIMESTAMP"));

				Waypoint waypoint = new Waypoint(waypointName, latitude, longitude, altitude, timestamp);

				waypoints[i] = waypoint;
				waypointNames[i] = waypoint.getName();

				cursor.moveToNext();
			}
		}

		cursor.close();
		
		// Set up menu toggle button
		TextView menuButton = (TextView) findViewById(R.id.menu_button); 
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Waypoints.this.openOptionsMenu();
			}
		});
		
		// Hide or display toggle button
		boolean noToggleButton = preferences.getBoolean("hide_menu", false);
		// With hide_menu true, the button and both dividers become invisible with zero height so
		// they take no space; false restores wrap height and 1 dp dividers.
		if (noToggleButton == true) {
			menuButton.setVisibility(View.INVISIBLE);
			menuButton.getLayoutParams().height = 0;
			View textDividerView = (View) findViewById(R.id.text_divider_bottom);
			textDividerView.setVisibility(View.INVISIBLE);
			textDividerView.getLayoutParams().height = 0;
			textDividerView = (View) findViewById(R.id.text_divider);
			textDividerView.setVisibility(View.INVISIBLE);
			textDividerView.getLayoutParams().height = 0;
			
		}
		else {
			menuButton.setVisibility(View.VISIBLE);
			menuButton.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			View textDividerView = (View) findViewById(R.id.text_divider_bottom);
			textDividerView.setVisibility(View.VISIBLE);
			textDividerView.getLayoutParams().height = DisplayUtils.dpToPx(1, this);
			textDividerView = (View) findViewById(R.id.text_divider);
			textDividerView.setVisibility(View.VISIBLE);
			textDividerView.getLayoutParams().height = DisplayUtils.dpToPx(1, this);
		}

		ListView lv =  getListView();
		registerForContextMenu(lv);

		if (listReady == false)
			listReady = true;

		// A new adapter on each call captures the position and unit values current at that moment.
		setListAdapter(new WaypointAdapter(Waypoints.this, waypoints, myLat, myLng, unitPreference));
		lv.setTextFilterEnabled(true);

		lv.setBackgroundColor(0xff000000);
		lv.setCacheColorHint(0);
		lv.setDivider(getResources().getDrawable(R.drawable.gutter_divider));
		lv.setDividerHeight(DisplayUtils.dpToPx(12, this));

		// A plain tap opens the same context menu as a long press.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> list,View view, int position, long id) {
				view.showContextMenu();
			}
		});
	}

	/**
	 * Picks the unit from the units string and leaves the numeric conversion to DisplayUtils:
	 * "U.S." gives miles, "S.I." gives km, and any other string gives nautical miles. The adapter
	 * passes the truncated result of GeoMath.distanceMeters.
	 */
	public static String formatDistance(int ft, String units) {
		String formattedDistance;
		if (units.equals("U.S.")) {
			formattedDistance = DisplayUtils.toMiles(ft) + " miles";
		}
		else if (units.equals("S.I.")) {
			formattedDistance = DisplayUtils.toKilometers(ft) + " km";
		}
		else {
			formattedDistance = DisplayUtils.toNauticalMiles(ft) + " nautical mi";
		}
		return formattedDistance;
	}

	/**
	 * Checks for an exact WaypointName match with a bound parameter, creating the table first if
	 * it is missing; returns true when at least one row matches.
	 */
	public boolean waypointExists(String name) {
		boolean saved = false;
		if (database == null || database.isOpen() == false)
			database = openOrCreateDatabase("waypointDb", SQLiteDatabase.OPEN_READWRITE, null);

		database.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");
		Cursor cursor = database.rawQuery("SELECT WaypointName, Latitude, Longitude FROM WAYPOINTS WHERE WaypointName = ?", new String[]{String.valueOf(name)});
		if (cursor.getCount() > 0)
			saved = true;
		cursor.close();

		return saved;
	}


	/**
	 * Returns IMG_<waypointName>.png in the public
	 * Pictures/Polaris_Navigation/Waypoints/Waypoint_Photos folder, creating the folder if needed,
	 * and stores its absolute path in picturePath; a waypoint named "Camp" maps to IMG_Camp.png.
	 * It returns null when external storage is not mounted, the folder can't be created, or
	 * photoType is not 1.
	 */
	private File getPhotoFile(int photoType) {

		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			File externalDir = new File(Environment.getExternalStoragePublicDirectory("Pictures/Polaris_Navigation/Waypoints/"), "Waypoint_Photos");
			if (!externalDir.exists()) {
				if (!externalDir.mkdirs()) {
					Log.d("Waypoint_Photos", "failed to create directory");
					return null;
				}
			}

			if (photoType == 1) { 
				File pictureFile = new File(externalDir.getPath() + File.separator + "IMG_" + waypointName + ".png");
				picturePath = pictureFile.getAbsolutePath();
				return pictureFile;
			}
		}

		return null;
	}

	/**
	 * Returns true when the package manager knows the package; NameNotFoundException means it is
	 * not installed.
	 */
	public static boolean isPackageInstalled(String packagename, Context context) {
		PackageManager pm = context.getPackageManager();
		try {
			pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Formats a point according to coordinatePreference; spread puts latitude and longitude on
	 * labelled lines, otherwise they share one comma-separated line. Decimal degrees round to six
	 * places: 32.7789494 becomes round(32778949.4)/1000000 = 32.778949. UTM, MGRS and OSGR fall
	 * back to the one-line decimal form when conversion fails, and an unknown preference gives an
	 * empty string.
	 */
	public String formatCoordinates(double latitude, double longitude, boolean spread) {
		String formatted = "";
		if (coordinatePreference.equals("degrees")) {
			if (spread)
				formatted = this.getString(R.string.latitude_label) + " " + (double) Math.round(latitude * 1000000) / 1000000 + "\u00B0" + "\n" + this.getString(R.string.longitude_label) + " " + (double) Math.round(longitude * 1000000) / 1000000 + "\u00B0" + "\n(WGS84)";
			else
				formatted = (double) Math.round(latitude * 1000000) / 1000000 + "\u00B0, " + (double) Math.round(longitude * 1000000) / 1000000 + "\u00B0" + " (WGS84)";
		}
		else if (coordinatePreference.equals("degmin")) {
			if (spread)
				formatted = this.getString(R.string.latitude_label) + " " + Location.convert(latitude, Location.FORMAT_MINUTES) + "\n" + this.getString(R.string.longitude_label) + " " + Location.convert(longitude, Location.FORMAT_MINUTES) + "\n(WGS84)";
			else
				formatted = Location.convert(latitude, Location.FORMAT_MINUTES) + ", " + Location.convert(longitude, Location.FORMAT_MINUTES) + " (WGS84)";
		}
		else if (coordinatePreference.equals("degminsec")) {

			if (spread)
				formatted = this.getString(R.string.latitude_label) + " " + Location.convert(latitude, Location.FORMAT_SECONDS) + "\n" + this.getString(R.string.longitude_label) + " " + Location.convert(longitude, Location.FORMAT_SECONDS) + "\n(WGS84)";
			else
				formatted = Location.convert(latitude, Location.FORMAT_SECONDS) + ", " + Location.convert(longitude, Location.FORMAT_SECONDS) + " (WGS84)";
		}
		else if (coordinatePreference.equals("utm")) {
			try {
				Angle latitudeDegrees = Angle.fromDegrees(latitude);
				Angle longitudeDegrees = Angle.fromDegrees(longitude);
				// The UTM zone is taken from the MGRS conversion of the same point.
				formatted = UtmCoord.fromLatLon(MgrsCoord.fromLatLon(latitudeDegrees, longitudeDegrees).zone, latitudeDegrees, longitudeDegrees, false).toString() + " (UTM)";
			}
			catch (Exception e) {
				formatted = (double) Math.round(latitude * 1000000) / 1000000 + "\u00B0, " + (double) Math.round(longitude * 1000000) / 1000000 + "\u00B0" + " (WGS84)";
			}
		}
		else if (coordinatePreference.equals("mgrs")) {
			try {
				Angle lat = Angle.fromDegrees(latitude);
				Angle lon = Angle.fromDegrees(longitude);
				// Line breaks are removed from the MGRS text so it fits on one line.
				formatted = MgrsCoord.fromLatLon(lat, lon).toString().replace("\n", "") + " (MGRS)";
			}
			catch (Exception e) {
				formatted = (double) Math.round(latitude * 1000000) / 1000000 + "\u00B0, " + (double) Math.round(longitude * 1000000) / 1000000 + "\u00B0" + " (WGS84)";
			}
		}
		else if (coordinatePreference.equals("osgr")) {
			OsGridReference osgr = null;
			boolean converted = false;
			try {
				LatLonPoint latLonPoint = LatLonPoint.fromWgs84(latitude, longitude);
				// convertDatum is applied before the grid conversion; an IllegalArgumentException
				// leaves converted false and selects the fallback.
				latLonPoint.convertDatum();
				osgr = latLonPoint.toOsGridReference();
				converted = true;
			}
			catch (IllegalArgumentException e) {/**/}
			if (converted && osgr != null) {
				String easting = String.valueOf((int) (double) Math.round(osgr.getEasting()));
				String northing = String.valueOf((int) (double) Math.round(osgr.getNorthing()));
				String osgref = osgr.format(OsGridReference.Precision.EIGHT_DIGITS);
				// Northing comes before easting, both rounded to whole units, and the eight-digit
				// grid reference follows on a second line.
				formatted = northing + ", " + easting + " (OSGR)";
				formatted += "\n" + osgref + " (OSGR)";
			}
			else {
				formatted = (double) Math.round(latitude * 1000000) / 1000000 + "\u00B0, " + (double) Math.round(longitude * 1000000) / 1000000 + "\u00B0" + " (WGS84)";
			}
		}
		return formatted;	
	}


	/**
	 * Wraps getPhotoFile's file in a FileProvider content URI under the app's authority; returns
	 * null when no file was prepared.
	 */
	private Uri getPhotoUri(int photoType) {
		File photoFile;
		Uri photoUri = null;
		photoFile = getPhotoFile(photoType);
		if (photoFile != null) 
			photoUri = FileProvider.getUriForFile(Waypoints.this, "com.torlenex.android.polarisnavigation.fileprovider", photoFile);
		return photoUri;
	}
	/**
	 * Opens the Google StreetView application in Google Maps for the given location.
	 * @param lat - The coordinate latitude
	 * @param lng - The coordinate longitude.
	 */
	private void openStreetView(double lat, double lng) {
		// Make sure Internet is up.
		if (!isNetworkAvailable()) {
			showInternetRequiredDialog();
			return;
		}
		
		// Make sure Google Maps is installed.
		if (isPackageInstalled("com.google.android.apps.maps", this)){
			// Start map.
			Uri gmmIntentUri = Uri.parse("google.streetview:cbll=" + lat + "," + lng);
			// The google.streetview scheme with cbll=lat,lng opens Street View at that point, and
			// setPackage limits the intent to the Maps app.
			Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
			mapIntent.setPackage("com.google.android.apps.maps");
			startActivity(mapIntent);
		}
		else {
			// Ask to install Google Maps.
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setMessage(R.string.google_maps_is_not_installed);
			alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Open Google Maps download page
					dialog.dismiss();
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.maps"));
					startActivity(intent);
				}
			});
			alert.show();
			return;
			
		}
	}

	/**
	 * Returns true only when an active network exists and reports connected; missing network info
	 * counts as offline.
	 */
	public boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager 
		= (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * Notice used by the actions that need a network.
	 */
	private void showInternetRequiredDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.app_name);
		alert.setMessage(R.string.internet_connection_required);
		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alert.show();
	}

	/**
	 * Method to show dialog giving the opportunity to download and install Google Maps.
	 */
	public void showGoogleMapsNotInstalledDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(Waypoints.this);
		alert.setIcon(R.drawable.icon);
		alert.setTitle(getResources().getString(R.string.google_maps_is_not_installed));
		alert.setMessage(getResources().getString(R.string.instruct_to_install_google_maps));
		alert.setPositiveButton(
				getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Go to market app for download
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.maps"));
						startActivity(intent);
					}
				});
		alert.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {   
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		alert.create().show();
	}


	//*******************************************************
	//			Wikipedia nearby
	//*******************************************************
	private static class InAppWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView wView, String url) {
			// Loads each requested link in the same WebView and returns false, so navigation stays
			// inside the dialog.
			wView.loadUrl(url);
			return false;
		}
	}

	/**
	 * After checking the network, shows Wikipedia's nearby-articles page for a point in a
	 * non-cancelable dialog with an embedded WebView. The back key steps back through the page
	 * history but not past the starting URL, and the close button dismisses the dialog.
	 */
	public void showWikipediaNearby(final double lat, final double lng) {
		// Make sure Internet is up.
		if (!isNetworkAvailable()) {
			showInternetRequiredDialog();
			return;
		}

		final Dialog wikiDialog = new Dialog(this, R.style.ThemeDialogCustom);

		wikiDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		wikiDialog.setContentView(R.layout.wiki_dialog);
		wikiDialog.setCancelable(false);

		// The coordinates go in the URL fragment, e.g. ...#/coord/32.77,-106.17.
		final String wikiUrl = "https://en.m.wikipedia.org/wiki/Special:Nearby#/coord/" + lat + "," + lng;
		// Web view in which the wikipedia page will be shown
		final WebView webView = (WebView) wikiDialog.findViewById(R.id.web_view);
		webView.setWebViewClient(new InAppWebViewClient());

		// Add a close routine to the close button.
		View close = wikiDialog.findViewById(R.id.button);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				wikiDialog.dismiss();
			}
		});

		// Capture the back button and use it to go back in the webview.
		webView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((keyCode ==  KeyEvent.KEYCODE_BACK)) {
					if (webView != null && event.getAction() == KeyEvent.ACTION_DOWN) {
						if (webView.canGoBack()) {
							// Don't go back from home page.
							String url = webView.getUrl();
							// At the start page the back press is still consumed and does nothing;
							// with no history it returns false, and the dialog is not cancelable
							// either.
							if (!url.equals(wikiUrl)) {
								webView.goBack();
							}
							return true;
						}	    	            
					}	
				}
				return false;
			}
		});

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true); // Enable javascript for the webview
		webSettings.setUseWideViewPort(true); // Use a wide viewport.
		webSettings.setLoadWithOverviewMode(true); // Load the page as overview.

		wikiDialog.show();

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Adjust size of dialog.
		final Window window = wikiDialog.getWindow();
		final WindowManager.LayoutParams lp = window.getAttributes();

		// Sized after show to 94% of the screen width and 84% of its height; a 1080 x 1920 pixel
		// screen gives 1015 x 1612.
		lp.width = (int) ((double) metrics.widthPixels * .94);
		lp.height = (int) ((double) metrics.heightPixels * .84);

		window.setAttributes(lp);
		webView.loadUrl(wikiUrl);
	}

	/**
	 * Renders each Waypoint row: name, coordinates in the activity's current format, distance from
	 * the captured position, altitude, save time, and a side bar whose colour alternates. The
	 * position and units are fixed at construction, so reloadWaypoints makes a new adapter to
	 * change them.
	 */
	private static class WaypointAdapter extends ArrayAdapter<Waypoint> {
		private Waypoint[] waypoints;
		/**
		 * A weak reference, so the adapter does not keep a destroyed activity alive; getView
		 * returns null once the activity is gone.
		 */
		private WeakReference<Waypoints> activityRef;
		private double myLat;
		private double myLng;
		private String unitPreference;
		private DateFormat dateFormat;
		

		/**
		 * The pair passed as waypointLat and waypointLng is the current position, stored as myLat
		 * and myLng and used as the origin for distances.
		 */
		WaypointAdapter(Waypoints activity, Waypoint[] waypoints, double waypointLat, double waypointLng, String unitPref) {
			super(activity, R.layout.waypoint_manager_list, R.id.rowlayout, waypoints);
			this.waypoints = waypoints;
			this.activityRef = new WeakReference<Waypoints>(activity);
			this.myLat = waypointLat;
			this.myLng = waypointLng;
			this.unitPreference = unitPref;
			this.dateFormat = DateFormat.getDateTimeInstance();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Waypoints activity = activityRef.get();
			if (activity == null) {
				return null;
			}

			View row = convertView;

			// Check if an existing view is being reused, otherwise inflate the view
			if (row == null) {
				LayoutInflater inflater = LayoutInflater.from(getContext());
				row = inflater.inflate(R.layout.waypoint_manager_list, null);
			}

			// Initialize the views
			TextView coordinateText = (TextView)row.findViewById(R.id.target_coordinates);
			TextView caption = (TextView)row.findViewById(R.id.rowlayout);
			Waypoint waypoint = waypoints[position];

			// Populate with waypoint name
			String name = waypoint.getName();
			caption.setText(name);

			// Populate with coordinates
			double latitude = waypoint.getLatitude();
			double longitude = waypoint.getLongitude();
			// Formatting calls back into the activity, so rows follow the coordinate format
			// current at bind time even without a new adapter.
			coordinateText.setText(activity.formatCoordinates(latitude, longitude, false));
			
			// Display distance if known.
			TextView distanceText = (TextView)row.findViewById(R.id.distance_report);
			// With either coordinate at 999, the distance text is left untouched.
			if (myLat != 999 && myLng != 999) {
				int feet = (int)GeoMath.distanceMeters(myLat, myLng, latitude, longitude);
				String distanceReport = formatDistance(feet, unitPreference);
				distanceText.setText(distanceReport);
			}
			
			// Fill in altitude information
			TextView altitudeReport = (TextView)row.findViewById(R.id.altitude_report);
			ImageView altitudeIndicator = (ImageView)row.findViewById(R.id.altitude_indicator);
			View distanceSpacer = (View)row.findViewById(R.id.distance_spacer);
			float altitude = waypoint.getAltitude();
			// -1000 marks no altitude and hides the altitude icon, text and spacer.
			if (altitude == -1000) {
				altitudeIndicator.setVisibility(View.GONE);
				altitudeReport.setVisibility(View.GONE);
				distanceSpacer.setVisibility(View.GONE);
			}
			else {
				String altitudeString = "";
				altitudeIndicator.setVisibility(View.VISIBLE);
				altitudeReport.setVisibility(View.VISIBLE);
				distanceSpacer.setVisibility(View.VISIBLE);
				// "S.I." shows rounded metres; any other unit, nautical included, shows feet from
				// DisplayUtils.toFeet.
				if (unitPreference.equals("S.I.")) {
					altitudeString = Math.round(altitude) + " m";
				}
				else {
					altitudeString = DisplayUtils.toFeet(altitude) + " ft";
				}
				altitudeReport.setText(altitudeString);
			}
			
			// Show timestamp if known.
			
			TextView dateReport = (TextView)row.findViewById(R.id.date_report);
			ImageView clockIndicator = (ImageView)row.findViewById(R.id.clock_icon);
			long timestamp = waypoint.getTimestamp();
			// A timestamp of 0 or less (such as the sample row) hides the date and clock icon;
			// every other value is formatted as a date.
			if (timestamp > 0 ) {
				dateReport.setVisibility(View.VISIBLE);
				clockIndicator.setVisibility(View.VISIBLE);
				Date date = new Date(timestamp);
				dateReport.setText(dateFormat.format(date));
			}
			else {
				dateReport.setVisibility(View.GONE);
				clockIndicator.setVisibility(View.GONE);
			}
			
			View vertical_bar = (View) row.findViewById(R.id.vertical_bar);
			// Even positions get one bar colour and odd positions the other.
			if (position % 2 == 0) {
				vertical_bar.setBackgroundColor(0xffac0000);
			}
			else {
				vertical_bar.setBackgroundColor(0xffffffff);
			}
			return row;
		}
	}


	//==================================================================
	//					Altitude Calculating Thread
	//==================================================================
	private static class ElevationTask extends AsyncTask<String, Void, Double> {
		/**
		 * Background elevation lookup for one waypoint, started from the calculate-altitude menu
		 * item. doInBackground calls fetchElevation with the first service's URL, and
		 * onPostExecute shows the result in the dialog and, for a waypoint with no stored
		 * altitude, saves it. The dialog and the activity are held weakly so a closed screen is
		 * not kept alive.
		 */
		private WeakReference<Dialog> dialogRef;
		private double lat;
		private double lng;
		private float storedAltitude;
		private String waypointName;
		WeakReference<Waypoints> activityRef;


		public ElevationTask(Dialog dialog, double lat, double lng, float storedAltitude, String wypnName, Waypoints activity) {
			this.dialogRef = new WeakReference<Dialog>(dialog); // The dialog used to show altitude while thread is working.
			this.lat = lat; // The latitude for which to find the altitude
			this.lng = lng; // the longitude for which to find the altitude
			this.storedAltitude = storedAltitude; // The altitude value already stored in waypoint database
			this.waypointName = wypnName;
			this.activityRef = new WeakReference<Waypoints>(activity);
		}


		@Override
		protected Double doInBackground(String... params) {
			// params[0] is the first service's URL; the later services' URLs are built from lat
			// and lng.
			String requestURL = params[0];

			// Task 1 - Request altitude from nationalmap.gov.

			final Double response = fetchElevation(requestURL);
			return response;
		}

		@Override
		protected void onCancelled(Double result){

		}

		/**
		 * Method to handle ASync task result.
		 */
		@Override
		protected void onPostExecute(Double result) {
			// Results above -13000 are shown, while fetchElevation's failure markers -20000 and
			// -1000000 fall below and show as not available. For "U.S." the metres are converted:
			// 1216 m × 3.2808399 = 3989.5, shown as 3990 ft.
			Waypoints activity = activityRef.get();
			if (activity == null) {
				return;
			}

			Dialog dialog = dialogRef.get();
			if (dialog != null && dialog.isShowing()) {
				TextView altitudeView = (TextView) dialog.findViewById(R.id.altitudeValue);
				String altitudeText = activity.getString(R.string.altitude);

				final ProgressBar progessBar = (ProgressBar) dialog.findViewById(R.id.progress_circle);
				if (result > -13000) {
					int altitude = (int) (activity.unitPreference.equals("U.S.") ? Math.round(result * 3.2808399) : Math.round(result));
					String units = (activity.unitPreference.equals("U.S.") ? " ft" : " m");
					altitudeText += (" = " + altitude + units);
					altitudeView.setText(altitudeText);
					progessBar.setVisibility(View.INVISIBLE);
					ImageView checkMark = (ImageView) dialog.findViewById(R.id.check_mark);
					checkMark.setVisibility(View.VISIBLE);
					// The value is written only when the stored altitude is -1000, so an existing
					// altitude is not overwritten; the update matches by name, and reloadWaypoints
					// redraws the list.
					if (storedAltitude == -1000) {
						if (activity.database == null || !activity.database.isOpen()) {
							activity.database = activity.openOrCreateDatabase("waypointDb", Activity.MODE_PRIVATE, null);
						}
						activity.database.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");
						ContentValues cv = new ContentValues();
						cv.put("ALTITUDE", result);
						activity.database.update("WAYPOINTS", cv, "WaypointName =?", new String[]{waypointName});
						activity.reloadWaypoints();
					} 
				}
				else {
					altitudeText += (" = " + activity.getString(R.string.altitude_profile_not_available));
					altitudeView.setText(altitudeText);
					progessBar.setVisibility(View.INVISIBLE);
				}
			}
		}

		/**
		 * Tries up to four services in order and returns the first usable altitude in metres, or a
		 * marker below -13000. The next service runs when elevationUnavailable is set, when the
		 * last response code was not 200, or while altitude is still a marker. responseCode starts
		 * at 404 so a request that never connects counts as failed; the first check uses <= -20000
		 * and the later ones < -2000.
		 */
		final Double fetchElevation(final String requestURL) {

			boolean elevationUnavailable = false;
			int responseCode = 404;

			//  Try to find altitude at nationalmap.gov
			URL url = null;
			InputStream stream = null;
			try {
				url  =  new URL(requestURL);
			} catch (MalformedURLException e) {
				elevationUnavailable = true;
			}

			// -20000 is the failure marker until a service returns a value.
			double altitude = -20000;
			HttpsURLConnection connection = null;
			try {
				
				// A malformed URL leaves url null; the resulting exception is caught and treated
				// like a failed connection.
				connection = (HttpsURLConnection) url.openConnection();
				connection.setReadTimeout(2000); // milliseconds
				connection.setConnectTimeout(2000); // milliseconds
				// Each HTTPS request here uses PinnedHostnameVerifier and the default SSL socket
				// factory.
				connection.setHostnameVerifier(new PinnedHostnameVerifier());
				connection.setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
				connection.connect();
				responseCode = connection.getResponseCode();
				stream = connection.getInputStream();
			} catch (Exception e) {
				stream = null;
			}

			if (stream != null) {
				try {
					StringBuffer inBuffer = new StringBuffer();
					for (int ch = stream.read(); ch != -1; ch = stream.read())
						inBuffer.append((char) ch);
					if (inBuffer.indexOf("<Elevation>") != -1) {
						// The value is cut between the tags, skipping the 11 characters of
						// "<Elevation>"; "<Elevation>1216.3</Elevation>" gives 1216.3.
						String elevationString = inBuffer.substring(inBuffer.indexOf("<Elevation>") + 11, inBuffer.indexOf("</Elevation>"));
						altitude = Double.parseDouble(elevationString);
					}
					else {
						altitude = -20000;
						elevationUnavailable = true;
					}
				} catch (Exception e) {
					elevationUnavailable = true;
					altitude = -20000;
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
					try {
						if (stream != null) {
							stream.close();
						}
					} catch (Exception e2) {
						elevationUnavailable = true;
					}
				}
			} 
			else {
				elevationUnavailable = true;
				altitude = -20000;
				if (connection != null) {
					connection.disconnect();
				}
			}				
			if (elevationUnavailable || responseCode != 200 || altitude <= -20000) {
				// Try to get elevation info from Google elevation API
				String googleUrl = googleElevationUrl + "?locations=" + lat + "," + lng + "&key=YOUR_GOOGLE_MAPS_API_KEY";
				try {
					url  =  new URL(googleUrl);
				} catch (MalformedURLException e) {
					elevationUnavailable = true;
				}

				HttpsURLConnection googleConnection = null;
				InputStream inputStream = null;
				try {
					googleConnection = (HttpsURLConnection) url.openConnection();
					googleConnection.setReadTimeout(2000); // milliseconds
					googleConnection.setConnectTimeout(2000); // milliseconds
					googleConnection.setHostnameVerifier(new PinnedHostnameVerifier());
					googleConnection.setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
					googleConnection.connect();

					responseCode = googleConnection.getResponseCode();
					
					inputStream = googleConnection.getInputStream();

				} catch (Exception e) {
					elevationUnavailable = true;
					inputStream = null;
				}

				if (inputStream != null) {

					try {
						StringBuffer inBuffer = new StringBuffer();
						for (int ch = inputStream.read(); ch != -1; ch = inputStream.read())
							inBuffer.append((char) ch);

						// The same 11-character skip applies to the lowercase tag; a reply without
						// the tag leaves altitude and the failure flag unchanged.
						if (inBuffer.indexOf("<elevation>") != -1) {
							String elevationString = inBuffer.substring(inBuffer.indexOf("<elevation>") + 11, inBuffer.indexOf("</elevation>"));
							altitude = Double.parseDouble(elevationString);
							// The flag is cleared on success so the checks below can pass.
							elevationUnavailable = false;
						}
					} catch (Exception e) {
						elevationUnavailable = true;
					} finally {
						try {
							if (googleConnection != null) {
								googleConnection.disconnect();
							}
							if (inputStream != null) {
								inputStream.close();
							}
						} catch (IOException e) {
							elevationUnavailable = true;
						}
					}
				}
				else if (googleConnection != null) {
					googleConnection.disconnect();
				}
			}
			
			// The test for values below -2000 still catches both markers, so the next service runs
			// after any earlier failure.
			if (elevationUnavailable || responseCode != 200 || altitude < -2000) {
				// Try to get elevation info using datasciencetoolkit
				String dataSciencetoolkitURL = dataScienceToolkitUrl + String.valueOf(lat) + "," + String.valueOf(lng) + "?statistics=elevation";
				try {
					url  =  new URL(dataSciencetoolkitURL);
				} catch (MalformedURLException e) {
					elevationUnavailable = true;
				}

				HttpURLConnection dsConnection = null;
				InputStream inputStream = null;
				try {
					// Opened as a plain HttpURLConnection so the http URL works; no hostname
					// verifier is set here.
					dsConnection = (HttpURLConnection) url.openConnection();
					dsConnection.setReadTimeout(2000); // milliseconds
					dsConnection.setConnectTimeout(2000); // milliseconds
					dsConnection.connect();

					responseCode = dsConnection.getResponseCode();
					inputStream = dsConnection.getInputStream();

				} catch (Exception e) {
					elevationUnavailable = true;
					inputStream = null;
				}

				if (inputStream != null) {

					try {
						StringBuffer inBuffer = new StringBuffer();
						for (int ch = inputStream.read(); ch != -1; ch = inputStream.read())
							inBuffer.append((char) ch);

						String inputStreamString = inBuffer.toString();

						// Construct  JSON object
						try {
							// Reads [0].statistics.elevation.value as an Integer; a non-integer
							// value throws ClassCastException, which the generic catch turns into
							// a failure.
							JSONArray jsonArray = new JSONArray(inputStreamString);
							JSONObject jsonObject = (JSONObject) jsonArray.get(0);
							JSONObject statisticsObject = (JSONObject) jsonObject.get("statistics");
							JSONObject elevationObject = (JSONObject) statisticsObject.get("elevation");
							int elevation = (Integer) elevationObject.get("value"); 
							altitude = (double) elevation;
							elevationUnavailable = false;
						} catch (JSONException e) {
							Log.i("JSON_Elv", "Error " + e.getMessage());
							elevationUnavailable = true;
						} catch (Exception e) {
							elevationUnavailable = true;
						}

					} catch (Exception e) {
						elevationUnavailable = true;
					} finally {
						try {
							if (dsConnection != null) {
								dsConnection.disconnect();
							}
							if (inputStream != null) {
								inputStream.close();
							}
						} catch (IOException e) {
							elevationUnavailable = true;
						}
					}
				}
				else if (dsConnection != null) {
					dsConnection.disconnect();
				}
			}
			
			// Last service, entered under the same test as the third.
			if (elevationUnavailable || responseCode != 200 || altitude < -2000) {
				// Use open elevation servers
				String openElevationUrl = openElevationLookupUrl + "?locations=" + String.valueOf(lat) + "," + String.valueOf(lng);
				try {
					url  =  new URL(openElevationUrl);
				} catch (MalformedURLException e) {
					elevationUnavailable = true;
				}

				HttpsURLConnection oeConnection = null;
				InputStream inputStream = null;
				try {
					oeConnection = (HttpsURLConnection) url.openConnection();
					oeConnection.setReadTimeout(2000); // milliseconds
					oeConnection.setConnectTimeout(2000); // milliseconds
					oeConnection.setHostnameVerifier(new PinnedHostnameVerifier());
					oeConnection.setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
					oeConnection.connect();

					responseCode = oeConnection.getResponseCode();
					inputStream = oeConnection.getInputStream();

				} catch (Exception e) {
					elevationUnavailable = true;
					inputStream = null;
				}

				if (inputStream != null) {

					try {
						StringBuffer inBuffer = new StringBuffer();
						for (int ch = inputStream.read(); ch != -1; ch = inputStream.read())
							inBuffer.append((char) ch);

						String responseString = inBuffer.toString();

						// Construct  JSON object
						try {
							JSONObject objRoot = new JSONObject(responseString);
							JSONArray arrayResults = (JSONArray)objRoot.get("results");
							JSONObject objResults = (JSONObject)arrayResults.get(0);
							// results[0].elevation is read as an Integer; a non-integer value
							// throws ClassCastException, which the empty catch swallows, leaving
							// altitude and the flag as they were.
							int elevation = (Integer) objResults.get("elevation"); // returned elevation			
							// An elevation of exactly 0 is treated as unavailable.
							altitude = (double)elevation;
							// -1000000 is below onPostExecute's -13000 threshold, so a 0 from this
							// service shows as not available and is not saved.
							if (altitude == 0)
								altitude = -1000000;
							elevationUnavailable = false;
						} catch (JSONException e) {
							Log.i("JSON_Elv", "Error " + e.getMessage());
							elevationUnavailable = true;
						} catch (Exception e) {/**/}

					} catch (Exception e) {
						elevationUnavailable = true;
					} finally {
						try {
							if (oeConnection != null) {
								oeConnection.disconnect();
							}
							if (inputStream != null) {
								inputStream.close();
							}
						} catch (IOException e) {/**/}
					}
				}
				else if (oeConnection != null) {
					oeConnection.disconnect();
				}
			}
			// The caller judges the value by its thresholds.
			return altitude;
		}
	}


	//===================================NMEA LISTENERS==========================================================
	/**
	 * These two classes read the altitude from GGA sentences in the NMEA data, if available.
	 */

	private static class LegacyNmeaListener implements GpsStatus.NmeaListener {

		/**
		 * Listener used below SDK 24; a weak reference, so the registered listener does not keep a
		 * destroyed activity alive.
		 */
		public WeakReference<Waypoints> activityRef;
		LegacyNmeaListener(Waypoints activity) {
			this.activityRef = new WeakReference<Waypoints>(activity);

		}

		@Override
		public void onNmeaReceived(long timestamp, String data) {
			// For a $GPGGA or $GNGGA sentence, field 9 of the comma split is the altitude above
			// mean sea level. With the sentence id at index 0, "...,E,1,08,0.9,312.5,M,..." gives
			// tokens[9] = "312.5". Fewer than ten fields end the call, and an empty or non-numeric
			// field is ignored, keeping the previous currentAltitude.
			Waypoints activity = activityRef.get();
			if (activity == null) {
				return;
			}

			// Check to see if the data record is a GGA record, containing altitude information
			if (data.contains("$GPGGA") || data.contains("$GNGGA")) {
				String gga = data;
				String[] tokens = gga.split(",");
				if (tokens.length < 10) {
					return;
				}
				// Retrieve altitude info from nmea gga.
				String altitude = tokens[9];

				try {
					activity.currentAltitude = Double.parseDouble(altitude);
					activity.altitudeAvailable = true; // <--- altitude is available
				} catch (NumberFormatException e) {/**/}
			}

		}
	}

	@TargetApi(24)
	private static class Api24NmeaListener implements OnNmeaMessageListener {
		/**
		 * Parses GGA sentences the same way as the legacy listener, for the SDK 24 callback, which
		 * passes the message before the timestamp.
		 */
		public WeakReference<Waypoints> activityRef;

		Api24NmeaListener(Waypoints activity) {
			this.activityRef = new WeakReference<Waypoints>(activity);
		}

		@Override
		public void onNmeaMessage(String message, long timestamp) {
			Waypoints activity = activityRef.get();
			if (activity == null) {
				return;
			}

			// Check to see if the data record is a GGA record, containing altitude information
			if (message.contains("$GPGGA") || message.contains("$GNGGA")) {
				String gga = message;
				String[] tokens = gga.split(",");
				if (tokens.length < 10) {
					return;
				}
				// Retrieve altitude info from nmea gga.
				String altitude = tokens[9];

				try {
					activity.currentAltitude = Double.parseDouble(altitude);
					activity.altitudeAvailable = true; // <--- altitude is available
				} catch (NumberFormatException e) {/**/}
			}
		}
	}

	

}
