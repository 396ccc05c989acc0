/*
 * Puts one GEMF, one MBTiles file and one vector map in the app's folders, opens MapManager from
 * the menu's button and drives each list row's options dialog to view, delete and rename maps.
 * choose finds a row by its MapEntry title, taps it, picks an option (0 view, 1 delete, 2 rename
 * in these tests) and idles the looper. confirm presses a dialog's positive button. The last test
 * fakes a running TileDownloadingService and expects deletion to be refused.
 */
package com.torlenex.android.polarisnavigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GEMFFile;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MapManagerTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Recreated before each test by setUp.
	 */
	private File gemf, mbtiles, vector;

	@Before
	public void setUp() throws Exception {
		// Storage is reported mounted so the map folders are used.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A GEMF of one tile, as TilePackager packs a WorldAtlas download.
		File tiles = new File(app.getCacheDir(), "tiles");
		// One tile in a zoom/column/row folder layout, the only input for the GEMF.
		new File(tiles, "0/0").mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(tiles, "0/0/0.png"))) {
			out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G'});
		}
		gemf = new File(app.getExternalFilesDir("osmdroid/tiles/WorldAtlas"), "Lakes.gemf");
		// Building a GEMFFile from the folder list writes the archive at that path, and close
		// releases the file.
		new GEMFFile(gemf.getAbsolutePath(), Collections.singletonList(tiles)).close();
		// An MBTiles file the user imported.
		mbtiles = emptyMbTiles(new File(app.getExternalFilesDir("mbtiles"), "coast.mbtiles"));
		// A downloaded vector map, under the name the catalogue gives England.
		vector = TinyMapFile.write(app.getExternalFilesDir("Maps"), "england.map");
	}

	/** An MBTiles file with its two tables and no tiles. */
	static File emptyMbTiles(File file) {
		// Only the two tables are created, with no rows.
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)");
		db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
		db.close();
		return file;
	}

	/**
	 * Going through the menu button checks that the menu starts MapManager, and uses the intent
	 * the menu builds.
	 */
	private static MapManager openFromMenu() {
		PolarisMenuScreen menu = Robolectric.buildActivity(PolarisMenuScreen.class).setup().get();
		menu.findViewById(R.id.my_maps_button).performClick();
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals(MapManager.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(MapManager.class, intent).setup().get();
	}

	/** Taps the row titled title and chooses option in the row's menu. */
	private static void choose(MapManager manager, int list, String title, int option) {
		ListView listView = manager.findViewById(list);
		for (int i = 0; i < listView.getAdapter().getCount(); i++) {
			// Rows are matched by displayed title, which for vector maps is a localized name
			// rather than the file name.
			if (((MapManager.MapEntry) listView.getAdapter().getItem(i)).title.equals(title)) {
				listView.performItemClick(null, i, i);
				// The option index is the item position in the row's menu.
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// Fails the test if no row has the title.
		throw new AssertionError(title + " not listed");
	}

	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int count(MapManager manager, int list) {
		return ((ListView) manager.findViewById(list)).getAdapter().getCount();
	}

	@Test
	public void listsRenamesDeletesAndViewsTheMaps() {
		MapManager manager = openFromMenu();
		// The GEMF and the MBTiles file are listed as raster maps, and the .map file as a vector
		// map.
		assertEquals(2, count(manager, R.id.list_raster_maps));
		assertEquals(1, count(manager, R.id.list_vector_maps));
		assertEquals(app.getString(R.string.England),
				((MapManager.MapEntry) ((ListView) manager.findViewById(R.id.list_vector_maps)).getAdapter().getItem(0)).title);

		// Rename the GEMF.
		choose(manager, R.id.list_raster_maps, "Lakes.gemf", 2);
		Dialog rename = ShadowDialog.getLatestDialog();
		((TextView) rename.findViewById(R.id.edit_waypoint_textbox)).setText("Great Lakes");
		// Saving "Great Lakes" renames the file in its folder, turning the space into an
		// underscore and keeping the .gemf extension.
		rename.findViewById(R.id.save_edited_waypoint).performClick();
		assertFalse(gemf.exists());
		assertTrue(new File(gemf.getParentFile(), "Great_Lakes.gemf").exists());

		// View the MBTiles file: the osmdroid viewer opens with its path.
		choose(manager, R.id.list_raster_maps, "coast.mbtiles", 0);
		// The viewer gets the file's absolute path, with showWorld set.
		Intent view = shadowOf(manager).getNextStartedActivity();
		assertEquals(OsmdroidViewAllWaypointsII.class.getName(), view.getComponent().getClassName());
		assertEquals(mbtiles.getAbsolutePath(), view.getStringExtra("file_system_mb_path"));
		assertTrue(view.getBooleanExtra("showWorld", false));
		// Starting the viewer with that intent checks that it accepts it.
		Robolectric.buildActivity(OsmdroidViewAllWaypointsII.class, view).setup();

		// View the vector map: the vtm viewer opens with its file name.
		choose(manager, R.id.list_vector_maps, app.getString(R.string.England), 0);
		view = shadowOf(manager).getNextStartedActivity();
		assertEquals(MapsforgeViewAllWaypoints3D.class.getName(), view.getComponent().getClassName());
		// mapName is the file name after a separator, "/england.map".
		assertEquals(File.separator + vector.getName(), view.getStringExtra("mapName"));
		// The 3D viewer must find the map and not finish itself.
		assertFalse(Robolectric.buildActivity(MapsforgeViewAllWaypoints3D.class, view).setup().get().isFinishing());

		// Delete the MBTiles file and the vector map.
		choose(manager, R.id.list_raster_maps, "coast.mbtiles", 1);
		// Each delete needs the confirmation dialog's positive button.
		confirm();
		choose(manager, R.id.list_vector_maps, app.getString(R.string.England), 1);
		confirm();
		assertFalse(mbtiles.exists());
		assertFalse(vector.exists());
		// The lists refresh after the deletes, leaving only the renamed GEMF.
		assertEquals(1, count(manager, R.id.list_raster_maps));
		assertEquals(0, count(manager, R.id.list_vector_maps));
	}

	@Test
	public void renamingAMapNamedLikeItsFolderRenamesTheFile() {
		// "tiles" is also part of the folder name "mbtiles", so renaming must change only the
		// file's own name.
		File tiles = emptyMbTiles(new File(app.getExternalFilesDir("mbtiles"), "tiles.mbtiles"));
		MapManager manager = openFromMenu();
		choose(manager, R.id.list_raster_maps, "tiles.mbtiles", 2);
		Dialog rename = ShadowDialog.getLatestDialog();
		((TextView) rename.findViewById(R.id.edit_waypoint_textbox)).setText("Harbour");
		rename.findViewById(R.id.save_edited_waypoint).performClick();
		assertFalse(tiles.exists());
		assertTrue(new File(tiles.getParentFile(), "Harbour.mbtiles").exists());
	}

	@Test
	public void deleteIsRefusedWhileATileDownloadRuns() {
		// A RunningServiceInfo for TileDownloadingService makes the activity manager report a
		// download in progress.
		ActivityManager.RunningServiceInfo download = new ActivityManager.RunningServiceInfo();
		download.service = new ComponentName(app, TileDownloadingService.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(download));
		MapManager manager = openFromMenu();

		choose(manager, R.id.list_raster_maps, "Lakes.gemf", 1);
		AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
		// The delete is refused with a message, and the file and the list stay as they were.
		assertEquals(app.getString(R.string.unable_to_delete_while_downloading), shadowOf(refusal).getMessage().toString());
		assertTrue(gemf.exists());
		assertEquals(2, count(manager, R.id.list_raster_maps));
	}
}
