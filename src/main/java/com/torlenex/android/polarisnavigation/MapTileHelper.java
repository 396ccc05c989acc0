/*
 * Finds downloaded offline map tiles in external storage and turns them into the map's tile
 * provider and overlays, and opens the screens for choosing and downloading maps.
 * getExternalStorageDirs and getExternalFilesDirsCompat list the storage roots, and
 * listOsmdroidTileFiles gathers the folders under each root's osmdroid/tiles. addMapOverlays walks
 * those folders, picks archives by file suffix and path for the chosen display mode, and rebuilds
 * the MapView's provider. For NOAA and satellite modes it also stacks one transparent-background
 * TilesOverlay per archive. showMapTypeDialog stores the chosen raster style under the "map_pref"
 * preference and then opens the tile downloader, the vector map downloader or the map manager.
 */
package com.torlenex.android.polarisnavigation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import app.maps.tiles.GemfTileSource;
import app.maps.tiles.LayeredTileProvider;
import app.maps.tiles.MbTilesArchive;
import app.maps.tiles.MbTilesProvider;
import app.maps.tiles.TileOverlayList;

import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.modules.GEMFFileArchive;
import org.osmdroid.tileprovider.modules.IArchiveFile;
import org.osmdroid.tileprovider.modules.MBTilesFileArchive;
import org.osmdroid.tileprovider.modules.MapTileApproximater;
import org.osmdroid.tileprovider.modules.MapTileAssetsProvider;
import org.osmdroid.tileprovider.modules.MapTileDownloader;
import org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.modules.NetworkAvailabliltyCheck;
import org.osmdroid.tileprovider.modules.SqlTileWriter;
import org.osmdroid.tileprovider.modules.TileWriter;
import org.osmdroid.tileprovider.tilesource.ITileSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.TilesOverlay;

/**
 * Instance methods read storage through the Context given to the constructor, while the static
 * helpers take a Context on each call.
 */
public class MapTileHelper  {

	/**
	 * Only the instance methods use this: hasDownloadedMaps and hasMbtilesFiles use it to find the
	 * app's external Maps and mbtiles folders.
	 */
	private Context context;
	
