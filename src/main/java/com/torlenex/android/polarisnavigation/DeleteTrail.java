package com.torlenex.android.polarisnavigation;

import android.database.Cursor;

/** Deletes a trail after a confirmation: its AllTables row and its trail table (TrailList's delete_trail). */
public class DeleteTrail extends NamedRowList {

	public DeleteTrail() {
		super("AllTables", "Name", false);
	}

	@Override
	protected void delete(String name) {
		Cursor cursor = database.rawQuery("SELECT TableName FROM AllTables WHERE Name = ?", new String[]{name});
		while (cursor.moveToNext()) {
			database.execSQL("DROP TABLE IF EXISTS \"" + cursor.getString(0) + "\"");
		}
		cursor.close();
		super.delete(name);
	}
}
