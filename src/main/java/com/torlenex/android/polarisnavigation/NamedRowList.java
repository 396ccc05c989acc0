/*
 * Reads the name column of one table in the waypointDb database and shows it sorted; each tap
 * opens either a rename dialog or a yes/no delete dialog, fixed per subclass by the renaming flag
 * given to the constructor. onCreate opens the database and onDestroy closes it. After a
 * successful rename or a confirmed delete, loadNames rebuilds the whole adapter from the table
 * rather than patching the list. Subclasses pick the table and column and may override nameTaken
 * and delete.
 */
package com.torlenex.android.polarisnavigation;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The list behind EditWaypoint, DeleteWaypoint, EditTrail and DeleteTrail: the names of one table
 * of waypointDb, sorted. A tap renames the row (the edit_waypoint dialog, an empty or used name
 * refused) or deletes it after a confirmation.
 */
public abstract class NamedRowList extends ListActivity {

	/**
	 * Open from onCreate to onDestroy; subclasses that override delete use this same connection.
	 */
	protected SQLiteDatabase database;
	private final String table;
	private final String nameColumn;
	/**
	 * True shows the rename dialog on a tap, false the delete confirmation; it never changes after
	 * construction.
	 */
	private final boolean renaming;

	protected NamedRowList(String table, String nameColumn, boolean renaming) {
		this.table = table;
		this.nameColumn = nameColumn;
		this.renaming = renaming;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		new LanguageConfigurator(this).applyLanguage(prefs.getString("language_pref", "system"));
		database = openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String name = (String) parent.getItemAtPosition(position);
				if (renaming) {
					showRenameDialog(name);
				} else {
					showDeleteDialog(name);
				}
			}
		});
		loadNames();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		database.close();
	}

	private void loadNames() {
		// The empty array keeps the adapter valid when the table does not exist yet.
		String[] names = new String[0];
		// A table that was never created lists nothing.
		Cursor exists = database.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{table});
		// The sqlite_master lookup returns one row when the table exists, none otherwise.
		if (exists.getCount() > 0) {
			// Table and column names cannot be bound as ? parameters, so they are concatenated
			// from the constructor's strings.
			Cursor cursor = database.rawQuery("SELECT " + nameColumn + " FROM " + table + " ORDER BY " + nameColumn, null);
			names = new String[cursor.getCount()];
			// Fills the array in ORDER BY order; moveToNext returns false after the last row,
			// which ends the loop.
			for (int i = 0; cursor.moveToNext(); i++) {
				names[i] = cursor.getString(0);
			}
			cursor.close();
		}
		exists.close();
		setListAdapter(new ArrayAdapter<String>(this, R.layout.waypoint_list, R.id.rowlayout, names));
	}

	private void showRenameDialog(final String name) {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.edit_waypoint);
		((TextView) dialog.findViewById(R.id.title)).setText(R.string.enter_new_name);
		final EditText text = (EditText) dialog.findViewById(R.id.edit_waypoint_textbox);
		text.setText(name);
		dialog.findViewById(R.id.save_edited_waypoint).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimming turns " Camp " into "Camp", and a name of only spaces into "", which
				// the next check refuses.
				String newName = text.getText().toString().trim();
				if (newName.length() == 0) {
					Toast.makeText(NamedRowList.this, R.string.enter_new_name, Toast.LENGTH_LONG).show();
					return;
				}
				// Saving the unchanged name skips the lookup, so it passes; renaming "Camp" to
				// "Lake" while a row named "Lake" exists is refused.
				if (!newName.equals(name) && TrailList.hasRow(database, "SELECT " + nameColumn + " FROM " + table + " WHERE " + nameColumn + " = ?", newName)) {
					Toast.makeText(NamedRowList.this, nameTaken(newName), Toast.LENGTH_LONG).show();
					return;
				}
				// Rewrites every row whose name equals the old one; the check above keeps the new
				// name from matching another row.
				database.execSQL("UPDATE " + table + " SET " + nameColumn + " = ? WHERE " + nameColumn + " = ?", new Object[]{newName, name});
				dialog.dismiss();
				// Reloading re-sorts the list, so the renamed row moves to its new alphabetical
				// place.
				loadNames();
			}
		});
		dialog.show();
	}

	private void showDeleteDialog(final String name) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(getString(R.string.delete_confirm, name));
		alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Goes through the overridable delete, so a subclass's extra cleanup runs before
				// the list is re-read.
				delete(name);
				loadNames();
			}
		});
		alert.setNegativeButton(R.string.no, null);
		alert.show();
	}

	/** The refusal of a name another row has, as the waypoint save paths word it. */
	protected String nameTaken(String name) {
		// For "Camp" the message is "Camp" plus a space plus the trail_exists string.
		return name + " " + getString(R.string.trail_exists);
	}

	/** Deletes the row; DeleteTrail also drops the trail's own table. */
	protected void delete(String name) {
		database.execSQL("DELETE FROM " + table + " WHERE " + nameColumn + " = ?", new Object[]{name});
	}
}
