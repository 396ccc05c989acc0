package com.torlenex.android.polarisnavigation;

/** Deletes a saved waypoint after a confirmation (Waypoints' delete_waypoint and choice_delete_waypoint). */
public class DeleteWaypoint extends NamedRowList {

	public DeleteWaypoint() {
		super("WAYPOINTS", "WaypointName", false);
	}
}
