/*
 * Finds the day's sunrise and sunset minute for a place by scanning solar altitude minute by
 * minute, and also serves as an integer rectangle that can be tested for overlap. The static
 * helpers form one chain: toYearFraction gives time as years from an epoch near 2000, which feeds
 * sunLongitude, sunRightAscension, sunDeclination and sunDistance, and with localSiderealTime
 * these give solarAltitude. computeSunTimes stores the result in the four int fields and caches it
 * in a text file per location for an hour. The array constructor instead fills the same fields
 * with a padded bounding box.
 */
package app.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.selrovio.chizroid.MainAct;

import java.io.File;
import java.util.Calendar;

import util.MathOps;

/**
 * Sunset and sunrise times for a location, cached per location;
 * the array constructor builds a bounding box instead.
 */
public final class SunTimes {

    /**
     * After computeSunTimes, maxY:maxX is the hour and minute of the upward crossing and minY:minX
     * that of the downward one; after the array constructor these four are box edges.
     */
    public int maxY;
    public int maxX;
    public int minY;
    public int minX;

    public SunTimes() {}

    /**
     * The name joins lat and lon as Java prints doubles, e.g. 35.0 and 139.5 give SOL-35.0-139.5,
     * so slightly different coordinates get separate files.
     */
    public static File cacheFile(Context context, double lat, double lon) {
        String fName = "SOL" + "-" + lat + "-" + lon;
        File file = new File(context.getCacheDir() , fName);
        return file;
    }

    /**
     * Counts days from a point near 2000 and divides by 365.25. January and February count as
     * months 13 and 14 of the previous year so the leap day ends the counted year, the floor terms
     * add the Gregorian leap corrections, and the zone offset turns local time into UT. For
     * 2000-01-01 00:00 with zone 0 the day count is about -0.499, so zero falls near noon that
     * day.
     */
    public static double toYearFraction(double year, double month, double date,
                                        double hour, double minute, double timeZone) {

        year -= 2000;
        double d2 = 0.0;
        if (month <= 2) {
            year -= 1.0;
            month += 12.0;
        }
        d2 = 30.0 * month + 365.0 * year + date - 33.5 - (timeZone / 24.0);
        d2 = Math.floor((month + 1.0) * 3.0 / 5.0) + d2;
        d2 = Math.floor(year / 4.0) + d2 - Math.floor(year / 100.0);
        d2 = (year + 65.0) / 86400.0 + ((minute + 0.0) / 60.0 + hour) / 24.0 + (Math.floor(year / 400.0) + d2);
        return d2 / 365.25;
    }

    public static double localSiderealTime(double year_frac, double hour, double minute, double lon, double timeZone) {
        // In degrees: a base angle at the epoch, advanced by the year fraction, plus clock time at
        // 15 degrees per hour and the longitude, minus the zone at 15 degrees per hour.
        double d7 = 100.4606 + 360.007700536 * year_frac + 3.879E-8 * year_frac * year_frac;
        double computed = d7 + 360.0 * (hour + (minute + 0.0) / 60.0) / 24.0 + lon - timeZone * 15.0;
        // Wraps into 0 to 360; a large value loops once per full turn.
        while ( computed >= 360.0 ) {
            computed -= 360.0;
        }
        while ( computed < 0.0 ) {
            computed += 360.0;
        }
        return computed;
    }

    public static double sinDeg(double deg) {
        return Math.sin(Math.PI*deg / 180);
    }

    public static double solarAltitude(double lat, double localSiderealTime, double sunRightAscension, double sunDeclination) {
        // sin h = sin lat sin dec + cos dec cos lat cos H, with H taken from MathOps.scaledDiff of
        // sidereal time and right ascension; asin gives the altitude in degrees from -90 to 90.
        double computed = sinDeg(lat)*sinDeg(sunDeclination);
        computed += Math.cos(sunDeclination*Math.PI/180)*Math.cos(Math.PI*lat/180)* Math.cos(MathOps.scaledDiff(localSiderealTime, sunRightAscension, Math.PI, 180.0));
        computed = Math.asin(computed)*180/Math.PI;
        return computed;
    }

    public static double sunRightAscension(double year_frac) {
        double lon = sunLongitude(year_frac);
        // atan only yields -90 to 90 degrees, so the quadrant is restored from the ecliptic
        // longitude: longitudes in [0, 180) map into [0, 180), the rest into [180, 360). The
        // obliquity is 23.439291 degrees, drifting slowly with the year fraction.
        double computed = Math.atan(Math.cos( (23.439291 - 0.000130042 * year_frac) *Math.PI/180)*Math.tan(lon* Math.PI /180))*180/Math.PI;
        if (lon >= 0.0 && lon < 180.0) {
            while ( computed < 0.0 ) {
                computed += 180.0;
            }
            while ( computed >= 180.0 ) {
                computed -= 180.0;
            }
            return computed;
        } else {
            while ( computed < 180.0 ) {
                computed += 180.0;
            }
            while ( computed >= 360.0 ) {
                computed -= 180.0;
            }
            return computed;
        }
    }

