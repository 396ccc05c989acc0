/*
 * Shows a map of chart coverage polygons read from a bundled JSON catalog and lets the user tap
 * them to open the charts under the tap. onCreate sets up the map, reads the target directory from
 * the launching intent and starts ChartLoadTask. The task builds one Polygon per catalog entry off
 * the UI thread and fills the shared chartPolygons list; onPostExecute then adds the overlays and
 * wires the opacity seek bar. The context menu on the layers button swaps the base tile source,
 * updates the credits text and stores the choice in shared preferences under "map_pref".
 */
package com.torlenex.android.polarisnavigation;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import app.maps.tiles.ArcGisTopoProvider;
import app.maps.tiles.HikeBikeProvider;
import app.maps.tiles.MapnikProvider;
import app.maps.tiles.SatelliteImageryProvider;
import app.maps.tiles.UsgsTopoProvider;
import app.maps.tiles.WikimediaOsmProvider;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polygon;

public class NOAAMapFileChooserOsmdroid extends AppCompatActivity {

	private SharedPreferences preferences;
	private MapView mapView;

	/**
	 * Every chart polygon built by ChartLoadTask; both the tap handler and the seek bar walk this
	 * list rather than the map's overlays.
	 */
	public ArrayList<Polygon> chartPolygons;
	/**
	 * Chooses which catalog section is loaded (true gives mode 1, "quilted_tilesets"); onCreate
	 * sets it to false before starting the task, and it is passed on to the next activity.
	 */
	private boolean useQuilted = true;
	private TextView creditsView;
	/**
	 * Directory path forwarded unchanged to the next activity; defaults to the app's external
	 * files directory.
	 */
	private String selectedDirectory;

	/**
	 * Builds a fresh Random on each call and returns one of the 20 table entries, each index 0 to
	 * 19 being equally likely.
	 */
	public int randomColor() {
		Random rand = new Random();
		int a = rand.nextInt(20);
		int[] intArray = new int[20];
		intArray[0] = Color.RED;
		intArray[1] = Color.BLUE;
		intArray[2] = Color.YELLOW;
		intArray[3] = Color.MAGENTA;
		intArray[4] = Color.BLUE;
		intArray[5] = -363003;
		intArray[6] = Color.GREEN;
		intArray[7] = Color.CYAN;
		intArray[8] = -14848;
		intArray[9] = -8273509;
		intArray[10] = -605797;
		intArray[11] = -12093285;
		intArray[12] = -16743936;
		intArray[13] = -12098634;
		intArray[14] = -6397117;
		intArray[15] = -2652161;
		intArray[16] = -5637901;
		intArray[17] = -6553345;
		intArray[18] = -8060997;
		intArray[19] = -4707027;


		return intArray[a];
	}

	/**
	 * Pairs a built polygon with its list entry so onPostExecute can add the overlay on the UI
	 * thread; the title argument is not kept.
	 */
	private static class ChartEntry {
		public Polygon overlay;

		public ChartEntry(Polygon overlay, String title) {
			this.overlay = overlay;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Credits are updated from the same item id before the switch, so the text changes even
		// for ids the switch does not handle.
		updateCredits(id, creditsView);
		switch (id) {
			case R.id.worldatlas:
				mapView.setTileSource(new WikimediaOsmProvider(this).createSource());
				// commit() writes the preference synchronously; the stored string names the chosen
				// base layer.
				preferences.edit().putString("map_pref", "worldatlas").commit();
				break;
			case R.id.openstreetmap:
				mapView.setTileSource(new MapnikProvider(this).createSource());
				preferences.edit().putString("map_pref", "openstreetmap").commit();
				break;
			case R.id.nasasatellite:
				mapView.setTileSource(new SatelliteImageryProvider(this).createSource());
				preferences.edit().putString("map_pref", "nasasatellite").commit();
				break;
			case R.id.usgstopoimagery:
				mapView.setTileSource(new UsgsTopoProvider(this, true).createSource());
				preferences.edit().putString("map_pref", "usgstopoimagery").commit();
				break;
			case R.id.usgstopo:
				mapView.setTileSource(new UsgsTopoProvider(this, false).createSource());
				preferences.edit().putString("map_pref", "usgstopo").commit();
				break;
			case R.id.cycle:
				mapView.setTileSource(new ArcGisTopoProvider(this, "CycleMap").createSource());
				preferences.edit().putString("map_pref", "cycle").commit();
				break;
			case R.id.hikebike:
				mapView.setTileSource(new HikeBikeProvider(this).createSource());
				preferences.edit().putString("map_pref", "hikebike").commit();
				break;
		}
		// Redraws the map so the new tile source shows at once.
		mapView.invalidate();
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sets the user agent osmdroid sends with tile requests; it is set before any tile source
		// is assigned below.
		Configuration.getInstance()
				.setUserAgentValue("com.torlenex.android.polarisnavigation");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setNavigationBarColor(Color.BLACK);
		}
		try {
			// Updates the device security provider through Google Play services; any failure is
			// ignored and startup continues.
			com.google.android.gms.security.ProviderInstaller.installIfNeeded(getApplicationContext());
		} catch (Exception e) {
		}
		setContentView(R.layout.noaamap_osmdroid_file_chooser_layout);
		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());



