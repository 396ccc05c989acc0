/*
 * Robolectric tests that run the vector-map flow end to end against a local HTTP server.
 * MapManager's map-type dialog starts MapDownloader, and tapping England there starts
 * DownloadingAndUnzippingServiceII. The service is pointed at the server through its static
 * catalogUrl and mapsHost fields, and the test expects it to leave england.map in the app's
 * external Maps directory. OsmdroidMapII's downloaded-maps list then opens that file on
 * MapsforgeMap3D. Further tests check that a half-written England.zip is replaced, and that a file
 * which is not a map leads to ShowCorruptedMapMessageActivity, whose delete button removes it.
 */
package com.torlenex.android.polarisnavigation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Vector maps: a region downloaded and unzipped into Maps, chosen and opened on the vtm screen. */
@RunWith(RobolectricTestRunner.class)
public class VectorMapsTest {

	/**
	 * The Robolectric application, used for strings, the cache and external files directories, and
	 * to read back the services the screens start.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// AsyncTask work runs on the calling thread, so a download and unzip have finished by the
		// time the next assertion runs.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// External storage is reported as mounted so that getExternalFilesDir("Maps") gives a
		// usable directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** A zip holding england.map, the file DownloadedMapCatalog names for England. */
	private byte[] englandZip() throws Exception {
		// The map is written into the cache directory, and the replacement test later compares the
		// unzipped file byte for byte against this same copy.
		File map = TinyMapFile.write(app.getCacheDir(), "england.map");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the ZipOutputStream writes the zip's central directory, so the bytes are read
		// only after the try block ends; read any earlier they would not be a complete archive.
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("england.map"));
			zip.write(Files.readAllBytes(map.toPath()));
			zip.closeEntry();
		}
		return bytes.toByteArray();
	}

	/** Taps England under Europe, as the user does in the region list. */
	private void tapEngland(MapDownloader screen) {
		// Scans every group and child for a child whose string form contains the localized England
		// name between "=" and "}", and fails the test if none matches.
		ExpandableListView list = screen.findViewById(R.id.region_list);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				if (adapter.getChild(g, c).toString().contains("=" + app.getString(R.string.England) + "}")) {
					// The group is expanded first because ExpandableListView gives no flat
					// position (-1) for a child of a collapsed group.
					list.expandGroup(g);
					int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
					// The flat position serves as both position and id, which routes the click to
					// the list's child-click handling as a real tap would.
					list.performItemClick(null, flat, flat);
					return;
				}
			}
		}
		throw new AssertionError("England is not listed");
	}

	@Test
	public void downloadedRegionIsUnzippedIntoMapsAndOpensOnTheVtmScreen() throws Exception {
		byte[] zip = englandZip();
		// Port 0 lets the system pick a free port, which is read back from getAddress further
		// down.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/catalog", exchange -> {
			// The catalog has a single Europe entry for England whose Size equals the zip's byte
			// count.
			byte[] body = ("{\"Country\": {\"Europe\": [{\"State\": \"England\", \"Size\": \"" + zip.length + "\", \"URL\": \"N/A\"}]}}")
					.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		// The path the service requests under mapsHost for the England zip.
		server.createContext("/AnatomyPhysiology/Anatomic_Systems/maps_december_2019/england.zip", exchange -> {
			boolean head = "HEAD".equals(exchange.getRequestMethod());
			exchange.getResponseHeaders().set("Content-Length", String.valueOf(zip.length));
			// With a length of -1 in sendResponseHeaders no body follows, so HEAD requests get
			// only the Content-Length header set above.
			exchange.sendResponseHeaders(200, head ? -1 : zip.length);
			if (!head) {
				exchange.getResponseBody().write(zip);
			}
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		// These are static fields, so they must be set before the service is built for its
		// requests to reach the local server.
		DownloadingAndUnzippingServiceII.catalogUrl = base + "/catalog";
		DownloadingAndUnzippingServiceII.mapsHost = base;
		try {
			// My maps, download, vector maps.
			MapManager manager = Robolectric.buildActivity(MapManager.class).setup().get();
			// The download button's handler is called directly with no view, and the test expects
			// it to show the map-type dialog.
			manager.downloadMap(null);
			Dialog mapType = ShadowDialog.getLatestDialog();
			((RadioButton) mapType.findViewById(R.id.radio_vector_maps)).setChecked(true);
			mapType.findViewById(R.id.button).performClick();
			Intent vector = shadowOf(manager).getNextStartedActivity();
			assertEquals(MapDownloader.class.getName(), vector.getComponent().getClassName());
			MapDownloader downloader = Robolectric.buildActivity(MapDownloader.class, vector).setup().get();
			tapEngland(downloader);
			// Robolectric records the service start without running the service, so the service is
			// built and started by hand below.
			Intent download = shadowOf(app).getNextStartedService();
			assertEquals(DownloadingAndUnzippingServiceII.class.getName(), download.getComponent().getClassName());
			assertEquals("England", download.getStringExtra("tappedItem"));
			assertEquals("Europe", download.getStringExtra("tappedCategory"));

			// Robolectric only creates and starts the service here; flags 0 and startId 1 are the
			// arguments onStartCommand receives.
			Robolectric.buildService(DownloadingAndUnzippingServiceII.class, download).create().startCommand(0, 1);
			// Idling the main looper delivers what the service posts back, including the
			// completion text on MapDownloader's download_report.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(app.getString(R.string.map_download_complete),
					((TextView) downloader.findViewById(R.id.download_report)).getText().toString());
		} finally {
			// A delay of 0 stops the server at once, and the finally block runs even when an
			// assertion fails.
			server.stop(0);
		}
		File maps = app.getExternalFilesDir("Maps");
		File map = new File(maps, "england.map");
		assertTrue(map.exists());
		// Only the unzipped map is left; the zip was stored as England.zip, while the map inside
		// it is named england.map.
		assertFalse(new File(maps, "England.zip").exists());

		// The downloaded maps entry of the osmdroid map screen lists it; a tap opens it on vtm.
		OsmdroidMapII mapScreen = Robolectric.buildActivity(OsmdroidMapII.class).setup().get();
		mapScreen.onContextItemSelected(new RoboMenuItem(R.id.downloadedmaps));
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list);
		// The dialog must list exactly one map, the one just downloaded.
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		Intent open = shadowOf(mapScreen).getNextStartedActivity();
		assertEquals(MapsforgeMap3D.class.getName(), open.getComponent().getClassName());
		// The map_path extra carries the full path of the unzipped file.
		assertEquals(map.getPath(), open.getStringExtra("map_path"));

		Activity vtm = Robolectric.buildActivity(MapsforgeMap3D.class, open).setup().get();
		assertFalse(vtm.isFinishing());
		// A map that opens correctly neither finishes the screen nor starts another activity,
		// unlike the corrupt case in the last test.
		assertNull(shadowOf(vtm).getNextStartedActivity());
		// The render theme is applied off the UI thread; the loading scrim goes when it is done.
		View scrim = vtm.findViewById(R.id.loading_scrim);
		// Polls up to 100 times, 100 ms apart (about 10 s in all), idling the looper each time so
		// that work posted from the theme thread runs.
		for (int i = 0; i < 100 && scrim.getVisibility() == View.VISIBLE; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(View.GONE, scrim.getVisibility());
	}

	@Test
	public void aNewDownloadReplacesTheZipLeftByAnInterruptedOne() throws Exception {
		byte[] zip = englandZip();
		File maps = app.getExternalFilesDir("Maps");
		// The first half of the zip, as a download killed midway leaves it.
		Files.write(new File(maps, "England.zip").toPath(), java.util.Arrays.copyOf(zip, zip.length / 2));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// One context answers every path: /catalog gets the JSON and any other path gets the zip.
		server.createContext("/", exchange -> {
			byte[] body = exchange.getRequestURI().getPath().equals("/catalog")
					? ("{\"Country\": {\"Europe\": [{\"State\": \"England\", \"Size\": \"" + zip.length + "\"}]}}").getBytes(StandardCharsets.UTF_8) : zip;
			boolean head = "HEAD".equals(exchange.getRequestMethod());
			exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
			exchange.sendResponseHeaders(200, head ? -1 : body.length);
			if (!head) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		DownloadingAndUnzippingServiceII.catalogUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/catalog";
		DownloadingAndUnzippingServiceII.mapsHost = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			MapDownloader downloader = Robolectric.buildActivity(MapDownloader.class).setup().get();
			tapEngland(downloader);
			Robolectric.buildService(DownloadingAndUnzippingServiceII.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			server.stop(0);
		}
		// Equal bytes show that the leftover half was neither kept nor appended to, and that the
		// fresh download was unzipped in full.
		assertArrayEquals(Files.readAllBytes(new File(app.getCacheDir(), "england.map").toPath()),
				Files.readAllBytes(new File(maps, "england.map").toPath()));
	}

	@Test
	public void corruptMapOpensTheMessageWhoseDeleteRemovesTheFile() throws Exception {
		File map = new File(app.getExternalFilesDir("Maps"), "england.map");
		// Plain text bytes, which cannot be read as a map.
		Files.write(map.toPath(), "not a map".getBytes(StandardCharsets.UTF_8));
		// The extras MapChooserDialog (mode 6) puts for a listed map.
		Intent open = new Intent(app, MapsforgeMap3D.class).putExtra("mapName", "england.map")
				.putExtra("map_path", map.getPath()).putExtra("autoCenterOn", false);

		Activity vtm = Robolectric.buildActivity(MapsforgeMap3D.class, open).setup().get();
		// When the map fails to open, the screen finishes itself and starts the corrupted-map
		// message.
		assertTrue(vtm.isFinishing());
		Intent message = shadowOf(vtm).getNextStartedActivity();
		assertEquals(ShowCorruptedMapMessageActivity.class.getName(), message.getComponent().getClassName());

		Activity corrupted = Robolectric.buildActivity(ShowCorruptedMapMessageActivity.class, message).setup().get();
		corrupted.findViewById(R.id.delete_map_button).performClick();
		// The delete button removes the file from Maps, and the message screen then closes.
		assertFalse(map.exists());
		assertTrue(corrupted.isFinishing());
	}
}
