/*
 * Keeps a HashMap that serves two separate uses. add and mostFrequent count Integer keys, with
 * Integer counts as values. readRecordList builds a fresh instance whose values are RecentTrack
 * objects instead, keyed by the index of the record that starts each track. The two uses work on
 * different instances.
 */
package app.ui;

import android.content.Context;

import com.selrovio.chizroid.GpxManageAct;
import com.selrovio.chizroid.MainAct;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class TallyMap {
    /**
     * Holds either Integer key → Integer count (through add) or starting record index →
     * RecentTrack (through readRecordList).
     */
    public final HashMap counts;

    public TallyMap(int i) {
        this.counts = new HashMap<>();
    }

    /**
     * 最も出現回数の多い値を返す。
     * 同数がある場合は何か1つを返すのみ。
     */
    public Object mostFrequent() {
        // Starting at -1 means any entry is chosen, even one with a count of 0; an empty map
        // returns null. Because the comparison is strict, the first highest count in HashMap
        // iteration order wins a tie.
        int bestCount = -1;
        Object bestKey = null;

        for (Map.Entry entry : (Set<Map.Entry>) counts.entrySet()) {
            int c = ((Integer) entry.getValue()).intValue();
            if (c > bestCount) {
                bestCount = c;
                bestKey = entry.getKey();
            }
        }
        return bestKey;
    }

    public void add(Integer key) {
        // For example, calling add(5) twice leaves 5 → 2.
        Integer old = (Integer) counts.get(key);
        if (old != null) {
            counts.put(key, Integer.valueOf(old.intValue() + 1));
        } else {
            counts.put(key, Integer.valueOf(1));
        }
    }

    /**
     * Reads fixed 36-byte records, where a record with altitude == -30000 marks a track boundary.
     * Returns null if the file is missing or reading throws.
     */
    public static TallyMap readRecordList(Context context, int index) {
        File f = TrackStore.getRecordFile(context, index);
        TrackStore.logTrackFile("readRecList. f=" + f.getAbsolutePath());

        if (!f.exists()) {
            TrackStore.logTrackFile(" ->NotFound");
            return null;
        }

        TrackStore.logTrackFile(" ->size=" + f.length());
        // The int argument is not used by the constructor.
        TallyMap res = new TallyMap(1);

        InputStream dis = null;

        try {
            dis = new BufferedInputStream(new FileInputStream(f.getAbsolutePath()));
            // One 36-byte buffer and one DateTimeFields are reused for every record; each kept
            // point is copied into a new object.
            byte[] b = new byte[36];
            DateTimeFields t = new DateTimeFields();
            ArrayList out = new ArrayList<>();
            boolean firstPt = true;
            int j = 0;
            int i = 0;
            while (dis.read(b) != -1) {
                TrackStore.decodeRecord(t, b, false);
                // The first record always starts a track, whatever its altitude value.
                if (!firstPt && t.altitude != TrackStore.RECORD_BREAK_MARKER) {
                    DateTimeFields t2 = new DateTimeFields();
                    t2.latE6 = t.latE6;
                    // Only latE6 and lonE6 are kept for each point.
                    t2.lonE6 = t.lonE6;
                    out.add(t2);
                } else {
                    // 区切りレコードで新しいトラックを開始する
                    if (firstPt) {
                        // The first record only opens the first track and is not added as a point,
                        // even if it is not a break marker.
                        firstPt = false;
                    } else {
                        RecentTrack rtl2 = new RecentTrack();
                        rtl2.setSamples(out);
                        // The finished track is keyed by the index of the record that opened it.
                        // For example, markers at records 0 and 4 with points at 1–3 and 5–6 give
                        // key 0 → 3 points and key 4 → 2 points.
                        res.counts.put(Integer.valueOf(j), rtl2);
                    }
                    out = new ArrayList<>();
                    // i counts every record read, so j is the position of the marker record in the
                    // file.
                    j = i;
                }
                i++;
            }
            RecentTrack rtl = new RecentTrack();
            rtl.setSamples(out);
            // The last open track is always stored, even when it is empty; an existing but empty
            // file therefore yields one empty track at key 0.
            res.counts.put(Integer.valueOf(j), rtl);
        } catch (IOException ex) {
            if (MainAct.debugMode || GpxManageAct.debugEnabled) {
                ex.printStackTrace();
            }
            // Any read error discards the tracks read so far and returns null, the same result as
            // a missing file.
            return null;
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e) {
                }
            }
        }
        TrackStore.logTrackFile(" ->cnt=" + res.counts.size());
        return res;
    }
}
