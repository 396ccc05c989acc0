package com.torlenex.android.polarisnavigation;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Foreground service that keeps an anchor position and drag radius and sounds and vibrates an
 * alarm once a GPS fix puts the boat at or beyond that radius.
 */
public class DragAnchorService extends Service {

	/**
	 * -999 marks an unset coordinate. The watch task compares only the latitudes against it before
	 * measuring distance.
	 */
	private double anchorLat = -999;
	private double anchorLon = -999;
	private double boatLat = -999;
	private double boatLon = -999;
	private int dragRadius = 10;

	private StopAlarmReceiver stopReceiver;
	private MediaPlayer alarmPlayer;
	private Vibrator vibrator;
	private float alarmVolume = .2f;
	private boolean alarmSounded = false;

	// Binder given to clients
	private IBinder binder;

	/**
	 * Takes a single fix and then unregisters itself. The watch task registers it again every
	 * tenth tick, so GPS is only on between a request and the next fix.
	 */
	private static class AnchorLocationListener implements LocationListener {
		private DragAnchorService service;

		public AnchorLocationListener(DragAnchorService service) {
			this.service = service;
		}

		@Override
		public void onLocationChanged(Location location) {
			service.boatLat = location.getLatitude();
			service.boatLon = location.getLongitude();
			// Without this the GPS stays on continuously after the first request.
			service.locationManager.removeUpdates(this);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}

		@Override
		public void onProviderEnabled(String provider) {}

		@Override
		public void onProviderDisabled(String provider) {}
	};

	private AnchorLocationListener locationListener;
	private LocationManager locationManager;

	private AnchorWatchTask anchorWatcher;

