/*
 * Static great-circle helpers on latitude/longitude in degrees: a distance in meters and an
 * initial bearing in degrees.
 */
package com.torlenex.android.polarisnavigation;

public class GeoMath {


    // Haversine formula. Returns distance between GP1 && GP2 in meters
    public static double distanceMeters(double lat1, double lon1, double lat2, double lon2){
        // Returns 0 instead of a distance when either point is exactly (0, 0) or any coordinate
        // equals 999.
        if((lat1 == 0.0d && lon1 == 0.0d) ||
                (lat2 == 0.0d && lon2 == 0.0d) ||
                (lat1 == 999 || lon1 == 999 || lat2 == 999 || lon2 == 999)){
            return (0.0);
        }else{
            double dLat = (lat2 - lat1) * Math.PI / 180;
            double dLng = (lon2 - lon1) * Math.PI / 180;
            double a =
                    Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                            Math.sin(dLng / 2) * Math.sin(dLng / 2) *
                                    Math.cos(lat1 * Math.PI / 180) * Math.cos(lat2 * Math.PI / 180);
            double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
            // 6371 is the Earth's mean radius in kilometers, so d is in kilometers until the next
            // line.
            double d = 6371 * c;
            d = d * 1000; // meters
            return d;
        }
    }

    public static double bearingDegrees(double lat1, double lon1, double lat2, double lon2){
        double radiansLat1 = (lat1 * Math.PI) / 180;
        double radiansLat2 = (lat2 * Math.PI) / 180;
        double dLon = (lon2 - lon1) * Math.PI / 180;
        double y = Math.sin(dLon) * Math.cos(radiansLat2);
        double x = Math.cos(radiansLat1) * Math.sin(radiansLat2) -
                Math.sin(radiansLat1) * Math.cos(radiansLat2) * Math.cos(dLon);
        double radiansBearing = Math.atan2(y, x);

        // atan2 gives -180 to 180 degrees; adding 360 and taking the remainder maps this to 0 up
        // to 360, e.g. -90 becomes 270 and 45 stays 45.
        return ((radiansBearing * 180 / Math.PI) + 360) % 360;
    }

}
