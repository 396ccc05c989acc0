/*
 * Shows a dialog listing saved trails and, when one is tapped, draws that trail on an osmdroid
 * map. TrailListLoader reads trail names and optional stats from the waypointDb SQLite database
 * off the UI thread, then fills the list through TrailRowAdapter. A tap starts TrailPointsLoader,
 * which reads that trail's points, dismisses the dialog and adds two TrailOverlay lines to the
 * map. The remove button instead strips every TrailOverlay and Polyline overlay from the map. The
 * map and the dialog are held only through weak references, and the loaders check the closed flag,
 * so late results are dropped once either is gone or closed.
 */
package com.torlenex.android.polarisnavigation;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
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

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.osmdroid.util.GeoPoint;

import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.Overlay;

public class AddTrailDialog2 extends Dialog {

	private WeakReference<MapView> mapViewRef;
	private TrailDialogListener listener;
	/**
	 * Checked by both loaders before they touch the UI; when true, their results are discarded.
	 */
	public boolean closed = false;

	public AddTrailDialog2(Context context, MapView mapView) {
		super(context);
		mapViewRef = new WeakReference<MapView>(mapView);
		// The context passed in must implement TrailDialogListener, otherwise this cast throws
		// ClassCastException at construction.
		listener = (TrailDialogListener)context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_trail_dialog);

		// Set the width and height
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Sizes are 92% of the screen width and 70% of its height, so a 1080x1920 pixel screen
		// gives 993x1344 after truncation to int.
		lp.width = (int) (width * .92);
		lp.height = (int) (height * .7);

