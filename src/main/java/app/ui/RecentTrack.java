/*
 * Keeps recently used tracks in shared preferences as one newline-separated string. Each track is
 * one space-separated line: the encoded name, last position, group id, track id, two zero columns,
 * then 20 x and 20 y samples joined by commas. load parses that string, fills in missing samples
 * from the track's stored points, drops tracks no longer in TrackStore's map, and can reverse the
 * order. add, remove and updateGroup each load the list oldest first, change it and write the
 * whole list back with save. remove and updateGroup match entries by hashCode, which is built from
 * lastPos and groupId.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.selrovio.chizroid.GpxManageAct;
import com.selrovio.chizroid.MainAct;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public final class RecentTrack {
    private static final int SAMPLECNT = 20;

    public String name;
    public int lastPos;
    public int groupId;
    public long trackId;
    /**
     * These hold twenty points spread evenly along the track; setSamples puts latE6 in xSamples
     * and lonE6 in ySamples.
     */
    public int[] xSamples = new int[20];
    public int[] ySamples = new int[20];

    /**
     * Entries come back oldest first unless latestFirst is set, because add appends new tracks at
     * the end. With nothing stored, the list is empty.
     */
    public static ArrayList load(Context context, boolean latestFirst) {
        ArrayList rtList = new ArrayList();

        SharedPreferences cPref = context.getSharedPreferences("RTLIST", 0);
        String rtListStr = cPref.getString("2", null);

        if (rtListStr != null) {
            LinkedHashMap latest = TrackStore.loadTrackMap(context);

            boolean updated = false;
            for (String rl2 : rtListStr.split("\n")) {
                String[] rls = rl2.split(" ");
                // Lines with fewer than four fields are skipped, including the single empty line
                // produced when the stored string is empty.
                if (rls.length < 4) continue;
                try {
                    RecentTrack rt = new RecentTrack();
                    rt.name = SettingsStore.urlDecode(rls[0]);
                    rt.lastPos = Integer.parseInt(rls[1]);
                    rt.groupId = Integer.parseInt(rls[2]);
                    rt.trackId = Long.parseLong(rls[3]);

                    try {
                        // sample columns are only present in longer entries
                        if (rls.length > 7) {
                            String[] xSampleS = TextUtils.split(rls[6], ",");
                            String[] ySampleS = TextUtils.split(rls[7], ",");
                            // If a line holds fewer than 20 values, the index error is caught per
                            // sample and the remaining slots stay 0.
                            for (int i = 0; i < SAMPLECNT; i++) {
                                try {
                                    rt.xSamples[i] = Integer.parseInt(xSampleS[i]);
                                    rt.ySamples[i] = Integer.parseInt(ySampleS[i]);
                                } catch (Exception ex) {
                                    // unparsable samples keep their current value
                                }
                            }
                        }
                        // A first sample of (0,0) is taken as "no samples". They are rebuilt from
                        // the track's point records, and the list is flagged to be rewritten.
                        if (rt.xSamples[0] == 0 && rt.ySamples[0] == 0) {
                            ArrayList poss = TrackStore.readPointRecords(context, rt.lastPos, rt.groupId);
                            rt.setSamples(poss);
                            updated = true;
                        }

                        // Tracks whose id is missing from the current track map are left out of
                        // the result.
                        boolean exists = latest.get(Long.valueOf(rt.trackId)) != null;
                        if (exists) {
                            rtList.add(rt);
                            if (MainAct.debugMode) RecentTrack.log(rt.toString());
                        } else {
                            RecentTrack.log("already deleted:" + rt.toString());
                        }
                    } catch (NumberFormatException ex) {
                    }
                } catch (NumberFormatException ex) { // skip entries that cannot be parsed
                }
            }
            // When rewriting, the filtered list is saved, so dropped tracks also vanish from
            // storage. Without an update they stay stored and are only hidden.
            if (updated) save(context, rtList); // store the recomputed samples
            if (latestFirst) {
                ArrayList rtList0 = rtList;
                rtList = new ArrayList(rtList0.size());
                // Builds a reversed copy, so [a, b, c] becomes [c, b, a].
                for (int i = 0; i < rtList0.size(); i++) {
                    rtList.add((RecentTrack) rtList0.get(rtList0.size() - i - 1));
                }
            }
        }

        return rtList;
    }

    /**
     * Logs only when either debug flag is on.
     */
    public static void log(final String str) {
        if (!GpxManageAct.debugEnabled && !MainAct.debugMode) return;
        Log.d("**chiz RecentTrack", str);
    }

    /**
     * Moves the first entry matching the old pair to the new group. If that group has no section
     * entries, the entry is removed; otherwise lastPos becomes the flags of the group's last
     * TimeRecord.
     */
    public static void updateGroup(Context context, int lastPos, int oldGroupId, int newGroupId) {
        ArrayList rtList = load(context, false);

        RecentTrack rtkey = new RecentTrack();
        rtkey.lastPos = lastPos;
        rtkey.groupId = oldGroupId;
        Iterator ite = rtList.iterator();
        while (ite.hasNext()) {
            RecentTrack rt = (RecentTrack) ite.next();
            // The key's hash is lastPos * 1000 + groupId; for example, lastPos 5 in group 3 gives
            // 5003.
            if (rtkey.hashCode() == rt.hashCode()) {
                rt.groupId = newGroupId;

                List list = TrackStore.readKukanList(context, newGroupId);
                if (list.isEmpty()) {
                    ite.remove();
                } else {
                    TimeRecord gpif = (TimeRecord) list.get(list.size() - 1);
                    rt.lastPos = gpif.flags;
                    log("gid,lpos changed:" + rt.toString());
                }
                break;
            }
        }

        save(context, rtList);
    }

    /**
     * Samples are taken from the track's points before the entry is added to the list.
     */
    public static void add(Context context, String name, int lastPos, int groupId, long trackId) {
        ArrayList rtList = load(context, false);

        RecentTrack rto = new RecentTrack();
        rto.name = name;
        rto.lastPos = lastPos;
        rto.groupId = groupId;
        rto.trackId = trackId;

        ArrayList poss = TrackStore.readPointRecords(context, lastPos, groupId);
        rto.setSamples(poss);

        // an entry for the same track is replaced by the new one
        for (Object obj : rtList) {
            RecentTrack rtdup = (RecentTrack) obj;
            if (rtdup.trackId == trackId) {
                rtList.remove(rtdup);
                log("remove dup:" + rtdup.toString());
                break;
            }
        }

        // A list that already holds 50 entries loses its oldest, index 0, so after the append it
        // stays at 50.
        if (rtList.size() >= 50) {
            log("remove0:" + (rtList.get(0)).toString());
            rtList.remove(0);
        }

        rtList.add(rto);
        log("add:" + rto.toString());
        save(context, rtList);
    }

    /**
     * Unlike updateGroup, this removes every entry whose hash matches, not just the first.
     */
    public static void remove(Context context, int lastPos, int groupId) {
        ArrayList rtList = load(context, false);

        RecentTrack rtkey = new RecentTrack();
        rtkey.lastPos = lastPos;
        rtkey.groupId = groupId;
        Iterator ite = rtList.iterator();
        while (ite.hasNext()) {
            RecentTrack rt = (RecentTrack) ite.next();
            if (rtkey.hashCode() == rt.hashCode()) {
                ite.remove();
                log("remove:" + rt.toString());
            }
        }

        save(context, rtList);
    }

    /**
     * Writes the whole list in load's format. Columns 4 and 5 are always "0", and load never reads
     * them.
     */
    public static void save(Context context, ArrayList rtList) {
        StringBuilder newValue = new StringBuilder();
        for (int i = 0; i < rtList.size(); i++) {
            if (i > 0) newValue.append("\n");
            RecentTrack rt = (RecentTrack) rtList.get(i);

            newValue.append(SettingsStore.urlEncode(rt.name)).append(" ");
            newValue.append(rt.lastPos).append(" ");
            newValue.append(rt.groupId).append(" ");
            newValue.append(rt.trackId).append(" ");
            newValue.append("0").append(" ");
            newValue.append("0");

            // The x values follow one space and are joined by commas, for example " 1,2,3". The y
            // values repeat the same pattern.
            for (int ii = 0; ii < SAMPLECNT; ii++) {
                if (ii == 0) newValue.append(" ");
                else newValue.append(",");
                newValue.append((rt.xSamples[ii]));
            }
            for (int ii = 0; ii < SAMPLECNT; ii++) {
                if (ii == 0) newValue.append(" ");
                else newValue.append(",");
                newValue.append((rt.ySamples[ii]));
            }
        }

        SharedPreferences cPref = context.getSharedPreferences("RTLIST", 0);
        SharedPreferences.Editor editor = cPref.edit();
        editor.putString("2", newValue.toString());
        // apply stores the value in memory at once and writes it to disk in the background.
        editor.apply();
    }

    /**
     * The step is size / 19, so sample 0 is the first point and sample 19 would land one past the
     * end, which is clamped to the last point. For example, 38 points give a step of 2, reading
     * indexes 0, 2, ..., 36 and then 37. With 10 points, the step of about 0.53 makes neighbouring
     * samples repeat points.
     */
    public final void setSamples(ArrayList dips) {
        final float skips = dips.size() / 19.0F;
        float skf = 0;
        xSamples = new int[SAMPLECNT];
        ySamples = new int[SAMPLECNT];
        if (dips.isEmpty()) {
            // fixed placeholder position when the track has no points
            for (int i = 0; i < SAMPLECNT; i++) {
                xSamples[i] = 138730880;
                ySamples[i] = 35362858;
            }
            RecentTrack.log("setXYSamples:all dmy");
            return;
        }

        for (int i = 0; i < SAMPLECNT; i++) {
            int pos = (int) skf;
            if (pos >= dips.size()) pos = dips.size() - 1;
            xSamples[i] = ((DateTimeFields) dips.get(pos)).latE6;
            ySamples[i] = ((DateTimeFields) dips.get(pos)).lonE6;
            skf += skips;
        }
    }

    @Override
    public final int hashCode() {
        // equals is not overridden, so collections that rely on equals still treat two instances
        // with the same hash as distinct.
        return lastPos * 1000 + groupId;
    }

    @Override
    public final String toString() {
        return name + ":" + lastPos + ":" + groupId + ":" + trackId;
    }
}
