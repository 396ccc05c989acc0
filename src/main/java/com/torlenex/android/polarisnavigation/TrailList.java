/*
 * Shows the saved trails from the waypointDb database, one row per trail with its name and
 * computed length, and sends menu choices to other screens. onCreate opens the database and makes
 * sure the AllTables index exists. onPause closes the database, and onResume reopens it and calls
 * loadTrails. loadTrails fills the paired trailNames and tableNames arrays in name order and
 * installs TrailListAdapter, which reads tableNames back through the activity for each row's
 * length. Tapping a row opens its context menu; the map item finds the trail's table and passes it
 * to the static openTrail, which createTrail and hasRow sit beside for use from elsewhere.
 */
package com.torlenex.android.polarisnavigation;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.text.NumberFormat;

public class TrailList extends ListActivity {

    private Context context = this;
    private SQLiteDatabase database;
    /**
     * Filled together by loadTrails: the AllTables row at index i supplies trailNames[i] and
     * tableNames[i]. The adapter depends on this pairing to match a label with its table.
     */
    private String[] trailNames;
    private String[] tableNames;
    /**
     * Replaced in onCreate from the "unit_pref" preference. computeTrailLength uses km for "S.I.",
     * miles for "U.S." and the " M" suffix for any other value.
     */
    private String unitPref = "U.S.";
    private int selectedPosition;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 2 is the one loadTrails uses to start NoTrails when AllTables is empty.
        // Whatever that screen returns, this list reports result 2 and closes.
        if (requestCode == 2) {
            this.setResult(2);
            finish();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        AdapterView.AdapterContextMenuInfo info;
        try {
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            Log.i("Context Menu Error", "Menu setup failed");
            return false;
        }
        // Uses selectedPosition when the menu item carries no adapter info.
        int position = info != null ? info.position : selectedPosition;

        switch (item.getItemId()) {

            case R.id.map_trail:
                String mapPref;
                String trail = null;
                String tableName = "";
                // The map item takes the trail name from the row the menu was opened on. It then
                // looks up that trail's table in AllTables; if no row matches, tableName stays ""
                // and is passed on as is.
                int pos = info.position;
                trail = (String) getListView().getItemAtPosition(pos);
                // onPause may have closed the connection, so it is reopened before the query.
                if (database == null || !database.isOpen()) {
                    database = openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
                }
                Cursor cursor2 = database.rawQuery("SELECT TableName FROM AllTables where Name = ?",
                        new String[]{String.valueOf(trail)});
                if (cursor2.moveToFirst()) {
                    tableName = cursor2.getString(cursor2.getColumnIndex("TableName"));
                }
                cursor2.close();

                openTrail(this, trail, tableName);
                break;

            case R.id.upgrade_app:
                Intent newIntent1 = new Intent(this, Upgrade.class);
                startActivity(newIntent1);
                break;

            case R.id.draw_trail:
                Intent newIntent = new Intent(this, MapTrailDrawerII.class);
                startActivity(newIntent);
                break;

            case R.id.edit_trail:
                Intent ii = new Intent(this, EditTrail.class);
                startActivity(ii);
                break;

            case R.id.delete_trail:
                Intent iii = new Intent(this, DeleteTrail.class);
                startActivity(iii);
                break;

            default:
                // Ids with no case of their own only record the position. Every case then also
                // reaches the superclass handler.
                selectedPosition = position;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String language = prefs.getString("language_pref", "system");
        LanguageConfigurator langConfigurator = new LanguageConfigurator(this);
        langConfigurator.applyLanguage(language);
        unitPref = prefs.getString("unit_pref", "U.S.");

        LayoutInflater inflater = getLayoutInflater();
        RelativeLayout frame = (RelativeLayout) inflater.inflate(R.layout.trail_list_layout, null);
        frame.setBackgroundColor(Color.BLACK);
        setContentView(frame);

        database = openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
        // Creating the index table here keeps the first query in loadTrails from failing on a
        // fresh install.
        database.execSQL("CREATE TABLE IF NOT EXISTS AllTables" + " (Name TEXT, TableName TEXT);");
        // Setting result 2 up front means the caller gets 2 however this screen ends, the same
        // code that onActivityResult forwards.
        this.setResult(2);

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Only the trail list gets the context menu; other views keep just what the superclass
        // adds.
        if (v.getId() == android.R.id.list) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.trail_list_context_menu, menu);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.trail_list_menu, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.upgrade_app:
                Intent newIntent1 = new Intent(this, Upgrade.class);
                startActivity(newIntent1);
                break;

            case R.id.draw_trail:
                Intent newIntent = new Intent(this, MapTrailDrawerII.class);
                startActivity(newIntent);
                break;

            case R.id.edit_trail:
                Intent ii = new Intent(this, EditTrail.class);
                startActivity(ii);
                break;

            case R.id.delete_trail:
                Intent iii = new Intent(this, DeleteTrail.class);
                startActivity(iii);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The connection is closed whenever the screen leaves the foreground. Methods here that
        // may run outside that window reopen it themselves before use.
        if (database.isOpen()) {
            database.close();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reopening and reloading on each resume makes the list pick up trails that other screens
        // added or deleted while this one was paused.
        if (!database.isOpen()) {
            database = openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
            database.execSQL("CREATE TABLE IF NOT EXISTS AllTables" + " (Name TEXT, TableName TEXT);");
        }
        loadTrails();
    }

    @Override
    public void openOptionsMenu() {
        Configuration config = getResources().getConfiguration();

        // When the screen size category is above large, the configuration briefly reports large
        // for the superclass call, and the original screenLayout value, other bits included, is
        // put back afterwards.
        if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                > Configuration.SCREENLAYOUT_SIZE_LARGE) {
            int originalScreenLayout = config.screenLayout;
            config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
            super.openOptionsMenu();
            config.screenLayout = originalScreenLayout;
        } else {
            super.openOptionsMenu();
        }
    }