    public static double sunDeclination(double year_frac) {
        // sin dec = sin(longitude) times sin(obliquity), using the same obliquity as
        // sunRightAscension.
        return 180.0*Math.asin(sinDeg(sunLongitude(year_frac))*sinDeg(23.439291 - 0.000130042 * year_frac))/Math.PI;
    }

    public static double sunDistance(double year_frac) {
        // The terms add up a base-10 logarithm, which the final pow turns into the distance used
        // in computeSunTimes; sinDeg(90.0) is 1, so the second line adds a constant 0.00003.
        double computed = MathOps.addPeriodicTerm(719.98*year_frac, 265.1, 0.000091, sinDeg(267.54+359.991*year_frac)*(0.007256-0.0000002*year_frac));
        computed = MathOps.addPeriodicTerm(4452.67*year_frac, 27.8, 0.000013, sinDeg(90.0) * 0.00003 + computed);
        computed = MathOps.addPeriodicTerm(450.4*year_frac, 254.0, 0.000007, computed);
        computed = MathOps.addPeriodicTerm(329.6*year_frac, 156.0, 0.000007, computed);
        return Math.pow(10.0, computed);
    }

    public static double sunLongitude(double year_frac) {
        // rate, phase, amplitude; applied in order on top of the first term
        double[] computed_parms = new double[] {
                719.981, 355.05, 0.02,
                19.341, 234.95, 0.0048,
                329.64, 247.1, 0.002,
                4452.67, 297.8, 0.0018,
                0.2, 251.3, 0.0018,
                450.37, 343.2, 0.0015,
                225.18, 81.4, 0.0013,
                659.29, 132.5, 0.0008,
                90.38, 153.3, 0.0007,
                30.35, 206.8, 0.0007,
                337.18, 29.8, 0.0006,
                1.5, 207.4, 0.0005,
                22.81, 291.2, 0.0005,
                315.56, 234.9, 0.0004,
                299.3, 157.3, 0.0004,
                720.02, 21.1, 0.0004,
                1079.97, 352.5, 0.0003,
                44.43, 329.7, 0.0003
        };
        // Starts from the mean longitude plus the main correction, then adds one term per table
        // row. 54 entries make 18 rows, so i + 2 stays in range while the length remains a
        // multiple of 3.
        double computed = MathOps.addPeriodicTerm(359.991*year_frac, 357.538, 1.9146-0.00005*year_frac, 360.00769*year_frac + 280.4603);
        int i = 0;
        while ( i < computed_parms.length )
        {
            computed = MathOps.addPeriodicTerm(computed_parms[i] * year_frac, computed_parms[i + 1], computed_parms[i + 2], computed);
            i += 3;
        }
        while ( computed >= 360.0 ) {
            computed -= 360.0;
        }
        while ( computed < 0.0 ) {
            computed += 360.0;
        }
        return computed;
    }

