package com.torlenex.android.polarisnavigation;

/** Renames a trail: its AllTables row (TrailList's edit_trail). */
public class EditTrail extends NamedRowList {

	public EditTrail() {
		super("AllTables", "Name", true);
	}
}
