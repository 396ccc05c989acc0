package com.torlenex.android.polarisnavigation;

/**
 * Holds the statics that the trail screens and the search share: the speed classes that choose
 * the GPS sampling, and whether a search was started from a map.
 */
public class GPSWaypointsNavigatorActivity {

	public enum SpeedClass { crawling, slowWalk, pedestrian, cityVehicle, fast }

	public static boolean doingMapSearch = false;
}
