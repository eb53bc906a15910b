/*
 * Looks up and fills in altitude values for bookmark records. getCachedAltitude reads an altitude
 * from the disk cache, using a key built from float-rounded coordinates. fillAltitudes parses raw
 * bookmark strings and queries the altitudes of all entries in one batch. It labels each entry
 * with its height or an error text, then writes the changed records back into the freshly loaded
 * stored list. It saves that list and hands it to the done callback through runOnUiThread.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;

import app.dispatch.DispatchTask;

import java.util.ArrayList;
import java.util.Date;

public abstract class AltitudeWorker {

    /**
     * Created once when the class loads; the same Date is passed to every cache lookup in
     * getCachedAltitude.
     */
    public static final Date cacheDate = new Date();

    public static Integer getCachedAltitude(Context context, double lat, double lon) {
        // Coordinates are narrowed to float before being formatted, matching the float precision
        // fillAltitudes uses when it queries and caches altitudes.
        String key = "ALT-" + (float) lat + "-" + (float) lon;
        byte[] raw = ImageCache.loadCache(context, key, 0, false, cacheDate, false);

        if (raw != null) {
            logDebug("disk cache hit");
            // The cached bytes are decoded with the platform default charset and should hold
            // decimal digit text.
            String text = new String(raw);

            try {
                return Integer.valueOf(text);
            } catch (NumberFormatException ignored) {
                // not a number
            }
        }
        // Null means either no cache entry or cached text that is not an integer, so callers must
        // handle both the same way.
        return null;
    }

    /**
     * keys holds raw bookmark record strings; done is reached through DispatchTask with code 24
     * and the saved record list.
     */
    public static void fillAltitudes(Activity context, ArrayList keys, MultiCallback2 done) {
        ArrayList<BookmarkEntry> entries = new ArrayList<BookmarkEntry>();
        String emptyLabel = context.getString(R.string.ba_alt_loaderror);
        // One 21-slot scratch array is reused by every parseInto call instead of being allocated
        // per record.
        String[] fields = new String[21];

        for (int i = 0; i < keys.size(); ++i) {
            String s = (String) keys.get(i);
            BookmarkEntry entry = new BookmarkEntry();
            entry.parseInto(s, fields);
            entries.add(entry);
        }

        int count = entries.size();
        ArrayList<Double> lats = new ArrayList<Double>(count);
        ArrayList<Double> lons = new ArrayList<Double>(count);

        // lats and lons are built index for index with entries, so altitudes[i] from the query
        // belongs to entries.get(i).
        for (int i = 0; i < entries.size(); ++i) {
            BookmarkEntry entry = (BookmarkEntry) entries.get(i);
            float lat = (float) entry.lat;
            float lon = (float) entry.lon;
            lats.add(Double.valueOf(lat));
            lons.add(Double.valueOf(lon));
        }

        // A null result means the whole query failed, and every entry then gets the error label.
        int[] altitudes = AltitudeHelper.queryAltitudes(context, lats, lons, false, false);

        if (altitudes != null) {
            // The loop is bounded by the returned array length and indexes entries with the same
            // i.
            for (int i = 0; i < altitudes.length; ++i) {
                BookmarkEntry entry = (BookmarkEntry) entries.get(i);
                // -1000 marks a point with no altitude; any other value such as 523 becomes the
                // label "523m" and is also stored with cacheAltIndex.
                if (altitudes[i] != -1000) {
                    entry.label = String.valueOf(altitudes[i]) + "m";
                    LocationLoaderThread.cacheAltIndex(context, (float) entry.lon, (float) entry.lat, altitudes[i]);
                    if (MainAct.debugMode) {
                        logDebug("ALT:" + entry.lat + "," + entry.lon + "=" + altitudes[i]);
                    }
                } else {
                    entry.label = emptyLabel;
                }
            }
        } else {
            for (int i = 0; i < entries.size(); ++i) {
                BookmarkEntry entry = (BookmarkEntry) entries.get(i);
                entry.label = emptyLabel;
            }
        }

        // When the activity is finishing, the method returns before reading or saving records, so
        // neither the store nor the callback is touched.
        if (context.isFinishing()) {
            return;
        }

        // The stored list is reloaded here rather than reused from keys, so records written after
        // keys was built are kept.
        ArrayList rawEntries = BookmarkEntry.loadRecords(context);

        for (int i = 0; i < entries.size(); ++i) {
            BookmarkEntry entry = (BookmarkEntry) entries.get(i);
            // Records are matched on micro-degree coordinates; an entry with no match is dropped,
            // not appended.
            int idx = BookmarkEntry.indexOfLatLon(rawEntries, entry.lonMicro, entry.latMicro);
            if (idx >= 0) {
                // Remove-then-add moves each updated record to the end of the list instead of
                // keeping its old position.
                rawEntries.remove(idx);
                rawEntries.add(entry.toRawString());
                if (MainAct.debugMode) {
                    logDebug("rep:" + idx + ":" + entry.toRawString());
                }
            }
        }

        BookmarkEntry.saveRawList(context, rawEntries);
        context.runOnUiThread(new DispatchTask(done, 24, rawEntries));
    }

    public static void logDebug(String message) {
        // Output is written only when either activity's debug flag is on.
        if (BookmarkAct.debugMode || MainAct.debugMode) {
            Log.d("**chiz BookmarkWorker", message);
        }
    }
}
