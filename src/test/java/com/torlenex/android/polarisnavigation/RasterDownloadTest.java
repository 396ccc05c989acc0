/*
 * Runs the raster-map download end to end. My maps picks a map type and opens the tile downloader,
 * a touch-drawn rectangle selects tiles up to zoom 8, and a name dialog plus a confirmation start
 * the downloading service. The service fetches from a local HttpServer into a GEMF archive. The
 * test then checks the requested tile paths, the archive, the RASTERMAPS row in waypointDb and the
 * My maps list. setUp makes AsyncTasks run inline and fakes mounted storage with free space, so
 * the whole flow completes inside the test.
 */
package com.torlenex.android.polarisnavigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GEMFFile;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.TileSystemWebMercator;
import org.osmdroid.views.Projection;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RasterDownloadTest {

	/**
	 * Web Mercator tile maths, used to turn the chosen centre point into zoom-6 tile indices and
	 * the latitudes and longitudes of that tile's edges.
	 */
	private static final TileSystemWebMercator TILES = new TileSystemWebMercator();
	private final Application app = RuntimeEnvironment.getApplication();

	/** Tasks run at once; storage mounted, with room for the downloads. */
	@Before
	public void setUp() {
		// With Runnable::run as executor, each AsyncTask body runs synchronously on the thread
		// that executes it, so its results are ready once the main looper idles.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// StatFs for the external files directory then reports 100000 blocks in total, free and
		// available.
		ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getExternalFilesDir(null), 100000, 100000, 100000);
	}

	/** My maps, its download button, and the raster map type radioId chosen in the type dialog. */
	static MapManager chooseMapType(int radioId) {
		MapManager manager = Robolectric.buildActivity(MapManager.class).setup().get();
		// downloadMap opens the map-type dialog, which the next line takes as the latest dialog.
		manager.downloadMap(null);
		Dialog types = ShadowDialog.getLatestDialog();
		// The radio button must be clicked before the confirm button, so the chosen type is
		// already set when the confirm button's handler runs.
		types.findViewById(radioId).performClick();
		types.findViewById(R.id.button).performClick();
		return manager;
	}

	private static void touch(DrawRectangleView view, int action, Point p) {
		// A single event at p with meta state 0; it is recycled after dispatch because obtain
		// hands out pooled instances.
		MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, p.x, p.y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** From My maps: download a World Atlas rectangle to zoom 8 and find it listed. */
	@Test
	public void aRectangleIsDownloadedIntoAGemfAndListed() throws Exception {
		MapManager manager = chooseMapType(R.id.radio_worldatlas);
		// The downloader is built from the intent My maps actually started, so it receives the map
		// type chosen in the dialog.
		Intent open = shadowOf(manager).getNextStartedActivity();
		ActivityController<TileDownloader> controller = Robolectric.buildActivity(TileDownloader.class, open).setup();
		TileDownloader downloader = controller.get();

		// The selection is the zoom-6 tile under the map's centre, one pixel inside its edges:
		// one tile at each zoom 0 to 6, 4 at zoom 7 and 16 at zoom 8.
		Projection projection = downloader.mapView.getProjection();
		// x and y index the zoom-6 tile under the point; the top edge of row y is the north
		// latitude and the top edge of row y + 1 the south, and likewise for columns and
		// longitudes.
		int x = TILES.getTileXFromLongitude(-79.387391, 6), y = TILES.getTileYFromLatitude(43.625544, 6);
		double north = TILES.getLatitudeFromTileY(y, 6), south = TILES.getLatitudeFromTileY(y + 1, 6);
		double west = TILES.getLongitudeFromTileX(x, 6), east = TILES.getLongitudeFromTileX(x + 1, 6);
		Point nw = projection.toPixels(new GeoPoint(north, west), null);
		Point se = projection.toPixels(new GeoPoint(south, east), null);
		((SeekBar) downloader.findViewById(R.id.seek_bar)).setProgress(8);
		// Down and move land one pixel inside opposite corners, so the rectangle never touches
		// neighbouring tiles: zooms 0 to 6 give 7 tiles, zoom 7 gives 2 × 2 and zoom 8 gives 4 ×
		// 4.
		touch(downloader.rectangleView, MotionEvent.ACTION_DOWN, new Point(nw.x + 1, nw.y + 1));
		// Once the move is handled, the stats read 7 + 4 + 16 = 27 tiles, and 27 × 18000 = 486000
		// bytes / 1024 = 474.6, shown as 475 KB.
		touch(downloader.rectangleView, MotionEvent.ACTION_MOVE, new Point(se.x - 1, se.y - 1));
		// 27 tiles of 18,000 bytes: 475 KB.
		assertEquals(app.getString(R.string.tile_number) + ": 27\n" + app.getString(R.string.approx_download_size) + ": 475 KB",
				((TextView) downloader.findViewById(R.id.tile_stats)).getText().toString());

		// Download it as "Lakes" from a local tile server.
		downloader.downloadSelection(null);
		// Saving the name is what brings up the confirmation, so the following getLatestDialog
		// returns that AlertDialog.
		Dialog name = ShadowDialog.getLatestDialog();
		((TextView) name.findViewById(R.id.edit_waypoint_textbox)).setText("Lakes");
		name.findViewById(R.id.save_edited_waypoint).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the work posted by the confirm click before the started service is read
		// back.
		shadowOf(Looper.getMainLooper()).idle();
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(TileDownloadingService.class.getName(), start.getComponent().getClassName());

		// Port 0 lets the system choose a free port, which getAddress later reports for the tile
		// URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		List<String> fetched = new ArrayList<>();
		// Every request path is recorded, and each tile gets the same four-byte body beginning
		// with the PNG signature.
		server.createContext("/tiles", exchange -> {
			fetched.add(exchange.getRequestURI().getPath());
			byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
			exchange.sendResponseHeaders(200, png.length);
			exchange.getResponseBody().write(png);
			exchange.close();
		});
		server.start();
		try {
			// The captured intent's tileUrl is replaced to point at this server; the path asserted
			// below shows the three %d fill in as zoom, x and y.
			start.putExtra("tileUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/tiles/%d/%d/%d.png");
			// The server is stopped in finally even if the service throws, but only after the
			// looper idles, so queued fetches still find it answering.
			Robolectric.buildService(TileDownloadingService.class, start).create().startCommand(0, 1);
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			server.stop(0);
		}
		// Exactly 27 requests means one fetch per selected tile, with no repeats and no extras.
		assertEquals(27, fetched.size());
		// At zoom 8 each zoom-6 tile splits into 4 × 4 tiles with indices 4x to 4x + 3, so (4x +
		// 3, 4y + 3) is the south-east corner, showing the selection reaches its far edge.
		assertTrue(fetched.contains("/tiles/8/" + (4 * x + 3) + "/" + (4 * y + 3) + ".png"));

		File gemf = new File(app.getExternalFilesDir(null), "osmdroid/tiles/WorldAtlas/Lakes.gemf");
		GEMFFile archive = new GEMFFile(gemf);
		// A stream for the zoom-6 tile proves the fetched tiles were packed into the archive under
		// their own coordinates.
		assertNotNull(archive.getInputStream(x, y, 6));
		archive.close();
		SQLiteDatabase db = app.openOrCreateDatabase("waypointDb", 0, null);
		Cursor row = db.rawQuery("SELECT MapCenterLatitude, MapCenterLongitude, MaximumZoom FROM RASTERMAPS WHERE MapName = 'Lakes'", null);
		assertTrue(row.moveToFirst());
		// The stored centre only has to lie within 0.1 degree of the midpoint of the tile's edges.
		assertEquals((north + south) / 2, row.getDouble(0), 0.1);
		assertEquals((west + east) / 2, row.getDouble(1), 0.1);
		assertEquals(8, row.getInt(2));
		row.close();

		// The service's "file copied" broadcast refreshes My maps.
		ListView rasterMaps = manager.findViewById(R.id.list_raster_maps);
		// The manager was built before the download and never rebuilt, so this single entry shows
		// its list was refreshed in place.
		assertEquals(1, rasterMaps.getAdapter().getCount());
		assertEquals("Lakes.gemf", ((MapManager.MapEntry) rasterMaps.getAdapter().getItem(0)).title);
	}
}
