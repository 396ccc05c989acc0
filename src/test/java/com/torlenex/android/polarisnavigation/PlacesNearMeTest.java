/*
 * Tests the places search from the menu screen to the map. A dialog asks for a term, then the menu
 * starts MyPlacesMapII with the fix and the term. That screen queries a local HTTP server, drops a
 * marker for each venue and lists them, and a tap on the list opens directions in the Google Maps
 * app. serveVenues points the screen's static search URLs at the local server, captures the query
 * string sent, and makes AsyncTasks run inline.
 */
package com.torlenex.android.polarisnavigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlacesNearMeTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void placesFromTheServerBecomeMarkersAndATapStartsNavigation() throws Exception {
		// A one-element array, so the server handler, a lambda run on the server's thread, can
		// hand the raw query back to the test.
		String[] query = new String[1];
		HttpServer server = serveVenues("{\"name\":\"Far Cafe\",\"id\":\"1\",\"location\":{\"lat\":51.52,\"lng\":-0.11,\"distance\":1500,\"formattedAddress\":[\"2 High St\",\"London\"]}},"
				+ "{\"name\":\"Near Pub\",\"id\":\"2\",\"location\":{\"lat\":51.501,\"lng\":-0.121,\"distance\":130,\"formattedAddress\":[\"1 Low St\"]}}", query);
		try {
			// The menu's permissions are granted before any screen starts.
			shadowOf(app).grantPermissions(PolarisMenuScreen.PERMISSIONS);
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(51.5);
			fix.setLongitude(-0.12);
			fix.setTime(System.currentTimeMillis());
			shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
			// Installing a package under the Maps app's name lets the directions Intent below be
			// aimed at it.
			PackageInfo maps = new PackageInfo();
			maps.packageName = "com.google.android.apps.maps";
			shadowOf(app.getPackageManager()).installPackage(maps);

			PolarisMenuScreen menu = Robolectric.buildActivity(PolarisMenuScreen.class).setup().get();
			menu.findViewById(R.id.places_button).performClick();
			// The term is asked for first; an empty one is refused.
			Dialog ask = ShadowDialog.getLatestDialog();
			ask.findViewById(R.id.search_places_button).performClick();
			assertEquals(app.getString(R.string.enter_places_query), ShadowToast.getTextOfLatestToast());
			((EditText) ask.findViewById(R.id.places_query)).setText("pub grub");
			ask.findViewById(R.id.search_places_button).performClick();
			Intent open = shadowOf(menu).getNextStartedActivity();
			assertEquals(MyPlacesMapII.class.getName(), open.getComponent().getClassName());
			MyPlacesMapII places = Robolectric.buildActivity(MyPlacesMapII.class, open).setup().get();
			GoogleMap[] map = new GoogleMap[1];
			((MapView) places.findViewById(R.id.map_view)).getMapAsync(m -> map[0] = m);
			shadowOf(Looper.getMainLooper()).idle();
			ListView list = places.findViewById(android.R.id.list);
			// Polls up to 200 times at 25 ms, about five seconds, for the list's adapter, idling
			// the main looper on each pass so the search results are delivered.
			for (int i = 0; i < 200 && list.getAdapter() == null; i++) {
				Thread.sleep(25);
				shadowOf(Looper.getMainLooper()).idle();
			}
			// The query begins with the fix's latitude and longitude, and carries the term with
			// its space encoded as %20 and a radius of 25000.
			assertTrue(query[0], query[0].startsWith("ll=51.5,-0.12&"));
			assertTrue(query[0], query[0].contains("&query=pub%20grub&radius=25000&"));
			assertEquals("pub grub results", ((TextView) places.findViewById(R.id.results_label)).getText().toString());

			List<Marker> markers = map[0].getMarkers();
			assertEquals(2, markers.size());
			// The markers follow the server's order, Far Cafe first.
			assertEquals("Far Cafe", markers.get(0).getTitle());
			assertEquals(51.52, markers.get(0).getPosition().latitude, 0);
			assertEquals("Near Pub", markers.get(1).getTitle());
			assertEquals(-0.121, markers.get(1).getPosition().longitude, 0);

			// The list is nearest first: a tap on the pub opens directions from here to it.
			list.performItemClick(null, 0, 0);
			Intent directions = shadowOf(places).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, directions.getAction());
			assertEquals("com.google.android.apps.maps", directions.getComponent().getPackageName());
			// saddr is the fix and daddr is the tapped venue's position.
			assertEquals("http://maps.google.com/maps?saddr=51.5,-0.12&daddr=51.501,-0.121", directions.getDataString());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void accentedPlaceNamesAreShownAsTheServerSendsThem() throws Exception {
		HttpServer server = serveVenues("{\"name\":\"Caf\u00e9 Zo\u00eb\",\"id\":\"1\","
				+ "\"location\":{\"lat\":51.501,\"lng\":-0.121,\"distance\":130,\"formattedAddress\":[\"1 Low St\"]}}", new String[1]);
		try {
			shadowOf(app).grantPermissions(PolarisMenuScreen.PERMISSIONS);
			// PolarisMenuScreen's extras for the term "cafe".
			Intent open = new Intent(app, MyPlacesMapII.class).putExtra("latitude", 51.5).putExtra("longitude", -0.12)
					.putExtra("query", Uri.encode("cafe")).putExtra("radius", 25).putExtra("enteredQuery", "cafe")
					.putExtra("categoryId", "").putExtra("fallBack1Category", "");
			MyPlacesMapII places = Robolectric.buildActivity(MyPlacesMapII.class, open).setup().get();
			GoogleMap[] map = new GoogleMap[1];
			((MapView) places.findViewById(R.id.map_view)).getMapAsync(m -> map[0] = m);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(1, map[0].getMarkers().size());
			// The marker's title must match the accented name exactly.
			assertEquals("Caf\u00e9 Zo\u00eb", map[0].getMarkers().get(0).getTitle());
		} finally {
			server.stop(0);
		}
	}

	/**
	 * A local server answering the first places service with these venues (its query string in
	 * query[0]); the services tried after it answer 404 here, never from the real hosts.
	 */
	private HttpServer serveVenues(String venues, String[] query) throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/venues", exchange -> {
			query[0] = exchange.getRequestURI().getRawQuery();
			// The venues are wrapped as {"response":{"venues":[...]}}, and the length sent is the
			// UTF-8 byte count, which for accented names is larger than the character count.
			byte[] body = ("{\"response\":{\"venues\":[" + venues + "]}}").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String local = "http://127.0.0.1:" + server.getAddress().getPort();
		MyPlacesMapII.foursquareSearchUrl = local + "/venues";
		MyPlacesMapII.tomTomSearchUrl = local + "/tomtom/";
		MyPlacesMapII.mapboxPlacesUrl = local + "/mapbox/";
		MyPlacesMapII.hereDiscoverUrl = local + "/here";
		return server;
	}
}
