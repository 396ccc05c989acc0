/*
 * Stands in for the OS grid library the app bundled (geo.OsGridReference; also named
 * e.OsGridReference). A British National Grid position: parsed from a grid reference such as
 * "TG 51409 13177" or given as easting/northing in metres, and turned into an OSGB36
 * latitude/longitude with the Transverse Mercator formulas of the Ordnance Survey.
 */
package geo;

public class OsGridReference {

	private static final double F0 = 0.9996012717, PHI0 = Math.toRadians(49), LAMBDA0 = Math.toRadians(-2),
			E0 = 400000, N0 = -100000;
	private static final double A = LatLonPoint.AIRY[0], B = LatLonPoint.AIRY[1];
	private static final double E2 = 1 - (B * B) / (A * A), N = (A - B) / (A + B);

	private final double easting;
	private final double northing;

	public OsGridReference(double easting, double northing) {
		if (easting < 0 || easting >= 700000 || northing < 0 || northing >= 1300000) {
			throw new IllegalArgumentException("off the National Grid");
		}
		this.easting = easting;
		this.northing = northing;
	}

	/** Two grid letters followed by an even number of digits (2 to 10), spaces ignored. */
	public OsGridReference(String gridReference) {
		this(parse(gridReference)[0], parse(gridReference)[1]);
	}

	private static double[] parse(String gridReference) {
		String ref = gridReference.toUpperCase().replaceAll("\\s+", "");
		if (!ref.matches("[HJNOST][A-HJ-Z](\\d\\d){1,5}")) {
			throw new IllegalArgumentException("invalid grid reference " + gridReference);
		}
		int l1 = ref.charAt(0) - 'A', l2 = ref.charAt(1) - 'A';
		if (l1 > 7) l1--;
		if (l2 > 7) l2--;
		int e100km = ((l1 - 2) % 5) * 5 + (l2 % 5);
		int n100km = (19 - (l1 / 5) * 5) - (l2 / 5);
		String digits = ref.substring(2);
		int half = digits.length() / 2;
		String e = (digits.substring(0, half) + "00000").substring(0, 5);
		String n = (digits.substring(half) + "00000").substring(0, 5);
		return new double[] {e100km * 100000 + Integer.parseInt(e), n100km * 100000 + Integer.parseInt(n)};
	}

	public enum Precision { TEN_DIGITS, EIGHT_DIGITS }

	public double getEasting() {
		return easting;
	}

	public double getNorthing() {
		return northing;
	}

	/** TEN_DIGITS as toString(); EIGHT_DIGITS drops the last digit of each, e.g. "TG 5140 1317". */
	public String format(Precision precision) {
		String ten = toString();
		if (precision == Precision.EIGHT_DIGITS) {
			return ten.substring(0, 7) + ten.substring(8, 13);
		}
		return ten;
	}

	/** The 10-digit grid reference, e.g. "TG 51409 13177". */
	@Override
	public String toString() {
		int e100km = (int) (easting / 100000), n100km = (int) (northing / 100000);
		int l1 = (19 - n100km) - (19 - n100km) % 5 + (e100km + 10) / 5;
		int l2 = (19 - n100km) * 5 % 25 + e100km % 5;
		if (l1 > 7) l1++;
		if (l2 > 7) l2++;
		return "" + (char) ('A' + l1) + (char) ('A' + l2)
				+ String.format(java.util.Locale.US, " %05d %05d", (int) easting % 100000, (int) northing % 100000);
	}

	public LatLonPoint toLatLon() {
		double phi = (northing - N0) / (A * F0) + PHI0;
		double m = meridionalArc(phi);
		while (Math.abs(northing - N0 - m) >= 0.00001) {
			phi += (northing - N0 - m) / (A * F0);
			m = meridionalArc(phi);
		}
		double sin = Math.sin(phi), tan = Math.tan(phi), sec = 1 / Math.cos(phi);
		double nu = A * F0 / Math.sqrt(1 - E2 * sin * sin);
		double rho = A * F0 * (1 - E2) / Math.pow(1 - E2 * sin * sin, 1.5);
		double eta2 = nu / rho - 1;
		double t2 = tan * tan, t4 = t2 * t2, t6 = t4 * t2;
		double vii = tan / (2 * rho * nu);
		double viii = tan / (24 * rho * Math.pow(nu, 3)) * (5 + 3 * t2 + eta2 - 9 * t2 * eta2);
		double ix = tan / (720 * rho * Math.pow(nu, 5)) * (61 + 90 * t2 + 45 * t4);
		double x = sec / nu;
		double xi = sec / (6 * Math.pow(nu, 3)) * (nu / rho + 2 * t2);
		double xii = sec / (120 * Math.pow(nu, 5)) * (5 + 28 * t2 + 24 * t4);
		double xiia = sec / (5040 * Math.pow(nu, 7)) * (61 + 662 * t2 + 1320 * t4 + 720 * t6);
		double de = easting - E0;
		double lat = phi - vii * de * de + viii * Math.pow(de, 4) - ix * Math.pow(de, 6);
		double lng = LAMBDA0 + x * de - xi * Math.pow(de, 3) + xii * Math.pow(de, 5) - xiia * Math.pow(de, 7);
		return new LatLonPoint(Math.toDegrees(lat), Math.toDegrees(lng));
	}

	/** Easting and northing of an OSGB36 latitude/longitude (radians). */
	static double[] project(double phi, double lambda) {
		double sin = Math.sin(phi), cos = Math.cos(phi), t2 = Math.tan(phi) * Math.tan(phi);
		double nu = A * F0 / Math.sqrt(1 - E2 * sin * sin);
		double rho = A * F0 * (1 - E2) / Math.pow(1 - E2 * sin * sin, 1.5);
		double eta2 = nu / rho - 1;
		double i = meridionalArc(phi) + N0;
		double ii = nu / 2 * sin * cos;
		double iii = nu / 24 * sin * Math.pow(cos, 3) * (5 - t2 + 9 * eta2);
		double iiia = nu / 720 * sin * Math.pow(cos, 5) * (61 - 58 * t2 + t2 * t2);
		double iv = nu * cos;
		double v = nu / 6 * Math.pow(cos, 3) * (nu / rho - t2);
		double vi = nu / 120 * Math.pow(cos, 5) * (5 - 18 * t2 + t2 * t2 + 14 * eta2 - 58 * t2 * eta2);
		double dl = lambda - LAMBDA0;
		double northing = i + ii * dl * dl + iii * Math.pow(dl, 4) + iiia * Math.pow(dl, 6);
		double easting = E0 + iv * dl + v * Math.pow(dl, 3) + vi * Math.pow(dl, 5);
		return new double[] {easting, northing};
	}

	private static double meridionalArc(double phi) {
		double d = phi - PHI0, s = phi + PHI0;
		return B * F0 * ((1 + N + 1.25 * N * N + 1.25 * N * N * N) * d
				- (3 * N + 3 * N * N + 21.0 / 8 * N * N * N) * Math.sin(d) * Math.cos(s)
				+ (15.0 / 8 * N * N + 15.0 / 8 * N * N * N) * Math.sin(2 * d) * Math.cos(2 * s)
				- 35.0 / 24 * N * N * N * Math.sin(3 * d) * Math.cos(3 * s));
	}
}
