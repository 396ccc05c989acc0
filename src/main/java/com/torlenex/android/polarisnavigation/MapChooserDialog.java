/*
 * Lists the downloaded offline map files found in the Maps folder of each external storage area.
 * When a row is tapped, it saves that map as the chosen one in default shared preferences and,
 * depending on the mode given to the constructor, starts a map activity with the needed extras. A
 * constructor sets up the window and layout. setUpList then wires the close button, calls
 * loadMapFiles to fill the shared arrays mapFiles, mapNames and mapIds, and hands them to
 * MapListAdapter. The two lookup helpers translate between file names, catalog ids and region
 * names, so that a .map file with its region's .zip beside it is left out of the list.
 */
package com.torlenex.android.polarisnavigation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Dialog without a system title; title text goes into the layout's my_title view through the
 * overridden setTitle methods.
 */
public class MapChooserDialog extends Dialog {

	/**
	 * Map files shown in the dialog, in the order found; a row position indexes this array
	 * together with mapNames and mapIds.
	 */
	private File[] mapFiles;
	private String[] mapNames;
	private int[] mapIds;
	private Context context;
	/**
	 * Selects what a row tap does: 0 opens the current position, 3 all folder waypoints, 4 a
	 * trail, 5 a single waypoint, 6 a plain map, 7 only saves the choice; any other value just
	 * dismisses.
	 */
	private int mode = 0;
	private String trailName = "", tableName = "";
	/**
	 * Waypoint names passed on as the folder_waypoints extra in mode 3; null unless the list
	 * constructor set them.
	 */
	private ArrayList<String> folderWaypoints = null;
	private boolean showAsDialog = false;
	/**
	 * First entry of the waypoints array; read in modes 0 and 5.
	 */
	private Waypoint currentPosition = null;
	/**
	 * Second entry of the waypoints array, if present; mode 5 shows it as the target.
	 */
	private Waypoint waypoint = null;

	/**
	 * Keeps the trail and table names only in mode 4; with any other mode they stay empty strings.
	 * A non-null waypoints array needs at least one element, since index 0 is read without a
	 * length check.
	 */
	public MapChooserDialog(Context context, int mode, Waypoint[] waypoints, String trailOrFolderName,
			String tableName) {
		super(context);
		this.context = context;
		if (waypoints != null) {
			this.currentPosition = waypoints[0];
			if (waypoints.length > 1) {
				this.waypoint = waypoints[1];
			}
		}
		if (mode == 4) {
			this.trailName = trailOrFolderName;
			this.tableName = tableName;
		}

		// requestWindowFeature has to come before setContentView, because Android rejects a
		// feature request once the window content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialoglist_layout);
		this.mode = mode;
		
	}
	