    public void computeSunTimes(Context context, Calendar cal, double lat0, double lon0, double alt0) {

        int year  = cal.get(Calendar.YEAR);
        // Calendar months start at 0, hence the + 1.
        int month = cal.get(Calendar.MONTH) + 1;
        int day   = cal.get(Calendar.DAY_OF_MONTH);

        if (MainAct.debugMode) Log.d("**chiz SolarUtil", "calc:" + year + "/" + month + "/" + day + " " + lat0 + "," + lon0 + "," + alt0);

        File cacheFile = cacheFile(context, lat0, lon0);
        // A cache file younger than 3600000 ms is reused. If its text does not split into four
        // integers, the exception is swallowed and the times are computed afresh.
        if (cacheFile.exists() && cacheFile.lastModified() > System.currentTimeMillis() - 3600000L) {
            String line = BookmarkStorage.readFileString(cacheFile);
            if (MainAct.debugMode) Log.d("**chiz SolarUtil", "SolCache loaded:" + cacheFile.getAbsolutePath() + "," + line);
            try {
                String[] ar = TextUtils.split(line, " "); // size 4
                minY = Integer.parseInt(ar[0]);
                minX = Integer.parseInt(ar[1]);
                maxY = Integer.parseInt(ar[2]);
                maxX = Integer.parseInt(ar[3]);
                return;
            } catch (Exception ex) {
                // ignore
            }
        }

        // Times use a fixed zone 9 hours ahead of UT, so the stored hours and minutes are clock
        // time in that zone.
        double time_zone = 9;

        // last minute of the previous day
        double year_frac = toYearFraction(year,month,day-1,23,59,time_zone);
        // The altitude at 23:59 of the previous day seeds prevAlit so a crossing at 00:00 is
        // caught; day 1 gives date 0, which the linear day count puts on the day before.
        double localSidereal = localSiderealTime(year_frac, 23,59,lon0,time_zone);
        double distAu = sunDistance(year_frac);
        double sunRightAsc = sunRightAscension(year_frac),  sunDec = sunDeclination(year_frac);
        double altitude = solarAltitude(lat0, localSidereal, sunRightAsc, sunDec);

        int y0 = -1;
        int x0 = -1;

        // Steps through every minute of the day, comparing each altitude with the one a minute
        // earlier.
        for (int y = 0; y < 24; y++) {
            for (int x = 0; x < 60; x++) {
                y0 = y;
                x0 = x;
                year_frac = toYearFraction(year, month, day, y0, x0, time_zone);
                localSidereal = localSiderealTime(year_frac, y0, x0, lon0, time_zone);
                distAu = sunDistance(year_frac);
                sunRightAsc = sunRightAscension(year_frac);
                sunDec = sunDeclination(year_frac);

                double prevAlit = altitude;
                altitude = solarAltitude(lat0, localSidereal, sunRightAsc, sunDec);
                // Horizon threshold in degrees: with distAu about 1 and alt0 0 it is 0.0024 -
                // 0.2670 - 0.5856, about -0.850; a higher alt0 lowers it by 0.0353 times its
                // square root.
                double threshold = 0.002442818 / distAu - Math.sqrt(alt0) * 0.035333333 - 0.266994444 / distAu - 0.585555555;

                // Altitude rising through the threshold marks the rise minute.
                if (threshold > prevAlit && threshold < altitude) {
                    maxY = y0;
                    maxX = x0;
                }

                // Falling through it marks the set minute, writes all four values as
                // space-separated text and ends the scan, so a rise later in the day is not looked
                // for.
                if (threshold < prevAlit && threshold > altitude) {
                    minY = y0;
                    minX = x0;

                    // save
                    cacheFile = cacheFile(context, lat0, lon0);
                    String line = Integer.toString(minY) + " " + Integer.toString(minX) + " " + Integer.toString(maxY) + " " + Integer.toString(maxX);
                    BookmarkStorage.writeStringToFile(cacheFile, line, false, false);
                    if (MainAct.debugMode) Log.d("**chiz SolarUtil", "saved." + cacheFile.getAbsolutePath() + "," + line);

                    return;
                }
            }
        }

        // With no downward crossing today nothing is cached, and fields not set in the loop keep
        // their earlier values.
        return;
    }

    /**
     * Builds a bounding box: x values come from minx and y values from miny, the first entry seeds
     * all four extremes, and each edge is pushed out by margin_min. miny must be at least as long
     * as minx; with empty arrays every edge is 0 plus or minus the margin.
     */
    public SunTimes(int margin_min, int[] minx, int[] miny) {

        int minX = 0, maxX = 0, minY = 0, maxY = 0;
        for (int i = 0; i < minx.length; i++) {
            if (i == 0 || minx[i] < minX) {
                minX = minx[i];
            }
            if (i == 0 || minx[i] > maxX) {
                maxX = minx[i];
            }
            if (i == 0 || miny[i] < minY) {
                minY = miny[i];
            }
            if (i == 0 || miny[i] > maxY) {
                maxY = miny[i];
            }
        }

        this.minX = minX - margin_min;
        this.maxX = maxX + margin_min;
        this.minY = minY - margin_min;
        this.maxY = maxY + margin_min;
    }

    /**
     * Both axes must meet, edges inclusive. Per axis the three tests cover this min inside the
     * other range, this max inside it, or this range covering it, which together are every way two
     * closed intervals meet. E.g. this X 10 to 20 meets 15 to 30 through maxX and misses 0 to 5.
     */
    public boolean overlaps(int minx, int miny, int maxx, int maxy) {

        boolean X = false, Y = false;
        if (this.minX >= minx && this.minX <= maxx || this.maxX >= minx && this.maxX <= maxx ||
                this.minX <= minx && this.maxX >= maxx) {
            X = true;
        }
        if (this.minY >= miny && this.minY <= maxy || this.maxY >= miny && this.maxY <= maxy ||
                this.minY <= miny && this.maxY >= maxy) {
            Y = true;
        }
        return (X && Y);
    }

    /** The name the map layers call overlaps by. */
    public boolean intersects(int minx, int miny, int maxx, int maxy) {
        return overlaps(minx, miny, maxx, maxy);
    }
}
