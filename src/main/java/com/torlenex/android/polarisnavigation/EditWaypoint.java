package com.torlenex.android.polarisnavigation;

/** Renames a saved waypoint (Waypoints' edit_waypoint_name and choice_edit_waypoint). */
public class EditWaypoint extends NamedRowList {

	public EditWaypoint() {
		super("WAYPOINTS", "WaypointName", true);
	}
}
