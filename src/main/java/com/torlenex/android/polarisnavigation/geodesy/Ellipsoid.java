/*
 * Immutable reference ellipsoid described by semi-major axis, semi-minor axis and flattening. The
 * two factory methods derive the semi-minor axis as a × (1 − f), one taking f directly and one
 * taking 1/f. WGS84 is the shared instance.
 */
package com.torlenex.android.polarisnavigation.geodesy;

import java.io.Serializable;

public class Ellipsoid implements Serializable {

    /**
     * WGS84 axis and inverse flattening; the semi-minor axis comes out near 6356752.3 in the same
     * units as the major axis, meters.
     */
    public static final Ellipsoid WGS84 = fromInverseFlattening(6378137, 298.257223563);

    private final double semiMajorAxis;
    private final double semiMinorAxis;
    private final double flattening;

    static {
        fromInverseFlattening(6378137, 298.257222101);
        fromInverseFlattening(6378160, 298.25);
        fromInverseFlattening(6378160, 298.25);
        fromInverseFlattening(6378135, 298.26);
        fromInverseFlattening(6378293.645, 294.26);
        fromInverseFlattening(6378249.145, 293.465);
        fromFlattening(6371000, 0.0);
        fromFlattening(6378388, 0.003367003367003367);
        fromFlattening(6377563.396, 0.0033408506414970775);
        fromFlattening(6378206.4, 0.0033900753039276207);
        fromInverseFlattening(6378137, 298.257222101);
    }

    private Ellipsoid(double semiMajorAxis, double semiMinorAxis, double flattening, double inverseFlattening) {
        this.semiMajorAxis = semiMajorAxis;
        this.semiMinorAxis = semiMinorAxis;
        this.flattening = flattening;
    }

    public double getFlattening() {
        return flattening;
    }

    public double getSemiMajorAxis() {
        return semiMajorAxis;
    }

    public double getSemiMinorAxis() {
        return semiMinorAxis;
    }

    public static Ellipsoid fromFlattening(double semiMajorAxis, double flattening) {
        // With flattening 0 the semi-minor axis equals the semi-major axis, giving a sphere.
        return new Ellipsoid(semiMajorAxis, semiMajorAxis * (1 - flattening), flattening, 1/flattening);
    }

    public static Ellipsoid fromInverseFlattening(double semiMajorAxis, double inverseFlattening) {
        // E.g. inverse flattening 298.25 gives f ≈ 0.0033529 and a semi-minor axis about 21.4 km
        // shorter on a 6378160 m major axis.
        double flattening = 1 / inverseFlattening;
        return new Ellipsoid(semiMajorAxis, semiMajorAxis * (1 - flattening), flattening, inverseFlattening);
    }
}
