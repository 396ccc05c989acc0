/*
 * Shows a dialog listing the trails saved in the "waypointDb" SQLite database and draws a chosen
 * trail on the map. onCreate sizes the window and starts TrailListLoader, which joins AllTables
 * with TrailStats on a background thread into TrailEntry rows; its onPostExecute fills the
 * ListView through TrailAdapter. Tapping a row starts TrailPointsLoader, which reads that trail's
 * Lat/Lng table, adds a grey border layer and a coloured PathLayer, and then tells the hosting
 * context through TrailDialogListener. The remove button takes plain PathLayers off the map. Both
 * loaders reach the dialog and map only through weak references and drop their results once the
 * dismissed flag is set.
 */
package com.torlenex.android.polarisnavigation;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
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

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

import org.oscim.core.GeoPoint;
import org.oscim.layers.Layer;
import org.oscim.layers.vector.PathLayer;
import org.oscim.map.Layers;
import org.oscim.map.Map;

public class TrailsDialog extends Dialog {

    /**
     * The hosting context, cast in the constructor; it is told when trails are removed or one is
     * drawn.
     */
    private TrailDialogListener listener;
    /**
     * Checked by the loaders and the row click handler; when true, their results are thrown away
     * instead of touching the views.
     */
    public boolean dismissed = false;

