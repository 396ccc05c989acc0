/*
 * Shows a target location as a blip on a square radar screen and sweeps a rotating line over it,
 * flashing the blip and optionally playing a sonar sound when the sweep passes it. Each GPS fix
 * computes the distance and bearing to the target, updates the readout text and places the marker
 * at a scaled radius and angle; the sweep animation's callbacks then compare the sweep angle with
 * the marker's angle. The activity also accumulates distance travelled and elapsed time, restoring
 * both from the waypointDb SQLite database in onResume and writing them back in onPause or when
 * the battery drops below 10%. The sweep only starts after GpsFixListener sees a first fix, and
 * onPause tears down the listeners, the database and the timer that onResume builds again.
 */
package com.torlenex.android.polarisnavigation;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class Radar extends Activity {
	private MediaPlayer sonarPlayer;
	private String targetingPref, targetName, unitPref, lastUnitPref, soundPref, activeTableName, recordingName;
	private ElapsedTimer elapsedTimer;
	private ImageView markerView;
	private int markerHeight, markerWidth, horizontalOffset, seconds, minutes, hours;
	private RadarSurfaceView radarSurface;
	private Drawable markerDrawable;
	private DisplayMetrics displayMetrics;
	private TextView targetDistanceView, distanceReadout;
	private LocationListener locationListener;
	private LocationManager locationManager;
	private GpsFixListener fixListener;
	private RotateAnimation sweepAnimation;
	private AlphaAnimation fadeAnimation;
	private RelativeLayout.LayoutParams markerLayoutParams;
	private double pixelRadius, pixelsPerMeter, targetLatitude, targetLongitude, currentLatitude, currentLongitude;
	private RelativeLayout frameLayout;
	private Point markerPosition, blipPosition;
	private MarkerFadeThread fadeThread;
	Animation.AnimationListener rotationListener;
	public boolean gpsFixed = false;
	private boolean soundEnabled = true;
	/**
	 * rotationAngle is the sweep's angle in degrees, clockwise from the top of the radar; it steps
	 * by 4 on each animation end. bearing is the direction to the target and heading the device's
	 * direction of travel.
	 */
	private float heading = 0, rotationAngle, bearing, maxRange = 0, radarHeight;
	public float screenWidth, radarWidth, density;
	private boolean rangeInitialized = false;
	public boolean paused = false;
	/**
	 * -999 means no position has been computed yet, so no case in onAnimationStart matches and no
	 * blip comparison runs until computePosition sets 1 to 4.
	 */
	private int quadrant = -999;
	double blipSlope = 0.0, sweepSlope = 0.0, sweepDegrees = 0.0, blipAngle = 0.0, sweepAngle = 0.0;
	private SQLiteDatabase database;
	private int updateCount = 0;
	/**
	 * 999.0 works as "no position yet" because a real latitude or longitude never reaches it; the
	 * distance checks in onPause and onLocationChanged test for it before measuring a segment.
	 */
	private double distance = 0, previousLatitude = 999.0, previousLongitude = 999.0, lastLatitude = 999.0, lastLongitude = 999.0, segmentDistance = 0.0, totalDistance = 0.0;
	private boolean recording = false, suppressWrite = true;  // suppressWrite is never cleared, so track points are not written here.

	/**
	 * Builds the static parts of the screen: a square radar sized to the screen width, the marker
	 * image centred on it, the sonar player, the target coordinates from the intent extras, and
	 * the distance table. Animation, location updates and colours are set up in onResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String lang = prefs.getString("language_pref", "system");
		LanguageConfigurator langConfig = new LanguageConfigurator(this);
		langConfig.applyLanguage(lang);
		setContentView(R.layout.radar);

		radarSurface = (RadarSurfaceView)findViewById(R.id.radarsurfaceview);

		// Find out how many pixels wide the screen is, and how many pixels dense.
		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		Intent incomingIntent = getIntent();
		Bundle incomingBundle = incomingIntent.getExtras();
		targetName = incomingBundle.getString("name");

		// Get some display dimensions and calculate the radar width and height.
		density = displayMetrics.density;
		screenWidth = displayMetrics.widthPixels;
		Drawable radarBackground = this.getResources().getDrawable(R.drawable.radar_bg);

		// The radar is a square whose side is the screen width less DensityUtil.toPixels(10.0f);
		// for example a 720 px screen with a result of 20 gives a 700 px radar and, below, a
		// horizontalOffset of 10.
		radarHeight = screenWidth - DensityUtil.toPixels(10.0f, this);
		radarWidth = radarHeight;

		radarSurface.backgroundBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.radar_bg);
		radarSurface.backgroundBitmap = scaleBitmap(radarSurface.backgroundBitmap, (int)radarHeight, (int)radarWidth); // scale the radar background to the radar's size

		ImageView radarCircles = (ImageView)findViewById(R.id.radar_circles);
		Bitmap bmp = ((BitmapDrawable)radarCircles.getDrawable()).getBitmap();
		bmp = scaleBitmap(bmp, (int)radarHeight, (int)radarWidth);
		radarCircles.setImageBitmap(bmp);

		markerPosition = new Point();

		frameLayout = (RelativeLayout)findViewById(R.id.frame_layout);
		markerView = new ImageView(this);

		//Set an appropriate icon for the user.
		String imagePref = prefs.getString("radar_image_pref", "house");
		// Maps the stored icon choice to a drawable; onResume repeats this, so a change made in
		// the preferences screen takes effect when the user returns.
		if (imagePref.equals("house")){
			markerDrawable = getResources().getDrawable(R.drawable.house);
		}else if (imagePref.equals("car")){
			markerDrawable = getResources().getDrawable(R.drawable.car2);
		}else if (imagePref.equals("circle")){
			markerDrawable = getResources().getDrawable(R.drawable.circle);
		}else if (imagePref.equals("bug")){
			markerDrawable = getResources().getDrawable(R.drawable.spider);
		}

		
		// Check to see whether or not the user wants the red color scheme.
		String colorPref = prefs.getString("radar_color_pref", "green");
		// onResume replaces whichever filter is set here each time it runs, so this only covers
		// the moment before the first resume.
		if (colorPref.equals("red")){
			PorterDuffColorFilter filter = new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
			markerDrawable.setColorFilter(filter);
		} else {
			markerDrawable.clearColorFilter();
			radarSurface.colorFilter = null;
		}
		//Initiate the layout parameters.
		markerWidth = markerDrawable.getIntrinsicWidth();
		markerHeight = markerDrawable.getIntrinsicHeight();
		markerLayoutParams = new RelativeLayout.LayoutParams(markerWidth, markerHeight);

		//Set these margins to assure that the marker appears at the starting point in the middle of the radar display.
		horizontalOffset = (int) (screenWidth - radarWidth) / 2;
		// Centres the marker: with a 700 px radar, a 48 x 48 icon and offset 10, topMargin is 350
		// - 24 = 326 and leftMargin is 350 - 24 + 10 = 336.
		markerLayoutParams.topMargin = (int)(radarHeight/2) -(int)(markerHeight/2);
		markerLayoutParams.leftMargin = (int)(radarWidth/2) -(int)(markerWidth/2) + horizontalOffset;
		markerView.setLayoutParams(markerLayoutParams);
		markerView.bringToFront();
		markerView.setImageDrawable(markerDrawable);

		// Add that view to the layout maintained by this activity.
		frameLayout.addView(markerView);
		
		// Initialize the sound player
		sonarPlayer = MediaPlayer.create(this, R.raw.sonar);

		//Get the stored latitude and longitude that the user wants to target.
		incomingIntent = getIntent();
		incomingBundle = incomingIntent.getExtras();
		targetLatitude = incomingBundle.getDouble("stored_latitude");
		targetLongitude = incomingBundle.getDouble("stored_longitude");
		distanceReadout = (TextView) this.findViewById(R.id.distance_readout);

		// The same database name is reopened by onPause, onResume and persistState whenever it has
		// been closed.
		database = openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);  //get a database to perform queries on

		// This table is used as one row holding the running total in metres and the last saved
		// position.
		database.execSQL("CREATE TABLE IF NOT EXISTS " + "TOTALDISTANCETABLE" + " (TotalDistance REAL, Lat REAL, Lng REAL);");
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.radar, menu);
		return true;
	}

	/**
	 * The pointer choice is saved to targeting_pref before switching, so onResume of either screen
	 * sees the same mode and does not bounce back here. The upgrade item opens a web address in
	 * whatever app handles ACTION_VIEW.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {

		case R.id.show_prefs_from_navigate:
			Intent coordUnitSetupIntent = new Intent(this, UnitsActivity.class);
			startActivityForResult(coordUnitSetupIntent, 2);
			break;


		case R.id.go_to_pointer:
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			prefs.edit().putString("targeting_pref", "pointer").commit();
			Intent intent = new Intent(this, Navigate.class);
			Bundle bundle = new Bundle();
			bundle.putDouble("lat", targetLatitude);
			bundle.putDouble("lng", targetLongitude);
			bundle.putString("name", targetName);
			intent.putExtras(bundle);
			this.startActivity(intent);
			this.finish();
			break;	

		case R.id.upgrade_from_navigate:
			Intent in2 = new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id=com.torlenex.android.gpswaypointsnavigator"));
			startActivity(in2);
			break;

		default:
			break;

		}
		// Every handled case still falls through to the superclass, which returns its own result.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Stops location and GPS status callbacks and the sweep, adds the final segment to the total,
	 * and saves distance, position and elapsed time. The database is closed here, so anything that
	 * runs after onPause must reopen it first, as persistState does.
	 */
	@Override
	public void onPause() {
		super.onPause();
		locationManager.removeUpdates(locationListener);
		locationManager.removeGpsStatusListener(fixListener);
		gpsFixed = false;
		radarSurface.clearAnimation();
		paused = true;
		
		// Skipped before any fix or while the last position is still the 999.0 sentinel.
		if (updateCount > 0 && lastLatitude != 999.0 && lastLongitude != 999.0){
			// Measures from the last saved fix to the current position; after a fix both hold the
			// same point, so this adds nothing unless they differ.
			segmentDistance = GeoMath.distanceMeters(lastLatitude, lastLongitude, currentLatitude, currentLongitude);
			totalDistance += segmentDistance;
		}

		ContentValues cv = new ContentValues();
		cv.put("TotalDistance", totalDistance);
		cv.put("Lat", currentLatitude);
		cv.put("Lng", currentLongitude);
		if (database == null || !database.isOpen()){
			database = openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
		}
		// An empty where clause updates every row. On an empty table the first row is inserted.
		if (database.update("TOTALDISTANCETABLE", cv, "", null) == 0){
			database.insert("TOTALDISTANCETABLE", null, cv);
		}

		database.execSQL("CREATE TABLE IF NOT EXISTS " + "TIMETABLE" + " (HOURS INTEGER, MINUTES INTEGER, SECONDS INTEGER);");
		Cursor cursor3 = database.rawQuery("SELECT HOURS, MINUTES, SECONDS FROM TIMETABLE", null);
		// Same pattern as the distance table: insert the first row on an empty table, otherwise
		// overwrite every row, so the table holds one row of hours, minutes and seconds.
		if (cursor3.getCount() == 0){
			database.execSQL("INSERT INTO TIMETABLE Values(" + hours + "," + minutes + "," + seconds + ")");
		} else if (cursor3.getCount() != 0){
			cv = new ContentValues();
			cv.put("HOURS", hours);
			cv.put("MINUTES", minutes);
			cv.put("SECONDS", seconds);
			database.update("TIMETABLE", cv, "", null);
		}
		cursor3.close();
		
		// The timer is cancelled after the time is written, so the saved values are the ones
		// counted up to this point; onResume restores them and starts a new timer.
		database.close();
		elapsedTimer.cancel();
	}

	/**
	 * Rebuilds everything onPause tore down: reads the unit, targeting, icon, colour and sound
	 * preferences, restores the saved total, position and time, then sets up the sweep animation,
	 * location updates and the elapsed timer.
	 */
	@Override
	public void onResume() {
		super.onResume();
		paused = false;
		targetDistanceView = (TextView)findViewById(R.id.target_distance);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		unitPref = prefs.getString("unit_pref", "U.S.");
		lastUnitPref = unitPref;
		// Any value other than radar hands the target coordinates and name to Navigate and
		// finishes this activity.
		targetingPref = prefs.getString("targeting_pref", "radar");

		if (!targetingPref.equals("radar")){
			//switch to Navigate activity
			Intent classicIntent = new Intent(this, Navigate.class);
			Bundle dataBundle= new Bundle();
			dataBundle.putDouble("lat", targetLatitude);
			dataBundle.putDouble("lng", targetLongitude);
			dataBundle.putString("name", targetName);
			classicIntent.putExtras(dataBundle);
			startActivity(classicIntent);
			finish();
		}

		final TextView menuButton = (TextView)findViewById(R.id.menu_button);
		menuButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				openOptionsMenu();
			}
		});

		// Make the menu button invisible if the preference is checked.  Also turn off adjacent 
		// divider lines.
		View divider = findViewById(R.id.text_divider_bottom);
		View divider2 = findViewById(R.id.text_divider);
		if (prefs.getBoolean("hide_menu", false)){
			menuButton.setVisibility(View.INVISIBLE);
			divider.setVisibility(View.INVISIBLE);
			divider2.setVisibility(View.INVISIBLE);
		} else {
			menuButton.setVisibility(View.VISIBLE);
			divider.setVisibility(View.VISIBLE);
			divider2.setVisibility(View.VISIBLE);
		}


		// onPause closes the database, so it is reopened here before reading any table.
		if (database == null || !database.isOpen()){
			database = openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
		}

		database.execSQL("CREATE TABLE IF NOT EXISTS " + "TOTALDISTANCETABLE" + " (TotalDistance REAL, Lat REAL, Lng REAL);");
		database.execSQL("CREATE TABLE IF NOT EXISTS " + "TIMETABLE" + " (HOURS INTEGER, MINUTES INTEGER, SECONDS INTEGER);");

		// Loading the saved position into lastLatitude/lastLongitude lets the first fix after
		// resuming add the segment from where the user was when the screen was left.
		Cursor cursor1 = database.rawQuery("SELECT TotalDistance, Lat, Lng FROM TOTALDISTANCETABLE", null);
		if (cursor1.moveToFirst()){
			totalDistance = cursor1.getDouble(cursor1.getColumnIndex("TotalDistance"));
			previousLatitude = cursor1.getDouble(cursor1.getColumnIndex("Lat"));
			previousLongitude = cursor1.getDouble(cursor1.getColumnIndex("Lng"));
			lastLatitude = previousLatitude;
			lastLongitude = previousLongitude;
		}
		cursor1.close();

		database.execSQL("CREATE TABLE IF NOT EXISTS " + "ActiveTable" + " (TableName TEXT, Recording INTEGER);");
		// ActiveTable names a track table and a Recording flag; when recording is on,
		// recordingName is taken from the Name column of that table's first row, and stays unset
		// if the table is empty.
		Cursor cursor2 = database.rawQuery("SELECT TableName, Recording FROM ActiveTable", null);
		if (cursor2.moveToFirst()){
			activeTableName = cursor2.getString(cursor2.getColumnIndex("TableName"));
			if (cursor2.getInt(cursor2.getColumnIndex("Recording")) == 0){
				recording = false;
			} else {
				recording = true;
				cursor2.close();
				cursor2 = database.rawQuery("SELECT Name, Lat, Lng FROM " + activeTableName, null);
				if (cursor2.getCount()>0) {
					cursor2.moveToFirst();
					recordingName = cursor2.getString(cursor2.getColumnIndex("Name"));
				}
			}
		}
		cursor2.close();
		
		// Restores the elapsed time so ElapsedTimer continues counting from the saved value
		// instead of zero.
		Cursor cursor3 = database.rawQuery("SELECT HOURS, MINUTES, SECONDS FROM TIMETABLE", null);
		if (cursor3.moveToFirst()){
			seconds = cursor3.getInt(cursor3.getColumnIndex("SECONDS"));
			minutes = cursor3.getInt(cursor3.getColumnIndex("MINUTES"));
			hours = cursor3.getInt(cursor3.getColumnIndex("HOURS"));
		}
		cursor3.close();

		// Re-initialize the user icon and resize the layout parameters to fit it.
		String imagePref = prefs.getString("radar_image_pref", "house");
		if (imagePref.equals("house")){
			markerDrawable = getResources().getDrawable(R.drawable.house);
		}else if (imagePref.equals("car")){
			markerDrawable = getResources().getDrawable(R.drawable.car2);
		}else if (imagePref.equals("circle")){
			markerDrawable = getResources().getDrawable(R.drawable.circle);
		}else if (imagePref.equals("bug")){
			markerDrawable = getResources().getDrawable(R.drawable.spider);
		}
		//Set the layout parameters.
		markerWidth = markerDrawable.getIntrinsicWidth();
		markerHeight = markerDrawable.getIntrinsicHeight();
		markerLayoutParams = new RelativeLayout.LayoutParams(markerWidth, markerHeight);

		//Set these margins to assure that the marker appears at the starting point in the middle of the radar display.
		horizontalOffset = (int) (screenWidth - radarWidth) / 2;
		markerLayoutParams.topMargin = (int)(radarHeight/2) -(int)(markerHeight/2);
		markerLayoutParams.leftMargin = (int)(radarWidth/2) -(int)(markerWidth/2) + horizontalOffset;
		markerView.setLayoutParams(markerLayoutParams);
		markerView.bringToFront();
		markerView.setImageDrawable(markerDrawable);

		ImageView circles = (ImageView)findViewById(R.id.radar_circles);
		Drawable drawable = circles.getDrawable();
		// One filter tints the marker, the surface drawn by RadarSurfaceView and the range circles
		// alike; any value other than red, yellow or blue falls back to green.
		if (prefs.getString("radar_color_pref", "green").equals("red")){
			PorterDuffColorFilter filter = new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
			markerDrawable.setColorFilter(filter);
			radarSurface.colorFilter = filter;
			drawable.setColorFilter(filter);
		} else if (prefs.getString("radar_color_pref", "green").equals("yellow")){
			PorterDuffColorFilter filter = new PorterDuffColorFilter(Color.YELLOW, PorterDuff.Mode.SRC_ATOP);
			markerDrawable.setColorFilter(filter);
			radarSurface.colorFilter = filter;
			drawable.setColorFilter(filter);
		} else if (prefs.getString("radar_color_pref", "green").equals("blue")){
			PorterDuffColorFilter filter = new PorterDuffColorFilter(Color.CYAN, PorterDuff.Mode.SRC_ATOP);
			markerDrawable.setColorFilter(filter);
			radarSurface.colorFilter = filter;
			drawable.setColorFilter(filter);
		} else {
			PorterDuffColorFilter filter = new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_ATOP);
			markerDrawable.setColorFilter(filter);
			radarSurface.colorFilter = filter;
			drawable.setColorFilter(filter);
		}

		// Initiate the sound preference.
		soundPref = prefs.getString("radar_sound_pref", "on");
		soundEnabled = soundPref.equals("on");
		
		
		//Animate the sweep line for the radar screen.
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		// Each sweep step is a 4-degree rotation about the radar's centre, shifted right by
		// horizontalOffset because the pivot is measured in the surface's coordinates.
		sweepAnimation = new RotateAnimation(rotationAngle, rotationAngle + 4, radarWidth/2 + horizontalOffset, radarHeight/2);
		sweepAnimation.setFillEnabled(true);
		sweepAnimation.setFillAfter(true);
		// The sweep is only started by GpsFixListener on the first fix; onAnimationEnd keeps it
		// turning after that.
		sweepAnimation.setDuration(sweepAnimation.computeDurationHint());
		LinearInterpolator interpolator = new LinearInterpolator();
		sweepAnimation.setInterpolator(interpolator);

		//Create a listener for the animation to keep it moving.
		rotationListener = new Animation.AnimationListener(){

			// Runs at the start of every 4-degree step: it compares the sweep's angle with the
			// blip's angle for the blip's quadrant and, when they are within 2 degrees, fades the
			// marker in and plays the sonar. It then updates the turn message.
			public void onAnimationStart(Animation animation) {
				// Converts the clockwise-from-top sweep angle into the usual
				// counter-clockwise-from-x-axis angle: rotationAngle 30 gives 60, whose tangent is
				// the slope of the sweep line.
				sweepDegrees = 90 - rotationAngle;

				switch(quadrant) {

				//In this case the marker is in quadrant 1, so first find the trajectory of the sweep.
				case 1:
					// Quadrant 1 is the upper right of the radar, which the sweep covers while
					// rotationAngle is 0 to 90.
					sweepSlope = Math.tan((sweepDegrees * Math.PI/180));
					//Find the trajectory of the marker.
					blipSlope = (radarHeight/2 - blipPosition.y - markerHeight - 0) / (blipPosition.x - screenWidth/2 - 0);
					//Compare them, then make the marker blink when they align;
					blipAngle = Math.abs(Math.toDegrees(Math.atan(blipSlope)));
					sweepAngle = Math.abs(Math.toDegrees(Math.atan(sweepSlope)));
					// Only absolute angles are compared, so the rotationAngle range check below is
					// what restricts the match to the sweep's pass through the blip's own
					// quadrant.
					if ((Math.abs(blipAngle - sweepAngle)) < 2.0){
						if (rotationAngle >= 0 && rotationAngle <= 90){
							fadeThread = new MarkerFadeThread();
							fadeThread.run();	
							if (soundEnabled){
								new SonarPlayThread().start();
							}
						}
					} 
					break;
				case 2:
					// Quadrant 2 is the upper left, swept from 270 to 360; negating the tangent
					// makes the sweep slope's sign agree with the blip slope's for this quadrant
					// before the absolute angles are taken.
					sweepSlope = Math.tan((sweepDegrees * Math.PI/180)) * -1;
					blipSlope = (((double)radarHeight/2 - (double)blipPosition.y - (double)0) / ((double)(((double)screenWidth/2 - (double)blipPosition.x) * -1) - (double)0));
					//Compare them, then make the marker blink when they align.
					blipAngle = Math.abs(Math.toDegrees(Math.atan(blipSlope)));
					sweepAngle = Math.abs(Math.toDegrees(Math.atan(sweepSlope)));
					if ((Math.abs(blipAngle - sweepAngle)) < 2.0){
						if (rotationAngle >= 270 && rotationAngle <= 360){
							fadeThread = new MarkerFadeThread();
							fadeThread.run();	
							if (soundEnabled){
								new SonarPlayThread().start();
							}
						}
					} 
					break;
				case 3:
					sweepSlope = Math.tan((sweepDegrees * Math.PI/180));
					//Find the trajectory of the marker.
					blipSlope = ((blipPosition.y - radarHeight/2 - markerHeight) * -1 - 0) / ((screenWidth/2 - blipPosition.x - markerWidth) * -1 - 0);
					//Compare them, then make the marker blink when they align;
					blipAngle = Math.abs(Math.toDegrees(Math.atan(blipSlope)));
					sweepAngle = Math.abs(Math.toDegrees(Math.atan(sweepSlope)));
					if ((Math.abs(blipAngle - sweepAngle)) < 2.0){
						if (rotationAngle >= 180 && rotationAngle < 270){
							fadeThread = new MarkerFadeThread();
							fadeThread.run();	
							if (soundEnabled){
								new SonarPlayThread().start();
							}
						}
					} 
					break;
				case 4:
					sweepSlope = Math.tan((sweepDegrees * Math.PI/180)) * -1;
					blipSlope = ((blipPosition.y - radarHeight/2 + markerHeight) * -1 - 0) / (blipPosition.x - screenWidth/2 + markerWidth);
					//Compare them, then make the marker blink when they align.
					blipAngle = Math.abs(Math.toDegrees(Math.atan(blipSlope)));
					sweepAngle = Math.abs(Math.toDegrees(Math.atan(sweepSlope)));
					if ((Math.abs(blipAngle - sweepAngle)) < 2.0){
						if (rotationAngle >= 90 && rotationAngle < 180){
							fadeThread = new MarkerFadeThread();
							fadeThread.run();	
							if (soundEnabled){
								new SonarPlayThread().start();
							}
						}
					} 
					break;
				}
				// The turn code defaults to the quadrant and is overridden near the axes: in
				// quadrant 1 an angle over 60 degrees from horizontal gives -1 (straight_ahead),
				// in quadrant 3 over 60 gives -180 (turn_around), and under 40 in quadrants 2 or 4
				// gives -270 or -90. Before any fix the code stays -999 and getTurnMessage returns
				// null.
				int turnError = quadrant;
				if (quadrant == 1 && Math.round(blipAngle) > 60L){
					turnError = -1;
				} else if (quadrant == 2 && Math.round(blipAngle) < 40L){
					turnError = -270;
				} else if (quadrant == 3 && Math.round(blipAngle) > 60L){
					turnError = -180;
				} else if (quadrant == 4 && Math.round(blipAngle) < 40L){
					turnError = -90;
				}
				targetDistanceView.setText(getTurnMessage(turnError));
			}

			// This method keeps the animation going in a continuous loop.  Each
			// end of animation is a new start of the animation. 
			public void onAnimationEnd(Animation animation) {
				// Chains the next 4-degree step from the end of the last one. Starting at 0 the
				// angle goes 4, 8, up to 356, then 360, and only then resets to 0, so 91 steps
				// make one full turn.
				if (rotationAngle < 359){
					rotationAngle += 4;
				} else {
					rotationAngle = 0;
				}
				Animation animation1 = new RotateAnimation(rotationAngle, rotationAngle + 4, radarWidth/2 + horizontalOffset, radarHeight/2);
				animation1.setAnimationListener(rotationListener);
				radarSurface.startAnimation(animation1);
			}

			public void onAnimationRepeat(Animation animation) {}
		};
		sweepAnimation.setAnimationListener(rotationListener);

		// The listener is reused across pause and resume so onPause and onStop remove the same
		// object that was registered.
		if (locationListener == null){
			locationListener = new RadarLocationListener();
		}
		try {
			// Asks for GPS fixes at most every 3000 ms with no minimum distance. Any exception is
			// swallowed, and then fixListener is never added, so the sweep never starts.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 0, locationListener);
			fixListener = new GpsFixListener();
			locationManager.addGpsStatusListener(fixListener);
		} catch (Exception e){}

		// 999999999 ms is about 11.6 days, long enough for the timer to serve as a one-second tick
		// source; onTick does the counting.
		elapsedTimer = new ElapsedTimer(999999999, 1000);
		elapsedTimer.start();

	}

	/**
	 * Handles each GPS fix: works out distance and bearing, rescales the distance to a radius on
	 * the radar, places the marker, and tracks distance travelled.
	 */
	public class RadarLocationListener implements LocationListener {

		/**
		 * Each fix rebuilds the target Location from the stored coordinates, so bearingTo and the
		 * distance always refer to the target passed in the intent.
		 */
		public void onLocationChanged(Location location) {
			//Establish the GPS fix.
			Location targetLocation = new Location("bulya");
			targetLocation.setLatitude(targetLatitude);
			targetLocation.setLongitude(targetLongitude);

			// bearingTo gives -180 to 180 degrees east of north, while getBearing gives the
			// direction of travel in 0 to 360; computePosition normalises the first and subtracts.
			bearing = location.bearingTo(targetLocation);
			heading = location.getBearing();
			currentLatitude = location.getLatitude();
			currentLongitude = location.getLongitude();

			distance = GeoMath.distanceMeters(currentLatitude, currentLongitude, targetLatitude, targetLongitude);
			// Each branch rounds to thousandths: 1234.56 m shows as 1.235 km; 1609.344 m rounds to
			// 1000 and shows as 1.0 mi; in the last branch 1000 m gives 539.957, rounded to 540,
			// shown as 0.54 M.
			if (unitPref.equals("S.I.")) {
				double miles = Math.round(distance * 1000 / 1000);
				miles /= 1000; // puts meters into kilometers

				distanceReadout.setText(miles + " km");
			} else if (unitPref.equals("U.S.")) {
				double miles = Math.round(distance * 1000 / 1609.344);
				miles /= 1000;

				distanceReadout.setText(miles + " mi");
			} else {
				double miles = Math.round(distance * 1000 * .000539957);
				miles /= 1000;

				distanceReadout.setText(miles + " M");
			}
			
			// The first fix fixes the scale: its distance becomes the radar's edge, with at least
			// 70 m. A first fix 500 m away on a 700 px radar gives 350 / 500 = 0.7 px per metre,
			// so 250 m later plots 175 px from the centre.
			if (!rangeInitialized){
				maxRange = (int)distance;
				if (distance <= 70) {
					maxRange = 70;
				}
				rangeInitialized = true;
				pixelsPerMeter = (radarWidth/2) / maxRange;
			}
			// Clamping keeps the marker inside the circle if the user moves further away than the
			// first fix.
			if (distance > maxRange){
				distance = maxRange;
			}

			pixelRadius = pixelsPerMeter * distance;
			
			// Within 70 m the radius uses a fixed 70 m scale instead: 35 m on a 700 px radar gives
			// 0.5 * 350 = 175 px.
			if (distance <= 70) {
				pixelRadius = (distance/70) * (radarWidth) /2;
			}
			
			// The layout params are changed in place; removing and re-adding the view makes the
			// layout apply the new margins.
			frameLayout.removeView(markerView);

			blipPosition = computePosition(heading, bearing, pixelRadius);

			markerLayoutParams.topMargin = blipPosition.y;
			markerLayoutParams.leftMargin = blipPosition.x;
			frameLayout.addView(markerView);
			// The marker stays hidden between sweeps; the fade started from onAnimationStart shows
			// it briefly and hides it again when the fade ends.
			markerView.setVisibility(View.INVISIBLE);

			++updateCount;

			if (distance < 100){
				distanceReadout.setTextColor(0xfffffc06); // a slightly darker shade of yellow
				if (lastUnitPref.equals("U.S.")){
					distanceReadout.setText(Math.round(distance * 3.28084) + " ft");	
				} else {
					distanceReadout.setText(Math.round(distance) + " m");
				}
			}

			// Shifts the newest fix into last and the older one into previous so the segment
			// between consecutive fixes can be measured.
			previousLatitude = lastLatitude;
			lastLatitude = location.getLatitude();
			previousLongitude = lastLongitude;
			lastLongitude = location.getLongitude();
			
			// The sentinel check skips the first fix when no earlier position was saved, so the
			// total never includes a jump from 999.0.
			if (previousLatitude != 999.0 && previousLongitude != 999.0){
				segmentDistance = GeoMath.distanceMeters(previousLatitude, previousLongitude, lastLatitude, lastLongitude);
				totalDistance += segmentDistance;
			}
			
			if (!suppressWrite){
				if (database.isOpen() && recording){
					if (updateCount % 4 == 0){
						database.execSQL("INSERT INTO " + activeTableName + " Values(?," + Math.round(currentLatitude * 1E6) + "," + Math.round(currentLongitude * 1E6) + ")", new Object[] { recordingName }); 
					}
				}
			}
			
			//Check battery life every 10 updates 
			if (updateCount % 10 == 0){
				try{
					// One receiver is registered for a single reading every 10 fixes; it
					// unregisters itself on the first broadcast it gets.
					registerBatteryReceiver();
				} catch(Exception e){}
			}
				
		}

		// This computes the position where to draw the point of interest.
		// It answers the question, where to draw a point on a circle at an
		// angle equal to the POI angle - degrees North
		public Point computePosition(double northAngle, double POIangle, double distance){

			// Brings a negative bearing into 0 to 360, so -90 becomes 270 and the difference below
			// lies between -360 and 360.
			double degrees = POIangle;
			if (POIangle < 0){
				degrees = (360 + POIangle);
			}
			// betweenDegrees is heading minus target bearing; for heading 0 and bearing 45 it is
			// -45, placing the target ahead and to the right.
			double betweenDegrees = northAngle - degrees;

			// The branches map the angle to screen quadrants: 1 upper right, 4 lower right, 3
			// lower left, 2 upper left. For -45 and a 175 px radius, x = 175 * sin 45 + centre ≈
			// centre + 123 and y = centre - 123, in quadrant 1.
			if (betweenDegrees <= 0) {
				if (betweenDegrees > -90){
					markerPosition.x = (int)((distance * Math.sin(-betweenDegrees * Math.PI/180)) + (radarWidth/2 - markerWidth/2));
					markerPosition.y = (int)(radarHeight/2 - distance * Math.cos(-1 * betweenDegrees * Math.PI/180));
					quadrant = 1;
				} else if (betweenDegrees <= -90 && betweenDegrees > -180){
					markerPosition.x = (int)(distance * Math.sin((180 + betweenDegrees) * Math.PI/180) + (radarWidth/2 - markerWidth/2));
					markerPosition.y = (int)(distance * Math.cos((180 + betweenDegrees) * Math.PI/180) + (radarHeight/2 - markerHeight)); 
					quadrant = 4;
				} else if (betweenDegrees <= -180 && betweenDegrees > -270){
					markerPosition.x = (int)(radarWidth/2 - markerWidth/2 - distance * Math.cos((270 + betweenDegrees) * Math.PI/180));
					markerPosition.y = (int)(distance * Math.sin((270 + betweenDegrees) * Math.PI/180) + (radarHeight/2 - markerHeight));			
					quadrant = 3;
				} else if (betweenDegrees <= -270 && betweenDegrees >= -360){
					markerPosition.x = (int)(radarWidth/2 - markerWidth/2 - distance * Math.sin((360 + betweenDegrees) * Math.PI/180));
					markerPosition.y = (int)(radarHeight/2 - distance * Math.cos((360 + betweenDegrees) * Math.PI/180));		
					quadrant = 2;
				}
			} else if (betweenDegrees > 0) {
				// Positive differences mirror the negative ones: 30 means the target is 30 degrees
				// left of the heading, so the marker goes to the upper left, quadrant 2.
				if (betweenDegrees < 90) {
					markerPosition.x = (int)(radarWidth/2 - markerWidth/2 - distance * Math.cos((90 - betweenDegrees) * Math.PI/180));
					markerPosition.y = (int)(radarHeight/2 - distance * Math.sin((90 - betweenDegrees) * Math.PI/180));
					quadrant = 2;
				} else if (betweenDegrees >= 90 && betweenDegrees < 180) {
					markerPosition.x = (int)(radarWidth/2 - markerWidth/2 - distance * Math.sin((180 - betweenDegrees) * Math.PI/180));
					markerPosition.y = (int)(distance * Math.cos((180 - betweenDegrees) * Math.PI/180) + (radarHeight/2 - markerHeight));
					quadrant = 3;
				} else if (betweenDegrees >= 180 && betweenDegrees < 270) {
					markerPosition.x = (int)(distance * Math.cos((270 - betweenDegrees) * Math.PI/180) + (radarWidth/2 - markerWidth/2));
					markerPosition.y = (int)(distance * Math.sin((270 - betweenDegrees) * Math.PI/180) + (radarHeight/2 - markerHeight));
					quadrant = 4;
				} else if (betweenDegrees >= 270 && betweenDegrees <= 360){
					markerPosition.x = (int)(distance * Math.sin((360 - betweenDegrees) * Math.PI/180) + (radarWidth/2 - markerWidth/2));
					markerPosition.y = (int)(radarHeight/2 - distance * Math.cos((360 - betweenDegrees) * Math.PI/180));
					quadrant =  1;
				}
			}
			markerPosition.x += horizontalOffset; /* this moves the marker position according to the horizontal offset.  The horizontal offset determines where the radar is placed
			 on the x  (horizontal) axis*/
			
			if (Radar.this.distance < 10){
				markerPosition.y = (int)(radarWidth/2 - markerHeight/2);  // this keeps the icon of the POI at the center when close.
			}
			// The same markerPosition object is returned each time, so blipPosition and
			// markerPosition always refer to one Point that each fix overwrites.
			return markerPosition;
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {

		}
	}

	/**
	 * Only the first-fix event does anything; the others are ignored.
	 */
	public class GpsFixListener implements GpsStatus.Listener{  
		public void onGpsStatusChanged(int event) {  
			switch (event) {  
			case GpsStatus.GPS_EVENT_STARTED:  
				break;  
			case GpsStatus.GPS_EVENT_STOPPED:  
				break;  
			case GpsStatus.GPS_EVENT_FIRST_FIX:  
				//Start the sweep when a GPS fix is acquired.
				gpsFixed = true;
				// onResume creates a new sweepAnimation, so after a pause and resume hasStarted is
				// false again and the sweep restarts on the next first fix.
				if (gpsFixed){  
					if (sweepAnimation.hasStarted() == false) //prevent animation being reset if stopped and started again.
						radarSurface.startAnimation(sweepAnimation);		
				} 
				break;  
			case GpsStatus.GPS_EVENT_SATELLITE_STATUS:  
				break;  
			}  
		}  
	}

	/**
	 * Fades the marker from full to 30% opacity over 750 ms, then clears the animation and hides
	 * the marker again.
	 */
	public class MarkerFadeThread extends Thread{
		MarkerFadeThread(){}

		public void run() {
			Animation.AnimationListener listener = new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
					animation.reset();
				}
				public void onAnimationRepeat(Animation animation) {}
				public void onAnimationEnd(Animation animation) {
					markerView.clearAnimation();
					animation.cancel();
					markerView.setVisibility(View.INVISIBLE);
				}};
				fadeAnimation = new AlphaAnimation (1.0f, 0.3f);
				fadeAnimation.setAnimationListener(listener);
				fadeAnimation.setDuration(750);
				markerView.startAnimation(fadeAnimation);
		}
	}

	/**
	 * Scales by separate x and y factors: a 500 x 500 bitmap asked for 700 x 700 gets 1.4 on each
	 * axis. The height comes before the width in the arguments.
	 */
	public Bitmap scaleBitmap(Bitmap bitmap, int newHeight, int newWidth){
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		Matrix matrix = new Matrix();
		// calculate the scale
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;

		// apply the scale to the matrix
		matrix.postScale(scaleWidth, scaleHeight);

		// recreate the new Bitmap
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
				width, height, matrix, false);

		return resizedBitmap;
	}

	/**
	 * Removes location updates again, in case they were registered after onPause.
	 */
	protected void onStop() {
		super.onStop();
		locationManager.removeUpdates(locationListener);
	}

	@Override
	protected void onDestroy() {
		// The sonar player is created once in onCreate and released here; SonarPlayThread uses it
		// until then.
		super.onDestroy();
		if (sonarPlayer != null){
			sonarPlayer.release();
		}
	}

	/**
	 * On screens whose size bucket is above LARGE, the shared Configuration is briefly set to
	 * LARGE while the menu opens and then restored, so the change is not kept.
	 */
	@Override public void openOptionsMenu() {
		Configuration config= getResources().getConfiguration();

		if((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
			int originalScreenLayout = config.screenLayout;
			config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
			super.openOptionsMenu();
			config.screenLayout = originalScreenLayout;
		} else {
			super.openOptionsMenu();
		}
	}	

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {}

	/**
	 * Counts elapsed time into the activity's hours, minutes and seconds fields, which onPause and
	 * persistState save.
	 */
	public class ElapsedTimer extends CountDownTimer {
		public ElapsedTimer(long startTime, long interval) {
			super(startTime, interval);
		}

		public void onFinish() {
			// not needed		
		}
		/**
		 * Carries from seconds to minutes to hours: 0:59:59 makes seconds 0 and minutes 60, and
		 * the second check turns that into 1:00:00.
		 */
		public void onTick(long millisUntilFinished) {
			// Count the elapsed time.
			if (seconds < 59) {
				++seconds;
			} else {
				seconds = 0;
				++minutes;
			}
			if (minutes == 60) {
				minutes = 0;
				++hours;
			}
		}
	}

	//Saves the state when the battery runs low.
	private void registerBatteryReceiver() {
		//Check the battery level
		BroadcastReceiver batteryReceiver = new BroadcastReceiver(){
			// Reads the level once from the battery broadcast and unregisters immediately, so each
			// registration gives a single check.
			public void onReceive(Context context, Intent intent) {
				//Stop receiving updates
				context.unregisterReceiver(this);
				int rawlevel = intent.getIntExtra("level", -1);
				int scale = intent.getIntExtra("scale", -1);
				int level = -1;
				// Missing extras leave level at -1, which skips saving. Otherwise raw 45 with
				// scale 500 gives 9%, which is below 10 and triggers persistState.
				if (rawlevel >= 0 && scale > 0) {
					level = (rawlevel * 100) / scale;
				}
				if (level >= 0 && level < 10){
					persistState();
				}
			}
		};
		IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		try{
			registerReceiver(batteryReceiver, batteryFilter);
		} catch(Exception e){}
	}
	
	/**
	 * Saves the same distance, position and time as onPause, but leaves the database open because
	 * the activity is still running.
	 */
	protected void persistState(){
		if (database == null || !database.isOpen()){
			database = openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
		}
		database.execSQL("CREATE TABLE IF NOT EXISTS " + "TOTALDISTANCETABLE" + " (TotalDistance REAL, Lat REAL, Lng REAL);");
		Cursor cursor3 = database.rawQuery("SELECT TotalDistance, Lat, Lng FROM TOTALDISTANCETABLE", null);
		// Inserts on an empty table and otherwise overwrites every row, so the table keeps a
		// single row.
		if (cursor3.getCount() == 0){
			database.execSQL("INSERT INTO TOTALDISTANCETABLE Values(" + totalDistance + "," + currentLatitude + "," + currentLongitude + ")");
		} else if (cursor3.getCount() != 0){ 
			ContentValues cv = new ContentValues();
			cv.put("TotalDistance", totalDistance);
			cv.put("Lat", currentLatitude);
			cv.put("Lng", currentLongitude);
			database.update("TOTALDISTANCETABLE", cv, "", null);
		}
		cursor3.close();
		
		database.execSQL("CREATE TABLE IF NOT EXISTS " + "TIMETABLE" + " (HOURS INTEGER, MINUTES INTEGER, SECONDS INTEGER);");
		Cursor cursor4 = database.rawQuery("SELECT HOURS, MINUTES, SECONDS FROM TIMETABLE", null);
		if (cursor4.getCount() == 0){
			database.execSQL("INSERT INTO TIMETABLE Values(" + hours + "," + minutes + "," + seconds + ")");
		} else if (cursor4.getCount() != 0){
			ContentValues cv = new ContentValues();
			cv.put("HOURS", hours);
			cv.put("MINUTES", minutes);
			cv.put("SECONDS", seconds);
			database.update("TIMETABLE", cv, "", null);
		}
		cursor4.close();
	}

    /**
     * Starts the shared player from a new thread on each blip match; the same MediaPlayer instance
     * is started every time.
     */
    public class SonarPlayThread extends Thread {
        public void run() {
            sonarPlayer.start();
        }   
    }
	 
/**
 * Turns the code from onAnimationStart into a string resource: 1 to 4 are the quadrants and -1,
 * -90, -180, -270 the overrides near the axes. Any other code, such as -999 before the first fix,
 * returns null.
 */
public String getTurnMessage(int distance) {
		String message = null;
		switch(distance){
		case -1:
			message = this.getResources().getString(R.string.straight_ahead);
			break;
		case 1:
			message = this.getResources().getString(R.string.straight_ahead_to_the_right);
			break;
		case 2:
			message = this.getResources().getString(R.string.straight_ahead_to_the_left);
			break;
		case 3:
			message = this.getResources().getString(R.string.turn_left);
			break;
		case 4:
			message = this.getResources().getString(R.string.turn_right);
			break;
		case -270:
			message = this.getResources().getString(R.string.turn_left);
			break;
		case -180:
			message = this.getResources().getString(R.string.turn_around);
			break;
		case -90:
			message = this.getResources().getString(R.string.turn_right);
			break;
		}   
		return message;
	}

}
