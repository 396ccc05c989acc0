/*
 * Checks how the menu's current position button picks a map screen from map_pref, and how each
 * screen prints the fix in the format that coordinate_pref names. Fixes are fed through the shadow
 * LocationManager, and the main looper is idled so that listeners run. A first fix before opening
 * lets the menu pass coordinates along, and a second one after setup drives the screen's text. One
 * test swaps in a failing Geocoder and a local HTTP server so the osmdroid screen has to get its
 * address from the web lookup.
 */
package com.torlenex.android.polarisnavigation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

/** Current position from the menu's button, on the engine map_pref chooses. */
@RunWith(RobolectricTestRunner.class)
public class CurrentPositionTest {

	private final Context app = RuntimeEnvironment.getApplication();

	/** A device whose geocoder backend fails, as one without its service does. */
	@Implements(Geocoder.class)
	public static class FailingGeocoder {
		/**
		 * Reporting the geocoder as present makes the screen call it.
		 */
		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		/**
		 * Each call fails, so the address shown must come from the HTTP lookup.
		 */
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
			throw new IOException("Service not Available");
		}
	}

	@Before
	public void device() {
		// Granted before each test together with mounted external storage, which the
		// downloaded-map test needs for the app's Maps directory.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PolarisMenuScreen.PERMISSIONS);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private void settings(String mapPref, String coordinatePref) {
		// Metric is why every expected text gives accuracy in metres.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("map_pref", mapPref)
				.putString("coordinate_pref", coordinatePref).putString("unit_pref", "Metric").commit();
	}

	/** A GPS fix, 4.27 m accurate. */
	private void fix(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		// Printed to one decimal place, as "+/- 4.3 m".
		l.setAccuracy(4.27f);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The screen the menu's current position button starts. */
	private Intent openFromMenu(PolarisMenuScreen menu) {
		menu.findViewById(R.id.current_position_button).performClick();
		// getNextStartedActivity removes the intent it returns, so each call sees only the start
		// caused by its own click, or null.
		return shadowOf(menu).getNextStartedActivity();
	}

	private static String text(Activity screen) {
		return ((TextView) screen.findViewById(R.id.my_cooridnates)).getText().toString();
	}

	@Test
	public void googleMapShowsTheFixInDegreesAndMinutes() {
		settings("googlemap", "degmin");
		fix(47.5, 8.25);
		Intent intent = openFromMenu(Robolectric.buildActivity(PolarisMenuScreen.class).setup().get());
		assertEquals(CurrentPositionII.class.getName(), intent.getComponent().getClassName());
		Activity screen = Robolectric.buildActivity(CurrentPositionII.class, intent).setup().get();
		fix(47.75, 8.5);
		// 47.75 gives 47 and 0.75 * 60 = 45 minutes, and 8.5 gives 8:30. The text shows the second
		// fix, so the screen keeps updating after setup.
		assertEquals("Latitude 47:45\nLongitude 8:30\n(WGS84)\nAccuracy:  +/- 4.3 m", text(screen));
	}

	/** Follow chosen on osmdroid goes with the Google map type: the camera moves to each fix. */
	@Test
	public void googleMapFollowsTheFixAsOsmdroidHandsItOver() {
		settings("openstreetmap", "degrees");
		fix(47.5, 8.25);
		Intent intent = openFromMenu(Robolectric.buildActivity(PolarisMenuScreen.class).setup().get());
		Activity osmdroid = Robolectric.buildActivity(OsmdroidCurrentPositionII.class, intent).setup().get();
		((RadioGroup) osmdroid.findViewById(R.id.auto_center_radio_group)).check(R.id.auto_center_on);
		// The googlemap context item starts the Google screen, and that screen picks up the follow
		// choice made above.
		osmdroid.onContextItemSelected(new RoboMenuItem(R.id.googlemap));
		CurrentPositionII screen = Robolectric.buildActivity(CurrentPositionII.class, shadowOf(osmdroid).getNextStartedActivity()).setup().get();
		fix(47.75, 8.5);
		// The latest fix has become the camera target.
		assertEquals(new LatLng(47.75, 8.5), screen.googleMap.getCameraPosition().target);
	}

	@Test
	@Config(shadows = FailingGeocoder.class)
	public void osmdroidShowsTheFixInUtmAndTheAddressOfTheLocalGeocoder() throws Exception {
		// Port 0 lets the system choose a free port, which is read back below to build the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String[] query = new String[1];
		server.createContext("/geocode", exchange -> {
			// Keeps the query so that it can be compared after the screen has made its request.
			query[0] = exchange.getRequestURI().getRawQuery();
			byte[] body = ("<GeocodeResponse><result><formatted_address>Bahnhofstrasse 1, 8001 Zurich, Switzerland"
					+ "</formatted_address></result></GeocodeResponse>").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// The URL lives in a static field of a nested class that the test cannot reach directly,
		// so reflection points it at the local server.
		ReflectionHelpers.setStaticField(Class.forName(OsmdroidCurrentPositionII.class.getName() + "$ReverseGeocodeTask"),
				"geocodeUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/geocode?latlng=");
		// AsyncTasks run inline, so the reply's address is on screen before the assertions.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		try {
			settings("openstreetmap", "utm");
			fix(47.37, 8.54);
			Intent intent = openFromMenu(Robolectric.buildActivity(PolarisMenuScreen.class).setup().get());
			assertEquals(OsmdroidCurrentPositionII.class.getName(), intent.getComponent().getClassName());
			Activity screen = Robolectric.buildActivity(OsmdroidCurrentPositionII.class, intent).setup().get();
			// The address is asked for at most every 45 s of uptime.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(46));
			// Zone = floor((8.54 + 180) / 6) + 1 = 32, with N for a northern latitude. Easting and
			// northing are printed unrounded.
			fix(47.37, 8.54);
			assertEquals("UTM\n32 N 465270.4230996668E 5246384.775981881N\nAccuracy:  +/- 4.3 m", text(screen));
			// The request carries the fix's latitude and longitude joined by a comma, followed by
			// a key parameter.
			assertEquals("latlng=47.37,8.54&key=YOUR_API_KEY", query[0]);
			assertEquals("Bahnhofstrasse 1, 8001 Zurich, Switzerland",
					((TextView) screen.findViewById(R.id.reverse_geocoded)).getText().toString());
		} finally {
			// Runs in finally so the port is released even when an assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void downloadedMapShowsTheFixOnTheChosenMapInOsgr() throws Exception {
		settings("downloadedmaps", "osgr");
		// With a map file present in the app's external Maps directory, the button offers a list
		// of maps instead of falling back to Google Maps.
		TinyMapFile.write(app.getExternalFilesDir("Maps"), "england.map");
		fix(51.5007, -0.1246);
		PolarisMenuScreen menu = Robolectric.buildActivity(PolarisMenuScreen.class).setup().get();
		menu.findViewById(R.id.current_position_button).performClick();
		ListView maps = ShadowDialog.getLatestDialog().findViewById(R.id.list);
		// Picking the first row starts the 3D screen with that file's name.
		maps.performItemClick(null, 0, 0);
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals(MapsforgeCurrentPosition3D.class.getName(), intent.getComponent().getClassName());
		assertEquals("england.map", intent.getStringExtra("mapName"));
		assertFalse(menu.isFinishing()); // the menu stays under the map
		Activity screen = Robolectric.buildActivity(MapsforgeCurrentPosition3D.class, intent).setup().get();
		fix(51.505, -0.125);
		// The text gives the OSGS heading, the pair 180118, 530230, the lettered reference and
		// then the accuracy.
		assertEquals("OSGS\n180118, 530230\nTQ 30229 80118\nAccuracy:  +/- 4.3 m", text(screen));
	}

	/** Travelling from 170 to 200 degrees crosses the ends of osmdroid's compass strip. */
	@Test
	public void osmdroidCompassStripShowsTheNewBearingAcrossItsEnds() {
		settings("openstreetmap", "degrees");
		fix(47.5, 8.25);
		Activity screen = Robolectric.buildActivity(OsmdroidCurrentPositionII.class,
				openFromMenu(Robolectric.buildActivity(PolarisMenuScreen.class).setup().get())).setup().get();
		// Each fix carries a bearing and the current elapsed-realtime stamp. The step from 170 to
		// 200 crosses the strip's ends.
		for (float bearing : new float[] {170, 200}) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // past the update interval
			Location l = new Location(LocationManager.GPS_PROVIDER);
			l.setLatitude(47.5);
			l.setLongitude(8.25);
			l.setBearing(bearing);
			l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
			shadowOf(Looper.getMainLooper()).idle();
		}
		LinearCompassView compass = screen.findViewById(R.id.linear_compass);
		// Advances the compass animation to the present time so that scrollOffset holds the value
		// it reaches there.
		compass.getAnimation().getTransformation(AnimationUtils.currentAnimationTimeMillis(), new Transformation());
		assertEquals(126f, compass.scrollOffset, 0.5f); // 200 degrees: 450 - 2 * 160, less the strip's 4
	}

	/**
	 * No fix yet: a toast. A raster source opens osmdroid; MBTiles or downloaded maps without their
	 * files open Google Maps; each with the fix.
	 */
	@Test
	public void mapPrefRoutesToTheScreenOfItsEngine() {
		PolarisMenuScreen menu = Robolectric.buildActivity(PolarisMenuScreen.class).setup().get();
		settings("cycle", "degrees");
		menu.findViewById(R.id.current_position_button).performClick();
		// Without a fix nothing starts, and only the toast appears.
		assertNull(shadowOf(menu).getNextStartedActivity());
		assertEquals(app.getString(R.string.no_position_yet), ShadowToast.getTextOfLatestToast());

		fix(47.5, 8.25);
		assertEquals(OsmdroidCurrentPositionII.class.getName(), openFromMenu(menu).getComponent().getClassName());
		settings("mbtiles", "degrees");
		// An mbtiles choice with no files sends the user to the Google screen.
		assertEquals(CurrentPositionII.class.getName(), openFromMenu(menu).getComponent().getClassName());
		settings("downloadedmaps", "degrees");
		Intent intent = openFromMenu(menu);
		assertEquals(CurrentPositionII.class.getName(), intent.getComponent().getClassName());
		// The coordinates extra carries the fix as {lat, lng}, unchanged.
		assertArrayEquals(new double[] {47.5, 8.25}, intent.getDoubleArrayExtra("coordinates"), 0);
	}
}
