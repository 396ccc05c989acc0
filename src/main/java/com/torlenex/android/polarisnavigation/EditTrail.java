package com.torlenex.android.polarisnavigation;

/** Renames a trail: its AllTables row (TrailList's edit_trail). */
public class EditTrail extends NamedRowList {

	public EditTrail() {
		super("AllTables", "Name", true);
	}

	@Override
	protected String nameTaken(String name) {
		return getString(R.string.trail_name_taken);
	}
}
