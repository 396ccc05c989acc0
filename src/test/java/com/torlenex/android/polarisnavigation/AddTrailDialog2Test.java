/*
 * Checks that the trail picker dialog, shown over a bare host activity, fills its list from the
 * AllTables and TrailStats tables of the waypointDb database. The tables are created and filled
 * before the dialog is shown. The background loader is made to run inline, and the main looper is
 * idled, so the list is complete before the adapter is read.
 */
package com.torlenex.android.polarisnavigation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AddTrailDialog2Test {

    /** The dialog casts its context to the listener, as the trail screens are. */
    public static class Host extends Activity implements TrailDialogListener {
        /**
         * The bodies are empty because the test reads only the list and never checks a callback.
         */
        public void onTrailSelected(String tableName) {}
        public void onTrailsRemoved() {}
        public void onMarkerAdded(Polyline marker) {}
    }

    private static TextView text(View row, int id) {
        return (TextView) row.findViewById(id);
    }

    @Test
    public void listsTheTrailsOfAllTablesByNameWithTheirStatsWhenThereAreAny() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        SQLiteDatabase db = host.openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE AllTables (Name TEXT, TableName TEXT)");
        db.execSQL("CREATE TABLE TrailStats (TrailName TEXT, TrailDate TEXT, TrailTime TEXT, TrailDistance REAL)");
        // Ridge is inserted before Lake, yet Lake comes first in the list, so rows are ordered by
        // name and not by insertion. Only Ridge gets a TrailStats row.
        db.execSQL("INSERT INTO AllTables VALUES ('Ridge', 'T_ridge'), ('Lake', 'T_lake')");
        db.execSQL("INSERT INTO TrailStats VALUES ('Ridge', '2024-05-01', '01:30', 5000)");
        // Runs each AsyncTask on the calling thread, so the load finishes during show() and the
        // looper idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AddTrailDialog2 dialog = new AddTrailDialog2(host, null);
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = (ListView) dialog.findViewById(R.id.list_view);
        ListAdapter adapter = list.getAdapter();
        assertEquals(2, adapter.getCount());
        View lake = adapter.getView(0, null, list), ridge = adapter.getView(1, null, list);
        assertEquals("Lake", text(lake, R.id.rowlayout).getText().toString());
        // A trail with no stats row has its stats line hidden rather than left blank.
        assertEquals(View.GONE, text(lake, R.id.date_time_distance_holder).getVisibility());
        // The distance comes from 5000 / 1609.344 = 3.107 miles, printed to two places as 3.11mi.
        assertEquals("Ridge", text(ridge, R.id.rowlayout).getText().toString());
        // 5000 m in the default U.S. units
        assertEquals("2024-05-01, Time:01:30, Distance3.11mi", text(ridge, R.id.date_time_distance_holder).getText().toString());
    }
}
