/*
 * Checks the helpers behind the map tools directly, without driving any screen: coordinate parsers
 * and formatters in several grid systems, the Japan plane rectangular projection, the bundled
 * place-name file, the choice among reverse-geocoded addresses, the binary track record file and
 * the sunrise/sunset calculation. Each test compares a helper's output with known values or with
 * the input it started from, so a failure points at a helper rather than at the UI. Robolectric
 * supplies the application context that the asset search, the record file and the sun calculation
 * need.
 */
package com.selrovio.chizroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Address;

import app.ui.AltitudeHelper;
import app.ui.DateTimeFields;
import app.ui.GeoHash;
import app.ui.GeoHashArea;
import app.ui.GeoJsonUtil;
import app.ui.GeoUtil;
import app.ui.LocationSearcher;
import app.ui.SunTimes;
import app.ui.TrackStore;
import app.ui.YamareLink;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under the map tools: coordinate formats, place data, track records, sun times. */
@RunWith(RobolectricTestRunner.class)
public class MapToolsRulesTest {
    /**
     * The Robolectric application, passed wherever a helper reads assets or app storage.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** Each format the place search reads turns back into the point its formatter wrote. */
    @Test
    public void coordinateFormatsRoundTrip() {
        // DDDMMSS.ss: 138°43'38.64"
        assertEquals(138.7274, GeoUtil.parseDms("1384338.64"), 1e-6);
        // Three points in different zones and on both sides of the equator; for each, the UTM,
        // MGRS and geohash output is read back by its own parser and must land close to where it
        // started.
        for (double[] p : new double[][]{{35.3606, 138.7274}, {-33.8688, 151.2093}, {43.0687, 141.3508}}) {
            String utm = GeoJsonUtil.toUtmString(p[0], p[1]);
            // "54S 293517 3915404" as the search normalises it; a southern zone letter counts
            // the northing from the false origin
            double[] back = GeoJsonUtil.utmToLatLon(LocationSearcher.normalizeMgrs(utm));
            // A tolerance of 1e-4 degrees is about 11 m of latitude, loose enough for eastings and
            // northings written in whole metres.
            assertEquals(utm, p[0], back[0], 1e-4);
            assertEquals(utm, p[1], back[1], 1e-4);
            // Unlike the UTM string, the MGRS string goes straight into its parser without the
            // search's normalising step.
            String mgrs = GeoJsonUtil.toMgrsString(p[0], p[1], false);
            back = GeoJsonUtil.mgrsToLatLon(mgrs);
            // 10 m squares
            assertEquals(mgrs, p[0], back[0], 2e-4);
            assertEquals(mgrs, p[1], back[1], 2e-4);
            // A geohash names a cell, not a point, so the only check is that the original point
            // lies inside the decoded cell's bounds.
            GeoHashArea gh = GeoHash.decode(GeoHash.encode(p[0], p[1]));
            assertTrue(gh.minLat <= p[0] && p[0] <= gh.maxLat && gh.minLon <= p[1] && p[1] <= gh.maxLon);
        }
        // GEOREF: the middle of the hundredth-minute cell
        double[] georef = new AltitudeHelper(10).parseGridCode("xjdf 4364 2163");
        // The code parsed here is lower case, so a match shows parseGridCode does not depend on
        // letter case.
        assertEquals(35.3606, georef[0], 1e-4);
        assertEquals(138.7274, georef[1], 1e-4);
        // Cutting the code to its first nine characters leaves the letters and a single digit
        // group, which parseGridCode rejects with null rather than a point.
        assertNull(new AltitudeHelper(10).parseGridCode("XIDF 4364 2163".substring(0, 9)));
        // full-width digits; a doubled space or a zone without its letter is no UTM
        assertEquals("54 S 293517 3915404", LocationSearcher.normalizeMgrs("５４s 293517 3915404"));
        assertNull(LocationSearcher.normalizeMgrs("54S  293517 3915404"));
        assertNull(LocationSearcher.normalizeMgrs("54 293517 3915404"));
    }

    /** Japan plane rectangular coordinates: zero at the zone's origin, and back again. */
    @Test
    public void japanPlaneRectangularCoordinates() {
        // The Mt Fuji point falls in zone 8, and the origin check below uses that zone.
        int zone = TrackStore.nearestZoneId(35.3606, 138.7274);
        assertEquals(8, zone);
        // 36 N, 138.5 E converts to 0,0 within a centimetre, so that point is zone 8's origin as
        // this code sets it.
        double[] origin = TrackStore.latLonToUtm(36, 138.5, zone);
        assertEquals(0, origin[0], 0.01);
        assertEquals(0, origin[1], 0.01);
        // A round trip at the same point must come back to within 1e-6 degrees, about a tenth of a
        // metre.
        double[] xy = TrackStore.latLonToUtm(35.3606, 138.7274, zone);
        double[] back = TrackStore.utmToLatLon(xy[0], xy[1], zone);
        assertEquals(35.3606, back[0], 1e-6);
        assertEquals(138.7274, back[1], 1e-6);
    }