	public MapTileHelper(Context context) {
		this.context = context;
	}
	
	
	/**
	 * context must be an Activity, because the cast below throws ClassCastException for any other
	 * Context.
	 */
	public static void openMapFileChooser(final Context context) {
		if ( ( Environment.getExternalStorageState()).equals(Environment.MEDIA_MOUNTED)) {
			Bundle extras = new Bundle();
			// The chooser receives the app-specific external files root as its starting folder.
			extras.putString("selectedDirectory", context.getExternalFilesDir(null).getAbsolutePath());
			@SuppressWarnings("rawtypes")
			Class cls = ((Activity)context).getClass();
			// When launched from one of the 3D Mapsforge screens, that screen is finished before
			// the chooser starts, so going back does not return to it.
			if (cls == MapsforgeCurrentPosition3D.class || cls == MapsforgeMap3D.class || cls == MapsforgeTrail3D.class || cls == MapsforgeViewAllWaypoints3D.class || cls == MapsforgeViewWaypoint3D.class) {
				((Activity)context).finish();
			}
			Intent intent = new Intent(context, NOAAMapFileChooserOsmdroid.class);
			intent.putExtras(extras);
			context.startActivity(intent);
		} else {
			 //Show dialog indicating that there is not currently any SD card.
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.app_name);
			builder.setMessage(R.string.sd_card_required_for_download);
			builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
				}
			});
			builder.show();
		}
	}
	
	/**
	 * Returns null when no storage root is available, and otherwise a possibly empty list. Each
	 * element is an entry directly under <root>/osmdroid/tiles/ and may be a file or a folder. For
	 * example, roots A and B give A/osmdroid/tiles/CycleMap, B/osmdroid/tiles/NOAA_Charts and so
	 * on. addMapOverlays treats every element as a folder and lists its children.
	 */
	public static ArrayList<File> listOsmdroidTileFiles(Context context) {
		File[] dirs = getExternalStorageDirs(context);
		if (dirs == null || dirs.length == 0) {
			return null;
		}
		ArrayList<File> files = new ArrayList<File>();
		File d;
		for (File dir : dirs) {
			// Entries from getExternalFilesDirs can be null for a volume that is not mounted, so
			// they are skipped.
			if (dir == null) {
				continue;
			}
			d = new File(dir.getAbsolutePath() + File.separator + "osmdroid" + File.separator + "tiles" + File.separator);
	        if (!d.exists()) {
	        	continue;
	        }
	        File[] downloads = d.listFiles();
	        if (downloads == null || downloads.length == 0) {
	        	continue;
	        }
	        for (File download : downloads) { //dir after dir
	        	if (download == null) {
	        		continue;
	        	}
	        	files.add(download);
	        }
		}
		
		return files;
	}
	
	/**
	 * Returns null unless primary external storage is mounted. Otherwise it returns the per-app
	 * external dirs, which may hold null entries, followed by the public external storage root as
	 * the last element.
	 */
	public static File[] getExternalStorageDirs(Context context) {
		
		if ( !(Environment.getExternalStorageState()).equals(Environment.MEDIA_MOUNTED)) {
			return null;
		}
		
	    // The first argument is only passed through to getExternalFilesDirsCompat.
	    File[] dirs = getExternalFilesDirsCompat(0, context);
		ArrayList<File> files = new ArrayList<File>();
        for (File f : dirs) {  //directories to search
        	files.add(f);
        }
        // The public root is added in addition to the app-specific dirs, so tiles stored under
        // <storage>/osmdroid/tiles are found as well.
        files.add(Environment.getExternalStorageDirectory());
        File[] filesArray = new File[files.size()];
        for (int i = 0; i < filesArray.length; i++){
        	filesArray[i] = files.get(i);
        }
        return filesArray;
		
	}
	
	
	/**
	 * True only if a file in the Maps directory has a name that appears among the values of
	 * DownloadedMapCatalog.getMapFileNames(); other files are ignored.
	 */
	public boolean hasDownloadedMaps() {
    	// Stays null when storage is not mounted, and the method then returns false.
    	String[] mapsDirContents = null;
		if ( ( Environment.getExternalStorageState()).equals(Environment.MEDIA_MOUNTED)) {
		    mapsDirContents = context.getExternalFilesDir("Maps").list();
			if (mapsDirContents != null && mapsDirContents.length > 0) {
				// Each folder entry is matched against the catalog's values by a linear scan in
				// findKeyByValue, so the cost grows with entries times catalog size.
				HashMap<Integer, String> mapFileNames = DownloadedMapCatalog.getMapFileNames();
				for (int i = 0; i < mapsDirContents.length; i++) {
					if (findKeyByValue(mapFileNames, mapsDirContents[i]) != null) {
						return true;
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Returns false when storage is not mounted or the mbtiles folder is missing or empty.
	 */
	public boolean hasMbtilesFiles() {
		if ( !(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))) {
			return false;
		}
		
		File maps = context.getExternalFilesDir("mbtiles");
		
		// list() is called again in the loop below, so the directory is read up to three times.
		if (maps == null || maps.list() == null || maps.list().length == 0) {
			return false;
		}
		
		for (String s : maps.list()) {
			// The suffix test has no dot and only checks the all-lower and all-upper forms.
			// "a.mbtiles" and "fooMBTILES" match, but "a.MbTiles" does not.
			if (s.endsWith("mbtiles") || s.endsWith("MBTILES")) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Shows a full-screen chooser with one vector option and a group of raster styles, and returns
	 * the shown Dialog. Inside MapManager, the screens it opens are started for result with
	 * request code 4.
	 */
	public static Dialog showMapTypeDialog(Context context) {
		final Dialog dialog = new Dialog(context, R.style.Theme_AppCompat_FullScreen);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.map_tile_type_dialog);
		final boolean isMapManager = (context instanceof MapManager);
		final RadioButton vectorRadio = (RadioButton)dialog.findViewById(R.id.radio_vector_maps);
		RadioGroup rasterGroup = (RadioGroup)dialog.findViewById(R.id.radio_group_raster_maps);
		final RadioGroup rasterRadioGroup = rasterGroup;
		
		// Checking the vector option clears the raster group. That fires the group listener with
		// no selection, which unchecks and then rechecks the vector option; by then the group is
		// empty, so no second clear happens and the loop ends.
		vectorRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					if (rasterRadioGroup.getCheckedRadioButtonId() != -1) {
						rasterRadioGroup.clearCheck();
					}
				}
				
			}
		});
		
		// Choosing a raster style unchecks the vector option. If the group ends up with no
		// selection (id -1), the vector option is checked again, so exactly one choice always
		// stays selected.
		rasterRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				vectorRadio.setChecked(false);
				if (group.getCheckedRadioButtonId() == -1) {
					vectorRadio.setChecked(true);
				}
				
			}
		});
		
		Button ok = (Button)dialog.findViewById(R.id.button);
		//Use shared preferences to store the chosen map style.
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Every path out of this button needs the network, so without a connection it only
				// shows a notice and leaves the dialog open.
				if (!GridGPS.isNetworkConnected(context)) {
					//Show dialog indicating that we need internet
					android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
					builder.setMessage(R.string.internet_connection_required);
					builder.setTitle(R.string.app_name);
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							
						}
					});
					builder.show();
					return;
				}
				if (vectorRadio.isChecked()) {
					dialog.dismiss();
					Intent intent = new Intent(context, MapDownloader.class);
					if (isMapManager) {
						// If starting for result fails for any reason, the screen is started as a
						// plain activity instead.
						try {
							((MapManager)context).startActivityForResult(intent, 4);
						} catch (Exception e) {
							context.startActivity(intent);
						}
					} else {
						context.startActivity(intent);
					}
					return;
				} 
				// With no raster selected this is -1. No case matches, "map_pref" is left as it
				// was, and the tile downloader is still opened because -1 differs from radio_noaa.
				int selectedId =  rasterRadioGroup.getCheckedRadioButtonId();
				switch (selectedId) {
				case R.id.radio_worldatlas:
					// commit() writes synchronously, so the new value is stored before the next
					// screen is opened. Each value written here is one of the names accepted by
					// isKnownMapSource.
					preferences.edit().putString("map_pref", "worldatlas").commit();
					break;
				case R.id.radio_cycle:
					preferences.edit().putString("map_pref", "cycle").commit();
					break;
				case R.id.radio_nasa_satellite:
					preferences.edit().putString("map_pref", "nasasatellite").commit();
					break;
				case R.id.radio_noaa:
					preferences.edit().putString("map_pref", "noaa_nautical_charts").commit();
					break;
				case R.id.radio_noaa_enc:
					preferences.edit().putString("map_pref", "noaa_nautical_charts_enc").commit();
					break;
				case R.id.radio_canada_toporama:
					preferences.edit().putString("map_pref", "canada_toporama").commit();
					break;
				case R.id.radio_usgstopo:
					preferences.edit().putString("map_pref", "usgstopo").commit();
					break;
				case R.id.radio_usgstopoimagery:
					preferences.edit().putString("map_pref", "usgstopoimagery").commit();
					break;
				}
			    dialog.dismiss();
			    // NOAA raster charts show a warning dialog instead of opening the tile downloader
			    // directly.
			    if (selectedId != R.id.radio_noaa) {
			    	MapTileHelper.openTileDownloader(context);
			    } else {
			    	
			    	NoaaWarningDialog.showRasterWarning(context, R.string.noaa_raster_download_warning);
			    }
			}
		});
		
		// Opens the map manager, using the same for-result fallback as the vector download path.
		Button myMaps = (Button)dialog.findViewById(R.id.button_manager);
		myMaps.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent intent = new Intent(context, MapManager.class);
				if (isMapManager) {
					try {
						((MapManager)context).startActivityForResult(intent, 4);
					} catch (Exception e) {
						context.startActivity(intent);
					}
				} else {
					context.startActivity(intent);
				}
				
				
			}
		});
		
		// Without this the dialog window would keep its default wrapped size despite the
		// full-screen theme.
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		dialog.show();
		
		return dialog;
	}
	
	
	/**
	 * Exact, case-sensitive match against twelve fixed source names. url must not be null, because
	 * equals is called on it.
	 */
	public boolean isKnownMapSource(String url) {
    	if ( url.equals("openstreetmap")) {
    		return true;
    	} else if ( url.equals("worldatlas")) {
    		return true;
    	} else if ( url.equals("cycle")) {
    		return true;
    	} else if ( url.equals("nasasatellite")) {
    		return true;
    	} else if ( url.equals("usgstopo")) {
    		return true;
    	} else if ( url.equals("usgstopoimagery")) {
    		return true;
    	}  else if ( url.equals("operational_charts")) {
    		return true;
    	} else if ( url.equals("noaa_nautical_charts")) {
    		return true;
    	}else if ( url.equals("noaa_nautical_charts_enc")) {
    		return true;
    	}else if ( url.equals("hikebike")) {
    		return true;
    	}else if ( url.equals("canada_toporama")) {
    		return true;
    	}  else if ( url.equals("nat_geo")) {
    		return true;
    	}
    	
    	return false;
	}
	
	
	
	/**
	 * Returns the key of the first entry whose value equals the given value, or null. HashMap
	 * iteration order is unspecified, so with duplicate values any of their keys may come back. A
	 * null value throws a NullPointerException.
	 */
	private Integer findKeyByValue(HashMap<Integer, String> map, String value) {
		for (Map.Entry<Integer, String> e : map.entrySet()) {
			if ((value).equals(e.getValue())) {
				return e.getKey();
			}
		}
		return null;
	}
	
	@SuppressLint("NewApi")
    public static File[] getExternalFilesDirsCompat(int SDK_INT, Context context) {
	    File[] externalFilesDirs;
	    
	    try {
	        // Entries of this array can be null for volumes that are currently unavailable.
	        externalFilesDirs = ContextCompat.getExternalFilesDirs(context, null);
	    } catch (NoSuchMethodError e) {
	        // If the method is missing at runtime, the public external root becomes the only
	        // storage dir.
	        externalFilesDirs = new File[] {Environment.getExternalStorageDirectory()};
	    }
	    return externalFilesDirs;
	}
	
	
	/**
	 * NOAA_DISPLAY_MODE is a menu id that decides which archives are loaded. If it matches no case
	 * below, no archive is collected and the method only removes the overlays tracked by the
	 * activity. context is the activity; if it implements TileOverlayList, previously added tile
	 * overlays are taken off the map first.
	 */
	public static void addMapOverlays(final int NOAA_DISPLAY_MODE, MapView mView, Context context) {
		if (mView == null) {
			return;
		}
		
		SharedPreferences noaaPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		// When the NOAA download service is not running, the "currently downloading" marker is
		// reset. A value left over from an interrupted download would otherwise keep that chart
		// hidden for good.
		if (!PolarisMenuScreen.isServiceRunning(NOAAMapDownloadingService.class, context)) {
			noaaPrefs.edit().putString("noaa_currently_downloading", "no_file").commit();
		}
		
        String NOAA_FILE_CURRENTLY_DOWNLOADING = noaaPrefs.getString("noaa_currently_downloading", "no_file");
		
		//Assemble an arraylist of mapfiles (file extensions can be .gemf or .mbtiles)
		ArrayList<File> tileFiles = listOsmdroidTileFiles(mView.getContext());
        // Returns before anything is removed from the map, so existing overlays stay when nothing
        // has been downloaded.
        if (tileFiles == null || tileFiles.size() == 0) {  //No map files have been downloaded.
            return;	
        }
        
        TileOverlayList overlayList = null;
        try {
        	// The cast throws ClassCastException when the activity does not implement
        	// TileOverlayList; the catch turns that into null, and overlay bookkeeping is then
        	// skipped.
        	overlayList = (TileOverlayList)context;
        } catch (Exception e) {
        	overlayList = null;
        }
        
        
        File[] tiles = null;
        ArrayList<IArchiveFile> tileSources = new ArrayList<IArchiveFile>();
        ArrayList<File> noaaDownloadFilesOsm = null;
        for (File downloadDirectory : tileFiles) { //dir after dir
        	if (downloadDirectory == null) {
        		continue;
        	}
        	
        	tiles = downloadDirectory.listFiles();
        	if (tiles == null || tiles.length == 0) {
        		continue;
        	}
        	for (File tile : tiles) { //files for this dir, maybe none?
        		if (tile == null) {
        			continue;
        		}
        		// Each mode accepts only files whose name ends in the given format and whose
        		// absolute path contains that source's folder name. For example, in the usgstopo
        		// mode ".../tiles/USGSTopoMap/x.mbtiles" is accepted and
        		// ".../tiles/USGSTopoMap/x.gemf" is not. Archives that fail to open are left out
        		// without an error.
        		switch (NOAA_DISPLAY_MODE) {
		    		case R.id.opentopomap:
		    			if (!(tile.getName().endsWith("mbtiles") && tile.getAbsolutePath().contains("OpenTopoMap"))) {
			    			continue;
			    		}
		    			try {
		    				tileSources.add(MBTilesFileArchive.getDatabaseFileArchive(tile));
		    			} catch (Exception e) {
		    				//Don't add it
		    			}
		    			break;
		    		case R.id.cycle:
		    			// The cycle mode accepts both GEMF and MBTiles files from CycleMap
		    			// folders. The break after the GEMF branch keeps a GEMF file from reaching
		    			// the MBTiles test.
		    			if (tile.getName().endsWith("gemf") && tile.getAbsolutePath().contains("CycleMap")) {
		    				try {
		    					tileSources.add(GEMFFileArchive.getGEMFFileArchive(tile));
		    				} catch (IOException e) {
		    					//Don't add it
		    				}
		    				break;
			    		}
		    			if (!(tile.getName().endsWith("mbtiles") && tile.getAbsolutePath().contains("CycleMap"))) {
			    			continue;
			    		}
		    			try {
		    				tileSources.add(MBTilesFileArchive.getDatabaseFileArchive(tile));
		    			} catch (Exception e) {
		    				//Don't add it
		    			}
		    			break;
		    		case R.id.worldatlas:
		    			if (!(tile.getName().endsWith("gemf") && tile.getAbsolutePath().contains("WorldAtlas"))) {
			    			continue;
			    		}
		    			try {
		    				tileSources.add(GEMFFileArchive.getGEMFFileArchive(tile));
		    				
		    			} catch (IOException e) {
		    				//Don't add it
		    			}
		    			break;
		    		case R.id.nasasatellite:
		    			if (!(tile.getName().endsWith("mbtiles") && tile.getAbsolutePath().contains("NASA-SatelliteImagery"))) {
			    			continue;
			    		}
		    			try {
		    				tileSources.add(MBTilesFileArchive.getDatabaseFileArchive(tile));
		    			} catch (Exception e) {
		    				//Don't add it
		    			}
		    			break;
		    		case R.id.usgstopo:
		    			if (!(tile.getName().endsWith("mbtiles") && tile.getAbsolutePath().contains("USGSTopoMap"))) {
			    			continue;
			    		}
		    			try {
		    				tileSources.add(MBTilesFileArchive.getDatabaseFileArchive(tile));
		    			} catch (Exception e) {
		    				//Don't add it
		    			}
		    			break;
		    		case R.id.usgstopoimagery:
		    			if (!(tile.getName().endsWith("mbtiles") && tile.getAbsolutePath().contains("USGSTopoImagery"))) {
			    			continue;
			    		}
		    			try {
		    				tileSources.add(MBTilesFileArchive.getDatabaseFileArchive(tile));
		    			} catch (Exception e) {
		    				//Don't add it
		    			}
		    			break;
		    		case R.id.canada_toporama:
		    			if (!(tile.getName().endsWith("gemf") && tile.getAbsolutePath().contains("ToporamaCanada"))) {
			    			continue;
			    		}
		    			try {
		    				tileSources.add(GEMFFileArchive.getGEMFFileArchive(tile));
		    			} catch (IOException e) {
		    				//Don't add it
		    			}
		    			break;
		    		case R.id.noaa_nautical_charts:
		    			// GEMF charts go into the NOAA overlay list even when opening the archive
		    			// failed here; the overlay code later tries again and handles the error.
		    			if (tile.getName().endsWith("gemf") && tile.getAbsolutePath().contains("NOAA_Charts")) {
		    				try {
			    				tileSources.add(GEMFFileArchive.getGEMFFileArchive(tile));
			    			} catch (IOException e) {
			    				//Don't add it
			    			}
		    				//Add also to a list of noaa files so we can put on a separate overlay
		    				if (noaaDownloadFilesOsm == null) {
		    					noaaDownloadFilesOsm =  new ArrayList<File>();
		    				}
		    				noaaDownloadFilesOsm.add(tile);
		    			}
		    		// An MBTiles chart that is being written by the download service is left out
		    		// completely. If it cannot be opened and no download is running, it is treated
		    		// as corrupt and deleted. It goes into the overlay list only if it still
		    		// exists afterwards.
		    		if (tile.getName().endsWith("mbtiles") && tile.getAbsolutePath().contains("NOAA_Charts") && !tile.getAbsolutePath().equals(NOAA_FILE_CURRENTLY_DOWNLOADING)) {
						try {
							tileSources.add(MBTilesFileArchive.getDatabaseFileArchive(tile));
		    			} catch (Exception e) {
		    				//Don't add it
		    				Log.i("accssex", "mbtiles access exception");
		    				//delete invalid db file
		    				//If the file is not being downloaded, then delete
		    				if (!PolarisMenuScreen.isServiceRunning(NOAAMapDownloadingService.class, context)) {
		    					tile.delete();
		    				}
		    			}
		    			if (tile.exists()) {
			    			if (noaaDownloadFilesOsm == null) {
			    				noaaDownloadFilesOsm =  new ArrayList<File>();
			    			}
			    			noaaDownloadFilesOsm.add(tile);
		    			}
		    		}
		    			break;
		    		case R.id.noaa_nautical_charts_enc: 
		    			// ENC charts follow the GEMF rule of the raster case, and here MBTiles
		    			// files are neither filtered by the download marker nor deleted on
		    			// failure.
		    			if (tile.getName().endsWith("gemf") && tile.getAbsolutePath().contains("NOAA_ENC")) {
		    				try {
			    				tileSources.add(GEMFFileArchive.getGEMFFileArchive(tile));
			    			} catch (IOException e) {
			    				//Don't add it
			    			}
		    				//Add also to a list of noaa files so we can put on a separate overlay
		    				if (noaaDownloadFilesOsm == null) {
		    					noaaDownloadFilesOsm =  new ArrayList<File>();
		    				}
		    				noaaDownloadFilesOsm.add(tile);
		    			}
		    			if (tile.getName().endsWith("mbtiles") && tile.getAbsolutePath().contains("NOAA_ENC")) {
		    				try {
			    				tileSources.add(MBTilesFileArchive.getDatabaseFileArchive(tile));
			    			} catch (Exception e) {
			    				//Don't add it
			    			}
		    				//Add also to a list of noaa files so we can put on a separate overlay
		    				if (noaaDownloadFilesOsm == null) {
		    					noaaDownloadFilesOsm =  new ArrayList<File>();
		    				}
		    				noaaDownloadFilesOsm.add(tile);
		    			}
		    			break;
        		}	
        		
        		
        	}
        	
        	
        }
        // Overlays the activity still tracks as pending or active are removed first, so calling
        // this method again does not stack duplicate layers.
        if (overlayList != null) {
          ArrayList<TilesOverlay> items = overlayList.getPendingOverlays();
	      if (items != null && items.size() > 0) {
		     List<Overlay> listOverlays = mView.getOverlays();
		     if (listOverlays != null) {
    		   for (TilesOverlay overlayItem: items) {
    			   listOverlays.remove(overlayItem);
    		   }
    		   
		     }
	      }
	      
        }
        
        if (overlayList != null) {
        	ArrayList<TilesOverlay> items = overlayList.getOverlays();
  	      	if (items != null && items.size() > 0) {
  		     List<Overlay> listOverlays = mView.getOverlays();
  		     if (listOverlays != null) {
      		   for (TilesOverlay overlayItem: items) {
      			   listOverlays.remove(overlayItem);
      		   }
      		   
  		     }
  	      }
        }
        
        
        // The provider is replaced only when at least one archive matched. Center and zoom are
        // saved first because swapping the provider can reset the view.
        if (tileSources.size() > 0) {
        	
        	org.osmdroid.api.IGeoPoint center = mView.getMapCenter();
        	double zoomLevel = mView.getZoomLevelDouble();
        	MapTileProviderBase oldProvider = (MapTileProviderBase)mView.getTileProvider();
        	if (oldProvider != null) {
        		// The old provider's cache is cleared and it is detached, so it no longer holds
        		// tiles or receivers. It is still read just below for its tile source, which the
        		// new layers reuse.
        		oldProvider.clearTileCache();
        		oldProvider.detach();
        	}
        	ITileSource renderer = mView.getTileProvider().getTileSource();

        	org.osmdroid.tileprovider.util.SimpleRegisterReceiver source = new org.osmdroid.tileprovider.util.SimpleRegisterReceiver(context);
        	final IArchiveFile[] fileSourcesArray = tileSources.toArray(new IArchiveFile[0]);
        	MapTileFileArchiveProvider tileLoader2 = new MapTileFileArchiveProvider(source, renderer, fileSourcesArray); 
        	MapTileModuleProviderBase[] tileLayers;
        	// The NOAA modes use a four-slot chain without the archive module, and that unused
        	// loader is detached at once. Their charts are drawn as separate overlays further down
        	// instead. The other modes put the archive loader in slot 4.
        	if (NOAA_DISPLAY_MODE == R.id.noaa_nautical_charts_enc || NOAA_DISPLAY_MODE == R.id.noaa_nautical_charts) {
        		tileLayers = new MapTileModuleProviderBase[4];
        		tileLoader2.detach();
        	} else {
        		tileLayers = new MapTileModuleProviderBase[5];
        	}
        	// Slot order matches the array given to LayeredTileProvider: 0 bundled assets, 1
        	// filesystem cache, 2 network download, 3 approximation from other zoom levels, and
        	// for non-NOAA modes 4 the downloaded archives.
        	tileLayers[0] = new MapTileAssetsProvider(source, context.getAssets(), renderer);
        	if (tileLayers.length == 5) {
        	    tileLayers[4] = tileLoader2;
        	}
        	tileLayers[3] = new MapTileApproximater();
        	org.osmdroid.tileprovider.modules.IFilesystemCache downloader;
        	tileLayers[1] = new org.osmdroid.tileprovider.modules.MapTileFilesystemProvider(source, renderer);
            
        	// Below API level 10 tiles are cached as plain files; otherwise they go into an SQLite
        	// cache.
        	if (Build.VERSION.SDK_INT < 10) {
        		downloader = new TileWriter();
        	} else {
        		downloader = new SqlTileWriter();
        	}

        	tileLayers[2] = new MapTileDownloader(renderer, downloader, new NetworkAvailabliltyCheck(context));

        	LayeredTileProvider osmdroidTileProvider = new LayeredTileProvider(renderer, context, tileLayers);
	   		mView.setTileSource(renderer);

        	mView.setTileProvider(osmdroidTileProvider);
        	float dpi = context.getResources().getDisplayMetrics().density;
			// The overlay tile size follows the display density and is truncated to an int. For
			// example, density 2.75 gives 256 × 2.75 = 704 pixels, and density 1.5 gives 384.
			double value = (256.0 * dpi);
			int tileSize = (int)value;
        	
        	// Each NOAA chart becomes its own TilesOverlay over the base map instead of being
        	// mixed into the single archive module.
        	if ((NOAA_DISPLAY_MODE == R.id.noaa_nautical_charts || NOAA_DISPLAY_MODE == R.id.noaa_nautical_charts_enc) && noaaDownloadFilesOsm != null && noaaDownloadFilesOsm.size() > 0) {
        		ArrayList<TilesOverlay> overlaysToadd = new ArrayList<TilesOverlay>();
		    	//Add a layer for each file
				for (File tile : noaaDownloadFilesOsm) {
					if (tile.getAbsolutePath().toLowerCase().endsWith("mbtiles")) {
						if (tile.getAbsolutePath().equals(NOAA_FILE_CURRENTLY_DOWNLOADING)) {
							//We're currently downloading this one, don't display
							continue;
						}
						MbTilesProvider provider = null;
						try {
							// If a chart cannot be opened while the download service runs, it may
							// still be in progress, so it is skipped and kept. Otherwise it is
							// deleted as invalid. A deleted file or a null provider is skipped
							// just below.
							provider = MbTilesProvider.open(tile, tileSize);
						} catch (SQLiteCantOpenDatabaseException e) {
	    					Log.i("mbAccess", "noaa mbtiles access exception SQLiteCantOpenDatabaseException");
							if (PolarisMenuScreen.isServiceRunning(NOAAMapDownloadingService.class, context)) {
								continue;
							}
							tile.delete();
						} catch (Exception e) {
	    					Log.i("mbAccess", "noaa mbtiles access exception Generic Exception");
							if (PolarisMenuScreen.isServiceRunning(NOAAMapDownloadingService.class, context)) {
								continue;
							}
							tile.delete();
						}
						if (!tile.exists() || provider == null) {
							continue;
						}
						MBTilesFileArchive archr = null;
    					try {
    						archr = MBTilesFileArchive.getDatabaseFileArchive(tile);
    					} catch (Exception e) {
        					Log.i("mbAccess", "noaa mbtiles access exception Generic Exception 2");
							if (PolarisMenuScreen.isServiceRunning(NOAAMapDownloadingService.class, context)) {
								continue;
							}
    						tile.delete();
    						archr = null;
    					}
    					if (archr == null) {
    						continue;
    					}
						MapTileFileArchiveProvider layer2 = new MapTileFileArchiveProvider(source, provider, new IArchiveFile[] {archr});
						MapTileModuleProviderBase[] layers = new MapTileModuleProviderBase[1];
						layers[0] = layer2;
	
						
						LayeredTileProvider layer4 = new LayeredTileProvider(provider, context, layers);
						TilesOverlay noaaFilesOverlay = new TilesOverlay(layer4, context);
						// A loading background color of 0 is fully transparent, so chart tiles
						// that are not yet loaded do not hide the base map beneath.
						noaaFilesOverlay.setLoadingBackgroundColor(0);
						overlaysToadd.add(noaaFilesOverlay);
						
						List<Overlay> listOverlays = mView.getOverlays();
						Iterator<Overlay> iter = listOverlays.iterator();
						//Find the first tiles overlay already on the map
						int n = -1;
						boolean foundSubstring = false;
						while (iter.hasNext() ) {
							Overlay o = iter.next();
							n++;
							if (o instanceof TilesOverlay) {
								foundSubstring = true;
								break;
							}
						}
						TilesOverlay noaaOverlay = null;
						if (foundSubstring) {
							noaaOverlay = (TilesOverlay)listOverlays.get(n);
							listOverlays.remove(noaaOverlay);
						}
						listOverlays.add(0, noaaFilesOverlay);
						if (noaaOverlay != null) {
							listOverlays.add(0, noaaOverlay);
						}
						
		        		
					} else if (tile.getAbsolutePath().toLowerCase().endsWith("gemf")) {
						// Opening the GEMF source is not wrapped in a try. If the archive fails to
						// open, archr stays null and is still placed in the module's archive
						// array.
						GemfTileSource provider = GemfTileSource.open(tile, tileSize);
						GEMFFileArchive archr = null;
						try {
							archr = GEMFFileArchive.getGEMFFileArchive(tile);;
							
						} catch (Exception e) {
							archr = null;
						}
						MapTileFileArchiveProvider layer2 = new MapTileFileArchiveProvider(source, provider, new IArchiveFile[] {archr});
						MapTileModuleProviderBase[] layers = new MapTileModuleProviderBase[1];
						layers[0] = layer2;
	
						
						LayeredTileProvider layer4 = new LayeredTileProvider(provider, context, layers);
						TilesOverlay noaaFilesOverlay = new TilesOverlay(layer4, context);
						noaaFilesOverlay.setLoadingBackgroundColor(0);
						overlaysToadd.add(noaaFilesOverlay);
						
						List<Overlay> listOverlays = mView.getOverlays();
						Iterator<Overlay> iter = listOverlays.iterator();
						//Find the first tiles overlay already on the map
						int n = -1;
						boolean foundSubstring = false;
						while (iter.hasNext() ) {
							Overlay o = iter.next();
							n++;
							if (o instanceof TilesOverlay) {
								foundSubstring = true;
								break;
							}
						}
						TilesOverlay noaaOverlay = null;
						if (foundSubstring) {
							noaaOverlay = (TilesOverlay)listOverlays.get(n);
							listOverlays.remove(noaaOverlay);
						}
						listOverlays.add(0, noaaFilesOverlay);
						if (noaaOverlay != null) {
							listOverlays.add(0, noaaOverlay);
						}
						
		        		
					} 
					
				}
				// When the activity implements TileOverlayList, the new chart overlays are passed
				// to its removeOverlays.
				if (overlaysToadd.size() > 0 && overlayList != null) {
					overlayList.removeOverlays(overlaysToadd);
				}
					
				
		        }
        	
        	
        	
        	//For the satellite map, add the labels as an overlay
        	if (NOAA_DISPLAY_MODE == R.id.nasasatellite) {
	        	
        		// getExternalFilesDir creates this folder when it is missing, so the exists() test
        		// fails only if the folder could not be created.
        		File satelliteLabelsOverlay = context.getExternalFilesDir("osmdroid/tiles/LabelsOverlay");
        		if (satelliteLabelsOverlay.exists()) {
		        	File[] satLabelsArray = satelliteLabelsOverlay.listFiles();
		    		if (satLabelsArray != null && satLabelsArray.length > 0) {
		    			//Create an overlay for every .mbtiles file
		    			
				    	//Add a layer for each file
		        		//use the tilesize setting chosen in the drawing of the satellite image layer for the overlays  as well
		        		ArrayList<TilesOverlay> overlays = new ArrayList<TilesOverlay>();
						// Only MBTiles files become label overlays, using the same open,
						// delete-if-invalid and stacking rules as the NOAA charts. Deletion is
						// gated by the tile download service instead of the NOAA service.
						for (File tile : satLabelsArray) {
							if (tile.getAbsolutePath().toLowerCase().endsWith("mbtiles")) {
								
								MbTilesArchive provider = null;
								try {
									provider = MbTilesArchive.open(tile, tileSize);
								} catch (SQLiteCantOpenDatabaseException e) {
			    					Log.i("mbAccess", "SatelliteLabels mbtiles access exception SQLiteCantOpenDatabaseException");
									if (PolarisMenuScreen.isServiceRunning(TileDownloadingService.class, context)) {
										continue;
									}
									tile.delete();
								} catch (Exception e) {
			    					Log.i("mbAccess", "SatelliteLabels mbtiles access exception Generic Exception");
									if (PolarisMenuScreen.isServiceRunning(TileDownloadingService.class, context)) {
										continue;
									}
									tile.delete();
								}
								if (!tile.exists() || provider == null) {
									continue;
								}
								MBTilesFileArchive archr = null;
		    					try {
		    						archr = MBTilesFileArchive.getDatabaseFileArchive(tile);
		    					} catch (Exception e) {
		        					Log.i("mbAccess", "noaa mbtiles access exception Generic Exception 2");
									if (PolarisMenuScreen.isServiceRunning(TileDownloadingService.class, context)) {
										continue;
									}
		    						tile.delete();
		    						archr = null;
		    					}
		    					if (archr == null) {
		    						continue;
		    					}
								MapTileFileArchiveProvider layer2 = new MapTileFileArchiveProvider(source, provider, new IArchiveFile[] {archr});
								MapTileModuleProviderBase[] layers = new MapTileModuleProviderBase[1];
								layers[0] = layer2;
			
								
								LayeredTileProvider layer4 = new LayeredTileProvider(provider, context, layers);
								TilesOverlay satLabelsOverlay = new TilesOverlay(layer4, context);
								satLabelsOverlay.setLoadingBackgroundColor(0);
								overlays.add(satLabelsOverlay);
								
								List<Overlay> listOverlays = mView.getOverlays();
								Iterator<Overlay> iter = listOverlays.iterator();
								//Find the first tiles overlay already on the map
								int n = -1;
								boolean foundSubstring = false;
								while (iter.hasNext() ) {
									Overlay o = iter.next();
									n++;
									if (o instanceof TilesOverlay) {
										foundSubstring = true;
										break;
									}
								}
								TilesOverlay labelsOverlay = null;
								if (foundSubstring) {
									labelsOverlay = (TilesOverlay)listOverlays.get(n);
									listOverlays.remove(labelsOverlay);
								}
								listOverlays.add(0, satLabelsOverlay);
								if (labelsOverlay != null) {
									listOverlays.add(0, labelsOverlay);
								}
							}	
						}
						
						// The label overlays are handed to the activity's addOverlays, so the next
						// call to this method can find them through getOverlays and remove them.
						if (overlays.size() > 0 && overlayList != null) {
							overlayList.addOverlays(overlays);
						}
		    				
		    			}
		    		}
        		}
	        	
        	
        	// The saved zoom and center are restored after the provider swap, and invalidate()
        	// redraws the map with the new layers.
        	mView.getController().setZoom(zoomLevel);
        	mView.getController().setCenter(center);
        	mView.invalidate();
        }
	}
	
	/**
	 * Behaves like openMapFileChooser and needs an Activity context too, but opens the tile
	 * downloader for the raster style that showMapTypeDialog stored.
	 */
	public static void openTileDownloader(final Context context) {
		if ( ( Environment.getExternalStorageState()).equals(Environment.MEDIA_MOUNTED)) {
			Bundle extras = new Bundle();
			extras.putString("selectedDirectory", context.getExternalFilesDir(null).getAbsolutePath());
			@SuppressWarnings("rawtypes")
			Class cls = ((Activity)context).getClass();
			if (cls == MapsforgeCurrentPosition3D.class || cls == MapsforgeMap3D.class || cls == MapsforgeTrail3D.class || cls == MapsforgeViewAllWaypoints3D.class || cls == MapsforgeViewWaypoint3D.class) {
				((Activity)context).finish();
			}
			Intent intent = new Intent(context, TileDownloader.class);
			intent.putExtras(extras);
			context.startActivity(intent);
		} else {
			 //Show dialog indicating that there is not currently any SD card.
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.app_name);
			builder.setMessage(R.string.sd_card_required_for_download);
			builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
				}
			});
			builder.show();
		}
	}
	
	
	
}