		chartPolygons = new ArrayList<Polygon>();

		mapView = (MapView) findViewById(R.id.map_view);
		// Credits text view; updateCredits writes into it when a base layer is picked.
		creditsView = (TextView) findViewById(R.id.credits);;

		// Default base layer on each start; the saved "map_pref" value is not read back here.
		WikimediaOsmProvider provider = new WikimediaOsmProvider(this);
		mapView.setTileSource(provider.createSource());
		final Button layersButton = (Button) findViewById(R.id.map_layers_button);
		registerForContextMenu(layersButton);

		layersButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				layersButton.showContextMenu();
			}
		});

		// Built-in zoom buttons are hidden; zooming relies on the multi-touch gestures enabled
		// next.
		mapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);
		mapView.setMultiTouchControls(true);

		IMapController controller = mapView.getController();
		// Starts zoomed out at level 3, centred on latitude 48, longitude -93.
		controller.setZoom(3.0);
		GeoPoint centerMapPoint = new GeoPoint(48.0, -93.0);
		controller.setCenter(centerMapPoint);

		Bundle extras = getIntent().getExtras();
		useQuilted = false;
		selectedDirectory = extras.getString("selectedDirectory", getExternalFilesDir(null).getAbsolutePath());

		int mode = (useQuilted) ? 1 : 0;
		// Runs on the thread pool executor so the load does not wait behind other AsyncTasks on
		// the serial executor.
		new ChartLoadTask(this, mode).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.noaa_file_chooser_menu, menu);
	}

	public void updateCredits(int id, TextView creditsView) {
		switch (id) {
			case R.id.worldatlas:
				creditsView.setText("© Openstreetmap contributors, ESRI");
				break;
			case R.id.openstreetmap:
				creditsView.setText("© OpenStreetMap contributors");
				break;
			case R.id.nasasatellite:
				creditsView.setText("© US Government - NASA, ESRI");
				break;
			case R.id.usgstopoimagery:
				creditsView.setText("© USGS: The National Map");
				break;
			case R.id.usgstopo:
				creditsView.setText("© USGS: The National Map");
				break;
			case R.id.cycle:
				creditsView.setText("© OpenStreetMap contributors");
				break;
			case R.id.hikebike:
				creditsView.setText("© OpenStreetMap contributors");
				break;
			case R.id.opentopomap:
				creditsView.setText("© OpenStreetMap contributors | OpenTopoMap (CC-BY-SA)");
				break;
		}
	}

	/**
	 * Parses the catalog in the background and hands built polygons to the UI thread; holds the
	 * activity weakly so a finished activity can be collected while the task runs.
	 */
	private static class ChartLoadTask extends AsyncTask<Void, Integer, ArrayList<ChartEntry>> {

		private WeakReference<NOAAMapFileChooserOsmdroid> activityRef;
		private int mode;
		private int strokeWidth;

		private ChartLoadTask(NOAAMapFileChooserOsmdroid context, int mode) {
			activityRef = new WeakReference<NOAAMapFileChooserOsmdroid>(context);
			this.mode = mode;
			float strokeWidthFloat = 1f;
			// One density-independent pixel converted to screen pixels, used as the outline width
			// of every polygon.
			strokeWidth = DensityUtil.dpToPx(strokeWidthFloat, context);
		}

		/**
		 * True when the box's west edge is negative and its east edge positive; the tap handler
		 * then tests the two boxes from splitAtAntimeridian instead of this one.
		 */
		private boolean needsSplit(BoundingBox bb) {
			double west = bb.getLonWest();
			double east = bb.getLonEast();
			return (west < 0 && east > 0);
		}

		@Override
		public ArrayList<ChartEntry> doInBackground(Void... params) {
			final NOAAMapFileChooserOsmdroid activity = activityRef.get();
			if(activity == null) {
				return null;
			}
			AssetManager assetManager = activity.getAssets();
			ArrayList<ChartEntry> entries = new ArrayList<ChartEntry>();
			try {
				// The whole asset is read into one string byte by byte, each byte cast straight to
				// a char.
				InputStream inputStream = assetManager.open("trimmedNOAACatalog.txt");
				StringBuffer sb = new StringBuffer();
				int c;
				while ((c = inputStream.read()) != -1) {
					sb.append((char) c);
				}
				inputStream.close();
				String content = sb.toString();

				JSONObject catalog = new JSONObject(content);
				// Mode 1 reads "quilted_tilesets", any other mode "single_chart_tilesets"; each
				// key maps to one chart's properties.
				JSONObject chartsJsonObject = (mode == 1) ? catalog.getJSONObject("quilted_tilesets") : catalog.getJSONObject("single_chart_tilesets");

				Iterator<String> keys = chartsJsonObject.keys();

				String key;
				while (keys.hasNext()){
					key = keys.next();
					JSONObject properties = chartsJsonObject.getJSONObject(key);
					String polygonRaw = properties.getString("polygon");
					String title = properties.getString("description");
					double scale = properties.getDouble("size");
					int maxZoom = properties.getInt("maxzoom");
					int minZoom = properties.getInt("minzoom");
					// Rounds the size to two decimals, e.g. 3.14159 becomes 314 after rounding,
					// then 3.14.
					double sf = Math.round(scale * 100.0);
					sf = sf / 100.0;

					String polygonStr;
					if (mode == 1) {

						int end = polygonRaw.indexOf(")");
						// Drops a 9-character prefix (10 in the other mode) and everything from
						// the first ')' on, leaving comma-separated "lon lat" pairs.
						polygonStr = polygonRaw.substring(9, end);
					} else {

						int end = polygonRaw.indexOf(")");
						polygonStr = polygonRaw.substring(10, end);
					}
					String[] latlngPairs = polygonStr.split(",");
					Polygon mfbo = new Polygon(activity.mapView);
					for (String latlngPair : latlngPairs) {
						String[] lonlatStr = latlngPair.split(" ");
						Double lon = Double.valueOf(lonlatStr[0]);
						// Longitudes below -180 are wrapped by 360, e.g. -190 becomes 170.
						if (lon < -180) {
							lon += 360;
						}
						Double lat = Double.valueOf(lonlatStr[1]);
						GeoPoint loadedPoint = new GeoPoint(lat, lon);
						mfbo.addPoint(loadedPoint);
					}
					Paint mPaint = mfbo.getFillPaint();
					mPaint.setColor(activity.randomColor());
					mPaint.setAlpha(70);
					mfbo.getOutlinePaint().setColor(Color.BLACK);
					mfbo.getOutlinePaint().setStrokeWidth(strokeWidth);

					// Packs the chart's data into the title as description*size*minzoom*maxzoom,
					// e.g. "X*3.14*5*12"; the next activity receives this string.
					mfbo.setTitle(title + "*" + sf + "*" + minZoom + "*" + maxZoom);
					mfbo.setId(key);
					// Added from the background thread; the list is read later by the tap handler
					// and the seek bar.
					activity.chartPolygons.add(mfbo);

					mfbo.setOnClickListener(new Polygon.OnClickListener() {

						@Override
						public boolean onClick(Polygon polygon, final MapView mapView, final GeoPoint eventPos) {
							ArrayList<Polygon> tappedPolygons = new ArrayList<Polygon>();
							for (Polygon mfbo : activity.chartPolygons) {

								BoundingBox poly_bb = mfbo.getBounds();
								//check if we have to split the bounding box
								if (needsSplit(poly_bb)) {
									BoundingBox[] bba = splitAtAntimeridian(poly_bb);
									for (BoundingBox bb : bba) {
										if(bb.contains(eventPos)) {
											tappedPolygons.add(mfbo);
											break;
										}
									}
								} else {
									// check if tap is inside bounding box
									if(poly_bb.contains(eventPos)) {
										tappedPolygons.add(mfbo);
									}
								}
							}

							Bundle bundle = new Bundle();

							bundle.putBoolean("useQuilted", activity.useQuilted);
							bundle.putString("selectedDirectory", activity.selectedDirectory);
							ArrayList<GeoPoint> geoPoints;
							int i = 0;
							for (Polygon mfbo : tappedPolygons) {
								geoPoints = (ArrayList<GeoPoint>) mfbo.getActualPoints();
								// Per-polygon bundle keys: i for the points, i+100 title, i+1000
								// fill colour, i+10000 id; they stay distinct only while fewer
								// than 100 polygons are tapped.
								bundle.putParcelableArrayList(String.valueOf(i), geoPoints);
								bundle.putString(String.valueOf(i + 100), mfbo.getTitle());
								bundle.putInt(String.valueOf(i + 1000), mfbo.getFillPaint().getColor());
								bundle.putString(String.valueOf(i + 10000), mfbo.getId());
								i++;
							}

							Intent intent = new Intent(activity, NOAASelectedPolygonsPagingActivity.class);
							intent.putExtras(bundle);
							activity.startActivity(intent);

							return true;
						}
					});

					// A JSON or IO error ends the loop; entries built before it are still
					// returned, and their polygons stay in chartPolygons.
					entries.add(new ChartEntry(mfbo, title + ", " + key));
				}
			} catch(IOException e) {

			} catch (JSONException e) {

			}
			return entries;
		}

		/**
		 * With osmdroid's set(north, east, south, west) order, the first box spans the input's
		 * east edge to 180 and the second spans -180 to its west edge; if the test fails, both
		 * boxes stay at their defaults.
		 */
		public BoundingBox[] splitAtAntimeridian(BoundingBox bb) {
			BoundingBox bbWest = new BoundingBox();
			BoundingBox bbEast = new BoundingBox();
			BoundingBox[] bbArray = {bbWest, bbEast};

			double west = bb.getLonWest();
			double east = bb.getLonEast();
			if (west < 0 && east > 0) {

				bbWest.set(bb.getLatNorth(), 180.0, bb.getLatSouth(), bb.getLonEast());
				bbEast.set(bb.getLatNorth(), bb.getLonWest(), bb.getLatSouth(), -180.0);

			}

			return bbArray;
		}

		@Override
		public void onPostExecute(ArrayList<ChartEntry> entries) {
			final NOAAMapFileChooserOsmdroid activity = activityRef.get();
			if(activity == null) {
				return;
			}
			// Bails out if the map view is absent; no overlays are added then.
			if(activity.mapView == null) {
				return;
			}
			for(ChartEntry entry : entries) {
				activity.mapView.getOverlays().add(entry.overlay);
			}
			activity.mapView.invalidate();

			// The seek bar is wired only when at least one polygon was loaded.
			if (activity.chartPolygons != null && activity.chartPolygons.size() > 0) {
				SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					public void onStopTrackingTouch(SeekBar seekBar) {

					}

					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

						// Maps the bar position to fill alpha, e.g. 0 gives 70 (the starting
						// alpha) and 5 gives 40, so moving right makes every chart more
						// transparent.
						progress = 70 - (progress * 6);

						for (Polygon mfbo : activity.chartPolygons) {
							mfbo.getFillPaint().setAlpha(progress);
						}
						activity.mapView.invalidate();
					}
				});
			}
		}

	}
}
