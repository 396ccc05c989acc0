/*
 * Dialog that lists saved trails from the waypointDb SQLite database and draws a chosen trail on a
 * GoogleMap. LoadTrailListTask reads trail names and stats off the main thread and fills the list.
 * Tapping a row starts LoadTrailPointsTask, which reads that trail's points and adds an outline
 * polyline and a colored polyline, reporting each to the host through TrailDialogListener. The
 * tasks reach the dialog, and the dialog reaches the map, only through weak references, and the
 * public cancelled flag is checked before the tasks touch the UI.
 */
package com.torlenex.android.polarisnavigation;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Random;

public class TrailListDialog extends Dialog {

	private WeakReference<GoogleMap> mapRef;
	private TrailDialogListener callback;
	private boolean fromMapDrawer = false;
	/**
	 * Set from outside. When true, the tasks stop before filling the list or drawing, and a
	 * pending point load just dismisses the dialog.
	 */
	public boolean cancelled = false;
	/**
	 * The same list object the caller passed, so clearing it here also empties it for the caller.
	 */
	private ArrayList<Polyline> polylines;
	
	public TrailListDialog(Context context, GoogleMap map, ArrayList<Polyline> polylines) {
		super(context);
		mapRef = new WeakReference<GoogleMap>(map);
		// The context must implement TrailDialogListener, otherwise construction throws
		// ClassCastException.
		callback = (TrailDialogListener) context;
		this.polylines = polylines;
		fromMapDrawer = false;
		// When opened from MapTrailDrawerII, the camera is left where it is after a trail is
		// drawn.
		if(context instanceof MapTrailDrawerII){
			fromMapDrawer = true;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_trail_dialog);
		
		DisplayMetrics displaymetrics = new DisplayMetrics();
		WindowManager manager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		manager.getDefaultDisplay().getMetrics(displaymetrics);

		int width = displaymetrics.widthPixels;
		int height = displaymetrics.heightPixels;

		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Target sizes are 92% and 70% of the screen, truncated, e.g. 1080 pixels wide gives 993.
		lp.width = (int) ((double)width * 0.92);
		lp.height = (int) ((double)height * 0.7);
		
		// executeOnExecutor exists only from API 11. The thread pool lets this task run alongside
		// other AsyncTasks instead of queuing on the serial default.
		if (Build.VERSION.SDK_INT < 11) {
			new LoadTrailListTask(this).execute();
		} else {
			new LoadTrailListTask(this).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR);
		}
		Button button = (Button) findViewById(R.id.remove_trails_button);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				GoogleMap map = mapRef.get();
				if (map == null) {
					dismiss();
					return;
				}
				// With no map or nothing to remove, the dialog just closes without notifying the
				// host.
				if (polylines == null || polylines.size() == 0) {
					dismiss();
					return;
				}
				for (Polyline polyline : polylines) {
					polyline.remove();
				}
				// Clearing before dropping the reference empties the caller's list; then the host
				// is told through onTrailsRemoved.
				polylines.clear();
				polylines = null;
				callback.onTrailsRemoved();
				dismiss();				
			}
		});
		
	}

	private static class LoadTrailListTask extends
			AsyncTask<Void, Void, TrailInfo[]> {

		/**
		 * Weak so a pending task does not keep a closed dialog alive.
		 */
		private WeakReference<TrailListDialog> dialogRef;

		public LoadTrailListTask(TrailListDialog dialog) {
			dialogRef = new WeakReference<TrailListDialog>(dialog);
		}

		@Override
		public TrailInfo[] doInBackground(Void... nothing) {
			TrailInfo[] trailInfos;
			TrailListDialog dialog = dialogRef.get();

			if (dialog == null){
				// A cleared weak reference stays cleared, so onPostExecute also finds no dialog
				// and returns before using this null array.
				return null;
			}

			Context context = dialog.getContext().getApplicationContext();

			SharedPreferences prefs = PreferenceManager
			        .getDefaultSharedPreferences(context);
			String unitPref = prefs.getString("unit_pref", "U.S.");			

			String date = null;
			String time = null;
			String timeString = context.getResources().getString(R.string.time);
			String distanceString = context.getResources().getString(R.string.distance_label);

			String trailInfoString = null;

			SQLiteDatabase database = context.openOrCreateDatabase("waypointDb",
					Context.MODE_PRIVATE, null);

			// Both tables are created if missing, so the join below runs even on a fresh database
			// and then yields no rows.
			database.execSQL("CREATE TABLE IF NOT EXISTS AllTables (Name TEXT, TableName TEXT);");
			database.execSQL("CREATE TABLE IF NOT EXISTS TrailStats (TrailName TEXT, TrailDate TEXT, TrailTime TEXT, TrailDistance REAL);");

			// The left outer join keeps trails that have no TrailStats row; their date and time
			// come back null, and the row then shows no detail line.
			String request = "SELECT DISTINCT * FROM AllTables LEFT OUTER JOIN "
								+ "TrailStats ON AllTables.Name = TrailStats.TrailName ORDER BY Name";

			Cursor cursor = database.rawQuery(request, null);

			// The array is sized from the cursor count and filled with one entry per row in name
			// order.
			trailInfos = new TrailInfo[cursor.getCount()];

			if (cursor.moveToFirst()) {
				int i = 0;
				do {
					String name = cursor.getString(cursor
							.getColumnIndex("Name"));
					String tableName = cursor.getString(cursor
							.getColumnIndex("TableName"));
					date = cursor.getString(cursor.getColumnIndex("TrailDate"));
					time = cursor.getString(cursor.getColumnIndex("TrailTime"));
					// Read with getInt, so a fractional stored distance is truncated before unit
					// conversion.
					Integer distInt = cursor.getInt(cursor.getColumnIndex("TrailDistance"));


					if(date == null || time == null){
						trailInfoString = null;
					}else{
						String unit = null;
						// U.S. gives miles, S.I. kilometres, and any other preference nautical
						// miles marked M.
						if(unitPref.equals("U.S.")){
							unit = "" + DensityUtil.toMiles(distInt) + "mi";
						}else if(unitPref.equals("S.I.")){
							unit = "" + DensityUtil.toKilometers(distInt) + "km";
						}else{
							unit = "" + DensityUtil.toNauticalMiles(distInt) + "M";
						}
						if(unit != null){
							// Joined as date, comma, time label, colon, time, comma, then the
							// distance label directly followed by the value and unit.
							trailInfoString = date + ", " + timeString + ":" + time + ", " + 
											distanceString + unit;

						}
					}
					trailInfos[i++] = new TrailInfo(name, tableName, trailInfoString);

				} while (cursor.moveToNext());
			}

			cursor.close();
			database.close();

			return trailInfos;

		}

		@Override
		public void onPostExecute(final TrailInfo[] trailInfos) {
			TrailListDialog dialog = dialogRef.get();
			
			if (dialog == null) {
				return;
			}
			if (isCancelled()) {
				return;
			}
			if (dialog.cancelled) {
				return;
			}

			// An empty result shows the no_trails_message view; the adapter is still attached.
			if (trailInfos.length == 0) {
				View no_trails = dialog
						.findViewById(R.id.no_trails_message);
				no_trails.setVisibility(View.VISIBLE);
			}

			Context context = dialog.getContext().getApplicationContext();

			Resources res = context.getResources();
			BitmapDrawable bd = (BitmapDrawable) res.getDrawable(R.drawable.gutter);
			Bitmap bm = bd.getBitmap();
			// The gutter drawable keeps its width but is rescaled to 4 dp high for use as the list
			// divider.
			bm = Bitmap.createScaledBitmap(bm, bm.getWidth(), DensityUtil.dpToPx(4, context), false);
			BitmapDrawable b = new BitmapDrawable(res, bm);

			ListView listView = (ListView) dialog.findViewById(R.id.list_view);
			listView.setDivider(b);
			ArrayAdapter<TrailInfo> adapter = new TrailAdapter(dialog,
					trailInfos);
			listView.setAdapter(adapter);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent,
										View view, int position, long id) {
					// The table name comes from the same array the adapter shows, indexed by the
					// clicked position.
					String tableName = trailInfos[position].tableName;
			
					TrailListDialog clickedDialog = dialogRef.get();

					if (clickedDialog == null) {
						return;
					}

					// The dialog is looked up again because it may have been collected or
					// cancelled since the list was filled.
					if (clickedDialog.cancelled) {
						return;
					}
					if (Build.VERSION.SDK_INT < 11) {
						new LoadTrailPointsTask(clickedDialog, tableName).execute();
					} else {
						new LoadTrailPointsTask(clickedDialog, tableName)
								.executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR);
					}

				}
			});

		}

	}

	private static class LoadTrailPointsTask extends
			AsyncTask<Void, Void, ArrayList<LatLng>> {
		private WeakReference<TrailListDialog> dialogRef;
		private String tableName;

		public LoadTrailPointsTask(TrailListDialog dialog, String tableName) {
			dialogRef = new WeakReference<TrailListDialog>(dialog);
			this.tableName = tableName;
		}

		@Override
        public ArrayList<LatLng> doInBackground(Void... nothing) {
			ArrayList<LatLng> points = new ArrayList<LatLng>();
			TrailListDialog dialog = dialogRef.get();
			
			if (dialog == null) {
				// Without a dialog, an empty list is returned, and onPostExecute ignores it once
				// it also finds no dialog.
				return points;
			}

			Context context = dialog.getContext().getApplicationContext();

			SQLiteDatabase database = context.openOrCreateDatabase("waypointDb",
					Context.MODE_PRIVATE, null);

			boolean altitude = tableHasColumn(tableName, "Altitude", database, context);
			
			if (altitude) {
				database.execSQL("CREATE TABLE IF NOT EXISTS " + tableName
						+ " (Name TEXT, Lat REAL, Lng REAL, Altitude FLOAT);");
			} else {
				database.execSQL("CREATE TABLE IF NOT EXISTS " + tableName
						+ " (Name TEXT, Lat REAL, Lng REAL);");
			}

			// The table name is put straight into the SQL, so it must be a valid identifier taken
			// from AllTables.
			Cursor c = database.rawQuery("SELECT Name, Lat, Lng FROM "
					+ tableName, null);

			if (c.moveToFirst()) {
				do {
					// Coordinates are stored as whole microdegrees, e.g. 37422000 becomes 37.422.
					int ibLatitude = c.getInt(c.getColumnIndex("Lat"));
					double latitude = ibLatitude;
					latitude = latitude / 1E6;

					int ibLongitude = c.getInt(c.getColumnIndex("Lng"));
					double longitude = ibLongitude;
					longitude = longitude / 1E6;

					points.add(new LatLng(latitude, longitude));

				} while (c.moveToNext());
			}

			c.close();
			database.close();

			return points;
		}

		@Override
        public void onPostExecute(ArrayList<LatLng> points) {
			TrailListDialog dialog = dialogRef.get();
			
			if (dialog == null) {
				return;
			}
			// A cancelled dialog is closed without drawing.
			if (dialog.cancelled) {
				if(dialog.isShowing()){
					dialog.dismiss();
				}
				return;
			}
			if (points == null || points.size() < 1) {
				// the trail has no points: tell the user

				if(dialog.isShowing()){
					dialog.dismiss();
				}
				if(dialog.getContext() == null){
					return;
				}
                // The alert is built on the dialog's context after the list dialog is dismissed;
                // its OK button just dismisses it.
                AlertDialog.Builder builder = new AlertDialog.Builder(dialog.getContext());
				builder.setTitle(R.string.app_name);
				builder.setMessage(R.string.no_points_in_trail);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
				};
				builder.setPositiveButton(R.string.ok, listener);
				builder.show();
				return;
				
			}
			// The list dialog closes before drawing. The map is still checked, because its weak
			// reference may have been cleared.
			dialog.dismiss();
			
			GoogleMap map = dialog.mapRef.get();
			
			if(map == null){
				return;
			}

			Context context = dialog.getContext();
			
			// Base line width is 4 dp in pixels. The black polyline is 1.5 times wider, e.g. 12 px
			// against 8 px, so it extends past both sides of the colored line along the same
			// points.
			float polylineWidth = DensityUtil.dpToPx(4, context);
			
			PolylineOptions options = new PolylineOptions();
			options.width(polylineWidth * (float) 1.5);
			options.color(Color.BLACK);
			options.addAll(points);
			Polyline outline = map.addPolyline(options);
			// Each added polyline goes to the host through onMarkerAdded.
			dialog.callback.onMarkerAdded(outline);
			
			options = new PolylineOptions();
			options.width(polylineWidth);
			options.color(randomColor());
			options.addAll(points);
			Polyline trail = map.addPolyline(options);
			dialog.callback.onMarkerAdded(trail);

			
			if(!dialog.fromMapDrawer){
				// Otherwise the camera animates to the trail's first point at zoom 13.
				map.animateCamera(CameraUpdateFactory.newLatLngZoom(points.get(0), 13));
			}
			
			
			if(tableName != null){
				// The host is finally told which table was drawn.
				dialog.callback.onTrailSelected(tableName);
			}
			
			
		}

		/**
		 * A new Random picks index 0 to 17, covering each of the 18 colors below.
		 */
		public int randomColor(){
			Random random = new Random();
			int index = random.nextInt(18);
			int [] colorArray = new int[]{
					Color.RED,
					Color.BLUE,
					Color.YELLOW,
					Color.MAGENTA,
					Color.GREEN,
					Color.CYAN,
					0xffffc600,
					0xff81c19b,
					0xfff6c19b,
					0xff47789b,
					0xff008200,
					0xff4763b6,
					0xff9e6343,
					0xffd787ff,
					0xffa9f8f3,
					0xff9c00ff,
					0xff84ffbb,
					0xffb82d2d
		};

		return (colorArray[index]);
}
	}

	/**
	 * One list row: display name, point table name, and a stats line that is null when the trail
	 * has no date or time.
	 */
	private static class TrailInfo {
		public String name;
		public String tableName;
		public String description;

		public TrailInfo(String name, String tableName, String description) {
			this.name = name;
			this.tableName = tableName;
			this.description = description;
		}
	}

	/**
	 * Cached in each row view's tag, so the two TextViews are looked up only when the row is first
	 * inflated.
	 */
	private static class RowHolder {
		public TextView nameView;
		public TextView detailView;

		public RowHolder(TextView nameView, TextView detailView) {
			this.nameView = nameView;
			this.detailView = detailView;
		}
	}

	private static class TrailAdapter extends ArrayAdapter<TrailInfo> {
		private LayoutInflater inflater;

		public TrailAdapter(Dialog dialog, TrailInfo[] sources) {
			super(dialog.getContext(), R.layout.add_trail_dialog_row_source,
					sources);
			inflater = LayoutInflater.from(dialog.getContext());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// A recycled row keeps its holder; only new rows are inflated and tagged.
				convertView = inflater.inflate(
						R.layout.add_trail_dialog_row_source, null);
				TextView rowname = (TextView) convertView
						.findViewById(R.id.rowlayout);
				TextView sourceDate = (TextView) convertView.findViewById(R.id.date_time_distance_holder);
				RowHolder holder = new RowHolder(rowname, sourceDate);
				convertView.setTag(holder);

			}

			RowHolder holder = (RowHolder) convertView.getTag();
			TrailInfo info = getItem(position);
			
			holder.nameView.setText(info.name);

			// if there is no timestamp then hide the detail view
			TextView timeView = holder.detailView;
			String date = info.description;
			if (date != null) {
				timeView.setVisibility(View.VISIBLE);
				timeView.setText(date);
			} else {
				timeView.setVisibility(View.GONE);
			}
			return convertView;
		}
	}
	
	public static boolean tableHasColumn(String tableName, String columnName, SQLiteDatabase database, Context context){
		
		if(database == null || !database.isOpen()){
			database = context.openOrCreateDatabase("waypointDb",
					Context.MODE_PRIVATE, null);
		}
			
		Cursor structure = database.rawQuery("PRAGMA table_info(" + tableName + ")", null);
		
		// A missing table yields no rows, so the result is false; the cursor is closed on both
		// return paths.
		if(structure.moveToFirst()){
			do{
				if(structure.getString(1).equals(columnName)){
					structure.close();
					return true;
				}
				
			}while(structure.moveToNext());
		}
		structure.close();
		return false;

	}
}
