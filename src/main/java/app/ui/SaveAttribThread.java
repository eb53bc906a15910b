/*
 * Background thread that saves newly recorded tracks: each array in attribList is rebuilt with the
 * template's name, path, description and color and written against the matching newest level 0
 * entry. At a nonzero level the entries are copied there, added as recent tracks, then removed
 * from level 0. It posts a summary to the UI thread and always posts TaskRunnable mode 3
 * afterwards, even when a step throws.
 */
package app.ui;

import android.app.Activity;
import android.content.SharedPreferences;

import com.selrovio.chizroid.GpxManageAct;
import com.selrovio.chizroid.TorvetroListAct;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public final class SaveAttribThread extends Thread
{
    public final int resultCode;
    public final Activity activity;
    public final String title;
    public final String[] attribs;
    public final ArrayList attribList;
    public final DetachSafeProgressDialog callback;

    public SaveAttribThread(int resultCode, Activity activity, String title, String[] attribs, ArrayList attribList, DetachSafeProgressDialog callback)
    {
        this.resultCode = resultCode;
        this.activity = activity;
        this.title = title;
        this.attribs = attribs;
        this.attribList = attribList;
        this.callback = callback;
    }

    @Override
    public final void run()
    {
        try {
            // This local list shadows the String[] field attribs, which is read below as
            // this.attribs to build the template record.
            ArrayList<String[]> attribs = this.attribList;
            Activity ac = this.activity;

            String resultLevel = this.title;
            int lvl = this.resultCode;

            // When resultCode is 100000, a new group is created through createGroup and its id and name
            // are used instead of the given ones.
            if (lvl == 100000) {
                Pair rl = GpxManageAct.createGroup(ac, TrackStore.loadGroupTable(ac), null, resultLevel);
                lvl = (Integer) rl.first;
                resultLevel = (String) rl.second;
            }
            SharedPreferences.Editor sp = SettingsStore.getStartPrefs(ac).edit();
            // The chosen level, including a freshly created one, is stored in the start
            // preferences under LCYRLS.
            sp.putInt("LCYRLS", lvl);
            sp.apply();
            String initTrackName = "";

            TrackRecord orgRecord = TrackRecord.fromStrings(this.attribs);

            List<TimeRecord> trkList = TrackStore.readKukanList(ac, 0);

            int length = attribs.size();
            long firstOffsetMs = 0;
            String[] firstTrkAttribs = null;
            int firstFlags = 0;
            int firstLvl = 0;

            for (int i = 0; i < length; i++) {
                String[] trkAttribs = attribs.get(i);

                TorvetroListAct.log("Ytbin saved. original attrib=" + Arrays.toString(trkAttribs));

                TrackRecord trkRecord = TrackRecord.fromStrings(trkAttribs);
                trkRecord.name = orgRecord.name;
                // With several tracks each name gets a 1-based suffix, e.g. three tracks from
                // template Walk become Walk(1), Walk(2) and Walk(3), joined with newlines for the
                // summary.
                if (length > 1) trkRecord.name += "(" + (i + 1) + ")";
                initTrackName += (i > 0 ? "\n" : "") + trkRecord.name;

                trkRecord.path = orgRecord.path;
                trkRecord.description = orgRecord.description;
                trkRecord.colorIndex = orgRecord.colorIndex;

                String[] tmpAttribs = trkRecord.toStrings();

                // Tracks pair in order with the last length entries of level 0, e.g. 10 entries
                // and 3 tracks use indices 7, 8 and 9, so the list needs at least length entries.
                TimeRecord enEntry = trkList.get(trkList.size() - length + i);
                TrackStore.putEntry(ac, enEntry.offsetMs, tmpAttribs);


                if (TorvetroListAct.debug) {
                    TorvetroListAct.log("attrib added. key=" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(enEntry.offsetMs)) + ",attrib=" + Arrays.toString(tmpAttribs));
                }

                if (lvl != 0) {
                    TrackStore.copyRecords(ac, enEntry.flags, 0, lvl);
                    List<TimeRecord> levelEntries = TrackStore.readKukanList(ac, lvl);
                    // The copy is taken as the newest entry at that level, and its flags go into
                    // the recent track.
                    TimeRecord ent = levelEntries.get(levelEntries.size() - 1);
                    RecentTrack.add(this.activity, trkRecord.name, ent.flags, lvl, enEntry.offsetMs);
                    // Only the first track's attributes, flags, level and offset reach the
                    // summary.
                    if (firstTrkAttribs == null) {
                        firstFlags = ent.flags;
                        firstOffsetMs = enEntry.offsetMs;
                        firstLvl = lvl;
                        firstTrkAttribs = tmpAttribs;
                    }
                } else {
                    RecentTrack.add(this.activity, trkRecord.name, enEntry.flags, 0, enEntry.offsetMs);
                    if (firstTrkAttribs == null) {
                        firstFlags = enEntry.flags;
                        firstOffsetMs = enEntry.offsetMs;
                        firstTrkAttribs = tmpAttribs;
                        firstLvl = 0;
                    }
                }
            }

            // Level 0 entries are removed only after every copy is made, walking the same newest
            // length entries.
            if (lvl != 0) {
                for (int i = 1; i <= length; i++) {
                    TimeRecord tmpEn = trkList.get(trkList.size() - i);
                    TrackStore.removeRecord(ac, tmpEn.flags, 0);
                }
            }

            // With an empty attribList the summary is still posted, with a zero count, an empty
            // name and null attributes.
            ac.runOnUiThread(new SaveResultNotifier(this, length, initTrackName, resultLevel, firstTrkAttribs, firstFlags, firstLvl, firstOffsetMs));
        }finally {
            this.activity.runOnUiThread(new TaskRunnable(3, this));
        }
    }
}
