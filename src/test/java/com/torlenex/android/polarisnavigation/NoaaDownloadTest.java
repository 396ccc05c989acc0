/*
 * Walks a NOAA chart download from end to end. The map manager's chooser dialog opens the chart
 * picker, a tap inside one chart's polygon opens the paging screen, and its download button shows
 * a progress dialog and starts the downloading service. That service then fetches an MBTiles file
 * from a local HTTP server. Afterwards the test checks the file's bytes in the NOAA_Charts folder,
 * that the dialog is gone, and the chart's row in the RASTERMAPS table.
 */
package com.torlenex.android.polarisnavigation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polygon;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class NoaaDownloadTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// Reuses RasterDownloadTest's set-up, so both tests start the map manager from the same
		// state.
		new RasterDownloadTest().setUp();
	}

	/** From My maps: NOAA raster charts, tap New York Harbor, download it from a local server. */
	@Test
	public void aChosenChartIsFetchedIntoTheNoaaChartsFolder() throws Exception {
		MapManager manager = RasterDownloadTest.chooseMapType(R.id.radio_noaa);
		ShadowDialog.getLatestDialog().findViewById(R.id.rnc_button).performClick();
		Intent open = shadowOf(manager).getNextStartedActivity();
		NOAAMapFileChooserOsmdroid chooser = Robolectric.buildActivity(NOAAMapFileChooserOsmdroid.class, open).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The chooser is expected to show three chart outlines once its looper work has run.
		assertEquals(3, chooser.chartPolygons.size());

		// A tap in the harbour.
		MapView map = chooser.findViewById(R.id.map_view);
		map.setUseDataConnection(false); // the drawn base map asks no tile server
		map.getController().setZoom(9.0);
		map.getController().setCenter(new GeoPoint(40.62, -74.02));
		// The map is drawn once at this zoom and centre before the harbour point is turned into
		// the pixel that the tap event carries.
		map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
		Point tap = map.getProjection().toPixels(new GeoPoint(40.62, -74.02), null);
		MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, tap.x, tap.y, 0);
		// Every polygon is offered the same ACTION_UP event, and the test expects the chart under
		// the point to start the paging screen.
		for (Polygon chart : chooser.chartPolygons) {
			chart.onSingleTapConfirmed(event, map);
		}
		Intent chosen = shadowOf(chooser).getNextStartedActivity();
		assertEquals(NOAASelectedPolygonsPagingActivity.class.getName(), chosen.getComponent().getClassName());
		NOAASelectedPolygonsPagingActivity pages = Robolectric.buildActivity(NOAASelectedPolygonsPagingActivity.class, chosen).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The paging arrows are expected to stay hidden for this selection.
		assertEquals(View.GONE, pages.findViewById(R.id.blue_arrows_holder).getVisibility());
		pages.findViewById(R.id.download_button).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(NOAAMapDownloadingService.class.getName(), start.getComponent().getClassName());

		// The chart package, an MBTiles file.
		byte[] bytes = Files.readAllBytes(MapManagerTest.emptyMbTiles(new File(app.getCacheDir(), "chart.mbtiles")).toPath());
		// Port 0 lets the system pick a free port, which is read back below to build chartHost.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/AnatomyPhysiology/Anatomic_Systems/noaa_single_mbtiles/NY_Harbor.mbtiles", exchange -> {
			// A HEAD request gets only the size in a Content-length header, sent with length -1 so
			// no body follows; any other request gets the whole file.
			if (exchange.getRequestMethod().equals("HEAD")) {
				exchange.getResponseHeaders().set("Content-length", String.valueOf(bytes.length));
				exchange.sendResponseHeaders(200, -1);
			} else {
				exchange.sendResponseHeaders(200, bytes.length);
				exchange.getResponseBody().write(bytes);
			}
			exchange.close();
		});
		server.start();
		// The server is stopped in finally, so a failing service leaves no listening socket
		// behind.
		try {
			NOAAMapDownloadingService.chartHost = "http://127.0.0.1:" + server.getAddress().getPort();
			Robolectric.buildService(NOAAMapDownloadingService.class, start).create().startCommand(0, 1);
			// Idling the main looper runs the work posted back from the download before the file
			// and the dialog are checked.
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			server.stop(0);
		}

		// The saved name joins the requested file name and the chart's title, and the database row
		// below uses the same name without the extension.
		File downloaded = new File(app.getExternalFilesDir(null), "osmdroid/tiles/NOAA_Charts/NY_Harbor-New_York_Harbor.mbtiles");
		assertArrayEquals(bytes, Files.readAllBytes(downloaded.toPath()));
		assertFalse(progress.isShowing());
		SQLiteDatabase db = app.openOrCreateDatabase("waypointDb", 0, null);
		Cursor row = db.rawQuery("SELECT MapCenterLatitude, MapCenterLongitude, MaximumZoom FROM RASTERMAPS WHERE MapName = 'NY_Harbor-New_York_Harbor'", null);
		assertTrue(row.moveToFirst());
		// The stored centre is checked only to within 0.01 degree.
		assertEquals(40.625, row.getDouble(0), 0.01);
		assertEquals(-74.025, row.getDouble(1), 0.01);
		assertEquals(16, row.getInt(2));
		row.close();
	}
}