		// Populate the trail table from the database
		if (android.os.Build.VERSION.SDK_INT < 11) {
			// Just use the regular asynch task
			new TrailListLoader(this).execute();
		}
		else {
			// Use executeOnExecutor to ensure multiple tasks can run at once
			new TrailListLoader(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		Button removeButton = (Button)findViewById(R.id.remove_trails_button);
		removeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MapView mapView = mapViewRef.get();
				if (mapView == null) {
					AddTrailDialog2.this.dismiss();
					return;
				}
				List<Overlay> mapOverlays = mapView.getOverlays();
				if (mapOverlays == null || mapOverlays.size() == 0) {
					AddTrailDialog2.this.dismiss();
					return;
				}
				// Matches are collected first and removed in separate loops, so the list is not
				// changed while it is being indexed by i.
				int size = mapOverlays.size();
				ArrayList<TrailOverlay> trailsToRemove = new ArrayList<TrailOverlay>();
				ArrayList<Polyline> trailToRemove = new ArrayList<Polyline>();


				for (int i = 0; i < size; i++) {
					Overlay overlay = mapOverlays.get(i);
					if (overlay instanceof TrailOverlay) {
						TrailOverlay tov = (TrailOverlay)overlay;
						trailsToRemove.add(tov);
					}
					if (overlay instanceof Polyline) {
						Polyline pl = (Polyline)overlay;
						trailToRemove.add(pl);
					}
				}

				for (TrailOverlay tov : trailsToRemove) {
					mapOverlays.remove(tov);
				}
				for (Polyline pl : trailToRemove) {
					mapOverlays.remove(pl);
				}
				listener.onTrailsRemoved();
				mapView.invalidate();
				AddTrailDialog2.this.dismiss();
			}		
		});

	}

	// Returns true if the desiredColumn exists in the table
	public static boolean hasColumn(String table, String desiredColumn, SQLiteDatabase db, Context context)
	{

		// Open db if necessary
		if (db == null || !db.isOpen()) db = context.openOrCreateDatabase("waypointDb", SQLiteDatabase.OPEN_READWRITE, null);

		Cursor cursor = null;

		cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);

		if (cursor.moveToFirst()) {
			do { 
				String columnName = cursor.getString(1);
				if(columnName.equals(desiredColumn)) { 
					cursor.close();
					return true; 
				}
			}
			while (cursor.moveToNext());
		}
		cursor.close();         
		return false;

	}

	/**
	 * Draws a trail as a thick red line with round caps and joins, 5.5 dp wide by default; callers
	 * recolor or widen it through getPaint. setPoints must be called before the overlay is drawn,
	 * since draw reads the point list.
	 */
	public static class TrailOverlay extends Overlay {

		private WeakReference<Context> contextRef;
		private ArrayList<GeoPoint> points;
		private Paint paint;

		public TrailOverlay(Context base) {
			super(base);
			contextRef = new WeakReference<Context>(base);

			paint = new Paint();
			paint.setAlpha(255);
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setColor(Color.RED);
			paint.setStrokeWidth((float)DisplayUtils.dpToPx(5.5f, base));
		}

		public void setPoints(ArrayList<GeoPoint> points) {
			this.points = points;
		}

		public Paint getPaint() {
			return paint;
		}

		@Override
		public void draw(Canvas c, MapView mv, boolean shadow) {

			Context context = contextRef.get();
			if (context == null) return;
			// Nothing is drawn in the shadow pass, or once the context has been collected.
			if (shadow) return;

			Projection projection = mv.getProjection();

			// An empty or single-point trail draws nothing.
			if (points.size() > 1) {

				// drawLines takes four floats per segment, and n points make n-1 segments, so the
				// array holds 4n-4 floats. Each inner point is written twice, as the end of one
				// segment and the start of the next, so for 3 points the 8 slots become p0, p1,
				// p1, p2 as x,y pairs.
				float[] floats = new float[(points.size() * 4) - 4];

				Point lastPoint = projectPoint(0, projection);
				putPoint(lastPoint, floats, 0);

				for (int i = 1; i < points.size() - 1; i++) {
					Point nextPoint = projectPoint(i, projection);
					int index = (i * 4);
					putPoint(nextPoint, floats, index -2);
					putPoint(nextPoint, floats, index);
				}
				lastPoint = projectPoint(points.size() - 1, projection);
				// The last point fills the final pair at 4n-6, which is slot 6 when there are 3
				// points.
				int index = (points.size() * 4) - 6;
				putPoint(lastPoint, floats, index);

				c.drawLines(floats, paint);
			}
		}

		/**
		 * Projects the trail point at the given index to screen pixels.
		 */
		private Point projectPoint(int index, Projection projection){
			Point ret = new Point();
			projection.toPixels(points.get(index),ret);			
			return ret;
		}

		private void putPoint(Point p, float[] floats, int index){
			floats[index]=p.x;
			floats[index+1]=p.y;
		}
	}

	/**
	 * Loads one trail's points off the UI thread and, on success, draws the trail and reports its
	 * table name to the listener.
	 */
	private static class TrailPointsLoader extends AsyncTask<Void, Void, ArrayList<GeoPoint>> {

		private String tableName;
		private WeakReference<AddTrailDialog2> dialogRef;

		public TrailPointsLoader(AddTrailDialog2 dialog, String tableName) {
			dialogRef = new WeakReference<AddTrailDialog2>(dialog);
			this.tableName = tableName;
		}

		@Override
		public ArrayList<GeoPoint> doInBackground(Void... args) {
			ArrayList<GeoPoint> result = new ArrayList<GeoPoint>();

			AddTrailDialog2 dialog = dialogRef.get();
			if (dialog == null) return result;


			SQLiteDatabase db;
			Context context = dialog.getContext().getApplicationContext();

			db = context.openOrCreateDatabase("waypointDb", SQLiteDatabase.OPEN_READWRITE, null);

			// Older trails may lack the Altitude column, so check for it before creating the table.

			if (!hasColumn(tableName, "Altitude", db, context)) {
				// A table without an Altitude column, including one that does not exist yet, gets
				// the three-column form. CREATE TABLE IF NOT EXISTS leaves an existing table
				// untouched either way.
				db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (Name TEXT, Lat REAL, Lng REAL);");
			} else {
				db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (Name TEXT, Lat REAL, Lng REAL, Altitude FLOAT);");
			}



			// Now we will extract the points and add them to the array
			Cursor cursor = db.rawQuery("SELECT Name, Lat, Lng FROM " + tableName, null);
			if (cursor.moveToFirst()) {
				do {
					GeoPoint geoPoint;
					Double lat, lng;
					// Lat and Lng are read as integers and divided by 1E6, so a stored 47123456
					// becomes 47.123456 degrees.
					lat = cursor.getInt(cursor.getColumnIndex("Lat")) / 1E6;
					lng = cursor.getInt(cursor.getColumnIndex("Lng")) / 1E6;
					geoPoint = new GeoPoint(lat, lng);
					result.add(geoPoint);
				} while (cursor.moveToNext());
			}
			cursor.close();  
			db.close();
			return result;
		}

		@Override
		public void onPostExecute(ArrayList<GeoPoint> result) {

			AddTrailDialog2 dialog = dialogRef.get();

			// Results are dropped if the dialog was collected or closed, and the dialog is
			// dismissed if it is still showing.
			if (dialog == null || dialog.closed) {
				if (dialog != null && dialog.isShowing()) dialog.dismiss();
				return;
			}

			// An empty trail closes the list dialog and shows an alert instead of drawing
			// anything.
			if (result == null || result.size() < 1) {
				if (dialog.isShowing()) dialog.dismiss();
				if (dialog.getContext() == null) return;

				AlertDialog.Builder builder = new AlertDialog.Builder(dialog.getContext());
				builder.setTitle(R.string.app_name);
				builder.setMessage(R.string.no_points_in_trail);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();						
					}
				});
				builder.show();
				return;
			}

			dialog.dismiss();

			MapView mapView = dialog.mapViewRef.get();
			if (mapView == null) return;

			// Both overlays share the same point list. The black line is 1.5 times as wide, 8.25
			// dp at the default width, and is added first, so it is drawn beneath the randomly
			// colored line and shows as an outline.
			TrailOverlay linesOverlay2 = new TrailOverlay(mapView.getContext());
			linesOverlay2.setPoints(result);
			linesOverlay2.getPaint().setColor(Color.BLACK);
			linesOverlay2.getPaint().setStrokeWidth(linesOverlay2.getPaint().getStrokeWidth() * 1.5f);
			TrailOverlay linesOverlay1 = new TrailOverlay(mapView.getContext());
			linesOverlay1.getPaint().setColor(randomColor());
			linesOverlay1.setPoints(result);
			List<Overlay> mapOverlays = mapView.getOverlays();
			mapOverlays.add(linesOverlay2);
			mapOverlays.add(linesOverlay1);	
			// The map zooms to level 16 and then animates to the first trail point.
			mapView.getController().setZoom(16);
			mapView.getController().animateTo(result.get(0));
			if (tableName != null) dialog.listener.onTrailSelected(tableName);
		}	

		public int randomColor() {
			Random rand = new Random();
			// nextInt(18) returns 0 to 17, matching the eighteen entries of the array, so every
			// index is in range.
			int chosen = rand.nextInt(18);
			int[] colors = {Color.RED, Color.BLUE, Color.YELLOW, 0xffff00ff, 0xff00ff00, 0xff00ffff,
					0xffffc600, 0xff81c19b, 0xfff6c19b, 0xff47789b, 0xff008200, 0xff4763b6,
					0xff9e6343, 0xffd787ff, 0xffa9f8f3, 0xff9c00ff, 0xff84ffbb, 0xffb82d2d};
			return colors[chosen];
		}
	}

	/**
	 * Builds the row data for the trail list off the UI thread, then installs the adapter, divider
	 * and tap handler.
	 */
	private static class TrailListLoader extends AsyncTask<Void, Void, TrailRow[]> {

		private WeakReference<AddTrailDialog2> dialogRef;

		public TrailListLoader(AddTrailDialog2 dialog) {
			dialogRef = new WeakReference<AddTrailDialog2>(dialog);
		}

		@Override
		public TrailRow[] doInBackground(Void... args) {

			AddTrailDialog2 dialog = dialogRef.get();
			// Returns null when the dialog is gone; onPostExecute then returns early on the same
			// missing dialog.
			if (dialog == null) return null;

			Context context = dialog.getContext().getApplicationContext();

			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context); 
			String unitPref =  pref.getString("unit_pref", "U.S.");
			String timeTxt = context.getResources().getString(R.string.time);
			String distanceTxt = context.getResources().getString(R.string.distance_label);

			// open the database.
			SQLiteDatabase db = context.openOrCreateDatabase("waypointDb", SQLiteDatabase.OPEN_READWRITE, null);
			db.execSQL("CREATE TABLE IF NOT EXISTS AllTables (Name TEXT, TableName TEXT);");
			db.execSQL("CREATE TABLE IF NOT EXISTS TrailStats (TrailName TEXT, TrailDate TEXT, TrailTime TEXT, TrailDistance REAL);");
			// The left outer join keeps trails that have no TrailStats row; their TrailDate and
			// TrailTime come back null, which leaves their summary null.
			Cursor cursor = db.rawQuery("SELECT DISTINCT * FROM AllTables LEFT OUTER JOIN TrailStats ON AllTables.Name = TrailStats.TrailName ORDER BY Name", null);

			// The array is sized from the cursor count, and each result row fills one slot in
			// order.
			TrailRow[] rows = new TrailRow[cursor.getCount()];
			String distanceText;
			if (cursor.moveToFirst()) {
				int index = 0;
				do {
					String name, tableName, summary = null;
					name = cursor.getString(cursor.getColumnIndex("Name"));
					tableName = cursor.getString(cursor.getColumnIndex("TableName"));

					// get the trail's info, it may not have any
					String date = cursor.getString(cursor.getColumnIndex("TrailDate"));
					String time = cursor.getString(cursor.getColumnIndex("TrailTime"));
					Integer distance = cursor.getInt(cursor.getColumnIndex("TrailDistance"));
					if (date == null || time == null) {
						// Do nothing. The row view will do whatever it needs to do with a null summary.
					} else {
						// "U.S.", which is also the default when the preference is unset, shows
						// miles; "S.I." shows kilometres; any other value shows meters.
						if (unitPref.equals("U.S.")) {
							distanceText = DisplayUtils.toMiles(distance) + "mi";
						} else if (unitPref.equals("S.I.")) {
							distanceText = DisplayUtils.toKilometers(distance) + "km";
						} else {
							distanceText = DisplayUtils.toMeters(distance) + "M";
						}
						if (distanceText != null) {
							// The summary reads date, then the localized time label with the time,
							// then the distance label followed directly by the number and unit
							// suffix.
							summary = date + ", " + timeTxt + ":" + time + ", " + distanceTxt + distanceText;
						}
					}

					rows[index++] = new TrailRow(name, tableName, summary);

				} while (cursor.moveToNext());
			}
			cursor.close();
			db.close();
			return rows;
		}

		@Override
		public void onPostExecute(final TrailRow[] rows) {
			AddTrailDialog2 dialog = dialogRef.get();
			if (dialog == null) return; // Exit if the dialog was gc'd
			if (isCancelled() || dialog.closed) return;

			// With no trails, a message view is made visible, and the empty list is still attached
			// afterwards.
			if (rows.length == 0) {
				View messageView = dialog.findViewById(R.id.no_trails_message);
				messageView.setVisibility(View.VISIBLE);
			}

			Context context = dialog.getContext().getApplicationContext();

			// This converts a gutter image into a discrete bitmap and sets it to be the divider between rows.
			Bitmap originalBitmap = ((BitmapDrawable)context.getResources().getDrawable(R.drawable.gutter)).getBitmap();
			// The gutter image keeps its width but is scaled to 4 dp high, so the divider is a
			// thin strip.
			Bitmap resizedBitmap = Bitmap.createScaledBitmap(originalBitmap, originalBitmap.getWidth(), DisplayUtils.dpToPx(4.0f, context), false);
			BitmapDrawable trailLine = new BitmapDrawable(context.getResources(), resizedBitmap);
			ListView listView = (ListView)dialog.findViewById(R.id.list_view);
			listView.setDivider(trailLine);
			TrailRowAdapter adapter = new TrailRowAdapter(dialog, rows);
			listView.setAdapter(adapter);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The tapped row's table name selects the trail. The dialog is looked up again
					// because it may have been closed since the list was built.
					String tableName = rows[position].tableName;
					AddTrailDialog2 dialog = dialogRef.get();
					if (dialog == null || dialog.closed) return;
					if (android.os.Build.VERSION.SDK_INT < 11) {
						// Just use the regular asynch task
						new TrailPointsLoader(dialog, tableName).execute();
					}
					else {
						// Use executeOnExecutor to ensure multiple tasks can run at once
						new TrailPointsLoader(dialog, tableName).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}

				}
			});
		}
	}


	/**
	 * Caches a row's two text views in its tag, so recycled rows skip findViewById.
	 */
	private static class RowViewHolder {
		public TextView titleView;
		public TextView detailView;

		public RowViewHolder(TextView title, TextView detail) {
			titleView = title;
			detailView = detail;
		}
	}

	private static class TrailRowAdapter extends ArrayAdapter<TrailRow> {

		private LayoutInflater inflater;

		public TrailRowAdapter(Dialog dialog, TrailRow[] rows) {
			super(dialog.getContext(), 
					R.layout.add_trail_dialog_row_source, 
					rows);
			inflater = LayoutInflater.from(dialog.getContext());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RowViewHolder viewHolder;

			// New rows are inflated and tagged with a holder, while recycled rows reuse the holder
			// from their tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.add_trail_dialog_row_source, null);
				viewHolder = new RowViewHolder((TextView)convertView.findViewById(R.id.rowlayout), 
						(TextView)convertView.findViewById(R.id.date_time_distance_holder));
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (RowViewHolder)convertView.getTag();
			}

			TrailRow row = getItem(position);
			viewHolder.titleView.setText(row.name);
			TextView dateTimeDistanceTxtView = viewHolder.detailView;
			String summary = row.summary;
			// Rows without stats hide the detail line. Visibility is set in both branches because
			// a recycled view may carry the other state.
			if (summary == null) {
				dateTimeDistanceTxtView.setVisibility(View.GONE);
			} else {
				dateTimeDistanceTxtView.setVisibility(View.VISIBLE);
				dateTimeDistanceTxtView.setText(summary);
			}

			return convertView;
		}
	}

	/**
	 * One list entry: the display name, the database table holding the trail's points, and an
	 * optional stats summary.
	 */
	private static class TrailRow {
		public String name;
		public String tableName;
		public String summary;

		public TrailRow(String name, String tableName, String summary) {
			this.name = name;
			this.tableName = tableName;
			this.summary = summary;
		}
	}
}
