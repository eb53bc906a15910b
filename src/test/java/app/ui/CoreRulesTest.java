/*
 * Round-trips waypoints through the space-separated line and the tab-separated list, checks
 * SortComparator's codes on bookmarks, tracks and positions, and pins the exact text for DMS,
 * distance, hex and base 62, so any format change breaks a test.
 */
package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The shared rules that bookmarks, groups and tracks rest on: sort order by code, the waypoint line
 * and TSV formats, DMS/distance formatting, hex and base 62.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    /**
     * A waypoint at 0, 0 with only a name, for the name sort.
     */
    private static Waypoint named(String name) {
        return new Waypoint(name, 0, 0);
    }

    /**
     * A null millis leaves startTime null, the case the track sorts must put at one end.
     */
    private static TimeRecord started(Long millis) {
        TimeRecord t = new TimeRecord();
        t.startTime = millis == null ? null : new Date(millis);
        return t;
    }

    @Test
    public void sortOrderByCode() {
        // 10: bookmarks by name, case-sensitive, so capitals come before small letters
        List bookmarks = new ArrayList(Arrays.asList(named("alpha"), named("Bravo"), named("Alpha")));
        // Plain String order: 'A' (65) before 'B' (66) before 'a' (97), giving "Alpha", "Bravo",
        // "alpha".
        bookmarks.sort(new SortComparator(10));
        assertEquals("Alpha", ((Waypoint) bookmarks.get(0)).name);
        assertEquals("Bravo", ((Waypoint) bookmarks.get(1)).name);
        assertEquals("alpha", ((Waypoint) bookmarks.get(2)).name);
        // 21: tracks newest first, a track with no start time last; 22 is the reverse
        TimeRecord old = started(1000L), none = started(null), recent = started(3000L);
        List tracks = new ArrayList(Arrays.asList(old, none, recent));
        // recent (3000) comes before old (1000), and none after both.
        tracks.sort(new SortComparator(21));
        assertEquals(Arrays.asList(recent, old, none), tracks);
        tracks.sort(new SortComparator(22));
        assertEquals(Arrays.asList(none, old, recent), tracks);
        // 19: list positions highest first, so deleting them in turn keeps the rest valid
        List positions = new ArrayList(Arrays.asList(2, 7, 4));
        // With 7, 4, 2, removing index 7 first leaves indices 4 and 2 still naming the same items.
        positions.sort(new SortComparator(19));
        assertEquals(Arrays.asList(7, 4, 2), positions);
        // a code no case handles keeps the order
        assertEquals(0, new SortComparator(0).compare(named("b"), named("a")));
    }

    @Test
    public void waypointLineRoundTrip() {
        // without a time only the position is written, and read back with no time
        Waypoint bare = new Waypoint("home", 139.25, 35.5);
        // toLine writes latitude before longitude, though the constructor takes longitude first,
        // and leaves the name out.
        assertEquals("35.5 139.25", bare.toLine());
        // parseBookmark gets the name separately because the line holds none.
        Waypoint readBare = BookmarkStorage.parseBookmark("home", bare.toLine());
        assertEquals(35.5, readBare.lat, 0);
        assertEquals(139.25, readBare.lon, 0);
        assertNull(readBare.time);

        Waypoint wp = new Waypoint("office", 139.25, 35.5);
        wp.time = new Date(1000);
        wp.comment = "a b\nc";
        wp.category = 2;
        wp.subType = 3;
        wp.iconId = 5;
        wp.mode = 1;
        wp.note = "n";
        wp.groupId = 4;
        wp.groupOrder = 6;
        wp.pointType = 7;
        wp.serial = 8;
        // spaces become \x20 and newlines \n, so each field stays one token; a null photo is an empty field
        String line = wp.toLine();
        // Field order: latitude, longitude, L with the epoch millis, comment, category, subType,
        // iconId, mode, photo (empty, hence the two spaces), note, groupId, groupOrder, pointType,
        // serial.
        assertEquals("35.5 139.25 L1000 a\\x20b\\nc 2 3 5 1  n 4 6 7 8", line);
        Waypoint read = BookmarkStorage.parseBookmark("office", line);
        assertEquals("office", read.name);
        assertEquals(1000L, read.time.getTime());
        assertEquals("a b\nc", read.comment);
        // The empty photo field reads back as "", not null.
        assertEquals("", read.photo);
        assertEquals("n", read.note);
        assertEquals(2, read.category);
        assertEquals(3, read.subType);
        assertEquals(5, read.iconId);
        assertEquals(1, read.mode);
        assertEquals(4, read.groupId);
        assertEquals(6, read.groupOrder);
        assertEquals(7, read.pointType);
        assertEquals(8L, read.serial);
        // an unreadable time stops reading there: the later fields keep their defaults
        Waypoint badTime = BookmarkStorage.parseBookmark("x", "35.5 139.25 Lx text 2");
        assertNull(badTime.time);
        assertNull(badTime.comment);
        assertEquals(0, badTime.category);
    }

    @Test
    public void waypointTsvRoundTrip() {
        Waypoint wp = new Waypoint("Tokyo", 139.25, 35.5);
        wp.time = new Date(1000);
        wp.rank = 3;
        wp.comment = "x\ty\nz";
        wp.category = 2;
        wp.subType = 3;
        wp.colorIndex = 9;
        wp.iconId = 5;
        wp.mode = 1;
        wp.note = "n";
        wp.groupId = 4;
        wp.groupOrder = 6;
        wp.pointType = 7;
        wp.serial = 8;
        // tabs inside text are dropped and newlines written as \n, so one point is one line
        String tsv = wp.toTsv();
        // Tab order: name, latitude, longitude, time, rank, comment, category, subType,
        // colorIndex, iconId, mode, empty photo, note, groupId, groupOrder, pointType, serial,
        // then a newline.
        assertEquals("Tokyo\t35.5\t139.25\tL1000\t3\txy\\nz\t2\t3\t9\t5\t1\t\tn\t4\t6\t7\t8\n", tsv);
        // the list reader drops lines with bad coordinates and keeps the rest
        List list = BookmarkStorage.parsePosList(tsv + "bad\tnorth\t139\n");
        assertEquals(1, list.size());
        Waypoint read = (Waypoint) list.get(0);
        assertEquals("Tokyo", read.name);
        assertEquals(35.5, read.lat, 0);
        assertEquals(139.25, read.lon, 0);
        assertEquals(1000L, read.time.getTime());
        assertEquals(3, read.rank);
        // The written \n turns back into a real newline, while the dropped tab stays gone.
        assertEquals("xy\nz", read.comment);
        assertEquals(9, read.colorIndex);
        assertEquals(5, read.iconId);
        assertEquals("n", read.note);
        assertEquals(4, read.groupId);
        assertEquals(6, read.groupOrder);
        assertEquals(7, read.pointType);
        assertEquals(8L, read.serial);
        // a point with no time is given one when written
        Waypoint untimed = new Waypoint("now", 1, 2);
        untimed.toTsv();
        // toTsv sets the time as a side effect, so writing a point changes the point itself.
        assertNotNull(untimed.time);
    }

    @Test
    public void dmsFormatting() {
        // 35.5125° is 35° plus 0.5125 × 60 = 30.75', i.e. 30' and 0.75 × 60 = 45.00"; a negative
        // value gets the sign in front.
        assertEquals("35\u00b030'45.00", GeoUtil.formatDms(35.5125));
        assertEquals("-35\u00b030'45.00", GeoUtil.formatDms(-35.5125));
        // just under a whole degree the rounded seconds carry into the minutes and on into the degree
        assertEquals("36\u00b000'00.00", GeoUtil.formatDms(35.9999999));
        // the share format 9 puts latitude first
        assertEquals("35\u00b030'45.00,139\u00b044'43.44", GeoUtil.formatLocation(139.7454, 35.5125, 9));
        // "353045" is packed ddmmss: 35 + 30/60 + 45/3600 = 35.5125; "1353045.5" shows three
        // degree digits and fractional seconds.
        assertEquals(35.5125, GeoUtil.parseDms("353045"), 1e-9);
        assertEquals(135 + 30 / 60d + 45.5 / 3600, GeoUtil.parseDms("1353045.5"), 1e-9);
    }

    @Test
    public void distanceFormatting() {
        // At exactly 1000 the metre form is still used, while 1500 is shown in kilometres.
        assertEquals("1000m", GeoUtil.formatDistance(1000));
        assertEquals("1.5km", GeoUtil.formatDistance(1500));
        // rounded to one decimal
        assertEquals("1.3km", GeoUtil.formatDistance(1260));
        assertEquals("1.2km", GeoUtil.formatDistance(1240));
        // microdegrees in, metres out: one degree of longitude on the equator
        assertEquals(111319, GeoUtil.distanceMeters(0, 0, 1000000, 0));
    }

    @Test
    public void hexHelpers() {
        byte[] bytes = {0, 15, -1, 127, -128};
        // Two upper-case digits per byte, with bytes taken as unsigned: -1 is FF and -128 is 80;
        // hexToBytes accepts either case.
        assertEquals("000FFF7F80", AppUtil.toHex(bytes));
        assertArrayEquals(bytes, AppUtil.hexToBytes("000fFF7f80"));
    }

    @Test
    public void base62Helpers() {
        // Digit values: 0-9 stand for themselves, A-Z for 10-35 and a-z for 36-61, so 61 is "z"
        // and 62 rolls over to "10".
        assertEquals("0", AppUtil.toBase62(0));
        assertEquals("z", AppUtil.toBase62(61));
        assertEquals("10", AppUtil.toBase62(62));
        assertEquals("A", AppUtil.toBase62(10));
        // digits, then capitals, then small letters
        assertEquals(35 * 62 + 61, AppUtil.parseBase62("Zz"));
        long stamp = 1700000000000L;
        // A millisecond timestamp needs the long range, and it must come back unchanged.
        assertEquals(stamp, AppUtil.parseBase62(AppUtil.toBase62(stamp)));
    }
}
