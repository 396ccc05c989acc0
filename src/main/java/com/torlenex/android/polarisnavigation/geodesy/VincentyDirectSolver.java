/*
 * Solves the direct geodesic problem on an ellipsoid with Vincenty's iteration. From the
 * ellipsoid's axes and flattening, the start latitude and the azimuth, it forms the reduced
 * latitude, the series coefficients A and B and a first guess for the arc length sigma. It refines
 * sigma until it settles, then derives the end latitude, the longitude difference and the final
 * azimuth, returning the end point as a normalized GeoCoordinate.
 */
package com.torlenex.android.polarisnavigation.geodesy;

public class VincentyDirectSolver {

    /*
     * Vincenty's direct formula: computes the destination from a start point, an initial
     * azimuth in degrees and a distance in the ellipsoid's units. The final azimuth in
     * degrees is stored in finalBearing[0] when an array is supplied.
     */
    public GeoCoordinate solveDirect(Ellipsoid ellipsoid, GeoCoordinate start, double forward_azimuth, double distance, double[] finalBearing) {

        double major = ellipsoid.getSemiMajorAxis();
        double minor = ellipsoid.getSemiMinorAxis();
        double major2 = major*major;
        double minor2 = minor*minor;
        double f = ellipsoid.getFlattening();

        double lat1 = AngleUtils.toRadians(start.getLatitude());
        double azi1 = AngleUtils.toRadians(forward_azimuth);

        double cos = Math.cos(azi1);
        double sin = Math.sin(azi1);

        // Tangent of the reduced latitude; the cosine and sine follow from it without calling
        // atan.
        double tan_reduced = (1 - f) * Math.tan(lat1);
        double cosine_reduced = 1 / Math.sqrt((tan_reduced * tan_reduced) + 1);
        double sine_reduced = cosine_reduced * tan_reduced;
        // Angular distance on the auxiliary sphere from the equator to the start point along the
        // geodesic.
        double sigma1 = Math.atan2(tan_reduced, cos);
        double sin_alpha = cosine_reduced * sin;
        double sin2_alpha = sin_alpha * sin_alpha;
        double cos2_alpha = 1 - sin2_alpha;
        // u² grows with the ellipsoid's eccentricity and with cos² of the geodesic's equatorial
        // azimuth; it feeds the A and B series.
        double uSquared = (major2 - minor2) * cos2_alpha / minor2;
        double A = 1 + (uSquared / 16384) * (4096 + uSquared * (-768 + uSquared * (320 - 175 * uSquared)));
        double B = (uSquared / 1024)
                * (256 + uSquared * (-128 + uSquared * (74 - 47 * uSquared)));
        // First estimate of the arc length, the distance divided by the minor axis scaled by A;
        // distance must be in the axis units, meters for WGS84.
        double sigmaStart = distance / (minor * A);
        double sigma = sigmaStart;

        // Iterate until sigma converges
        while (true) {
            double two_sigma1 = 2 * sigma1;
            double cos2_sig_m = Math.cos(two_sigma1 + sigma);
            double cos2_sig_m_sq = cos2_sig_m * cos2_sig_m;
            double sin_sig = Math.sin(sigma);
            double nextSigma = sigmaStart + B
                    * sin_sig
                    * (cos2_sig_m + (B / 4)
                    * (Math.cos(sigma) * (2 * cos2_sig_m_sq - 1) - (B / 6)
                    * cos2_sig_m * (4 * sin_sig * sin_sig - 3)
                    * (4 * cos2_sig_m_sq - 3)));

            // The loop exits only here, once successive estimates differ by under 1e-13 radians;
            // for distance 0, sigma and nextSigma are both 0 and the first pass returns the start
            // latitude and longitude.
            if (Math.abs(nextSigma - sigma) < 1e-13) {
                double cos2_sig_m2 = Math.cos(two_sigma1 + nextSigma);
                double cos_sigma = Math.cos(nextSigma);
                double sin_sigma = Math.sin(nextSigma);
                double lat2 = Math.atan2(sine_reduced * cos_sigma + cosine_reduced
                        * sin_sigma * cos, (1 - f)
                        * Math.sqrt(sin2_alpha + Math.pow(sine_reduced
                        * sin_sigma - cosine_reduced * cos_sigma * cos, 2)));
                double lambda = Math.atan2(sin_sigma * sin, cosine_reduced * cos_sigma - sine_reduced * sin_sigma * cos);
                double C = f / 16 * cos2_alpha * (4 + f * (4 - 3 * cos2_alpha));
                double finalAzimuth = Math.atan2(sin_alpha, -sine_reduced * sin_sigma + cosine_reduced * cos_sigma * cos);

                // Longitude difference on the ellipsoid, corrected from the auxiliary-sphere angle
                // lambda by the flattening term C.
                double L = lambda - (1 - C) * f * sin_alpha
                        * (nextSigma + C * sin_sigma * (cos2_sig_m2 + C * cos_sigma * (-1 + 2 * cos2_sig_m2 * cos2_sig_m2)));

                if (finalBearing != null && finalBearing.length > 0) {
                    finalBearing[0] = AngleUtils.toDegrees(finalAzimuth);
                }


                // Passing the sum through GeoCoordinate's normalization wraps a result past 180
                // degrees, e.g. 179 + 3 becomes -178.
                return new GeoCoordinate(AngleUtils.toDegrees(lat2), start.getLongitude() + AngleUtils.toDegrees(L));
            }

            sigma = nextSigma;
        }
    }
}