    public TrailsDialog(Context context, Map trails) {
        super(context);
        // The map is held weakly, so the dialog does not keep it alive; once it is collected, the
        // remove and draw paths simply dismiss or return.
        trailsRef = new WeakReference<Map>(trails);
        // The context must implement TrailDialogListener, or this cast throws ClassCastException.
        listener = (TrailDialogListener) context;
    }
    private WeakReference<Map> trailsRef;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.add_trail_dialog);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displaymetrics);
        int screenWidth = displaymetrics.widthPixels;
        int screenHeight = displaymetrics.heightPixels;
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // The dialog gets 92% of the screen width and 70% of its height; on a 1080x1920 screen
        // that is 993 by 1344 pixels after truncation.
        params.width = (int) (screenWidth * 0.92);
        params.height = (int) (screenHeight * 0.70);

        // Before API 11, execute() already ran tasks on a pool and executeOnExecutor did not
        // exist; from API 11 on, execute() is serial, so the thread pool is named to avoid queuing
        // behind other tasks.
        if (Build.VERSION.SDK_INT < 11) {
            new TrailListLoader(this).execute();
        } else {
            new TrailListLoader(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        Button removeTrails = (Button) this.findViewById(R.id.remove_trails_button);
        removeTrails.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //remove all trails
                Map myMap = trailsRef.get();
                if (myMap == null) {
                    dismiss();
                    return;
                }
                final Layers overlays = myMap.layers();
                if (overlays == null || overlays.size() == 0) {
                    dismiss();
                    return;
                }
                int size = overlays.size();
                // The PathLayers are gathered first and removed in a second pass, because removing
                // while indexing by x would shift later layers down and skip some of them.
                ArrayList<PathLayer> list = new ArrayList<PathLayer>();
                for (int x = 0; x < size; x++) {
                    Layer over = overlays.get(x);
                    if (over instanceof PathLayer) {
                        // 3D trail overlays are PathLayers too but are left on the map.
                        if (!(over instanceof MapsforgeTrail3D.TrailPathLayer)) {
                            list.add((PathLayer) over);
                        }
                    }
                }

                Iterator iterator = list.iterator();
                PathLayer pathOverlay;
                while (iterator.hasNext()) {
                    pathOverlay = (PathLayer) iterator.next();
                    myMap.layers().remove(pathOverlay);
                }
                // Reached whenever the map had at least one layer, even if no PathLayer was found
                // to remove.
                listener.onTrailsRemoved();
                dismiss();

            }
        });


    }

    public static boolean hasColumn(String table, String column,
            SQLiteDatabase cachedDB, Context context) {

        SQLiteDatabase db;
        if (cachedDB == null || !cachedDB.isOpen()) {
            db = context.openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
        } else {
            db = cachedDB;
        }
        Cursor query = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        if (query.moveToFirst()) {
            do {
                // column 1 of table_info holds the column name
                String name = query.getString(1);
                if (name.equals(column)) {
                    query.close();
                    return true;
                }
            } while (query.moveToNext());

        }
        query.close();
        return false;
    }

    /**
     * Builds the list rows on a background thread, then fills the ListView and wires row taps on
     * the UI thread.
     */
    private static class TrailListLoader extends AsyncTask<Void, Void, TrailEntry[]> {

        private WeakReference<TrailsDialog> dialogRef;

        public TrailListLoader(TrailsDialog dialog) {
            dialogRef = new WeakReference<TrailsDialog>(dialog);
        }

        @Override
        public TrailEntry[] doInBackground(Void... voids) {
            final TrailsDialog dialog = dialogRef.get();
            if (dialog == null) {
                // A null result only arises when the dialog is already collected; onPostExecute
                // then stops at its own null check before it reads trails.length.
                return null;
            }

            Context context = dialog.getContext().getApplicationContext();
            
            
            SharedPreferences m_prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Picks the distance unit for the summaries; with no stored preference, miles are
            // used.
            String unit_pref = m_prefs.getString("unit_pref", "U.S.");
            
            String myTime;
            String myDistanceText = context.getResources().getString(R.string.distance_label);
            myTime = context.getResources().getString(R.string.time);
       

            int myDistance;
            SQLiteDatabase db = context.openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
            // The following is just to make sure that the 'tableName column' and the 'TrailStats table' have both been created
            db.execSQL("CREATE TABLE IF NOT EXISTS AllTables (Name TEXT, TableName TEXT);");
            // Both tables are created if absent, so the join below never fails on a fresh
            // database.
            db.execSQL("CREATE TABLE IF NOT EXISTS TrailStats (TrailName TEXT, TrailDate TEXT, TrailTime TEXT, TrailDistance REAL);");
            // The LEFT OUTER JOIN keeps trails that have no TrailStats row, giving null date, time
            // and distance for them; rows are sorted by trail name.
            Cursor myCursor = db.rawQuery("SELECT DISTINCT * FROM AllTables LEFT OUTER JOIN TrailStats ON AllTables.Name = TrailStats.TrailName ORDER BY Name", null);
            String name;
            String tableName;
            String trailDate;
            String trailTime;
            // The array is sized by the cursor's row count, and the loop below fills exactly one
            // entry per row.
            TrailEntry[] trails = new TrailEntry[myCursor.getCount()];

            if (myCursor.moveToFirst()) {
                int index = 0;
                do {
                    name = myCursor.getString(myCursor.getColumnIndex("Name"));
                    tableName = myCursor.getString(myCursor.getColumnIndex("TableName"));
                    trailDate = myCursor.getString(myCursor.getColumnIndex("TrailDate"));
                    trailTime = myCursor.getString(myCursor.getColumnIndex("TrailTime"));
                    // The REAL distance is read with getInt, so any fraction is dropped before the
                    // unit conversion.
                    myDistance = myCursor.getInt(myCursor.getColumnIndex("TrailDistance"));
                    String myDistanceString = null;
                    // A missing date or time leaves the summary null, which makes the adapter hide
                    // the detail line.
                    if (trailDate == null || trailTime == null) {
                        trailDate = null;
                    } else {
                        // Any preference other than "U.S." or "S.I." falls through to meters with
                        // an "M" suffix.
                        if (unit_pref.equals("U.S.")) {
                            myDistanceString = DisplayUtils.toMiles(myDistance) + "mi";
                        } else if (unit_pref.equals("S.I.")) {
                            myDistanceString = DisplayUtils.toKilometers(myDistance) + "km";
                        } else {
                            myDistanceString = DisplayUtils.toMeters(myDistance) + "M";
                        }

                        if (myDistanceString == null) {
                            trailDate = null;
                        } else {
                            // The summary reads "<date>, <time label>:<TrailTime>, <distance
                            // label><value><unit>", with no space between the distance label and
                            // its value.
                            trailDate += ", " + myTime + ":" + trailTime + ", " + myDistanceText + myDistanceString;
                        }

                    }

                    trails[index] = new TrailEntry(name, tableName, trailDate);
                    index++;
                } while (myCursor.moveToNext());
            }
            return trails;
        }

        @Override
        public void onPostExecute(TrailEntry[] trails) {
            final TrailsDialog dialog = dialogRef.get();
            if (dialog == null) {
                return;
            }

            if (isCancelled() || dialog.dismissed) {
                return;
            }

            // An empty list still gets an adapter below; only the "no trails" message is made
            // visible.
            if (trails.length == 0) {
                dialog.findViewById(R.id.no_trails_message).setVisibility(View.VISIBLE);
            }

            
            
            // Get a scaled bitmap for the list view divider:
            Context context = dialog.getContext().getApplicationContext();
            Bitmap bitmap = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.gutter)).getBitmap();
            // The gutter bitmap keeps its width but is stretched or squeezed to 4 dp tall, without
            // filtering, to serve as the row divider.
            bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), DisplayUtils.dpToPx(4.0F, context), false);
            BitmapDrawable divider = new BitmapDrawable (context.getResources(),bitmap);
            
            ListView listView = (ListView) dialog.findViewById(R.id.list_view);
            listView.setDivider(divider);
            TrailAdapter adapter = new TrailAdapter(dialog, trails);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapter, View view, int row, long id) {
                    // The row index maps straight into trails, because the adapter was built from
                    // this same array in the same order.
                    String tableName = trails[row].tableName;
                    TrailsDialog dialog = dialogRef.get();
                    if (dialog == null || dialog.dismissed) {
                        return;
                    }

                    if (Build.VERSION.SDK_INT < 11) {
                        new TrailPointsLoader(dialog, tableName).execute();
                    } else {
                        new TrailPointsLoader(dialog, tableName).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            });
        }
    }

    /**
     * Reuses recycled row views through a TrailRowHolder stored in the view's tag, so findViewById
     * runs only when a row is first inflated.
     */
    private static class TrailAdapter extends ArrayAdapter<TrailEntry> {

        private LayoutInflater inflater;

        public TrailAdapter(Dialog dialog, TrailEntry[] trails) {
            super(dialog.getContext(), R.layout.add_trail_dialog_row_source, trails);
            this.inflater = LayoutInflater.from(dialog.getContext());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View myView = convertView;
            TrailRowHolder holder;

            if (myView == null) {
                // Rows are inflated with no parent, so the root layout params from the row XML are
                // not applied.
                myView = inflater.inflate(R.layout.add_trail_dialog_row_source, null);
                holder = new TrailRowHolder((TextView) myView.findViewById(R.id.rowlayout), (TextView) myView.findViewById(R.id.date_time_distance_holder));
                myView.setTag(holder);
            } else {
                holder = (TrailRowHolder) myView.getTag();
            }

            final TrailEntry entry = getItem(position);
            holder.nameView.setText(entry.name);
            final TextView detailView = holder.detailView;
            // Trails without stats have a null summary, and their detail line is removed from the
            // layout with GONE rather than left blank.
            if (entry.summary != null) {
                detailView.setVisibility(View.VISIBLE);
                detailView.setText(entry.summary);
            } else {
                detailView.setVisibility(View.GONE);
            }

            return myView;
        }
    }

    private static class TrailRowHolder {

        public TextView nameView;
        public TextView detailView;

        public TrailRowHolder(TextView nameView, TextView detailView) {
            this.nameView = nameView;
            this.detailView = detailView;
        }
    }

    /**
     * One list row: the display name, the SQLite table that holds its points, and an optional
     * stats summary.
     */
    private static class TrailEntry {

        public String name;
        public String tableName;
        public String summary;

        public TrailEntry(String name, String tableName, String summary) {
            this.name = name;
            this.tableName = tableName;
            this.summary = summary;
        }
    }

    /**
     * Loads one trail's coordinates on a background thread, then draws them on the map and closes
     * the dialog.
     */
    private static class TrailPointsLoader extends AsyncTask<Void, Void, ArrayList<GeoPoint>> {

        private WeakReference<TrailsDialog> dialogRef;
        private String tableName;

        public TrailPointsLoader(TrailsDialog dialog, String tableName) {
            dialogRef = new WeakReference<TrailsDialog>(dialog);
            this.tableName = tableName;
        }

        @Override
        public ArrayList<GeoPoint> doInBackground(Void... voids) {
        	final ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();
            final TrailsDialog dialog = dialogRef.get();
            if (dialog == null) {
                // An empty list here leads onPostExecute to its null-dialog branch, which just
                // returns.
                return points;
            }

            final Context context = dialog.getContext().getApplicationContext();
            final SQLiteDatabase db = context.openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
            // Check whether the trail table already has an altitude column:
            if (hasColumn(tableName, "Altitude", db, context)) {
                db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (Name TEXT, Lat REAL, Lng REAL, Altitude FLOAT);");
            } else {
                db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (Name TEXT, Lat REAL, Lng REAL);");
            }
            int latE6;
            int lonE6;

            final Cursor myCursor = db.rawQuery("SELECT Name, Lat, Lng FROM " + tableName, null);
            if (myCursor.moveToFirst()) {
                do {
                    // Coordinates are stored as integer microdegrees; for example, 47123456
                    // becomes 47.123456 degrees.
                    latE6 = myCursor.getInt(myCursor.getColumnIndex("Lat"));
                    lonE6 = myCursor.getInt(myCursor.getColumnIndex("Lng"));
                    points.add(new GeoPoint(latE6 / 1000000d, lonE6 / 1000000d));
                } while (myCursor.moveToNext());
            }
            myCursor.close();

            return points;
        }

        @Override
        public void onPostExecute(ArrayList<GeoPoint> points) {
            final TrailsDialog dialog = dialogRef.get();
            if (dialog == null || dialog.dismissed) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                return;
            }

            // With no points, the list dialog closes and an alert reports the empty trail instead
            // of adding empty layers.
            if (points == null || points.size() < 1) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (dialog.getContext() == null) {
                    return;
                }
                AlertDialog.Builder alert = new AlertDialog.Builder(dialog.getContext());
                alert.setTitle(R.string.app_name);

                alert.setMessage(R.string.no_points_in_trail);
                alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // This dialog is the alert's own interface, which shadows the outer
                        // TrailsDialog.
                        dialog.dismiss();
                    }
                });

                alert.show();
                return;
            }

            // Past the check above, points has at least one element.
            dialog.dismiss();
            Map myMap = dialog.trailsRef.get();
            if (myMap == null) {
                return;
            }
            int randomColor = randomColor();
            // The trail is drawn 2 dp wide over a grey line twice as wide. If dpToPx gives 6 px, a
            // 6 px trail sits on a 12 px border, leaving 3 px of grey on each side.
            float density = DisplayUtils.dpToPx(2.0F, dialog.getContext());
            final PathLayer trail = new PathLayer(myMap, randomColor, density);
            final PathLayer blackBorder = new PathLayer(myMap, Color.parseColor("#ff757575"), density * 2);
            trail.setPoints(points);
            blackBorder.setPoints(points);
            Layers myList = myMap.layers();
            myList.add(blackBorder); //add first so it will be on the bottom
            myList.add(trail);
            // Asks the map to redraw so the new layers show at once.
            myMap.updateMap(true);
            if (tableName != null) {
                // The listener is told only after the overlays have been added.
                dialog.listener.onTrailSelected(tableName);
            }
        }

        /**
         * Returns one of 18 fixed colours, chosen uniformly by a new Random on each call. The
         * bound passed to nextInt must stay equal to the array length, or an index may fall
         * outside it or colours may never be picked.
         */
        public int randomColor() {
            Random rgen = new Random();
            int which = rgen.nextInt(18);


            int[] colors = {Color.RED, Color.BLUE, Color.YELLOW,
                Color.MAGENTA, Color.GREEN, Color.CYAN, 0xffffc600, 0xff81c19b, 0xfff6c19b, 0xff47789b, 0xff008200, 0xff4763b6, 0xff9e6343, 0xffd787ff, 0xffa9f8f3, 0xff9c00ff, 0xff84ffbb, 0xffb82d2d
            };
            return colors[which];
        }
    }
}
