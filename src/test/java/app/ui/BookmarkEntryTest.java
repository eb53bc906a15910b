/*
 * Creates two records, saves them as the stored list, loads them back and checks that the strings
 * match exactly; then parses one field by field and finds both by position and by timestamp. A
 * second test parses a legacy space-separated line.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The map marker list's record format (prefs BKP, key XY): what createRecord writes reads back the same. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkEntryTest {

    @Test
    public void recordRoundTripsThroughTheStoredList() {
        Context ctx = RuntimeEnvironment.getApplication();
        // Callers pass the longitude first (markGroup, GDriveImporter); the comma in the memo
        // must not split the comma-joined list.
        String rec = BookmarkEntry.createRecord(ctx, 139.7671248, 35.6812362, "Tokyo Station",
                "north gate, exit 3", 2, 1700000000000L, 1, 7, (short) 3, true, (short) 5, false, 0, 4, 1, 12);
        String other = BookmarkEntry.createRecord(ctx, 141.3508, 43.0686, "Sapporo", "", 0, 1700000001000L,
                0, 0, (short) 0, false, (short) -1, true, 0, -1, 0, 3);
        // Saving two records together exercises both joining and splitting the list.
        BookmarkEntry.saveRawList(ctx, Arrays.asList(rec, other));

        ArrayList<String> loaded = BookmarkEntry.loadRecords(ctx);
        // The loaded strings must equal the created ones exactly and in order.
        assertEquals(Arrays.asList(rec, other), loaded);

        BookmarkEntry e = new BookmarkEntry();
        e.parseLine(loaded.get(0));
        assertEquals("Tokyo Station", e.name);
        assertEquals("north gate, exit 3", e.memo);
        assertEquals(1700000000000L, e.timestamp);
        assertEquals(2, e.type);
        assertEquals(1, e.groupIdByte);
        assertTrue(e.checked);
        assertEquals(12, e.groupId);
        // Writing the parsed entry must rebuild the very same string, so parseLine and toRawString
        // are inverses for this record.
        assertEquals(rec, e.toRawString());
        // indexOfPosition takes latitude before longitude, the reverse of createRecord, and finds
        // Sapporo at index 1.
        assertEquals(1, BookmarkEntry.indexOfPosition(loaded, 43.0686, 141.3508));
        assertEquals(1, BookmarkEntry.indexOfTimestamp(loaded, 1700000001000L));
    }

    @Test
    public void shortRecordTakesItsPositionFromTheMicrodegreeSlots() {
        BookmarkEntry e = new BookmarkEntry();
        // A legacy line of space-separated fields: the two leading microdegree numbers are divided
        // by one million, the name carries %20 for a space, and the double space is an empty
        // field.
        e.parseLine("35681236 139767124 Old%20mark  0 1600000000000");
        assertEquals("Old mark", e.name);
        // The first slot lands in lon and the second in lat: 35681236 becomes lon 35.681236.
        assertEquals(35.681236, e.lon, 1e-9);
        assertEquals(139.767124, e.lat, 1e-9);
        // A line this short gives groupId -10.
        assertEquals(-10, e.groupId);
    }
}
