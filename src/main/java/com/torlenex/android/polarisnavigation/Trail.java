/*
 * Shows a stored trail on a Google map and tracks the device's GPS position over it. onCreate
 * reads the trail and table names from the launching intent, centers the map on the table's first
 * waypoint and installs an overlay that re-queries the same SQLite table on every non-shadow draw
 * and strokes a red line through its rows in order. Between onResume and onPause a location
 * listener receives GPS fixes, moves a flashing marker to each fix and rotates a heading arrow
 * while the device is moving. The activity and its overlay share one database handle, which
 * onDestroy closes.
 */
package com.torlenex.android.polarisnavigation;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.List;

public class Trail extends MapActivity {

	/**
	 * Opened in onCreate and closed in onDestroy; the overlay reopens it if it finds it closed.
	 */
	private SQLiteDatabase waypointDb;

	
	private String trailName;
	private Projection projection;
	private List<Overlay> mapOverlays;
	private MapView mapView;
	private String tableName;
	private ImageView bearingArrow;
	private RotateAnimation rotate;

	/**
	 * Static, so every Trail instance shares it; it holds the marker view last added by
	 * addAnimationToMap so that the next fix can remove it.
	 */
	private static ImageView flashingPosition;

	private LocationManager locManager;
	private LocationCallBack locCallBack;
	private double latitude = 999;
    private double longitude = 999;
	
	private ViewGroup bearingArrowContainer;

	private float heading = (float) 0.0;
	/**
	 * The angle the arrow was last rotated to, used as the start angle of the next rotation.
	 */
	private float lastHeading = (float) 0.0;
	private GeoPoint currentPosition = null;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.map_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			case (R.id.map_view):
				mapView.setSatellite(false);
				mapView.setStreetView(true);
				break;
				
			case (R.id.satellite_view):
				mapView.setSatellite(true);
				mapView.setStreetView(false);
				break;
				
