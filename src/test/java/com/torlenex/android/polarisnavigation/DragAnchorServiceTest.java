/*
 * Runs the drag anchor alarm end to end. The menu's button starts the service with the current fix
 * as the anchor, and simulated fixes then move the boat. Vibration and sound are checked before
 * and after a local stop broadcast. Media players are captured as they are created. Finally the
 * service is reported as running so that the same button stops it.
 */
package com.torlenex.android.polarisnavigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DragAnchorServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

	/**
	 * Only latitude varies. Each fix is followed by one second of main-looper time so the
	 * service's handlers run.
	 */
	private void fix(double lat) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(-70.0);
		shadowOf(lm).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void menuSetsAnchorHereAndAlarmSoundsOnceTheBoatDrifts() {
		List<MediaPlayer> players = new ArrayList<>();
		// Every source reports a 2000 ms duration with no preparation delay, so the alarm player
		// can prepare at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		fix(42.0);
		PolarisMenuScreen menu = Robolectric.buildActivity(PolarisMenuScreen.class).setup().get();
		menu.findViewById(R.id.drag_anchor_button).performClick();
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(42.0, start.getDoubleExtra("anchor_lat", 0), 0);
		// Robolectric only records the start, so the service is built from that intent and started
		// by hand.
		Robolectric.buildService(DragAnchorService.class, start).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();

		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		fix(42.00005); // about 5.6 m away, inside the default 10 m
		assertFalse(shadowOf(vibrator).isVibrating());
		// The first player created is the alarm's, and it stays silent inside the radius.
		assertFalse(players.get(0).isPlaying());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9)); // the next fix is asked for every 10 s
		fix(42.0005); // about 56 m away
		// Past the 10 m radius, both the vibration and the sound start.
		assertTrue(shadowOf(vibrator).isVibrating());
		assertTrue(players.get(0).isPlaying());

		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("stop_alarm_sound"));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(shadowOf(vibrator).isVibrating());
		// Stopping the alarm releases the player, leaving it in the END state.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());

		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, DragAnchorService.class);
		// Once the service is listed as running, the button stops it instead of starting a new
		// one.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
		menu.findViewById(R.id.drag_anchor_button).performClick();
		assertEquals(DragAnchorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}
}
