/*
 * Tests ImportMbTilesFileService, which copies a picked .mbtiles document into the app's "mbtiles"
 * folder and reports through local broadcasts. A cancel or a read failure must leave no partial
 * file. The last test covers the menu's start-up moves of old files into app and Pictures folders.
 * setUp runs AsyncTasks inline, marks storage mounted and registers a receiver that collects
 * progress broadcasts. Each test starts a service directly with startCommand, then idles the main
 * looper before asserting.
 */
package com.torlenex.android.polarisnavigation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapFilesTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The picker's content URI; the copy is expected under the name of its last path segment,
	 * dunes.mbtiles.
	 */
	private final Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2Fdunes.mbtiles");
	/**
	 * Every "polrs_mbtiles_update_prog" broadcast in arrival order; the last one carries the
	 * outcome as success_message.
	 */
	private final List<Intent> progress = new ArrayList<>();

	@Before
	public void setUp() {
		// Runs AsyncTasks on the calling thread, so a copy finishes within startCommand.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// One storage root for both calls, as on a device.
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				progress.add(intent);
			}
		}, new IntentFilter("polrs_mbtiles_update_prog"));
	}

	private Intent importIntent() {
		// As MapManager sends it after the document picker.
		return new Intent().putExtra("mbtiles_uri", uri).setComponent(
				new ComponentName("com.torlenex.android.polarisnavigation", "com.torlenex.android.polarisnavigation.ImportMbTilesFileService"));
	}

	@Test
	public void importCopiesTheMbtilesFileIntoTheAppFolder() throws Exception {
		// A real, empty MBTiles database is built so the copied bytes can be compared with a valid
		// file.
		File source = new File(app.getCacheDir(), "dunes.mbtiles");
		SQLiteDatabase mbtiles = SQLiteDatabase.openOrCreateDatabase(source, null);
		mbtiles.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)");
		mbtiles.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
		mbtiles.close();
		byte[] bytes = Files.readAllBytes(source.toPath());
		// The content resolver hands these bytes back when the service opens the URI.
		shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));

		// Flags 0 and start id 1, as for a first start.
		Robolectric.buildService(ImportMbTilesFileService.class, importIntent()).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();

		assertArrayEquals(bytes, Files.readAllBytes(new File(app.getExternalFilesDir("mbtiles"), "dunes.mbtiles").toPath()));
		// The last progress broadcast names the completion message.
		assertEquals(R.string.map_assembly_complete, progress.get(progress.size() - 1).getIntExtra("success_message", 0));
	}

	@Test
	public void cancelDuringTheCopyLeavesNoPartialFile() {
		// The second read of the file arrives after the user cancelled.
		shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(new byte[4096]) {
			// Any read after position 0 first sends the cancel action with sendBroadcastSync, so
			// the cancel is handled inside the copy loop while data is still left.
			@Override
			public synchronized int read(byte[] b, int off, int len) {
				if (pos > 0) {
					LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent("polrs_cancl_mbtransf"));
				}
				return super.read(b, off, len);
			}
		});
		Service service = Robolectric.buildService(ImportMbTilesFileService.class, importIntent()).create().startCommand(0, 1).get();
		// Thread.interrupted also clears the flag, so the idle below and later tests run on an
		// uninterrupted thread.
		Thread.interrupted(); // the cancel interrupts the task's thread, which is this one here
		shadowOf(Looper.getMainLooper()).idle();

		// The cancelled copy leaves no file, the service stops itself and no progress broadcast is
		// sent.
		assertFalse(new File(app.getExternalFilesDir("mbtiles"), "dunes.mbtiles").exists());
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertTrue(progress.isEmpty());
	}

	@Test
	public void aCopyThatFailsMidwayLeavesNoPartialFile() {
		// The document can no longer be read after its first kilobyte, as when the card is removed.
		shadowOf(app.getContentResolver()).registerInputStream(uri, new InputStream() {
			// Returns 1024 zero bytes one at a time, then throws on every further read.
			private int left = 1024;

			@Override
			public int read() throws IOException {
				if (left-- > 0) {
					return 0;
				}
				throw new IOException("card removed");
			}
		});
		Robolectric.buildService(ImportMbTilesFileService.class, importIntent()).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(new File(app.getExternalFilesDir("mbtiles"), "dunes.mbtiles").exists());
		// A failed copy ends with the unable-to-import message rather than the completion message.
		assertEquals(R.string.unable_to_import_file, progress.get(progress.size() - 1).getIntExtra("success_message", 0));
	}

	@Test
	public void menuMovesFilesOutOfTheOldFolders() throws Exception {
		File storage = Environment.getExternalStorageDirectory();
		// The old locations are the osmdroid root and its tiles folder, and the Polaris_Navigation
		// Maps, mbtiles and waypoint photo folders.
		String[] old = {"osmdroid/area.mbtiles", "osmdroid/tiles/Mapnik.gemf", "Polaris_Navigation/Maps/dunes.map",
				"Polaris_Navigation/mbtiles/coast.mbtiles", "Polaris_Navigation/Waypoints/Waypoint_Photos/IMG_Summit.png"};
		for (String path : old) {
			new File(storage, path).getParentFile().mkdirs();
			assertTrue(new File(storage, path).createNewFile());
		}
		// Setting up the menu starts MoveMBTilesService first; the next started service is then
		// run as the pictures, osmdroid and mapsforge mover.
		Robolectric.buildActivity(PolarisMenuScreen.class).setup();
		Intent first = shadowOf(app).getNextStartedService();
		assertEquals(MoveMBTilesService.class.getName(), first.getComponent().getClassName());
		Robolectric.buildService(MoveMBTilesService.class, first).create().startCommand(0, 1);
		Robolectric.buildService(MovePicturesOsmdroidMapsforgeFiles.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();

		// Both .mbtiles files land flat in the app folder. The GEMF keeps its tiles/ subpath, the
		// map goes to "Maps", and the photo goes to the public Pictures tree under its old
		// relative path.
		assertTrue(new File(app.getExternalFilesDir("mbtiles"), "area.mbtiles").exists());
		assertTrue(new File(app.getExternalFilesDir("mbtiles"), "coast.mbtiles").exists());
		assertTrue(new File(app.getExternalFilesDir("osmdroid"), "tiles/Mapnik.gemf").exists());
		assertTrue(new File(app.getExternalFilesDir("Maps"), "dunes.map").exists());
		assertTrue(new File(storage, "Pictures/Polaris_Navigation/Waypoints/Waypoint_Photos/IMG_Summit.png").exists());
		// Nothing is left at any old path.
		for (String path : old) {
			assertFalse(path, new File(storage, path).exists());
		}
		assertFalse(PolarisMenuScreen.H());
		assertFalse(PolarisMenuScreen.G());
	}
}