			// Hands the same trail and table names to the OpenStreetMap-based screen, then
			// finishes this one so it is not left behind the new screen.
			case (R.id.openstreetmap):
				intent = new Intent(this, OsmdroidTrail.class);
				intent.putExtra("trailName", trailName);
				intent.putExtra("tableName", tableName);
				startActivity(intent);
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	
	
    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trail);
		trailName = getIntent().getExtras().getString("trailName");
		tableName = getIntent().getExtras().getString("tableName");
		TextView txt = (TextView) findViewById(R.id.trail_message);
		txt.setText(trailName);

		mapView = (MapView)findViewById(R.id.mapView);

		  // Grab the layout and add the zoom controls to it
	   LinearLayout zoomLayout = (LinearLayout)findViewById(R.id.zoom2);
	   View zoomView = mapView.getZoomControls();

	   zoomLayout.addView(zoomView,
	   new LinearLayout.LayoutParams(
	   LinearLayout.LayoutParams.WRAP_CONTENT,
	   LinearLayout.LayoutParams.WRAP_CONTENT));
	   mapView.displayZoomControls(true);
		mapOverlays = mapView.getOverlays();
		mapView.setSatellite(true);
		
		waypointDb = this.openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
		
		double Lat = 0;
		double Lng = 0;
		// Creating the table if it is absent lets a new trail open without a query error.
		waypointDb.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (Name TEXT, Lat REAL, Lng REAL);");
		Cursor c = waypointDb.rawQuery("SELECT Name, Lat, Lng FROM " + tableName, null);
		int size = c.getCount();
		if (size > 0) {
			c.moveToFirst();
			// Only the first row is read, and its columns are read as integers and passed to
			// GeoPoint, which takes microdegrees; with no rows Lat and Lng stay 0.
			Lat = c.getInt(c.getColumnIndex("Lat"));
			Lng = c.getInt(c.getColumnIndex("Lng"));
		}
		c.close();
		
		GeoPoint center = new GeoPoint((int) Lat, (int) Lng);
		MapController controller = mapView.getController();
		controller.setCenter(center);
		controller.setZoom(18);
		
		// Kept for the overlay, which uses it to turn waypoints into screen pixels.
		projection = mapView.getProjection();
		
		MyOverlay myOl  = new MyOverlay(); 
		mapOverlays.add(myOl);
		
		// Set during creation, so the caller receives this result code whenever the activity
		// finishes.
		setResult(2);
		
		bearingArrow = (ImageView) findViewById(R.id.bearing_arrow);
		bearingArrowContainer = (ViewGroup) findViewById(R.id.bearing_arrow_container);	
		
		locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		locCallBack = new LocationCallBack();		
		
	} // end onCreate method



	@Override
	public void onResume() {
		super.onResume();
		TextView menuButton = (TextView) findViewById(R.id.menu_button);
		menuButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openOptionsMenu();
				((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(40);
			}
		});
		
		// GPS fixes arrive at most every 3000 ms with no minimum distance; onPause removes the
		// listener, so fixes only arrive while the activity is in the foreground.
		locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 0, locCallBack); // try once every 3 seconds
	}



	@Override
	public void onPause() {
		super.onPause();
		locManager.removeUpdates(locCallBack);
	} // end onPause


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the static marker only when it was created with this activity as its context, so
        // a newer instance's marker stays and the static field no longer refers to this activity.
        if (flashingPosition != null && flashingPosition.getContext() == this) {
			flashingPosition = null;
		}
        if (waypointDb != null) {
			if (waypointDb.isOpen()) {
				waypointDb.close();
			}
		}

    } // end onDestroy



	/**
	 * Draws the trail as a red, 8-pixel, round-capped line, rebuilt from the database on each draw
	 * so that newly stored waypoints show up.
	 */
	class MyOverlay extends Overlay {
        Paint aPaint;
        Cursor c;
        Path path;
        
        
        public MyOverlay() {
        	aPaint = new Paint();
        	path = new Path();
        	aPaint.setDither(true);
            aPaint.setColor(0xFFFF0000);
            aPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            
            aPaint.setStrokeJoin(Paint.Join.ROUND);
            aPaint.setStrokeCap(Paint.Cap.ROUND);
            aPaint.setStrokeWidth(8);
        }

		@Override
		public void draw(Canvas canvas, MapView mapv, boolean shadow) {
			// The shadow pass is skipped so the line is drawn once per frame, and rewind clears
			// the previous frame's segments.
			if (path != null) {
				if (!shadow) {
					path.rewind();
					// Reopens the shared handle if it was closed, so drawing does not fail on a
					// closed database.
					if (!waypointDb.isOpen()) {
						waypointDb = Trail.this.openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
					}
					
					waypointDb.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (Name TEXT, Lat REAL, Lng REAL);");
					c = waypointDb.rawQuery("SELECT Name, Lat, Lng FROM " + tableName, null);
					int size = c.getCount();

					if (size > 0) {
						c.moveToFirst();
						// Walks the rows in query order and pairs each row with the one before it:
						// rows A, B, C add the segments A-B and B-C, each as its own moveTo and
						// lineTo. A single row adds no segment, so nothing visible is drawn.
						GeoPoint gP2 = new GeoPoint(c.getInt(c.getColumnIndex("Lat")), c.getInt(c.getColumnIndex("Lng")));
						while (c.moveToNext()) {
							GeoPoint gP1 = new GeoPoint(gP2.getLatitudeE6(), gP2.getLongitudeE6());
							gP2 = new GeoPoint(c.getInt(c.getColumnIndex("Lat")), c.getInt(c.getColumnIndex("Lng")));
								Point p1 = new Point();
								Point p2 = new Point();
								projection.toPixels(gP1, p1);
								projection.toPixels(gP2, p2);
								path.moveTo(p1.x, p1.y);
								path.lineTo(p2.x, p2.y);
							
						}
						canvas.drawPath(path, aPaint);
					}
					c.close();
				}
			}
		}
		
		
		
	} // end class MyOverlay
	
	
	/**
	 * Receives GPS fixes between onResume and onPause, and updates the marker and arrow on each
	 * fix.
	 */
	public class LocationCallBack implements LocationListener {



		@Override
		public void onLocationChanged(Location location) {
			latitude = location.getLatitude(); // returns latitude in degrees
			longitude = location.getLongitude(); // returns longitude in degrees
			// Converts degrees to the microdegree integers GeoPoint expects; for example, 51.5
			// becomes 51500000.
			int latitudeE6 = (int) Math.round(latitude * 1E6);
			int longitudeE6 = (int) Math.round(longitude * 1E6);
			currentPosition = new GeoPoint(latitudeE6, longitudeE6);
			
			float speed = location.getSpeed();
			heading = location.getBearing();


			
			// Below 0.12 metres per second the arrow container is hidden, so a bearing is shown
			// only while the device is moving.
			if (speed < (float) .12) {
				bearingArrowContainer.setVisibility(View.GONE);
			} else {
				bearingArrowContainer.setVisibility(View.VISIBLE);
				

				// Rotates about the arrow's center from the last shown heading to the new one over
				// 2.2 seconds. Fill-after keeps the final angle, and saving heading as lastHeading
				// makes the next rotation start where this one ends.
				rotate = new RotateAnimation(lastHeading, heading, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
			    rotate.setDuration(2200);
			    rotate.setFillAfter(true);
			    rotate.setFillBefore(true);
			    bearingArrow.setAnimation(rotate);
			    lastHeading = heading;
			} // end if
			

			// Removing the previous marker before adding a new one keeps a single marker on the
			// map.
			if (flashingPosition != null) {
				mapView.removeView(flashingPosition);
			}

			Trail.addAnimationToMap(mapView, R.drawable.flashing_location, currentPosition);
		} // end onLocationChanged method

		@Override
		public void onProviderDisabled(String provider) {
			
		}

		@Override
		public void onProviderEnabled(String provider) {
		
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			
		}
		
	} // end LocationCallBack nested class
	
	/**
	 * Builds an ImageView for the given resource, adds it to the map centered on the geo point and
	 * records it in flashingPosition. The resource must be an AnimationDrawable, or the cast in
	 * run fails.
	 */
	public static void addAnimationToMap(MapView map,
			final int animationResourceId, GeoPoint geoPoint) {

		// create an ImageView as a container for the AnimationDrawable
		final ImageView view = new ImageView(map.getContext());

		// set the animation as the image
		view.setImageResource(animationResourceId);
		
		/* start the animation after the view is attached to the window,
		 * this view must be attached to window before start animation
		 * that's why we cann't start animation in onCreate or here 
		 */
		view.post(new Runnable() {
            public void run() {
                // Start the animation (looped playback by default).
            	AnimationDrawable animationDrawable = (AnimationDrawable) view.getDrawable();
            	animationDrawable.start();
            }
        });
		
		// add the view to the map
		flashingPosition = view;
		map.addView(view);

		// center the view on the geo point
		MapView.LayoutParams lp = new MapView.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, geoPoint,
				MapView.LayoutParams.CENTER);
		// CENTER alignment places the view's center on the geo point, and the map keeps it there
		// as it pans or zooms.
		view.setLayoutParams(lp);
	}
	
}