    /** loc.tsv names match by part, with "ケ" read as "ヶ"; coordinates are micro-degrees. */
    @Test
    public void placeNamesFromTheAsset() throws Exception {
        // The query uses the small ke written as ケ; two entries match, and the first hit's
        // micro-degree values come back as degrees.
        List<YamareLink> hits = LocationSearcher.searchDataFile(app, "ケ岳");
        assertEquals(2, hits.size());
        assertEquals(36.341944, hits.get(0).lat, 1e-5);
        assertEquals(137.6475, hits.get(0).lon, 1e-5);
        // A name with no match gives an empty list, not null.
        assertTrue(LocationSearcher.searchDataFile(app, "nowhere").isEmpty());
    }

    /**
     * Reverse geocoding keeps the longest JP address inside Japan, without the country line or
     * the leading postal code.
     */
    @Test
    public void longestJapaneseAddressWins() {
        Address foreign = new Address(Locale.US);
        foreign.setCountryCode("US");
        foreign.setAddressLine(0, "A very long street address somewhere abroad");
        Address jp = new Address(Locale.JAPAN);
        jp.setCountryCode("JP");
        jp.setAddressLine(0, "〒418-0011 静岡県富士宮市粟倉");
        jp.setAddressLine(1, "日本");
        Address shortJp = new Address(Locale.JAPAN);
        shortJp.setCountryCode("JP");
        shortJp.setAddressLine(0, "静岡県");
        List<Address> all = Arrays.asList(foreign, shortJp, jp);
        // With the JP-only flag the longer JP entry beats the short one, and the result is its
        // first line without the postal prefix; the foreign line is not considered even though it
        // is longer.
        assertEquals("静岡県富士宮市粟倉", LocationSearcher.pickLongestAddress(all, true));
        // Without the flag, the foreign entry's line, the longest of all, comes back unchanged.
        assertEquals(foreign.getAddressLine(0), LocationSearcher.pickLongestAddress(all, false));
    }

    /**
     * N.dat: 36-byte records, a break record (height -30000) opening each track; signed values
     * and the flag byte come back as written, and reading stops at the next track.
     */
    @Test
    public void trackRecordsRoundTrip() {
        // Record file 7 is deleted first so the length check counts only the records written here.
        File dat = TrackStore.getRecordFile(app, 7);
        dat.delete();
        // Two tracks are written: a break, two points with signed coordinates and heights, then
        // another break and one point.
        TrackStore.appendRecord(dat, 0, 0, -30000, 0);
        TrackStore.appendRecord(dat, 35.3606F, 138.7274F, 3776, 1700000000000L);
        TrackStore.appendRecord(dat, -33.8688F, -70.5F, -12, 1700000060000L);
        TrackStore.appendRecord(dat, 0, 0, -30000, 0);
        TrackStore.appendRecord(dat, 1, 2, 3, 4);
        // Five records of 36 bytes each make 180 bytes, so any change to the record size fails
        // here.
        assertEquals(5 * 36, dat.length());
        // Reading from record 0 gives the two points of the first track and stops at the second
        // break.
        ArrayList<DateTimeFields> points = TrackStore.readPointRecords(app, 0, 7);
        assertEquals(2, points.size());
        // The expected micro-degree values are computed in float, as appendRecord takes floats, so
        // they must match exactly rather than only to the decimals shown.
        assertEquals((int) (35.3606F * 1E06F), points.get(0).latE6);
        assertEquals((int) (138.7274F * 1E06F), points.get(0).lonE6);
        assertEquals(3776, points.get(0).altitude);
        assertEquals(1700000000000L, points.get(0).timeMillis);
        assertEquals((int) (-70.5F * 1E06F), points.get(1).lonE6);
        assertEquals(-12, points.get(1).altitude);
        // Starting at record 3, the second break, only the single point after it is read.
        assertEquals(1, TrackStore.readPointRecords(app, 3, 7).size());
    }

    /**
     * Sunrise (the upward crossing, max fields) and sunset (the downward one, min fields) in JST
     * at Tokyo on the June solstice: 4:25 and 19:00.
     */
    @Test
    public void sunTimesAtTokyo() {
        // A calendar in the Tokyo zone, set to noon of the day named in the test's comment.
        Calendar june = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
        june.set(2024, Calendar.JUNE, 21, 12, 0, 0);
        SunTimes sun = new SunTimes();
        sun.computeSunTimes(app, june, 35.6812, 139.7671, 0);
        // The result comes back as separate hour and minute fields; hours times 60 plus minutes
        // gives minutes after midnight, so 4:25 is 265 and 19:00 is 1140.
        int rise = sun.maxY * 60 + sun.maxX;
        int set = sun.minY * 60 + sun.minX;
        // Both times must be within two minutes of the expected values.
        assertEquals(4 * 60 + 25, rise, 2);
        assertEquals(19 * 60, set, 2);
    }
}
