/*
 * Shows every saved waypoint as a marker on a Google map. onCreate builds the map screen and opens
 * the private "waypointDb" SQLite database, creating the WAYPOINTS table if it is absent. It turns
 * each row into a GeoPoint and adds it to one MyItemizedOverlay, which replaces whatever overlays
 * the map already had. The options menu switches between street and satellite imagery, or hands
 * over to OsmdroidViewAllWaypoints and closes this screen. Tapping a marker shows its name and
 * coordinates in a toast, using labels loaded in onCreate.
 */
package com.torlenex.android.polarisnavigation;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

public class ViewAllWaypoints extends MapActivity {
	private Drawable gpsMarker;
	private TextView reportTitle;
	private String latitudeLabel;
	private String longitudeLabel;

	private MapView mapView;
	private MapController controller;
	private SQLiteDatabase waypointDb;
	private List<Overlay> mapOverlays;
	private MyItemizedOverlay itemizedOverlay;

	// Display map options menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.map_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Map and satellite set the two view flags in opposite directions so only one imagery mode
		// is on. The OpenStreetMap option starts the other viewer and finishes this one so the two
		// screens do not stack. Every case then returns the superclass result.
		switch (item.getItemId()) {
		case R.id.map_view:
			mapView.setSatellite(false);
			mapView.setStreetView(true);
			break;
		case R.id.satellite_view:
			mapView.setSatellite(true);
			mapView.setStreetView(false);
			break;
		case R.id.openstreetmap:
			Intent googleMapIntent = new Intent(this,
					OsmdroidViewAllWaypoints.class);
			startActivity(googleMapIntent);
			finish();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The result code is set first, so a caller receives it however this activity ends.
		setResult(2);

		setContentView(R.layout.map_no_touch_events);

		// Get string resources
		reportTitle = (TextView) findViewById(R.id.map_message);
		String allWaypoints = getResources().getString(R.string.all_waypoints);
		reportTitle.setText(allWaypoints);
        latitudeLabel = this.getResources().getString(
				R.string.latitude_label);
		longitudeLabel = this.getResources().getString(
				R.string.longitude_label);

		// Setup the UI
		mapView = (MapView) findViewById(R.id.mapView);
		mapView.setSatellite(true);
		mapView.setTraffic(true);
		LinearLayout zoomLayout = (LinearLayout) findViewById(R.id.zoom);
		// The map's built-in zoom controls are placed in the zoom layout, while the custom zoom
		// images and the save-waypoint button of the shared layout are hidden because this screen
		// only displays waypoints.
		View zoomView = mapView.getZoomControls();
		zoomLayout.addView(zoomView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		mapView.displayZoomControls(true);
		ImageView zoomIn = (ImageView) findViewById(R.id.zoomIn);
		zoomIn.setVisibility(View.INVISIBLE);
		ImageView zoomOut = (ImageView) findViewById(R.id.zoomOut);
		zoomOut.setVisibility(View.INVISIBLE);
		View button = findViewById(R.id.save_waypoint_from_map);
		button.setVisibility(View.INVISIBLE);
		
		controller = mapView.getController();
		controller.setZoom(13);

		// Draw map marker
		gpsMarker = this.getApplicationContext().getResources()
				.getDrawable(R.drawable.gps_marker);
		itemizedOverlay = new MyItemizedOverlay(gpsMarker); // This is where the
															// image is bound.
		mapOverlays = mapView.getOverlays();
		// clear all standard overlays
		mapOverlays.removeAll(mapOverlays);

		// Data structures for the waypoints
		waypointDb = this.openOrCreateDatabase("waypointDb", MODE_PRIVATE,
				null);
		// creates waypoint database if one doesn't already exist
		waypointDb
				.execSQL("CREATE TABLE IF NOT EXISTS "
						+ "WAYPOINTS"
						+ " (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT)");
		String sqlQuery = "SELECT WaypointName, Latitude, Longitude FROM "
				+ "WAYPOINTS";
		Cursor c = waypointDb.rawQuery(sqlQuery, null);
		int index = 0;
		// An empty table skips the loop, leaving the overlay without items and the map at its
		// default center.
		if (c.moveToFirst()) {
			c.moveToFirst();
			do {
				// The array is sized to the row count, and index rises once per row, so it always
				// stays below that count.
				OverlayItem[] markerItem = new OverlayItem[c.getCount()];
				double latitude = c.getDouble(c
						.getColumnIndex("Latitude"));
				double longitude = c.getDouble(c
						.getColumnIndex("Longitude"));
				String name = c.getString(c
						.getColumnIndex("WaypointName"));
				// Degrees are scaled to rounded microdegrees, e.g. latitude 51.5074 becomes
				// 51507400.
				GeoPoint geo = new GeoPoint((int) Math.round(latitude * 1E6),
						(int) Math.round(longitude * 1E6));
				markerItem[index] = new OverlayItem(geo, name, name);
				itemizedOverlay.addOverlay(markerItem[index]);
				// The map centers on each waypoint in turn, so it ends up
				// centered on the last one processed.
				controller.setCenter(geo);
				index++;
			} while (c.moveToNext());
		}
		// The cursor and database are closed right after reading, so waypoints saved later appear
		// only when this activity is created again.
		c.close();
		waypointDb.close();

		// The overlay is attached only after every item has been added.
		mapOverlays.add(itemizedOverlay);

		
	}

	@Override
	public void onResume() {
		super.onResume();
		// The menu button opens the options menu with a short vibration
		TextView menuButton = (TextView) findViewById(R.id.menu_button);
		// The listener is set again on each resume, replacing the previous one; the 40 ms
		// vibration gives tap feedback.
		menuButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openOptionsMenu();
				Vibrator vibrator = (Vibrator) getSystemService("vibrator");
				vibrator.vibrate(40);
			}
		});
	}

	/**
	 * MapActivity requires this; no route is drawn here.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	/**
	 * Items live in myOverlays, and each change calls populate(), which makes ItemizedOverlay
	 * rebuild its list through size() and createItem(i), so those two must stay consistent.
	 */
	public class MyItemizedOverlay extends ItemizedOverlay<OverlayItem> {

		// target is unused; it only gives this constructor a distinct signature
		public MyItemizedOverlay(Drawable defaultMarker, String target) {
			// boundCenter anchors the marker image at its middle rather than its bottom.
			super(ItemizedOverlay.boundCenter(defaultMarker));
			populate();
		}

		private ArrayList<OverlayItem> myOverlays = new ArrayList<OverlayItem>();

		public MyItemizedOverlay(Drawable defaultMarker) {

			// Bottom-center alignment for the marker.
			super(ItemizedOverlay.boundCenterBottom(defaultMarker));
			populate();
		}

		public void addOverlay(OverlayItem overlay) {
			myOverlays.add(overlay);
			populate();
		}

		@Override
		protected OverlayItem createItem(int i) {
			return myOverlays.get(i);
		}

		/**
		 * Removing shifts the indices of all later items down by one.
		 */
		public void removeItem(int i) {
			myOverlays.remove(i);
			populate();
		}

		@Override
		protected boolean onTap(int i) {
			// Microdegrees are converted back to degrees, e.g. 51507400 gives 51.5074, shown under
			// the title with the latitude and longitude labels.
			GeoPoint gpoint = myOverlays.get(i).getPoint();
			double lat = gpoint.getLatitudeE6() / 1E6;
			double lon = gpoint.getLongitudeE6() / 1E6;
			OverlayItem item = myOverlays.get(i);
			Toast.makeText(ViewAllWaypoints.this,
					item.getTitle() + "\n" + latitudeLabel + " " + lat + "°\n"
							+ longitudeLabel + " " + lon + "°",
					Toast.LENGTH_LONG).show();
			return true;
		}

		public int size() {
			return myOverlays.size();
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			// Draw the markers without their shadows.
			if (!shadow) {
				super.draw(canvas, mapView, false);
			}
		}
	}
}
