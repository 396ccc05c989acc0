/*
 * Runs a foreground service that records a GPS trail into a SQLite table named by the starting
 * intent, keeping a running distance and an elapsed time. onStartCommand restores distance, last
 * position and time from TOTALDISTANCETABLE and TIMETABLE, requests GPS fixes at the preferred
 * interval, registers an NMEA listener for altitude, and starts a one-second TimeCounter and the
 * GpsWatchdog. Each fix goes through TrailLocationListener, which updates the service's fields,
 * adds distance at speed-dependent intervals, inserts trail rows and periodically calls saveState.
 * GpsWatchdog reads the fix timestamps the listener writes and re-requests updates after a lost
 * fix, with growing backoff. onDestroy writes the totals and last known coordinates back, cancels
 * the notification and closes the database.
 */
package com.torlenex.android.polarisnavigation;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.torlenex.android.polarisnavigation.GPSWaypointsNavigatorActivity.SpeedClass;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * All recording state lives in instance fields that the nested listeners, the counter and the
 * watchdog read and write directly. Each of them is created and registered from the service's
 * lifecycle methods.
 */
public class TrailRecordingService extends Service {

    private LocationManager locationManager;
    private TrailLocationListener locationListener;

    /**
     * Only one of the two NMEA listeners is created, chosen by SDK level. onStartCommand registers
     * it and onDestroy removes it.
     */
    @TargetApi(24)
	private NmeaMessageListener nmeaListener;
    private LegacyNmeaListener legacyNmeaListener;
    private GpsWatchdog gpsWatchdog;

	private SharedPreferences prefs;
    private SQLiteDatabase database;
    private String tableName = "";
    private String trailName = "";
    /**
     * 999 is the no-fix sentinel for every coordinate field. The distance code skips a segment
     * while either end is still 999, and 999 is what gets persisted if no fix ever arrived.
     */
    private double latitude = 999;
    private double longitude = 999;
    private int sampleCount = 0;
    private int minutes = 0;
    private int hours = 0;
    private int seconds = 0;
    private double totalDistance = 0.0;
    private double segmentDistance = 0.0;
    /**
     * Requested GPS interval in milliseconds. The listener divides it by 1000 to turn its windows,
     * given in seconds, into counts of fixes.
     */
    private int samplingFrequency = 1000;
    /**
     * Start of the latest distance segment; it takes the previous end each time a window closes.
     */
    private double prevLat = 999, prevLng = 999;
    /**
     * lastLat/lastLng is the end of the latest segment. lastKnownLat/lastKnownLng mirror every fix
     * and are written to LASTKNOWNCOORDINATES on destroy.
     */
    private double lastLat = 999, lastLng = 999, lastKnownLat = 999, lastKnownLng = 999;
    /**
     * Set per trail by onStartCommand, from whether the table already has an Altitude column; it
     * picks which INSERT form the listener uses.
     */
    private boolean hasAltitude = true;
    private double altitude = -1000;
    /**
     * Once an NMEA GGA sentence has supplied an altitude, this flag stops each fix's own altitude
     * from overwriting it.
     */
    private boolean altitudeReceived = false;

    /**
     * Advances the service's hours, minutes and seconds once per tick. The total of 999999999 ms
     * lets it tick for about 11.5 days, and onFinish does nothing, so counting stops after that.
     */
    private static class TimeCounter extends CountDownTimer {
        private TrailRecordingService service;
        public TimeCounter(long millisInFuture, long countDownInterval, TrailRecordingService service) {
            super(millisInFuture, countDownInterval);
            this.service = service;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Carries at 60: seconds at 59 wrap to 0 and bump minutes, and minutes reaching 60
            // wrap to 0 and bump hours. So 0:59:59 becomes 1:00:00 in one tick.
            if (service.seconds < 59) {
                service.seconds++;
            } else {
                service.seconds = 0;
                service.minutes++;
            }
            if (service.minutes == 60) {
                service.minutes = 0;
                service.hours++;
            }
        }

        @Override
        public void onFinish() {

        }
    }
    private TimeCounter timeCounter;

