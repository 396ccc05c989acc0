package com.torlenex.android.polarisnavigation;

import gov.nasa.worldwind.avlist.AVKey;
import gov.nasa.worldwind.geom.LatLon;
import gov.nasa.worldwind.geom.coords.UTMCoord;

/**
 * Turns typed UTM text, zone and latitude band followed by easting and northing ("33T 500000
 * 4649776" or "33 T 500000 4649776"), into {latitude, longitude} in degrees. Text it cannot read
 * gives {999, 999}.
 */
public class CoordinateParser {

	public double[] parseCoordinates(String text) {
		try {
			String[] tokens = text.trim().toUpperCase().replaceAll("^(\\d+)\\s*([A-Z])", "$1 $2").split("\\s+");
			int zone = Integer.parseInt(tokens[0]);
			char band = tokens[1].charAt(0);
			// Latitude bands C to M lie south of the equator, N to X north of it.
			if (tokens.length != 4 || zone < 1 || zone > 60 || tokens[1].length() != 1 || band < 'C' || band > 'X' || band == 'I' || band == 'O') {
				return new double[] {999, 999};
			}
			String hemisphere = band >= 'N' ? AVKey.NORTH : AVKey.SOUTH;
			LatLon latLon = UTMCoord.locationFromUTMCoord(zone, hemisphere, Double.parseDouble(tokens[2]), Double.parseDouble(tokens[3]));
			return new double[] {latLon.getLatitude().degrees, latLon.getLongitude().degrees};
		} catch (Exception e) {
			return new double[] {999, 999};
		}
	}

	public double[] parse(String text) {
		return parseCoordinates(text);
	}
}