	@Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}

	@Override
	public void onCreate() {

		vibrator = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);

		alarmPlayer = MediaPlayer.create(this, R.raw.anchor_alarm);

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Default gain is log10(3), about 0.477. The same value is passed for both channels.
		float default_volume = (float)Math.log10(3);
		float volume = settings.getFloat("alarm_volume", default_volume);
		alarmVolume = volume;
		if (alarmPlayer != null) {
			try {
			alarmPlayer.setVolume(volume, volume);
			} catch (Exception e) {
				if (alarmPlayer != null) {
					alarmPlayer.release();
				}
				alarmPlayer = MediaPlayer.create(this, R.raw.anchor_alarm);
				if (alarmPlayer != null) {
					try {
						alarmPlayer.setVolume(volume, volume);
					} catch (Exception ignored) {

					}
				}
			}
		} else {
			alarmPlayer = MediaPlayer.create(this, R.raw.anchor_alarm);
			if (alarmPlayer != null) {
				try {
					alarmPlayer.setVolume(volume, volume);
				} catch (Exception e) {
					if (alarmPlayer != null) {
						alarmPlayer.release();
					}
					alarmPlayer = MediaPlayer.create(this, R.raw.anchor_alarm);
					if (alarmPlayer != null) {
						try {
							alarmPlayer.setVolume(volume, volume);
						} catch (Exception ignored) {

						}
					}
				}
			}
		}
		binder = new LocalBinder();

		// Set up the notification that will tell user that the alarm has been
		// set
		createNotificationChannel3();
		showForegroundNotification();

		// Set up the receiver that will dismiss the alarm when user hits snooze
		stopReceiver = new StopAlarmReceiver(this);
		// Must stay registered under the same action string the receiver checks, or snoozing does
		// nothing.
		LocalBroadcastManager.getInstance(this).registerReceiver(stopReceiver,new IntentFilter("stop_alarm_sound"));

		// Set up the location updates for the boat's current GPS location
		locationListener = new AnchorLocationListener(this);
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// Set up the task for updating the GPS, which occurs every 10 seconds
		Handler anchorHandler = new Handler();
		anchorWatcher = new AnchorWatchTask(anchorHandler, this);
	}

	/**
	 * Stops the tick loop before releasing the player, so no pending run uses a released player.
	 */
	@Override
	public void onDestroy() {
		// A null token removes every pending post of this runnable, not just one.
		anchorWatcher.handler.removeCallbacks(anchorWatcher, null);
		locationManager.removeUpdates(locationListener);
		if (vibrator != null) {
			vibrator.cancel();
		}
		if (alarmPlayer != null) {
			try {
				alarmPlayer.release();
			}catch (Exception ignored) {}
		}
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// These values tell other readers of the preferences that no anchor is set. Note that 999
		// here differs from the -999 used in the fields.
		settings.edit().putInt("drag_radius", -1).commit();
		settings.edit().putFloat("anchor_lat", (float) 999).commit();
		settings.edit().putFloat("anchor_lng", (float) 999).commit();

		// Unregister the receiver that dismisses the alarms

		LocalBroadcastManager.getInstance(this).unregisterReceiver(stopReceiver);
		// Remove the notification from the status bar
		NotificationManagerCompat
				.from(getApplicationContext())
				.cancel(359);
	}

	/**
	 * A null intent leaves the anchor unchanged and does not start the watch task.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			anchorLat = intent.getDoubleExtra("anchor_lat", -999);
			anchorLon = intent.getDoubleExtra("anchor_lng", -999);
			// With no extra, the radius falls back to 10 metres, matching the field default.
			dragRadius = intent.getIntExtra("drag_radius", 10);

			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

			settings.edit().putFloat("anchor_lat", (float) anchorLat).commit();
			settings.edit().putFloat("anchor_lng", (float) anchorLon).commit();
			settings.edit().putInt("drag_radius", dragRadius).commit();

			// Safe to repeat: start() posts the task only while the loop is not running.
			anchorWatcher.start();
		}
		// If you want the service to start again if it gets forcibly shutdown
		return START_REDELIVER_INTENT;
	}

// Create a Notification channel
	private void createNotificationChannel3() {
		// Create the NotificationChannel, but only on API 26+ because
		// the NotificationChannel class is new and not in the support library
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notifyChannel = new NotificationChannel(
					"anchor_alert_ch", "Polaris GPS", NotificationManager.IMPORTANCE_DEFAULT);
			notifyChannel.setDescription("Drag Anchor Alert");
			// A single zero-length entry gives the channel vibration no audible buzz. The alarm's
			// vibration comes from Vibrator instead.
			long[] vibrationPattern = {0};
			notifyChannel.setVibrationPattern(vibrationPattern);
			notifyChannel.enableVibration(true);
			//assigning NULL sound to avoid notification buzzing
			notifyChannel.setSound(null, null);

			// Register the channel with the system
			NotificationManager notificationManager = this.getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(notifyChannel);
		}
	}

	/**
	 * This displays the notification that is visible in the notification bar if
	 * an alarm has been set.
	 */
	@SuppressWarnings("deprecation")
	private void showForegroundNotification() {
		// Create the notification text and the intent associated with the alarm

		int icon = R.drawable.status_bar_icon_foreground_service;
		CharSequence tickerText = getString(R.string.drag_anchor_alarm_set);
		long when = System.currentTimeMillis();
		CharSequence contentTitle = getString(R.string.app_name);
		CharSequence contentText = getString(R.string.drag_anchor_alarm_set);

		Intent notificationIntent = new Intent(this, PolarisMenuScreen.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "anchor_alert_ch")

				.setSmallIcon(icon)
				.setTicker(tickerText)
				.setWhen(when)
				.setContentTitle(contentTitle)
				.setContentText(contentText)
				.setContentIntent(contentIntent)
				.setPriority(NotificationCompat.PRIORITY_HIGH);


		// This turns the service into a foreground service so that it isn't
		// killed
		android.app.Notification notification = notificationBuilder.build();
		// Must match the id cancelled in onDestroy, or the notification outlives the service.
		int notification_id = 359;
		startForeground(notification_id, notification);
	}

	/**
	 * Runs every second: requests a GPS fix every ten ticks and sounds the
	 * alarm when the boat is beyond the drag radius from the anchor.
	 */
	private static class AnchorWatchTask implements Runnable {
		private Handler handler;
		private DragAnchorService service;
		private boolean started = false;
		private SharedPreferences prefs;
		public long tickCount = 0;// use to track GPS ticks and ping every 10
									// seconds

		public AnchorWatchTask(Handler handler, DragAnchorService service) {
			this.handler = handler;
			this.service = service;
			prefs = PreferenceManager.getDefaultSharedPreferences(service
					.getApplicationContext());
		}

		@Override
		public void run() {
			// Tick 0 satisfies this, so a fix is requested on the first run, then every 10
			// seconds.
			if (tickCount % 10 == 0) {
				try {
					service.locationManager.requestLocationUpdates(
							LocationManager.GPS_PROVIDER, 0, 0,
							service.locationListener);
				} catch (SecurityException ignored) {}
			}
			// With -1, any radius of zero or more keeps the alarm silent until both positions are
			// known.
			double distToAnchor = -1d;
			if (service.anchorLat != -999 && service.boatLat != -999) {
				distToAnchor = GeoMath.distanceMeters(service.anchorLat,
						service.anchorLon, service.boatLat, service.boatLon);
			}

			// If the saved drag radius has been reset to -1, restore it from
			// the value held by the service.
			int currentDragRadius = prefs.getInt("drag_radius", 10);
			// -1 is the value onDestroy writes, so the service's own radius replaces it.
			if (currentDragRadius == -1) {
				currentDragRadius = service.dragRadius;
				prefs.edit().putInt("drag_radius", currentDragRadius)
						.commit();
			}

			// Exactly at the radius counts as dragging. For example, 10.0 m with a radius of 10
			// alarms.
			if (distToAnchor >= currentDragRadius) {
				// Vibration starts only once; with repeat index 9 it loops the last four entries
				// (750, 100, 750, 100) until cancelled.
				if (!service.alarmSounded) {
					service.vibrator
							.vibrate(
									new long[] { 500, 500, 200, 500, 200, 500, 200,
											500, 200, 750, 100, 750, 100 }, 9);
					service.alarmSounded = true;
				}
				if (service.alarmPlayer != null) {
					try {
						// The check keeps each tick from restarting a clip that is still playing.
						if (!service.alarmPlayer.isPlaying()) {
							service.alarmPlayer.start();
						}
					} catch (Exception ie) {
						Log.i("MediaPlayerP", "Failed to play");
						try {
							service.alarmPlayer.release();
						} catch (Exception ignored) {}
						// A player that threw is released and replaced. Setting the volume on the
						// new one keeps the user's level.
						service.alarmPlayer = MediaPlayer
								.create(service, R.raw.anchor_alarm);
						if (service.alarmPlayer != null) {
							try {
								service.alarmPlayer.setVolume(
										service.alarmVolume, service.alarmVolume);
								service.alarmPlayer.start();
							} catch (Exception ignored) {}

						}
					}
				} else {
					service.alarmPlayer = MediaPlayer.create(service,
							R.raw.anchor_alarm);
					if (service.alarmPlayer != null) {
						try {
							service.alarmPlayer.setVolume(service.alarmVolume,
									service.alarmVolume);
							service.alarmPlayer.start();
						} catch (Exception e) {
							Log.i("MediaPlayerP", "Failed to play");
							try {
								service.alarmPlayer.release();
							} catch (Exception ignored) {}

							service.alarmPlayer = MediaPlayer.create(service,
									R.raw.anchor_alarm);
							if (service.alarmPlayer != null) {
								try {
									service.alarmPlayer.setVolume(
											service.alarmVolume,
											service.alarmVolume);
									service.alarmPlayer.start();
								} catch (Exception ignored) {}

							}
						}
					}
				}
			}
			tickCount++;
			// Reposts itself every second. Only removeCallbacks ends the loop.
			handler.postDelayed(this, 1000);
		}

		public void start() {
			// Guards against a second chain of posts that would double the tick rate.
			if (!started) {
				handler.post(this);
				started = true;
			}
		}
	}

	/**
	 * This class enables the drag anchor service activity to access the service
	 * methods
	 */
	public class LocalBinder extends Binder {
		public DragAnchorService getService() {
			return DragAnchorService.this;
		}
	}

	/**
	 * This class enables snooze functions for the service
	 */
	public static class StopAlarmReceiver extends BroadcastReceiver {
		private DragAnchorService service;

		private StopAlarmReceiver(DragAnchorService service) {
			this.service = service;
		}

		@Override
		public void onReceive(Context arg0, Intent intent) {
			if (intent.getAction().equals("stop_alarm_sound")) {
				// Snoozing ends the tick loop. Clearing started lets a later start() post it
				// again.
				service.anchorWatcher.handler.removeCallbacks(service.anchorWatcher, null);
				service.anchorWatcher.started = false;
				if (service.alarmPlayer != null) {
					try {
						// The player is released but the field keeps the reference, so any later
						// use goes through the exception paths that recreate it.
						service.alarmPlayer.stop();
						service.alarmPlayer.release();
					} catch (Exception ignored) {

					}
				}
				if (service.vibrator != null) {
					service.vibrator.cancel();
				}
			}
		}
	}

	/**
	 * Set the alarm sound volume, recreating the player if setting it fails.
	 */
	public void setAlarmVolume(float vol) {
		// Stored first so a player rebuilt later, including in the watch task, uses the new
		// volume.
		alarmVolume = vol;
		if (alarmPlayer != null) {
			try {
				alarmPlayer.setVolume(vol, vol);
			} catch (Exception e) {
				try {
					alarmPlayer.release();
				} catch (Exception ignored) {

				}
				alarmPlayer = MediaPlayer.create(this, R.raw.anchor_alarm);
				if (alarmPlayer != null) {
					try {
						alarmPlayer.setVolume(alarmVolume, alarmVolume);
					} catch (Exception ignored) {

					}
				}
			}
		} else {
			alarmPlayer = MediaPlayer.create(this, R.raw.anchor_alarm);
			if (alarmPlayer != null) {
				try {
					alarmPlayer.setVolume(vol, vol);
				} catch (Exception e) {
					try {
						alarmPlayer.release();
					} catch (Exception ignored) {

					}
					alarmPlayer = MediaPlayer.create(this, R.raw.anchor_alarm);
					if (alarmPlayer != null) {
						try {
							alarmPlayer.setVolume(alarmVolume, alarmVolume);
						} catch (Exception ignored) {

						}
					}
				}
			}
		}
	}
}
