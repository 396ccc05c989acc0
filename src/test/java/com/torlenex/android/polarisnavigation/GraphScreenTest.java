/*
 * Builds a trail table in "waypointDb", opens GraphScreen with the extras its caller passes, and
 * checks the first series of the GraphView it adds: cumulative distance in kilometres against
 * altitude. Altitude comes from the table's Altitude column when there is one, otherwise from an
 * elevation service stubbed on localhost. An empty trail draws nothing and leaves the calculating
 * spinner shown.
 */
package com.torlenex.android.polarisnavigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.jjoe64.graphview.GraphView;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class GraphScreenTest {

	/** A trail of rows (Lat, Lng stored x1e6), walking north 0.001 degree (111.195 m) a step. */
	private static void trail(String columns, String... rows) {
		// Metric units make the x values kilometres, so a 111.195 m step plots as 0.111195.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("unit_pref", "Metric").commit();
		// Mode 0 is MODE_PRIVATE.
		SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("waypointDb", 0, null);
		db.execSQL("CREATE TABLE Walk (" + columns + ")");
		for (String row : rows) db.execSQL("INSERT INTO Walk VALUES (" + row + ")");
		db.close();
	}

	private static Activity open() {
		Intent intent = new Intent().putExtra("googleLatLngString", "").putExtra("trimmedTrailSize", 3)
				.putExtra("trailWasTrimmed", false).putExtra("trailName", "Walk").putExtra("tableName", "Walk");
		return Robolectric.buildActivity(GraphScreen.class, intent).setup().get();
	}

	private static void assertSeries(Activity screen, double[] x, double[] y) {
		// The graph is expected to be the holder's first child.
		GraphView graph = (GraphView) ((ViewGroup) screen.findViewById(R.id.graph_holder)).getChildAt(0);
		GraphView.GraphViewData[] data = graph.getSeries().get(0).getValues();
		for (int i = 0; i < x.length; i++) {
			assertEquals(x[i], data[i].getX(), 1e-5);
			assertEquals(y[i], data[i].getY(), 1e-5);
		}
		// Once a graph is shown, the calculating spinner is hidden.
		assertEquals(View.GONE, screen.findViewById(R.id.circle_calculating_holder).getVisibility());
	}

	@Test
	public void altitudeColumnGivesDistanceAltitudeSeries() {
		trail("Name, Lat, Lng, Altitude", "'a', 45000000, 7000000, 100", "'b', 45001000, 7000000, 120.5",
				"'c', 45002000, 7000000, 90");
		// The x values accumulate along the trail: 0, one step, then two steps.
		assertSeries(open(), new double[] {0, 0.111195, 0.222390}, new double[] {100, 120.5, 90});
	}

	@Test
	public void withoutAltitudeTheElevationServiceAnswers() throws Exception {
		trail("Name, Lat, Lng", "'a', 45000000, 7000000", "'b', 45001000, 7000000", "'c', 45002000, 7000000");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String[] query = new String[1];
		server.createContext("/ele", exchange -> {
			query[0] = exchange.getRequestURI().getRawQuery();
			byte[] body = "{\"status\":\"success\",\"data\":[100,120,90]}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// Points the screen's elevation lookup at the stub.
		GraphScreen.airMapUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/ele";
		try {
			Activity screen = open();
			ViewGroup holder = (ViewGroup) screen.findViewById(R.id.graph_holder);
			// The lookup runs off the main thread, so this polls up to 200 times at 25 ms until
			// the graph appears, idling the looper so posted UI work runs.
			for (int i = 0; i < 200 && holder.getChildCount() == 0; i++) {
				Thread.sleep(25);
				shadowOf(Looper.getMainLooper()).idle();
			}
			// Points go out as latitude,longitude pairs in degrees (45000000 becomes 45.0), joined
			// by encoded commas.
			assertTrue(query[0].startsWith("points=45.0%2C7.0%2C45.001%2C7.0%2C45.002%2C7.0&"));
			assertSeries(screen, new double[] {0, 0.111195, 0.222390}, new double[] {100, 120, 90});
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void emptyTrailDrawsNothingAndKeepsCalculating() {
		trail("Name, Lat, Lng, Altitude");
		Activity screen = open();
		assertEquals(0, ((ViewGroup) screen.findViewById(R.id.graph_holder)).getChildCount());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.circle_calculating_holder).getVisibility());
	}
}
