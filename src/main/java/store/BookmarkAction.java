/*
 * Builds a map from each stored track entry's category to its record once, in the constructor, and
 * answers get from that map without reading storage again.
 */
package store;

import android.content.Context;

import app.ui.TrackRecord;
import app.ui.TrackStore;

import java.util.HashMap;

/**
 * The saved track attributes (TrackStore.loadEntries), looked up by track id (TrackRecord.category,
 * attribute 6).
 * An id that no entry holds gives an empty record with the defaults.
 */
public class BookmarkAction {
    public final HashMap<String, TrackRecord> records = new HashMap<>();

    public BookmarkAction(Context context) {
        for (String[] fields : TrackStore.loadEntries(context).values()) {
            TrackRecord record = TrackRecord.fromStrings(fields);
            // Entries that share a category overwrite each other, so the one reached last in
            // loadEntries' iteration is kept.
            records.put(record.category, record);
        }
    }

    public TrackRecord get(String trackId) {
        TrackRecord record = records.get(trackId);
        // Each miss returns a new record that is not put into records, so changes made to it are
        // not kept.
        return record != null ? record : new TrackRecord();
    }
}