    @Override
    public void onCreate() {
        // Every entry point reopens the database if it is missing or closed, because onDestroy
        // closes it and several paths write to it.
        if(database == null || !database.isOpen()) {
            database = this.openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
        }
        locationManager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        locationListener = new TrailLocationListener(this);
        if (Build.VERSION.SDK_INT >= 24) {
			nmeaListener = new NmeaMessageListener(this);
		} else {
			legacyNmeaListener = new LegacyNmeaListener(this);
		}
		// The preference is stored as a string, so it is parsed here. The default asks for one fix
		// per second.
		samplingFrequency = Integer.parseInt(prefs.getString("gps_sampling_frequency_pref", "1000"));
        DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, java.util.Locale.getDefault());
        Date today = new Date();
        long thetime = today.getTime();
        df.setTimeZone(TimeZone.getDefault());
        String currentDate = df.format(thetime);
        // On Android 8 and later, startForeground needs the channel to exist before it posts on
        // it, so the channel is created first.
        createNotificationChannel7();
        startRecordingNotification();
        // The watchdog is started only when it is not already running, so a second start does not
        // post a second chain of checks.
        if (gpsWatchdog == null) {
            gpsWatchdog = new GpsWatchdog(this);
        }
        if (!gpsWatchdog.isRunning()) {
            gpsWatchdog.start();
        }
    }

    @Override
    public void onDestroy() {
        // The watchdog is stopped first so it cannot re-request updates after the listener is
        // removed below.
        if (gpsWatchdog != null) {
            gpsWatchdog.stop();
        }

        locationManager.removeUpdates(locationListener);
        if (Build.VERSION.SDK_INT >= 24) {
			locationManager.removeNmeaListener(nmeaListener);
		} else {
			// Below API 24 the NMEA listener was added through reflection, so it is removed the
			// same way, and any failure is ignored.
			try {
				java.lang.reflect.Method method = LocationManager.class.getMethod("removeNmeaListener", new Class[]{GpsStatus.NmeaListener.class});
				method.invoke(locationManager, legacyNmeaListener);
			} catch (Exception e) {
				// Do nothing
			}
			
		}


        // Saves the same distance and time rows as saveState, plus the last known coordinates, so
        // the next onStartCommand resumes from them.
        if(database == null || !database.isOpen()) {
            database = this.openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
        }
        database.execSQL("CREATE TABLE IF NOT EXISTS TOTALDISTANCETABLE (TotalDistance REAL, Lat REAL, Lng REAL);");
        Cursor cursor = database.rawQuery("SELECT TotalDistance, Lat, Lng FROM TOTALDISTANCETABLE", null);
        // Each of these tables holds one row. An empty table gets an INSERT; otherwise an update
        // with an empty where clause rewrites every row, which here is that single row.
        if (cursor.getCount() == 0) {
            database.execSQL("INSERT INTO TOTALDISTANCETABLE Values(" + totalDistance + "," + latitude + "," + longitude + ")");
        } else if (cursor.getCount() != 0) {
            ContentValues cv = new ContentValues();
            cv.put("TotalDistance", totalDistance);
            cv.put("Lat", latitude);
            cv.put("Lng", longitude);
            database.update("TOTALDISTANCETABLE", cv, "", null);

        }
        cursor.close();

        database.execSQL("CREATE TABLE IF NOT EXISTS TIMETABLE (HOURS INTEGER, MINUTES INTEGER, SECONDS INTEGER);");
        Cursor cursor1 = database.rawQuery("SELECT HOURS, MINUTES, SECONDS FROM TIMETABLE", null);
        if(cursor1.getCount() == 0) {

            database.execSQL("INSERT INTO TIMETABLE Values(" + hours + "," + minutes + "," + seconds + ")");
        } else if (cursor1.getCount() != 0) {
            ContentValues cv = new ContentValues();
            cv.put("HOURS", hours);
            cv.put("MINUTES", minutes);
            cv.put("SECONDS", seconds);
            database.update("TIMETABLE", cv, "", null);
        }
        cursor1.close();

        // Save last known lat and lng
        database.execSQL("CREATE TABLE IF NOT EXISTS LASTKNOWNCOORDINATES (Lat REAL, Lng REAL);");
        Cursor cursor2 = database.rawQuery("SELECT Lat,Lng FROM LASTKNOWNCOORDINATES", null);
        if(cursor2.getCount() == 0) {

            database.execSQL("INSERT INTO LASTKNOWNCOORDINATES Values(" + lastKnownLat + "," + lastKnownLng + ")");
        } else if (cursor2.getCount() != 0) {
            ContentValues cv = new ContentValues();
            cv.put("Lat", lastKnownLat);
            cv.put("Lng", lastKnownLng);
            database.update("LASTKNOWNCOORDINATES", cv, "", null);
        }
        cursor2.close();

        // Destroy time counter
        timeCounter.cancel();
        // Only the in-memory total is cleared; the next start reads the persisted value.
        totalDistance = 0.0;

        NotificationManagerCompat nm = NotificationManagerCompat.from(getApplicationContext());
        // 21864 is the id passed to startForeground, so this removes the recording notification.
        nm.cancel(21864);
        if(database != null && database.isOpen()) {
            database.close();
        }

    }

    /**
     * Sets up one recording run from the intent's tableName and trailName extras. With a null
     * intent nothing is registered or started; only the database is opened.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (database == null || !database.isOpen()) {
            database = this.openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
        }
        if (intent != null) {
        	
            Bundle bundle = intent.getExtras();
            tableName = bundle.getString("tableName");
            trailName = bundle.getString("trailName");
            hasAltitude = hasColumn(tableName, "Altitude");
            if (hasAltitude) {
                database.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (Name TEXT, Lat REAL, Lng REAL, Altitude FLOAT);");
            } else {
                database.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (Name TEXT, Lat REAL, Lng REAL);");
            }

            // Restores the running distance and seeds both segment ends with the saved position,
            // so the first distance step after a restart measures from the last saved point. With
            // an empty table the fields keep their defaults.
            database.execSQL("CREATE TABLE IF NOT EXISTS TOTALDISTANCETABLE (TotalDistance REAL, Lat Real, Lng Real);");
            Cursor cursor = database.rawQuery("SELECT TotalDistance, Lat, Lng FROM TOTALDISTANCETABLE", null);
            if(cursor.moveToFirst()) {
                totalDistance = cursor.getDouble(cursor.getColumnIndex("TotalDistance"));
                prevLat = cursor.getDouble(cursor.getColumnIndex("Lat"));
                prevLng = cursor.getDouble(cursor.getColumnIndex("Lng"));
                lastLat = prevLat;
                lastLng = prevLng;
            }
            cursor.close();

            database.execSQL("CREATE TABLE IF NOT EXISTS TIMETABLE (HOURS INTEGER, MINUTES INTEGER, SECONDS INTEGER);");
            Cursor cursor1 = database.rawQuery("SELECT HOURS, MINUTES, SECONDS FROM TIMETABLE", null);
            // Restores the elapsed time, so the new counter continues from the saved hours,
            // minutes and seconds.
            if(cursor1.moveToFirst()) {
                seconds = cursor1.getInt(cursor1.getColumnIndex("SECONDS"));
                minutes = cursor1.getInt(cursor1.getColumnIndex("MINUTES"));
                hours = cursor1.getInt(cursor1.getColumnIndex("HOURS"));
            }
            cursor1.close();


            // Start capturing data
            if (locationListener == null) {
                locationListener = new TrailLocationListener(this);
            }
            if (Build.VERSION.SDK_INT >= 24) {
				if (nmeaListener == null) {
					nmeaListener = new NmeaMessageListener(this);
				}
			} else {
				if (legacyNmeaListener == null) {
					legacyNmeaListener = new LegacyNmeaListener(this);
				}
			}
            // Re-read here so a changed preference applies to the new run.
            samplingFrequency = Integer.parseInt(prefs.getString("gps_sampling_frequency_pref", "1000"));
            try {
                // A minimum distance of 0 means fixes are delivered by time alone. A
                // SecurityException from missing location permission is caught, and the service
                // keeps running without fixes.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, samplingFrequency, 0, locationListener);
                if (Build.VERSION.SDK_INT >= 24) {
					locationManager.addNmeaListener(nmeaListener);
				} else {
					try {
						java.lang.reflect.Method method = LocationManager.class.getMethod("addNmeaListener", new Class[]{GpsStatus.NmeaListener.class});
						method.invoke(locationManager, legacyNmeaListener);
					} catch (Exception e) {

					}
				
			    }
			} catch (SecurityException se) {
                //Do nothing
            } catch (Exception e) {

			}

            // Start the time counter
            if (timeCounter != null) {
                // Cancels any earlier counter so a redelivered or repeated start does not leave
                // two counters incrementing the same fields.
                timeCounter.cancel();
            }
            timeCounter = new TimeCounter(999999999L, 1000, this);
            timeCounter.start();
            if (gpsWatchdog == null) {
                gpsWatchdog = new GpsWatchdog(this);
            }
            if (!gpsWatchdog.isRunning()) {
                gpsWatchdog.start();
            }
        }

        // START_REDELIVER_INTENT makes the system restart a killed service with this same intent,
        // so tableName and trailName come back with it.
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Handles each GPS fix. It updates the service's position, altitude and watchdog state, then
     * uses sampleCount as a clock to advance distance, insert trail rows and save state at
     * intervals measured in fixes.
     */
    public static class TrailLocationListener implements LocationListener {

    	private TrailRecordingService service;

        private TrailLocationListener(TrailRecordingService service) {
            this.service = service;
        }

        @Override
        public void onLocationChanged(Location location) {
        	// sampleCount counts every fix since the service was created. The modulo tests below
        	// use it to act once per window of fixes.
        	service.sampleCount++;
            service.lastKnownLat = service.latitude = location.getLatitude();
            service.lastKnownLng = service.longitude = location.getLongitude();
            // The fix's altitude is used only until an NMEA GGA sentence has provided one.
            if (!service.altitudeReceived) {
                service.altitude = location.getAltitude();
            }
            // A fix ends any loss state: the watchdog's countdown goes back to 3, and lastFixTime
            // restarts its 30-second loss timer.
            if (service.gpsWatchdog != null) {
                service.gpsWatchdog.retryCountdown = 3;
            }
            service.lastFixTime = SystemClock.elapsedRealtime();
            if (service.gpsWatchdog != null && service.restartPending) {

                // After a watchdog restart, fixGap is how long the GPS took to fix again, and a
                // quick return lowers the backoff. Example: at backoffLevel 3 the expected gap is
                // 270000 ms; a fix 60000 ms after restart leaves 210000 > 90000, so the level
                // drops to 2. At level 1 the difference can never exceed 90000, so it stays 1.
                service.fixGap = service.lastFixTime - service.restartTime;

                // If fixGap is less than expected for current backoff, back off the backoff by one level
                long lastExpectedGap = 90000 * (long) service.gpsWatchdog.backoffLevel;
                if (lastExpectedGap - service.fixGap > 90000) {
                    service.gpsWatchdog.backoffLevel--;
                    if (service.gpsWatchdog.backoffLevel < 1) {
                        service.gpsWatchdog.backoffLevel = 1;
                    }
                }

                service.restartPending = false;
            }
            // getSpeed is in metres per second; multiplying by 3600/1609.344 gives mph, and the
            // extra factor of 10 before rounding keeps one decimal. Example: 10 m/s gives 22.369;
            // times 10 that rounds to 224, which divided by 10 is 22.4 mph, a city vehicle.
            double speed = Math.round((((location.getSpeed() * 360000.0) / 160934.4) * 10.0));
            //  Convert to real speed, rounded to one decimal place.
            speed = speed / 10.0;
            //  Estimate the user's current vehicle class by their speed,
            //  but give a default of pedestrian.
            SpeedClass speedClass = SpeedClass.pedestrian;
            // Thresholds are in mph: 15 up to under 45 is a city vehicle and 45 or above is fast.
            // Lower speeds, including a missing speed reported as 0, stay pedestrian.
            if (speed >= 15 && speed < 45) {  // city vehicle speed
                speedClass = SpeedClass.cityVehicle;
            } else if (speed >= 45) {                   //  high-speed vehicle
                speedClass = SpeedClass.fast;
            }
            
            
            String mile = service.getApplicationContext().getResources().getString(R.string.mile);
            
            
            
     
            //  Take readings at intervals
            //  based on the user's speed.
            switch (speedClass) {
                case cityVehicle:
                    // Each case turns a window in seconds into a count of fixes: ceil(window /
                    // interval in seconds). Here the window is 5 s, so at 1000 ms it is every 5th
                    // fix and at 2000 ms it is ceil(2.5) = 3.
                    if (service.sampleCount % Math.ceil(5.0 / (double)(service.samplingFrequency / 1000.0)) == 0.0) {  //  samples per sample window
                        // Shifts the segment: the old end becomes the start, and the current fix
                        // becomes the new end.
                        service.prevLat = service.lastLat;
                        service.lastLat = service.latitude;
                        service.prevLng = service.lastLng;
                        service.lastLng = service.longitude;
                        // On the first step after a fresh start, the start end is still the 999
                        // sentinel, so no distance is added until two real points exist.
                        if ((service.prevLat != 999) && (service.prevLng != 999)) {
                            // segmentDistance keeps only the latest step, while totalDistance
                            // accumulates the values GeoMath.distanceMeters returns.
                            service.segmentDistance = GeoMath.distanceMeters(service.prevLat, service.prevLng, service.lastLat, service.lastLng);
                            service.totalDistance += service.segmentDistance;
                        }
                    }
                    break;
                // Same segment step with an 18-second window.
                case slowWalk:
                    if (service.sampleCount % Math.ceil((18.0) / (double)(service.samplingFrequency / 1000.0)) == 0) {  //  samples per sample window
                        service.prevLat = service.lastLat;
                        service.lastLat = service.latitude;
                        service.prevLng = service.lastLng;
                        service.lastLng = service.longitude;
                        if ((service.prevLat != 999) && (service.prevLng != 999)) {
                            service.segmentDistance = GeoMath.distanceMeters(service.prevLat, service.prevLng, service.lastLat, service.lastLng);
                            service.totalDistance += service.segmentDistance;
                        }
                    }
                    break;
                case pedestrian:
                    // 12-second window: every 12th fix at 1000 ms, and ceil(2.4) = 3 fixes at 5000
                    // ms.
                    if (service.sampleCount % Math.ceil(12.0 / (double)(service.samplingFrequency / 1000.0)) == 0.0) {  //  samples per sample window
                        service.prevLat = service.lastLat;
                        service.lastLat = service.latitude;
                        service.prevLng = service.lastLng;
                        service.lastLng = service.longitude;
                        if ((service.prevLat != 999) && (service.prevLng != 999)) {
                            service.segmentDistance = GeoMath.distanceMeters(service.prevLat, service.prevLng, service.lastLat, service.lastLng);
                            service.totalDistance += service.segmentDistance;
                        }
                    }
                    break;
                case crawling:
                    // Same segment step with a 25-second window.
                    if (service.sampleCount % Math.ceil(25.0 / (double)(service.samplingFrequency / 1000.0)) == 0.0) {
                        service.prevLat = service.lastLat;
                        service.lastLat = service.latitude;
                        service.prevLng = service.lastLng;
                        service.lastLng = service.longitude;
                        if ((service.prevLat != 999) && (service.prevLng != 999)) {
                            service.segmentDistance = GeoMath.distanceMeters(service.prevLat, service.prevLng, service.lastLat, service.lastLng);
                            service.totalDistance += service.segmentDistance;
                        }
                    }
                    break;
                case fast:
                    // 2-second window. At intervals of 2000 ms or more the ceil gives 1, so every
                    // fix adds a segment.
                    if (service.sampleCount % Math.ceil(2.0 / (double)(service.samplingFrequency / 1000.0)) == 0) {
                        service.prevLat = service.lastLat;
                        service.lastLat = service.latitude;
                        service.prevLng = service.lastLng;
                        service.lastLng = service.longitude;
                        if ((service.prevLat != 999) && (service.prevLng != 999)) {
                            service.segmentDistance = GeoMath.distanceMeters(service.prevLat, service.prevLng, service.lastLat, service.lastLng);
                            service.totalDistance += service.segmentDistance;
                        }
                    }
                    break;
            }
            
            // Record the vertex to the trail table.
        	if (service.database == null || !service.database.isOpen()) {
        		service.database = service.openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
        	}
        	
            try {
                // Trail rows use a fixed 5-second window whatever the speed class. The name is
                // bound as a parameter, while the coordinates are concatenated as whole numbers.
                if (service.database.isOpen() && service.sampleCount % Math.ceil((5.0 / (double)(service.samplingFrequency / 1000.0))) == 0.0) {
                	if (!service.hasAltitude) {
                		// Coordinates are stored as rounded millionths of a degree, so 47.1234567
                		// becomes 47123457.
                		service.database.execSQL("INSERT INTO " + service.tableName + " Values(?"
                                + "," + Math.round(service.latitude * 1000000.0) +
                                "," + Math.round(service.longitude * 1000000.0) +
                                ")", new Object[]{service.trailName});
                	} else {
                		// Altitude is rounded to one decimal: 123.456 gives round(1234.56) = 1235,
                		// which becomes 123.5.
                		double alt = (double) (Math.round(service.altitude*10.0));
                        alt = alt / 10.0;
                        service.database.execSQL("INSERT INTO " + service.tableName + " Values(?"
                                + "," + Math.round(service.latitude * 1000000.0) +
                                "," + Math.round(service.longitude * 1000000.0) +
                                "," + alt +
                                ")", new Object[]{service.trailName});
                	}
                }
            } catch (Exception e) {
                //Do nothing
            }

            // State is saved on a 15-second window of fixes, which is 15 fixes at the default
            // interval.
            if (service.sampleCount % Math.ceil((15.0) / (double)(service.samplingFrequency / 1000.0)) == 0) {
                service.saveState();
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
    }

    /**
     * lastFixTime uses SystemClock.elapsedRealtime, with -999 meaning no fix yet. restartPending
     * and restartTime mark a watchdog restart still waiting for its first fix, and fixGap is the
     * measured time to that fix.
     */
    private long lastFixTime = -999;
    private boolean restartPending = false;
    private long restartTime = 0;
    private long fixGap = Long.MAX_VALUE;

    /**
     * Polls once a second on the Handler of the thread that built it. When fixes stop, it removes
     * and re-requests GPS updates, waiting 90 s times backoffLevel (1 to 3) between restarts. It
     * holds the service weakly and stops rescheduling once the service is gone.
     */
    public static class GpsWatchdog implements Runnable {

        private WeakReference<TrailRecordingService> serviceRef;
        private boolean running = false;
        private Handler handler;
        /**
         * Starts at 0, so before the first restart, the time since a restart is measured from
         * boot.
         */
        private long lastRestartTime = 0;

        public GpsWatchdog(TrailRecordingService service) {
            serviceRef = new WeakReference<>(service);
            handler = new Handler();
        }

        public void start() {
            // The first check runs one second after start.
            handler.postDelayed(this, 1000);
            running = true;
        }

        public int retryCountdown = 3;  // After this many checks for in-loss state
                                        // one attempt to restart

        //  The interval for restart checks is 1 second, so backoffLevel multiplies to
        //  give flexible durations.
        private int backoffLevel = 1;

        @Override
        public void run() {
            TrailRecordingService service = serviceRef.get();
            if (service == null) {
                return;
            }
            if (service.lastFixTime == -999) {
                // GPS has not ever reached a fix, so no reason to restart
                // location updates. Just reschedule the check to allow the
                // GPS time to pick up a signal.
                handler.postDelayed(this, 1000);
                return;
            }

            // If last GPS fix is longer ago than the backoff
            // requires and the software has not restarted updates
            // within the same required backoff (in order to leave time for
            // the GPS to reacquire a fix), remove and request GPS updates
            // again in hopes of regaining a fix.
            long now = SystemClock.elapsedRealtime();
            long timeSinceLastFix = now - service.lastFixTime;
            long timeSinceLastRestart = now - lastRestartTime;
            // The listener may have lowered backoffLevel, so it is clamped back to at least 1.
            if (backoffLevel < 1) {
                backoffLevel = 1;
            }
            // Acts only after more than 30 s without a fix, and only once the backoff since the
            // last restart has passed: 90 s at level 1, 180 s at level 2 and 270 s at level 3.
            if ((timeSinceLastFix > 30000) && (timeSinceLastRestart > backoffLevel * 90000)) {
                LocationManager locoManager = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
                // The countdown spreads a restart over four checks. At 3, updates are removed; the
                // next checks take it to 2, 1 and 0. At 0, updates are requested again and the
                // count is set to 4, which the decrement below turns back into 3.
                if (retryCountdown == 3) {
                    // Remove all updates
                    locoManager.removeUpdates(service.locationListener);
                }
                if (retryCountdown <= 0) {
                    try {
                        //  Attempt to rerequest GPS updates
                        locoManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, service.samplingFrequency, 0, service.locationListener);

                    } catch (Exception e) {
                        // do nothing
                    }
                    // Recording the restart time blocks further restarts until the next backoff
                    // window has passed. backoffLevel grows by one, up to 3.
                    lastRestartTime = now;
                    retryCountdown = 4;
                    backoffLevel++;
                    if (backoffLevel > 3) {
                        backoffLevel = 3;
                    }
                    // Tells the listener to measure the gap to the next fix, which may reduce the
                    // backoff.
                    service.restartPending = true;
                    service.restartTime = lastRestartTime;
                }
                retryCountdown--;
            }
            // Keep the watchdog running on a 1 second interval
            handler.postDelayed(this, 1000);
        }

        public void stop() {
            // A null token removes every pending post of this runnable, ending the one-second
            // chain.
            handler.removeCallbacks(this, null);
            running = false;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Writes the running distance with the current position, and the elapsed time, into their
     * single-row tables for onStartCommand to read back. The listener calls it once per 15-second
     * window of fixes.
     */
    protected void saveState() {
        if (database == null || !database.isOpen()) {
            database = this.openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
        }
        database.execSQL("CREATE TABLE IF NOT EXISTS TOTALDISTANCETABLE (TotalDistance REAL, Lat REAL, Lng REAL);");
        Cursor cursor = database.rawQuery("SELECT TotalDistance, Lat, Lng FROM TOTALDISTANCETABLE", null);
        if (cursor.getCount() == 0) {
            database.execSQL("INSERT INTO TOTALDISTANCETABLE Values(" + totalDistance + "," + latitude + "," + longitude + ")");
        } else if (cursor.getCount() != 0) {
            ContentValues cv = new ContentValues();
            cv.put("TotalDistance", totalDistance);
            cv.put("Lat", latitude);
            cv.put("Lng", longitude);
            database.update("TOTALDISTANCETABLE", cv, "", null);

        }
        cursor.close();

        database.execSQL("CREATE TABLE IF NOT EXISTS TIMETABLE (HOURS INTEGER, MINUTES INTEGER, SECONDS INTEGER);");
        Cursor cursor1 = database.rawQuery("SELECT HOURS, MINUTES, SECONDS FROM TIMETABLE", null);
        if(cursor1.getCount() == 0) {

            database.execSQL("INSERT INTO TIMETABLE Values(" + hours + "," + minutes + "," + seconds + ")");
        } else if (cursor1.getCount() != 0) {
            ContentValues cv = new ContentValues();
            cv.put("HOURS", hours);
            cv.put("MINUTES", minutes);
            cv.put("SECONDS", seconds);
            database.update("TIMETABLE", cv, "", null);
        }
        cursor1.close();
    }

    /**
     * Posts the ongoing notification and makes this a foreground service. Tapping the notification
     * opens PolarisMenuScreen.
     */
    private void startRecordingNotification() {
        CharSequence text = getString(R.string.gps_recording_trail);

        // The PendingIntent to launch our activity if the user selects
        // this notification
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, PolarisMenuScreen.class), 0);

        // The channel id must match the one created in createNotificationChannel7.
        Notification notification = new NotificationCompat.Builder(this, "polaris063_64")
                .setSmallIcon(R.drawable.status_bar_icon_foreground_service)
                .setTicker(text)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build();

        // onDestroy cancels this same id.
        int code = 21864;

        startForeground(code, notification);

    }

    @SuppressLint("InlinedApi")
    private void createNotificationChannel7() {
        // Notification channels exist only from Android 8 (API 26), so older versions skip this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Polaris GPS";
            String description = "Polaris GPS Recording";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("polaris063_64", name, importance);
            channel.setDescription(description);
            // Vibration is enabled with a single zero-length pattern entry, and the channel sound
            // is cleared.
            channel.setVibrationPattern(new long[]{0});
            channel.enableVibration(true);
            channel.setSound(null, null);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Reports whether tableName has a column named columnName, compared case-sensitively.
     * table_info yields one row per column with the name at index 1; a missing table yields no
     * rows, so the result is false.
     */
    private boolean hasColumn(String tableName, String columnName) {
        if(database == null || !database.isOpen()) {
            database = this.openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
        }
        Cursor cursor = database.rawQuery("PRAGMA table_info(" + tableName + ")", null);
        if (cursor.moveToFirst()) {
            do {
                String cursorColumnName = cursor.getString(1);
                if (cursorColumnName.equals(columnName)) {
                    cursor.close();
                    return true;
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return false;
    }

    /**
     * Used below API 24. It pulls altitude from GGA sentences and sets altitudeReceived, so fix
     * altitudes no longer overwrite it.
     */
    private static class LegacyNmeaListener implements GpsStatus.NmeaListener {

        WeakReference<TrailRecordingService> serviceRef;

        public LegacyNmeaListener(TrailRecordingService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void onNmeaReceived(long timestamp, String nmea) {
            TrailRecordingService service = serviceRef.get();
            if (service == null) {
                return;
            }
            // Matches GGA sentences from both the GPS-only and the combined GNSS talker; all other
            // sentence types are ignored.
            if (nmea.contains("$GPGGA") || nmea.contains("$GNGGA")) {
                // get altitude from the NMEA sentence
                String[] parts = nmea.split(",");
                // GGA carries altitude above mean sea level in field 9, counting the sentence id
                // as field 0, so a sentence with fewer than 10 fields is skipped.
                if (parts.length < 10) {
                    return;
                }
                String altitudeString = parts[9];
                try {
                    // An empty altitude field fails to parse and leaves the previous altitude and
                    // flag unchanged.
                    service.altitude = Double.parseDouble(altitudeString);
                    service.altitudeReceived = true;
                } catch (NumberFormatException e) {
                    // do nothing
                }
            }
        }
    }

    /**
     * API 24 and later counterpart of LegacyNmeaListener, with the same GGA parsing.
     */
    @TargetApi(24)
    private static class NmeaMessageListener implements OnNmeaMessageListener {

        WeakReference<TrailRecordingService> serviceRef;

        public NmeaMessageListener(TrailRecordingService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void onNmeaMessage(String nmea, long l) {
            TrailRecordingService service = serviceRef.get();
            if (service == null) {
                return;
            }
            if (nmea.contains("$GPGGA") || nmea.contains("$GNGGA")) {
                // get altitude from the NMEA sentence
                String[] parts = nmea.split(",");
                if (parts.length < 10) {
                    return;
                }
                // Field 9 is the altitude, and parse failures keep the old value, as in the legacy
                // listener.
                String altitudeString = parts[9];
                try {
                    service.altitude = Double.parseDouble(altitudeString);
                    service.altitudeReceived = true;
                } catch (NumberFormatException e) {
                    // do nothing
                }
            }
        }
    }
}
