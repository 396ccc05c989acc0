package com.torlenex.android.polarisnavigation;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.SensorEventListener;
import android.location.GpsStatus;
import android.location.LocationListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.f_2;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The map callbacks implemented here can arrive before or after onMapReady, so the handlers below
 * check googleMap, mapView and the marker fields for null before using them.
 */
public class TrailII extends AppCompatActivity implements SensorEventListener, LocationListener, OnMapReadyCallback,
        GoogleMap.b_2, GoogleMap.g_2, GoogleMap.f_2,
        FontSizeDialog.OnArrowVisibilityListener, FontSizeDialog.OnLayoutRefreshListener,
        TrailOverlayCallbacks, f_2, GoogleMap.h {
	   
	private TextView distanceText;
	private Polyline trailPolyline;
	private Handler handler;
	public String lastTrailName;
	private String waypointName = "";
	private boolean mapReady = false;
	public boolean hasAltitude = true;
	/**
	 * 999 lies outside the valid latitude range of -90 to 90, so it can never match a real fix.
	 */
	private double lastLat = 999;
	public boolean autoCenter = true;
	public Float[] headings = new Float[2];
	private GoogleMap googleMap;
	public float smoothingFactor = 0.09f;
	private LatLng centerLatLng;
	private Marker startMarker;
	private Marker endMarker;
	private LatLng defaultCenter;
	private LatLng lastCenter;
	public double lastDistance = 999;
	private ArrayList<LatLng> routePoints;
	private boolean animating = false;
	public LatLng lastPoint = null;
	public LatLng highestPoint;
	public LatLng lowestPoint;
	public CopyOnWriteArrayList<Integer> altitudes;
	private MapView mapView;
	private CompassArrowView compassArrowView;
	private TextView infoText;
	private int compassSizePx;
	private long lastUpdateTime2 = 0;
	private ArrayList<Marker> markers2;
	private MarkersTask callback;
	private SharedPreferences preferences;
	private ArrayList<String> addedTrails;
	public CopyOnWriteArrayList<LatLng> trailPoints;
	private TrailLoadTask loadPointsTask;
	public SQLiteDatabase database;
	private Bundle savedState;
	private String photoPath;
	private int selectedIndex = -1;
	private int unitIndex = 0;
	private ArrayList<Polyline> markers;
	/**
	 * -9999 means "no elevation pending"; the info window shows the value only when it differs
	 * from this and then resets it.
	 */
	private int currentElevation = -9999;
	private String coordinateFormat = "degrees";
	private int pointCount;
	private BitmapDescriptor dotIcon;
	private TrailLoadTask2 altitudeTask;
	public double altitudeOffset = 0;
	public int selectedIndex2;
	private Projection projection;
	private float zoomLevel = 13.0f;



	/**
	 * Removes the current markers and cancels any running MarkersTask before starting a new one,
	 * so two tasks never add markers at the same time.
	 */
	public void reloadMarkers() {
		if (markers2 != null && markers2.size() > 0) {
			for (Marker marker: markers2) {
				marker.e();
			}
			markers2.clear();
		}
		if (callback != null) {
			callback.cancel(true);
		}

		callback =  new MarkersTask(this);
		callback.execute();
		findViewById(R.id.map_layers_button).setTag("showing");
	}

	public void hideInfoWindow() {
		if (mapView != null && compassArrowView != null) {
			mapView.removeView(compassArrowView);
		}
	}

	public void showMeasureDialog() {

		if(googleMap == null) return;

		 distanceText.setVisibility(View.VISIBLE);
		 
		 // The second measure point is placed 100 dp right of the camera target on screen and
		 // projected back to a LatLng, so the starting distance shrinks as the map zooms in.
		 Projection proj = googleMap.b();



		int p100 = DisplayUtils.dpToPx(100.0f, this);

		LatLng latLng = googleMap.a().a;

		Point point = proj.a(latLng);

		Point point2 = new Point(point.x + p100, point.y);

		final LatLng point2LatLng = proj.a(point2);

		 
		 final GoogleMap map = googleMap;
		 PolylineOptions options = new PolylineOptions();
	     options.a(Color.RED);
	     options = options.a(latLng, point2LatLng);
	     options = options.a((float) (DisplayUtils.dpToPx(3.0f, this)));
		 trailPolyline = map.a(options);

		 double distance = GeoUtils.distanceBetween(latLng.a, latLng.b, point2LatLng.a, point2LatLng.b);
		 
		 final GoogleMap map1 = googleMap;
		 MarkerOptions markerOptions = new MarkerOptions();
		 markerOptions.a(latLng);
		 markerOptions.a(true);
		 startMarker = map1.a(markerOptions);
		 
		 
		 final GoogleMap map2 = googleMap;
		 MarkerOptions markerOptions2 = new MarkerOptions();
		 markerOptions2.a(point2LatLng);
		 markerOptions2.a(true);
		 endMarker = map2.a(markerOptions2);
		 
		 String distanceString;
		 // unitIndex 0 gives km and 1 gives miles; any other value falls through to nautical
		 // miles.
		 if (unitIndex == 0) {
			distanceString = DisplayUtils.formatKilometers(distance) + " km";
		 }
		 else if (unitIndex == 1) {
			 distanceString = DisplayUtils.formatMiles(distance) + " mi";
		 }
		 else {
			 distanceString = DisplayUtils.formatNauticalMiles(distance) + " M";
		 }
		 distanceText.setText(distanceString);
		 
		 final Dialog dialog = new Dialog(this, android.R.style.Theme_Dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		dialog.setContentView(R.layout.measure_dialog_layout);
		// Tapping anywhere on the dialog's root view dismisses it.
		View view=((ViewGroup)dialog.getWindow().getDecorView()).getChildAt(0);
		  view.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	dialog.dismiss();
		        }
		    });

		    dialog.show();
		
	}

	public void zoomIn() {
		if(googleMap == null) return;
		googleMap.a(CameraUpdateFactory.a());

	}

	public void zoomOut() {
		if(googleMap == null) return;
		googleMap.a(CameraUpdateFactory.b());
	}


	/**
	 * The margins center the arrow on centerLatLng; with compassSizePx 64 the view is shifted 32
	 * px up and 32 px left. The view is added only while it has no parent, so repeated calls just
	 * move it.
	 */
	public void positionInfoWindow() {
		if (googleMap == null || mapView == null || centerLatLng == null || compassArrowView == null) return;
		Point location = projection.a(centerLatLng);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.topMargin = location.y - compassSizePx / 2;
		params.leftMargin = location.x - compassSizePx / 2;
		compassArrowView.setLayoutParams(params);
		if (compassArrowView.getParent() == null) {
			mapView.addView(compassArrowView);
		}
	}

	@Override
	public void c(Marker marker) {
		marker.d();
		
	}

	@Override
	public boolean b(Marker marker) {
		// The click is always consumed
		String markerName = marker.b();
		if (markerName != null && markerName.equals("is_trail_point")) {
			LatLng position = marker.a();
			formatCoordinatesOf(position);
		    return true;
		}

		marker.f();
	    return true; 
		
		
	}
	

	/**
	 * The table is created first so the query cannot fail on a fresh database. The match is on the
	 * exact name.
	 */
	public boolean hasWaypoint(String nameOfWaypoint){
	boolean gotit = false;

		if (database == null || !database.isOpen()) {
			database = openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
		}

	String query = "SELECT WaypointName, Latitude, Longitude FROM WAYPOINTS WHERE WaypointName = ?";
	String CREATE_WAYPOINT_TABLE = "CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)";
	database.execSQL(CREATE_WAYPOINT_TABLE);

		Cursor cursor1 = database.rawQuery(query, new String[]{String.valueOf(nameOfWaypoint)});

	if (cursor1.getCount()>0){
		gotit = true;
	}

	cursor1.close();
	return gotit;
	}

	/**
	 * Returns -1 when fewer than two points are loaded. The strict "<" keeps the first of equally
	 * close points.
	 */
	public int findNearestTrailIndex(LatLng touchLatLng) {
		if (trailPoints == null || trailPoints.size() < 2) return -1;
		int index = 0;
		int nearestIndex = -1;
		double shortestDistance = Double.MAX_VALUE;
		
		for (LatLng pos : trailPoints) {
			double distance = GeoUtils.distanceBetween(pos.a, pos.b, touchLatLng.a, touchLatLng.b);
			if (distance < shortestDistance) {
				shortestDistance = distance;
				nearestIndex = index;
			}
			index++;
		}
		return nearestIndex;
	}
	
	
	/**
	 * Returns null when external storage is not mounted, the directory cannot be created, or type
	 * is not 1. It also sets photoPath, and the same waypointName always yields the same file
	 * path.
	 */
	private File getPhotoFile(int type) {

		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			String root = "Pictures";
			String waypointsDirectory = root + "/Polaris_Navigation/Waypoints/";
			File mediaStorageDir = new File(
					Environment.getExternalStoragePublicDirectory(waypointsDirectory),
					"Waypoint_Photos");
			// Create the storage directory if it does not exist
			if (!mediaStorageDir.exists()) {
				if (!mediaStorageDir.mkdirs()) {
					Log.d("Waypoint_Photos", "failed to create directory");
					return null;
				}
			}

			if (type == 1) {

				File mediaFile = new File(mediaStorageDir.getPath()
						+ File.separator + "IMG_" + waypointName + ".png");
				photoPath = mediaFile.getAbsolutePath();
				return mediaFile;
			}

		}

		return null;

	}
	
	private Uri getPhotoUri(int type) {

		File file = getPhotoFile(type);
		if (file != null) {
			// This authority must match the FileProvider declared in the manifest, or
			// getUriForFile throws.
			return FileProvider.getUriForFile(this, "com.torlenex.android.polarisnavigation.fileprovider", file);
		} else {
			return null;
		}
	}

	
	@Override
	public void a(final GoogleMap gMap) {
		googleMap = gMap;
		googleMap.a((GoogleMap.b_2) this);
		googleMap.a((GoogleMap.f_2) this);
		googleMap.a((GoogleMap.g_2) this);
		googleMap.a((GoogleMap.h) this);

		// Every camera callback redraws the satellite line so it follows the map.
		googleMap.a(new GoogleMap.d_2() {
			@Override
			public void a() {
				updateSatelliteLine();
			}
		});

		googleMap.a(new GoogleMap.e_2() {
			@Override
			public void a(int reason) {
				updateSatelliteLine();
			}
		});

		googleMap.a(new GoogleMap.c_3() {
			@Override
			public void a() {
				updateSatelliteLine();
			}
		});

		googleMap.a(new GoogleMap.i() {
			@Override
			public void a(Marker marker) {}

			@Override
			public void b(Marker marker) {}

			@Override
			public void c(Marker marker) {
				// Rebuilds the measure line from the two markers' current positions and recomputes
				// the distance text; it does nothing until the measure dialog has created both
				// markers and the line.
				if (gMap == null) return;
				if (trailPolyline == null
						|| startMarker == null
						|| endMarker == null) return;

				trailPolyline.a().clear();
				ArrayList<LatLng> latt = new ArrayList<>();
				latt.add(startMarker.a());
				latt.add(endMarker.a());
				trailPolyline.a(latt);
				double distance = GeoUtils.distanceBetween(
						startMarker.a().a, startMarker.a().b,
						endMarker.a().a, endMarker.a().b);
				String distanceString;
				if (unitIndex == 0) {
					distanceString = DisplayUtils.formatKilometers(distance) + " km";
				} else if (unitIndex == 1) {
					distanceString = DisplayUtils.formatMiles(distance) + " mi";
				} else {
					distanceString = DisplayUtils.formatNauticalMiles(distance) + " M";
				}
				distanceText.setText(distanceString);
			}
		});

		SharedPreferences listlessPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		int mapType = listlessPrefs.getInt("google_map_type", 1);

		// Only map types up to 4 are passed to the map. Type 10 is handled separately below.
		if (mapType <= 4) {
			googleMap.a(mapType);
		}
		
		final UiSettings uiSettings = googleMap.c();
		uiSettings.a(false);
		uiSettings.c(false);
		uiSettings.d(false);
		uiSettings.b(false);


	
		LatLng latPosition = defaultCenter;
		
		if (latPosition != null) {

			// For type 10 a position outside the USA shows a notice. The view then moves to
			// lastCenter, or to a fixed fallback at zoom 4 when there is none.
			if (mapType == 10) {
				boolean inTheUsa = isInUsa(latPosition.a, latPosition.b);
				if (!inTheUsa) {
					latPosition = new LatLng(51.179513,-97.993014);
					if (lastCenter == null) {
						zoomLevel = 4;
					}
					else latPosition = lastCenter;

					android.app.AlertDialog.Builder exitAlert = new android.app.AlertDialog.Builder(this);
					exitAlert.setIcon(R.drawable.icon);
					exitAlert.setTitle(getString(R.string.app_name));
					exitAlert.setMessage(getString(R.string.position_not_on_this_map));
					exitAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichbutton) {
							dialog.dismiss();
						}
					});
					exitAlert.show();
				}
				else latPosition = lastCenter != null ? lastCenter : defaultCenter;
			}
			else latPosition = lastCenter != null ? lastCenter : defaultCenter;
			
			updateSatelliteLine();

			// Latitude 90 is the "nothing saved" value, so a position saved at exactly the pole is
			// treated as absent.
			double latti = listlessPrefs.getFloat("trailII_last_lat", 90.0f);
			double lngi = listlessPrefs.getFloat("trailII_last_lon", 0.0f);
			float zoomi = listlessPrefs.getFloat("trailII_last_zoom", 1.0f);
			if (latti != 90.0) {
				latPosition = new LatLng(latti, lngi);
				zoomLevel = zoomi;
				defaultCenter = latPosition;
				lastCenter = defaultCenter;
			}
			googleMap.b(CameraUpdateFactory.a(latPosition, zoomLevel));
			// The saved camera is used once and then reset, so only the first map-ready after
			// saving restores it. commit() writes synchronously.
			listlessPrefs.edit()
					.putFloat("trailII_last_lat", 90.0f)
					.putFloat("trailII_last_lon", 0.0f)
					.putFloat("trailII_last_zoom", 1.0f)
					.commit();

			// mapReady stays false when defaultCenter is null.
			mapReady = true;
		}

		findViewById(R.id.zoom_in).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				zoomIn();
			}
		});

		findViewById(R.id.zoom_out).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				zoomOut();
			}
		});

		findViewById(R.id.gps_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				centerMap(null);
			}
		});

		dotIcon = BitmapDescriptorFactory.a(createTrailDotBitmap());

		altitudeTask = new TrailLoadTask2(this);
		altitudeTask.execute();

		// savedState is cleared after use so a later map-ready call does not restart these tasks.
		// THREAD_POOL_EXECUTOR lets them run in parallel with the altitude task instead of queuing
		// behind it.
		if (savedState != null) {
			if (savedState.getBoolean("showMarkers", false)) {
				callback =  new MarkersTask(this);
				callback.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}

			addedTrails = savedState.getStringArrayList("addedTrails");
			if (addedTrails != null && addedTrails.size() > 0) {
				for (String trailName : addedTrails) {
					loadPointsTask =  new TrailLoadTask(this, trailName);
					loadPointsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
			savedState = null;
		}
	}

	@Override
	public void c() {
		if (mapView == null || compassArrowView == null) return;
		updateSatelliteLine();
	}

	@Override
	public void b() {
		if (addedTrails == null) return;

		addedTrails.clear();
		markers.clear();
		markers = null;
		addedTrails = null;
	}

	public boolean isTrailAdded(String trailName) {

		if (addedTrails == null || addedTrails.size() == 0) return false;

		for (String trail: addedTrails) {
			if (trailName.equals(trail)) return true;
		}
		return false;
	}

	/**
	 * Exponential smoothing. With output 10, input 20 and factor 0.09 the result is 10 + 0.09 × 10
	 * = 10.9. On the first call (output null) the input array itself is returned, so later calls
	 * update it in place.
	 */
	protected float[] lowPassFilter( float[] input, float[] output ) {
		if ( output == null ) return input;

		for ( int i=0; i<input.length; i++ ) {
			output[i] +=  smoothingFactor * (input[i] - output[i]);
		}
		return output;
	}


	@Override
	public View a(Marker marker) {
		 String markerName = marker.b();
		 if (markerName == null || markerName.length() == 0) return null;

		 if (!markerName.startsWith("is_trail_point")) {
			 markerName = markerName.replace("5y9rtzs", "\n");

			 ViewGroup v = (ViewGroup) getLayoutInflater()
						.inflate(R.layout.info_window_layout_google_trail, null);
					TextView title = (TextView) v.findViewById(R.id.title);
					TextView coordinates = (TextView) v.findViewById(R.id.coordinates);
					TextView distance = (TextView) v.findViewById(R.id.my_address);
					title.setText(marker.c());
					coordinates.setText(markerName);
					distance.setVisibility(View.GONE);
					return v;
		 } else {
			 // A trail bubble needs at least two points and a selected index.
			 if (trailPoints == null || trailPoints.size() < 2
					 || selectedIndex == -1) return null;

			 ViewGroup v = (ViewGroup) getLayoutInflater()
					 .inflate(R.layout.trail_bubble_google_map, null);
			 final LatLng position = marker.a();
			 double[] distances = distancesAroundPoint(selectedIndex);
			 String distanceStart = formatDistance(distances[0]);
			 String distanceEnd = formatDistance(distances[1]);
			 TextView start = (TextView) v.findViewById(R.id.distance_from_start);
			 start.setText(distanceStart);
			 TextView end = (TextView) v.findViewById(R.id.distance_from_end);
			 end.setText(distanceEnd);
			 String coordinates = formatCoordinates(position.a, position.b);
			 TextView coordinatesView = (TextView) v.findViewById(R.id.trail_point);
			 coordinatesView.setText(coordinates);
			 if (hasAltitude) {
				 if (altitudes != null && altitudes.size() > 1) {
					 TextView elevation = (TextView) v.findViewById(R.id.trail_point_altitude);
					 elevation.setVisibility(View.VISIBLE);
					 int alti = altitudes.get(selectedIndex);
					 elevation.setText(formatAltitude(alti));
					 // Mark the trail's highest or lowest point
					 TextView alertMessage = (TextView) v.findViewById(R.id.max_altitude);
					 LatLng latLng = trailPoints.get(selectedIndex);
					 // Highest and lowest are compared by reference, so they must be the same
					 // LatLng instances held in trailPoints.
					 if (latLng == highestPoint) {
						 alertMessage.setVisibility(View.VISIBLE);
					 } else if (latLng == lowestPoint) {
						 alertMessage.setVisibility(View.VISIBLE);
						 alertMessage.setTextColor(Color.RED);
						 alertMessage.setText(getString(R.string.min_altitude));
					 }
				 }
				 currentElevation = -9999;
			 } else if (currentElevation != -9999) {
				 TextView elevation = (TextView) v.findViewById(R.id.trail_point_altitude);
				 elevation.setVisibility(View.VISIBLE);
				 int alti = currentElevation;
				 elevation.setText(formatAltitude(alti));
				 currentElevation = -9999;
			 }
			 return v;
		 }

	}
	
	// Takes the altitude from GGA sentences
	private static class LegacyNmeaListener implements GpsStatus.NmeaListener {
		private WeakReference<TrailII> activityRef;

		public LegacyNmeaListener(TrailII activity) {
			this.activityRef = new WeakReference<>(activity);
		}


		@Override
		public void onNmeaReceived(long timestamp, String nmea) {
			TrailII activity = activityRef.get();
			if (activity == null) return;
			// In a GGA sentence field 9 is the altitude above mean sea level. Shorter sentences
			// are skipped, and an unparsable value leaves the previous altitude in place.
			if (nmea.contains("$GPGGA") || nmea.contains("$GNGGA")) {
				String[] parts = nmea.split(",");
				if (parts.length < 10) return;
				String altitudeStr = parts[9];
				try {
					activity.altitude2 = Double.parseDouble(altitudeStr);
				} catch (NumberFormatException ignored) {
				}

			}
		}
	}

}
