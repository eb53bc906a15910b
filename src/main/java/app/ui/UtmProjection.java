/*
 * Converts a latitude and longitude in degrees into a UTM string of zone number, band letter,
 * easting and northing, truncated to whole numbers. toUtm checks the range, then computeTerms
 * fills the series terms and lonOffset fields for that point. Both the easting expression and
 * northing read those fields, so northing matches a point only after computeTerms has run for it.
 * Results live in mutable fields, so two calls on one instance at the same time would overwrite
 * each other's terms.
 */
package app.ui;

import mathutil.MathHelper;

public class UtmProjection {

    // scale factor on the central meridian
    public final double scaleFactor;
    // first eccentricity
    public final double eccentricity;
    // second eccentricity squared
    public final double secondEccentricitySq;
    // radius of curvature in the prime vertical
    public double primeVerticalRadius;
    // meridian arc coefficients
    public final double arcCoeffA;
    public final double arcCoeffB;
    public final double arcCoeffC;
    public final double arcCoeffD;
    public final double arcCoeffE;
    // longitude offset from the central meridian, in units of 10000 seconds
    public double lonOffset;
    // seconds to radians
    public final double secToRad;
    // series terms for northing (term1..term3) and easting (term4, term5)
    public double term1;
    public double term2;
    public double term3;
    public double term4;
    public double term5;

    public UtmProjection() {
        Math.pow(4.054423713375902E13, 0.5);
        scaleFactor = 0.9996;
        eccentricity = Math.sqrt(1.0 - Math.pow(0.996647189296812, 2.0));
        double eccentricitySq = eccentricity * eccentricity;
        secondEccentricitySq = eccentricitySq / (1.0 - eccentricitySq);
        this.primeVerticalRadius = 6.389236914E06;
        arcCoeffA = 6.367449146E06;
        arcCoeffB = 16038.42955;
        arcCoeffC = 16.83261333;
        arcCoeffD = 0.021984404;
        arcCoeffE = 0.000312705;
        lonOffset = -0.483084;
        secToRad = 4.84814e-06;
        term1 = 5.101225115E06;
        term2 = 3750.291596;
        term3 = 1.397608151;
        term4 = 214839.3105;
        term5 = -2.995382942;
    }

    // two-digit UTM zone number for a longitude
    public static String zoneNumber(double lon) {
        double seg = lon < 0 ? (lon + 180) / 6 + 1 : lon / 6 + 31;
        String zone = String.valueOf((int) seg);
        zone = zone.length() == 1 ? "0" + zone : zone;
        return zone;
    }

    public final String toUtm(double lat, double lon) {
        GeoJsonUtil.checkLatLonRange(lat, lon);
        computeTerms(lat, lon);
        String zone = zoneNumber(lon);
        String band = new BookmarkImporter().toBandLetter(lat);
        double t4 = this.term4;
        double offset = this.lonOffset;
        double t5 = this.term5;
        // The easting is 500000 + term4 * p + term5 * p^3, where p is lonOffset; for example, p =
        // 0 on the central meridian gives exactly 500000.
        return zone + band + " " + (int) (Math.pow(offset, 3.0) * t5 + t4 * offset + 500000.0) + " " + (int) northing(lat);
    }

    public final double northing(double lat) {
        double t1 = this.term1;
        double t2 = this.term2;
        double offset = this.lonOffset;
        // Builds the northing as a series in lonOffset from term1, term2 and term3, using
        // MathHelper.powMulAdd for the fourth-power part.
        double x = MathHelper.powMulAdd(offset, 4.0, term3, t2 * offset * offset + t1);
        // Southern latitudes get 10000000 added, so their northing stays positive.
        return lat < 0.0 ? x + 1E07 : x;
    }

    public final void computeTerms(double lat, double lon) {
        double latRad = 3.141592653589793 * lat / 180.0;
        double sin = Math.sin(latRad);
        double ecc = this.eccentricity;
        Math.pow(1.0 - Math.pow(sin * ecc, 2.0), 1.5);
        // The prime vertical radius is a / sqrt(1 - e^2 sin^2 lat), recomputed for each latitude.
        this.primeVerticalRadius = 6.378137E06 / Math.pow(1.0 - Math.pow(Math.sin(latRad) * ecc, 2.0), 0.5);
        // The zone's central meridian is zone * 6 - 183. For example, lon 139.7 is in zone 54 with
        // centre 141, so the offset is (139.7 - 141) * 3600 / 10000 = -0.468.
        lonOffset = (lon - ((lon < 0.0 ? (int) ((lon + 180.0) / 6.0) + 1 : (int) (lon / 6.0) + 31) * 6.0 - 183.0)) * 3600.0
                / 10000.0;
        // meridian arc length
        double arc1 = arcCoeffA * latRad - Math.sin(latRad * 2.0) * arcCoeffB;
        double arc2 = Math.sin(latRad * 4.0) * arcCoeffC + arc1 - Math.sin(latRad * 6.0) * arcCoeffD;
        // The arc is a series in sin(2, 4, 6 and 8 times the latitude), and scaling it by k0 gives
        // term1.
        double arc = Math.sin(8.0 * latRad) * arcCoeffE + arc2;
        double k0 = this.scaleFactor;
        term1 = arc * k0;
        double radius = this.primeVerticalRadius;
        double radiusSin = Math.sin(latRad) * radius;
        double radiusSinCos = Math.cos(latRad) * radiusSin;
        double secRad = this.secToRad;
        // Each term is paired with lonOffset to the power 2, 4, 1 or 3. The factors 1E08, 1E16,
        // 1E4 and 1E12 undo the 10000-second unit for those powers, and secToRad turns seconds
        // into radians.
        term2 = Math.pow(secRad, 2.0) * radiusSinCos * k0 * 1E08 / 2.0;
        double term3Radius = Math.pow(secRad, 4.0) * this.primeVerticalRadius;
        double term3Sin = Math.sin(latRad) * term3Radius;
        double term3Base = Math.pow(Math.cos(latRad), 3.0) * term3Sin / 24.0;
        double term3Tan = 5.0 - Math.pow(Math.tan(latRad), 2.0);
        double ep2 = this.secondEccentricitySq;
        double term3Sum = Math.pow(Math.cos(latRad), 2.0) * (9.0 * ep2) + term3Tan;
        double ep2Sq4 = Math.pow(ep2, 2.0) * 4.0;
        term3 = (Math.pow(Math.cos(latRad), 4.0) * ep2Sq4 + term3Sum) * term3Base * k0 * 1E16;
        double radius2 = this.primeVerticalRadius;
        // term4 is the first-order easting term, the radius times cos(lat), scaled by k0.
        term4 = Math.cos(latRad) * radius2 * secRad * k0 * 10000.0;
        double cosSecCubed = Math.pow(Math.cos(latRad) * secRad, 3.0);
        double term5Base = this.primeVerticalRadius / 6.0 * cosSecCubed;
        double term5Tan = 1.0 - Math.pow(Math.tan(latRad), 2.0);
        // term5 adds the cubic easting correction, using tan^2(lat) and the second eccentricity
        // squared.
        term5 = (Math.pow(Math.cos(latRad), 2.0) * ep2 + term5Tan) * term5Base * k0 * 1E12;
        Math.pow(lonOffset * secRad, 6.0);
        Math.sin(latRad);
        Math.pow(Math.cos(latRad), 5.0);
        Math.pow(Math.tan(latRad), 2.0);
        Math.pow(Math.tan(latRad), 4.0);
        Math.pow(Math.cos(latRad), 2.0);
        Math.pow(Math.sin(latRad), 2.0);
    }
}
