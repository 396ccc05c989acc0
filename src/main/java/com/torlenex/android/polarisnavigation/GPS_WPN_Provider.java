/*
 * Exposes the waypointDb database read-only through content URIs: query works, while insert,
 * update and delete throw. onCreate opens the database through WaypointDbHelper. query asks
 * resolveTable which table a URI names, then runs a strict SQLiteQueryBuilder query on it.
 */
package com.torlenex.android.polarisnavigation;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class GPS_WPN_Provider extends ContentProvider {
	
	private SQLiteDatabase db;
	
	static final Uri CONTENT_URI = Uri.parse("content://" +
        "com.torlenex.android.polarisnavigation.GPS_WPN_Provider/WAYPOINTS");
	
	static final UriMatcher uriMatcher;
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// Code 1 maps WAYPOINTS and code 2 maps AllTables; every other path falls to
		// resolveTable's lookup.
		uriMatcher.addURI("com.torlenex.android.polarisnavigation.GPS_WPN_Provider", "WAYPOINTS", 1);
		uriMatcher.addURI("com.torlenex.android.polarisnavigation.GPS_WPN_Provider", "AllTables", 2);
	}

    /**
     * At version 1, onCreate runs only for a database that has no version yet, and onUpgrade does
     * nothing. Other tables in the same file, such as RASTERMAPS, are created by code that opens
     * it directly.
     */
    private static class WaypointDbHelper extends SQLiteOpenHelper {

        WaypointDbHelper(Context context) {
            super(context, "waypointDb", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            String createsql = "CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER);";
            db.execSQL(createsql);
            String createsql3 = "CREATE TABLE IF NOT EXISTS AllTables (Name TEXT, TableName TEXT);";
            db.execSQL(createsql3);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int i, int i2) {

        }
    }
	
	
	@Override
	public int delete(Uri uri, String arg1, String[] arg2) {
		
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public String getType(Uri uri) {
		
		// Only the WAYPOINTS URI has a type; the AllTables URI is accepted by query but throws
		// here.
		switch (uriMatcher.match(uri)){
		   case 1:
		      return "vnd.android.cursor.dir/WAYPOINTS";
		      
		   default:
			    throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	@Override
	public Uri insert(Uri arg0, ContentValues arg1) {
		
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public boolean onCreate() {

		Context context = getContext();
		WaypointDbHelper waypointDbHelper = new WaypointDbHelper(context);
		db = waypointDbHelper.getWritableDatabase();
		return (db != null);
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		
		SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        sqLiteQueryBuilder.setTables(resolveTable(uri));
        // Strict mode makes the builder check the caller's selection so that it stays inside the
        // WHERE clause the builder writes.
        sqLiteQueryBuilder.setStrict(true);
        Cursor c = sqLiteQueryBuilder.query(
        		 db,
                 projection,
                 selection,
                 selectionArgs,
                 null,//groupBy,
                 null,//having,
                 null //sortOrder
                 );
        // Registers the URI so the cursor is told when a change is notified on it.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
	}

	private String resolveTable(Uri uri) {
		switch (uriMatcher.match(uri)) {
			case 1:
				return "WAYPOINTS";
			case 2:
				return "AllTables";
			default:
				// Any other URI is accepted only if its last path segment appears in the TableName
				// column of AllTables, and the stored value becomes the table name. A segment with
				// no matching row, or no segment at all, throws.
				String segment = uri.getLastPathSegment();
				if (segment != null) {
					Cursor cursor = db.query("AllTables", new String[]{"TableName"}, "TableName = ?",
							new String[]{segment}, null, null, null);
					try {
						if (cursor.moveToFirst()) {
							return cursor.getString(0);
						}
					} finally {
						cursor.close();
					}
				}
				throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	@Override
	public int update(Uri arg0, ContentValues arg1, String arg2, String[] arg3) {

		throw new UnsupportedOperationException("Not yet implemented");
	}
}
