/*
 * Holds host and domain names as public static strings, and getHosts gathers them into one array.
 * The class is abstract and has only static members, so callers use it without an instance.
 */
package app.maps.tiles;

public abstract class TileHosts {

    public static String  wikimediaMapsHost =  "maps.wikimedia.org";
    public static String  arcgisHost =  "server.arcgisonline.com";
    public static String  wmflabsCHost =  "c.tiles.wmflabs.org";
    public static String wmflabsHost = "tiles.wmflabs.org";
    public static String nationalMapBasemapHost = "basemap.nationalmap.gov";
    public static String openTopoMapCHost =  "c.tile.opentopomap.org";
    public static String openTopoMapHost = "tile.opentopomap.org";
    public static String emptyHost = "";
    public static String nationalMapDomain = "nationalmap.gov";
    public static String googleMapsHost = "maps.googleapis.com";
    public static String airMapHost = "api.airmap.com";
    public static String openElevationHost = "api.open-elevation.com";
    public static String hereSearchHost = "discover.search.hereapi.com";
    public static String foursquareHost = "api.foursquare.com";
    public static String tomTomHost = "api.tomtom.com";
    public static String mapboxHost = "api.mapbox.com";


    /**
     * Each call builds a new array of all 16 fields from their current values. Reassigning a field
     * therefore changes later results, and callers may modify the returned array without affecting
     * other callers.
     */
    public static String[] getHosts(){
        return new String[] {wikimediaMapsHost, arcgisHost, wmflabsHost, wmflabsCHost, nationalMapBasemapHost, openTopoMapHost, openTopoMapCHost,
        emptyHost, nationalMapDomain, googleMapsHost, airMapHost, openElevationHost, hereSearchHost,
        foursquareHost, tomTomHost, mapboxHost };
    }

}