	/**
	 * Same as the first constructor, plus showAsDialog, which mode 6 forwards as the
	 * showActivityAsDialog extra.
	 */
	public MapChooserDialog(Context context, int mode, Waypoint[] waypoints, String trailOrFolderName,
			String tableName, boolean showAsDialog) {
		super(context);
		this.context = context;
		this.showAsDialog = showAsDialog;
		if (waypoints != null) {
			this.currentPosition = waypoints[0];
			if (waypoints.length > 1) {
				this.waypoint = waypoints[1];
			}
		}
		if (mode == 4) {
			this.trailName = trailOrFolderName;
			this.tableName = tableName; 
		}

		this.mode = mode;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialoglist_layout);
		
	}

	/**
	 * Used for folder views: takes the waypoint names for mode 3 and leaves both waypoints null.
	 */
	public MapChooserDialog(Context context, int mode,
			ArrayList<String> folderWaypointNames) {
		super(context);
		this.context = context;
		this.folderWaypoints = folderWaypointNames;
		this.mode = mode;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialoglist_layout);

	}
	
	/**
	 * Writes into the layout's own title view, so setContentView must already have run, which
	 * every constructor does.
	 */
	@Override
	public void setTitle(int resId) {
		TextView myTitle = (TextView) this.findViewById(R.id.my_title);
		myTitle.setText(resId);
	}

	@Override
	public void setTitle(CharSequence title) {
		TextView myTitle = (TextView) this.findViewById(R.id.my_title);
		myTitle.setText(title);
	}

	/**
	 * Works only while external storage is mounted. It scans each storage root's Maps folder
	 * twice, once collecting names and once collecting File objects, and keeps .map files whose
	 * region has no .zip. Example: a file with catalog id 7 and region name R is kept unless
	 * Maps/R.zip exists. Returns true when the first kept name is non-null; otherwise it returns
	 * false and leaves the arrays as they were.
	 */
	public boolean loadMapFiles() {

		//Return true if map files exist; otherwise, returns false.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			DownloadedMapCatalog dmc = new DownloadedMapCatalog();
			// Catalog of id to file name, used both ways: an id is looked up from a listed name,
			// and later the name is read back from that id.
			HashMap<Integer, String> ids = dmc.getMapFileNames();// All available map files
			RegionCatalog rc = new RegionCatalog();
			// Region name to id, searched by value in findNameById.
			TreeMap<String, Integer> regions = rc.getAllRegions();
			ArrayList<File> availableMapFiles = new ArrayList<File>();
			ArrayList<String> mapNames = new ArrayList<String>();
			
			// One app-specific external files root per storage volume; an entry can be null, as
			// for an unmounted volume, and is skipped below.
			File[] files = getStorageDirs(0);
			
			for (int i = 0; files != null && i < files.length; i++) {
				File dir = null;
				if (files[i] != null) {dir = new File(files[i].getPath() + "/Maps");}
				if (dir != null && dir.exists()) {
					String[] children2 = dir.list();
					ArrayList<String> listZip = new ArrayList<String>();
					if (children2 != null) {
						if (children2.length > 0) {

							for (String tempChild : children2) {
								if (tempChild.endsWith(".map")) {
									// A file missing from the catalog gives a null id, so
									// findNameById returns an empty string and the check looks for
									// a file named just .zip.
									Integer id = findIdByName(ids, tempChild);
									String name = findNameById(regions, id);
									name += ".zip";
									File mapZipFile = new File(dir.getAbsolutePath()
											+ java.io.File.separator + name);
									if (!(mapZipFile.exists())) {
										listZip.add(tempChild);
									}
								}
							}

						}
					}

					// Collect the .map files that have no matching .zip beside them
					File[] children = dir.listFiles();
					ArrayList<File> listUnzip = new ArrayList<File>();
					if (children != null) {
						if (children.length > 0) {

							for (File tempChild : children) {
								if (tempChild.getName().endsWith(".map")) {
									Integer id = findIdByName(ids, tempChild.getName());
									String name = findNameById(regions, id);
									name += ".zip";
									File mapZipFile = new File(dir.getAbsolutePath()
											+ java.io.File.separator + name);
									if (!(mapZipFile.exists())) {
										listUnzip.add(tempChild);
									}
								}
							}

						}
					}

					mapNames.addAll(listZip);
					availableMapFiles.addAll(listUnzip);
				}
			}
			
			// Copies the collected names into an array of the same size; null entries stay null.
			String[] names = new String[mapNames.size()];
			for (int i = 0; i < mapNames.size(); i++) {
				if (i < mapNames.size()) {
					if (mapNames.get(i) != null) {
						names[i] = mapNames.get(i);
					}
				}
			}
			mapFiles = availableMapFiles.toArray(new File[0]);


			// Only the first entry is tested for null; an empty scan falls through to the false
			// return below.
			if ((names != null) 
					&& (names.length > 0) && (names[0] != null)) {
				this.mapNames = new String[names.length];
				mapIds = new int[names.length];
				// Fills the id and display name for each position; a name with no catalog id, or
				// with id 0, leaves that slot at 0 and null.
				for (int i = 0; i < names.length; i++) {
					int id = 0;

					Integer foundId = findIdByName(ids, names[i]);
					if (foundId != null) {
						id = foundId;
					} else {
						continue;
					}
					if (id == 0) {
						continue;
					}
					mapIds[i] = id; // map id
					// Reading the catalog back by id returns the file name stored under that id.
					this.mapNames[i] = ids.get(mapIds[i]); // map file name
				}

				// The catalog map is local to this call, so emptying it here only drops its
				// contents.
				ids.clear();
				return true;// Map Files exist
			}
		}

		return false;// Map Files DON'T exist

	}

	/**
	 * Makes the dialog non-cancelable, so back does not close it; the list button and row taps
	 * dismiss it instead.
	 */
	public void setUpList() {
		setCancelable(false);
		Button listButton = (Button) findViewById(R.id.list_button); 
		listButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		ListView list = (ListView) findViewById(R.id.list);
		Bitmap gutter1 = ((BitmapDrawable) context.getResources().getDrawable(
				R.drawable.gutter)).getBitmap();
		// Stretches the gutter bitmap to 4 dp tall at its own width, giving the list dividers a
		// fixed thickness.
		Bitmap gutter = Bitmap.createScaledBitmap(gutter1, gutter1.getWidth(),
				DisplayUtils.dpToPx(4, context), false);
		list.setDivider(new BitmapDrawable(context.getResources(), gutter));
		// Fills mapNames, mapIds and mapFiles, which the adapter and the click handler below index
		// by row position.
		loadMapFiles();

		list.setAdapter(new MapListAdapter(this, mapNames, mapIds));// activate
		// the
		// adapter
		// via
		// the
		// overridden
		// method,
		// getView().
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Every handled case first stores map_pref, map_name and map_path with commit,
				// which writes synchronously, so the values are saved before the next activity
				// starts.
				switch (mode) {
				
				case 0: // switch to MapsforgeCurrentPosition3D activity, because 
				// we now have a map to use.
				String mapName = mapNames[position];
				String map_path = mapFiles[position].getPath();
				SharedPreferences.Editor editor = 
						 PreferenceManager.getDefaultSharedPreferences(context).edit();
				editor.putString("map_pref", "downloadedmaps").putString("map_name", mapName).
				putString("map_path", map_path);
				editor.commit();
				
				// Centers on currentPosition, so mode 0 needs a non-null waypoints array.
				double latitude = currentPosition.getLatitude();
				double longitude = currentPosition.getLongitude();
				String name = currentPosition.getName();
				mapName = mapNames[position];
				Intent startMap = new Intent(context, MapsforgeCurrentPosition3D.class);
				Bundle extras = new Bundle();
				extras.putDouble("latitude", latitude);
				extras.putDouble("longitude", longitude);
				extras.putString("name", name);
				extras.putString("mapName", mapName);
				extras.putString("map_path", mapFiles[position].getPath());
				
				startMap.putExtras(extras);
				context.startActivity(startMap);
				// The main menu stays open under the map, as MapManager does for mode 3.
				if (!(context instanceof PolarisMenuScreen)) {
					((Activity) context).finish();
				}

				break; //do this to prevent other cases from firing.

				case 3: //switch to MapsforgeViewAllWaypoints3D activity, because we 
				// now have a map to use
				mapName = mapNames[position];
				map_path = mapFiles[position].getPath();
				editor = 
						 PreferenceManager.getDefaultSharedPreferences(context).edit();
				editor.putString("map_pref", "downloadedmaps").putString("map_name", mapName).
				putString("map_path", map_path);
				editor.commit();
				
				Intent intent = new Intent(context, MapsforgeViewAllWaypoints3D.class);
				extras = new Bundle();
				extras.putString("mapName", mapName);
				extras.putString("map_path", mapFiles[position].getPath());
				// Passes the folder's waypoint names, which only the list constructor sets.
				extras.putStringArrayList("folder_waypoints", folderWaypoints);
				intent.putExtras(extras);
				// Finishes the host activity unless it is MapManager, so that screen stays under
				// the map.
				if (!(context instanceof MapManager)) {((Activity) context).finish();}
				context.startActivity(intent);
				break;

				case 4: //switch to MapsforgeTrail3D activity, because 
				// we now have a map to use.
				mapName = mapNames[position];
				map_path = mapFiles[position].getPath();
				editor = 
						 PreferenceManager.getDefaultSharedPreferences(context).edit();
				editor.putString("map_pref", "downloadedmaps").putString("map_name", mapName).
				putString("map_path", map_path);
				editor.commit();
				
				Intent startMap2 = new Intent(context, MapsforgeTrail3D.class);
				Bundle extras2 = new Bundle();
				extras2.putString("mapName", mapNames[position]);
				extras2.putString("map_path", mapFiles[position].getPath());
				extras2.putString("trailName", trailName);
				extras2.putString("tableName", tableName);
				extras2.putBoolean("autoCenterOn", false);
				startMap2.putExtras(extras2);
				context.startActivity(startMap2);
				((Activity) context).finish();

				break; //do this to prevent other cases from firing.

				case 5: //switch to MapsforgeViewWaypoint3D activity, because 
				// we now have a map to use
				mapName = mapNames[position];
				map_path = mapFiles[position].getPath();
				editor = 
						 PreferenceManager.getDefaultSharedPreferences(context).edit();
				editor.putString("map_pref", "downloadedmaps").putString("map_name", mapName).
				putString("map_path", map_path);
				editor.commit();
				
				// Mode 5 uses both waypoints: the second is the target shown, and the first
				// supplies myLat and myLng.
				latitude = waypoint.getLatitude();
				longitude = waypoint.getLongitude();
				name = waypoint.getName();
				mapName = mapNames[position];
				startMap = new Intent(context, MapsforgeViewWaypoint3D.class);
				extras = new Bundle();
				extras.putDouble("latitude", latitude);
				extras.putDouble("longitude", longitude);
				extras.putString("name", name);
				extras.putString("mapName", mapName);
				extras.putString("map_path", mapFiles[position].getPath());
				double myLatitude = currentPosition.getLatitude();
				double myLongitude = currentPosition.getLongitude();
				extras.putDouble("myLat", myLatitude);
				extras.putDouble("myLng", myLongitude);
				startMap.putExtras(extras);
				context.startActivity(startMap);
				((Activity) context).finish();
				
				break; //do this to prevent other cases from firing.
				
				// Only stores the choice, then reaches dismiss below, starting no activity and
				// leaving the host open.
				case 7: //remember the user's map choice
				mapName = mapNames[position];
				map_path = mapFiles[position].getPath();
				editor = 
						 PreferenceManager.getDefaultSharedPreferences(context).edit();
				editor.putString("map_pref", "downloadedmaps").putString("map_name", mapName).
				putString("map_path", map_path);
				editor.commit();
				
				break; //do this to play it safe.
				
				case 6: //switch to MapsforgeMap3D activity, because we 
				// now have a map to use
				mapName = mapNames[position];
				map_path = mapFiles[position].getPath();
				editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
				editor.putString("map_pref", "downloadedmaps").putString("map_name", mapName).
				putString("map_path", map_path);
				editor.commit();
				
				intent = new Intent(context, MapsforgeMap3D.class);
				extras = new Bundle();
				extras.putString("mapName", mapNames[position]);
				extras.putString("map_path", mapFiles[position].getPath());
				extras.putBoolean("autoCenterOn", false);
				intent.putExtras(extras);
				// Set only by the six-argument constructor; false with the others.
				intent.putExtra("showActivityAsDialog", showAsDialog);
				context.startActivity(intent);
				((Activity) context).finish();
				
				break; //do this to prevent other cases from firing.
				}

				// Runs after every case, including modes the switch does not handle.
				dismiss();
			}

		});
	}

	/**
	 * Linear search over the catalog values; returns the key of the first entry whose file name
	 * equals name, or null if none matches. HashMap order is unspecified, so with duplicate names
	 * the id returned is not fixed. A null name throws NullPointerException.
	 */
	public Integer findIdByName(HashMap<Integer, String> map, String name) {
		Integer result = null;
		Iterator<Map.Entry<Integer, String>> iter = map.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<Integer, String> entry = iter.next();
			if (name.equals(entry.getValue())) {
				result = entry.getKey();
				break;
			}
		}
		return result;
	}

	/**
	 * Reverse lookup in the TreeMap's sorted key order; returns the first region name whose id
	 * equals id, an empty string for a null id, and null when no region matches.
	 */
	public String findNameById(TreeMap<String, Integer> map, Integer id) {
		String result = null;
		if (id == null) {
			return "";
		}

		Iterator<Map.Entry<String, Integer>> iter = map.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, Integer> entry = iter.next();
			if (id.equals(entry.getValue())) {
				result = entry.getKey();
				break;
			}
		}
		return result;
	}
	
	/**
	 * The type argument is unused. ContextCompat gives one app-specific directory per volume; if
	 * that method is missing at runtime, the catch falls back to the public external storage root.
	 */
	@SuppressLint("NewApi")
	private File[] getStorageDirs(int type) {
		
		File[] files = null;
		
		try {
			files = ContextCompat.getExternalFilesDirs(context, null);
		} catch (NoSuchMethodError e) {
			files = new File[]{Environment.getExternalStorageDirectory()};
		}
		
		return files;
		
	}

	/**
	 * Binds each map to a row of the delete_waypoint_list layout, with a globe icon, a display
	 * name and the file size.
	 */
	private static class MapListAdapter extends ArrayAdapter<String> {// Adapter
		// that
		// will
		// control
		// the
		// list

		private int[] nameResIds;
		private MapChooserDialog dialog;

		MapListAdapter(MapChooserDialog dialog, String[] list, int[] listOfIds) {
			// getView does not call super, so the list strings only set the row count; each row's
			// text comes from nameResIds.
			super(dialog.getContext(), R.layout.delete_waypoint_list,
					R.id.rowlayout, list);
			this.nameResIds = listOfIds;
			this.dialog = dialog;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View row = convertView;

			// Reuses a recycled row when one is given; inflating with a null parent drops the root
			// layout params from XML.
			if (row == null) {
				LayoutInflater inflater = LayoutInflater.from(getContext());
				row = inflater.inflate(R.layout.delete_waypoint_list, null);
			}

			ImageView mapIcon = (ImageView) row.findViewById(R.id.listIcon);
			mapIcon.setPadding(0, 0, 0, 0);
			// Sets the height to 18 dp in pixels and reuses that value for the width, making the
			// icon square.
			int size = mapIcon.getLayoutParams().height = DisplayUtils.dpToPx(
					18, getContext());
			mapIcon.getLayoutParams().width = size;
			mapIcon.setScaleType(ImageView.ScaleType.FIT_XY);
			mapIcon.setImageResource(R.drawable.globe);
			((ViewGroup) mapIcon.getParent()).setPadding(0, DisplayUtils.dpToPx(
					6, getContext()), 0, DisplayUtils.dpToPx(6, getContext()));
			// The layout params were changed in place, so a new layout pass is requested to apply
			// them.
			mapIcon.requestLayout();

			TextView mapName = (TextView) row.findViewById(R.id.rowlayout);
			mapName.setPadding(DisplayUtils.dpToPx(8, getContext()), 0, 0, 0);
			mapName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);

			TextView mapFileSize = (TextView) row.findViewById(R.id.extra_data);
			mapFileSize.setVisibility(View.VISIBLE);

			// Any failure, such as an id that is not a string resource, leaves the rest of this
			// row unchanged.
			try {
				// The catalog id is used directly as a string resource id for the display name.
				mapName.setText(getContext().getString(nameResIds[position]));
				long mapFileSizeLong = dialog.mapFiles[position].length();
				// Rounds bytes to megabytes with two decimals: 1,572,864 bytes times 100 is
				// 157,286,400; divided by 1,048,576 that is 150; rounded it stays 150, and divided
				// by 100 it gives 1.5 MB.
				double mapFileSizeDouble = mapFileSizeLong * 100;
				mapFileSizeDouble /= 1048576;
				long mapSizeLong = 0;
				mapSizeLong = Math.round(mapFileSizeDouble);
				mapFileSizeDouble = (double) mapSizeLong;
				mapFileSizeDouble /= 100;

				mapFileSize.setText(mapFileSizeDouble + " MB");

			} catch (Exception e) {
				// leave the row without a size
			}

			return (row);
		}
	}
}