    /**
     * Rebuilds the list from AllTables ordered by Name, or starts NoTrails with request code 2
     * when there are none. In the empty case no adapter is set.
     */
    public void loadTrails() {

        Cursor cursor = database.rawQuery("SELECT Name, TableName FROM AllTables" + " ORDER BY Name", null);

        int numberOfTrails = cursor.getCount();
        if (numberOfTrails == 0) {
            cursor.close();
            Intent i = new Intent(this, NoTrails.class);
            startActivityForResult(i, 2);

        } else {
            trailNames = new String[numberOfTrails];
            tableNames = new String[numberOfTrails];
            if (cursor.moveToFirst()) {
                // Steps the cursor forward exactly getCount times, copying each row into the same
                // index of both arrays.
                for (int i = 0; i < numberOfTrails; i++) {

                    String waypoint = cursor.getString(cursor.getColumnIndex("Name"));
                    String coordinates = cursor.getString(cursor.getColumnIndex("TableName"));

                    trailNames[i] = waypoint;
                    tableNames[i] = coordinates;

                    cursor.moveToNext();
                }
                cursor.close();
            }

            TextView tv = (TextView) findViewById(R.id.menu_button);
            tv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openOptionsMenu();
                }
            });
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
            // When "hide_menu" is true, the menu button and both dividers become invisible with
            // zero height so they take no space. Otherwise they are given wrap-content and 1 dp
            // heights. Both branches set every value, so a preference change shows up on the next
            // resume.
            boolean hasNavigationButtons = prefs.getBoolean("hide_menu", false);
            if (hasNavigationButtons) {
                tv.setVisibility(View.INVISIBLE);
                tv.getLayoutParams().height = 0;
                View divider = findViewById(R.id.text_divider_bottom);
                divider.setVisibility(View.INVISIBLE);
                divider.getLayoutParams().height = 0;
                divider = findViewById(R.id.text_divider);
                divider.setVisibility(View.INVISIBLE);
                divider.getLayoutParams().height = 0;

            } else {
                tv.setVisibility(View.VISIBLE);
                tv.getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                View divider = findViewById(R.id.text_divider_bottom);

                divider.setVisibility(View.VISIBLE);
                divider.getLayoutParams().height = DisplayUtils.dpToPx(1.0F, TrailList.this);

                divider = findViewById(R.id.text_divider);
                divider.setVisibility(View.VISIBLE);
                divider.getLayoutParams().height = DisplayUtils.dpToPx(1.0F, TrailList.this);
            }

            ListView lv = getListView();
            registerForContextMenu(lv);

            // A new adapter is built on every load from the fresh arrays, so the rows always match
            // tableNames.
            setListAdapter(new TrailListAdapter(this, trailNames));

            lv.setTextFilterEnabled(true);
            lv.setBackgroundColor(Color.TRANSPARENT);
            lv.setCacheColorHint(Color.TRANSPARENT);
            lv.setDivider(getResources().getDrawable(R.drawable.gutter_divider));
            // The gutter drawable fills a 12 dp gap between rows.
            lv.setDividerHeight(DisplayUtils.dpToPx(12.0F, TrailList.this));
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // A single tap opens the same context menu as a long press.
                    view.showContextMenu();
                }
            });
        }

    }

    /**
     * Adds up the distance of each leg between consecutive points in the table's row order, then
     * converts the total and rounds it to four decimals. For example, a total of 1234.5678 in S.I.
     * becomes 1234.5678 / 1000 * 10000 = 12345.678, which rounds to 12346 and then divides to
     * 1.2346, shown as "1.2346 km" in an English locale.
     */
    public String computeTrailLength(String tableName, boolean hasAltitude) {

        String trailLength;
        NumberFormat formatter;
        double miles = 0.0;
        double result = 0.0;
        formatter = NumberFormat.getInstance();
        formatter.setMinimumFractionDigits(4);

        if (database == null || !database.isOpen()) {
            database = openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
        }
        // Creating a missing table, with the schema that hasAltitude reports, keeps the SELECT
        // below from failing for an AllTables entry whose table is gone. In that case the length
        // comes out as zero.
        if (!hasAltitude) {
            database.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (Name TEXT, Lat REAL, Lng REAL);");
        } else {
            database.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (Name TEXT, Lat REAL, Lng REAL, Altitude FLOAT);");
        }
        Cursor cursor = database.rawQuery("SELECT Name, Lat, Lng FROM " + tableName, null);

        int numberOfPoints = cursor.getCount();

        double latOld = 0.0;
        double lngOld = 0.0;
        double latNew = 0.0;
        double lngNew = 0.0;

        // With fewer than two points there are no legs, so result stays 0.
        if (numberOfPoints > 1) {
            cursor.moveToFirst();
            // Stored coordinates are divided by 1e6 to get degrees, matching the millionths that
            // createTrail describes.
            latOld = cursor.getDouble(cursor.getColumnIndex("Lat")) / 1e6;
            lngOld = cursor.getDouble(cursor.getColumnIndex("Lng")) / 1e6;

            while (cursor.moveToNext()) {
                latNew = cursor.getDouble(cursor.getColumnIndex("Lat")) / 1e6;
                lngNew = cursor.getDouble(cursor.getColumnIndex("Lng")) / 1e6;
                // miles holds each leg as returned by GeoMath.distanceMeters, and the conversions
                // below treat the sum as meters.
                miles = GeoMath.distanceMeters(latOld, lngOld, latNew, lngNew);
                result += miles;
                latOld = latNew;
                lngOld = lngNew;
            }
        }
        cursor.close();

        if (unitPref.equals("S.I.")) {
            result = Math.round(result / 1000 * 10000);
            result = result / 10000;

            trailLength = formatter.format(result) + " km";
        } else if (unitPref.equals("U.S.")) {
            // Uses 0.000621371 miles per meter. For example, 1609.344 gives about 0.9999998, times
            // 10000 rounds to 10000, and the result is "1.0000 mi".
            result = Math.round(result * 0.000621371 * 10000);
            result = result / 10000;

            trailLength = formatter.format(result) + " mi";
        } else {
            // Uses 0.000539957 nautical miles per meter. For example, 1852 gives about 0.99999,
            // times 10000 rounds to 10000, and the result is "1.0000 M".
            result = Math.round(result * 0.000539957 * 10000);
            result = result / 10000;

            trailLength = formatter.format(result) + " M";
        }

        return trailLength;
    }

    public boolean hasColumn(String tableName, String columnName) {
        if (database == null || !database.isOpen()) {
            database = openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
        }
        String query = "PRAGMA table_info(" + tableName + ")";
        Cursor cursor = database.rawQuery(query, null);

        String columnName2 = "";
        boolean hasColumn = false;
        if (cursor.moveToFirst()) {
            do {
                columnName2 = cursor.getString(1);
                if (columnName2.equals(columnName)) {
                    hasColumn = true;
                    break;
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return hasColumn;
    }

    /**
     * Binds each row to a trail name and works out the trail's length each time that row is bound.
     */
    private static class TrailListAdapter extends ArrayAdapter<String> {

        private String[] trailNames;
        private TrailList activity;

        TrailListAdapter(TrailList context, String[] tNames) {
            super(context, R.layout.trail_list_row_source, R.id.rowlayout, tNames);
            activity = context;
            trailNames = tNames;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;

            // A recycled row is reused as is; only a missing one is inflated.
            if (row == null) {
                LayoutInflater inflater = LayoutInflater.from(activity);
                row = inflater.inflate(R.layout.trail_list_row_source, null);
            }
            TextView label = (TextView) row.findViewById(R.id.rowlayout);
            label.setText(trailNames[position]);

            ImageView icon = (ImageView) row.findViewById(R.id.listIcon);

            TextView trailLength = (TextView) row.findViewById(R.id.distanceHolder);
            // The table comes from the activity's array at the same position, so it relies on the
            // trailNames/tableNames pairing.
            String tName = activity.tableNames[position];
            // Any exception from the column check or the length calculation leaves the distance
            // label empty instead of failing the whole row.
            try {
                boolean hasAltitude = activity.hasColumn(tName, "Altitude");
                String dist = activity.computeTrailLength(tName, hasAltitude);

                trailLength.setText(dist);
            } catch (Exception e) {
                String dist = "";
                trailLength.setText(dist);
            }

            icon.setImageResource(R.drawable.hiker);

            return row;
        }
    }

    /**
     * Opens a trail on the map that map_pref chooses: "googlemap" on TrailII, a known tile source
     * (or "mbtiles" when there are such files) on OsmdroidTrailII, a downloaded map on
     * MapsforgeTrail3D; anything else falls back to TrailII.
     */
    static void openTrail(Context context, String trail, String tableName) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String mapPref = prefs.getString("map_pref", "googlemap");
        MapTileHelper helper = new MapTileHelper(context);
        Bundle ex = new Bundle();
        // All three target screens receive the same trailName and tableName extras.
        ex.putString("trailName", trail);
        ex.putString("tableName", tableName);

        if (mapPref.equals("googlemap")) {
            Intent intent = new Intent(context, TrailII.class);
            intent.putExtras(ex);
            context.startActivity(intent);
        } else if (helper.isKnownMapSource(mapPref)
                || (mapPref.equals("mbtiles") && helper.hasMbtilesFiles())) {
            Intent intent = new Intent(context, OsmdroidTrailII.class);
            intent.putExtras(ex);
            context.startActivity(intent);
        } else {
            if (mapPref.equals("downloadedmaps") && helper.hasDownloadedMaps()) {
                String downloadedMapName = prefs.getString("map_name", "");
                File mapFileDirectory = context.getExternalFilesDir("Maps");
                File definedMapFile = new File(mapFileDirectory, downloadedMapName);

                // A downloaded map is used only if its name is among DownloadedMapCatalog's values
                // and its file exists in the app's external Maps directory.
                if (DownloadedMapCatalog.getMapNames().containsValue(downloadedMapName) && definedMapFile.exists()) {
                    ex.putString("mapName", downloadedMapName);
                    Intent intent = new Intent(context, MapsforgeTrail3D.class);
                    intent.putExtras(ex);
                    context.startActivity(intent);
                } else {
                    // With no usable downloaded map, map_pref is saved as "googlemap" before
                    // TrailII opens, so later opens go straight to TrailII.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("map_pref", "googlemap");
                    editor.commit();
                    Intent intent = new Intent(context, TrailII.class);
                    intent.putExtras(ex);
                    context.startActivity(intent);
                }
            } else {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("map_pref", "googlemap");
                editor.commit();
                Intent intent = new Intent(context, TrailII.class);
                intent.putExtras(ex);
                context.startActivity(intent);
            }
        }
    }

    /**
     * Creates a trail under a new name: its AllTables row and its table, named after the trail,
     * with Name, Lat and Lng in millionths of a degree (and Altitude for a recorded trail). Returns
     * the table's name, or null when the name is empty or already used in any letter case.
     */
    static String createTrail(SQLiteDatabase db, String name, boolean withAltitude) {
        // The index table is created first, so the duplicate check works on a fresh database.
        db.execSQL("CREATE TABLE IF NOT EXISTS AllTables (Name TEXT, TableName TEXT);");
        // An empty or duplicate name returns before any table or row is created.
        if (name.length() == 0 || hasRow(db, "SELECT Name FROM AllTables WHERE Name = ? COLLATE NOCASE", name)) {
            return null;
        }
        // Each character other than an ASCII letter or digit becomes "_". For example, "My Trail!"
        // gives "Trail_My_Trail_".
        String tableName = "Trail_" + name.replaceAll("[^A-Za-z0-9]", "_");
        // Adds underscores until no table with that name exists in any letter case. If
        // "Trail_My_Trail_" is taken, the name becomes "Trail_My_Trail__".
        while (hasRow(db, "SELECT name FROM sqlite_master WHERE type = 'table' AND name = ? COLLATE NOCASE", tableName)) {
            tableName += "_";
        }
        db.execSQL("CREATE TABLE " + tableName + " (Name TEXT, Lat REAL, Lng REAL" + (withAltitude ? ", Altitude FLOAT);" : ");"));
        // The name and the table name are passed as bound arguments, not joined into the SQL text.
        db.execSQL("INSERT INTO AllTables VALUES(?, ?)", new Object[]{name, tableName});
        return tableName;
    }

    /**
     * Runs a query with one bound argument and reports whether it returned any row; the cursor is
     * closed before returning.
     */
    static boolean hasRow(SQLiteDatabase db, String query, String argument) {
        Cursor cursor = db.rawQuery(query, new String[]{argument});
        boolean found = cursor.getCount() > 0;
        cursor.close();
        return found;
    }
}
