/*
 * Runs one of two actions for a GpxManageAct reached through the holder's owner. Action 0 builds a
 * single-choice list with a summary row for the current group followed by one attribute string per
 * track. It preselects a row from pendingKey and shows the list in an AlertDialog whose OK button
 * is handled by DialogClickHandler3. Every other action deletes track.zip in the app's storage
 * folder, then requests nearby permissions with a TrackTaskRunnable for that file as the callback.
 */
package app.ui;

import android.app.AlertDialog;
import android.widget.Toast;

import com.selrovio.chizroid.GpxManageAct;
import com.selrovio.chizroid.R;
import com.selrovio.chizroid.SdCardManageAct;

import java.io.File;
import java.util.ArrayList;

public final class GpxActionRunnable implements Runnable {

    public final int action;
    public final DialogClickListener3 holder;

    public GpxActionRunnable(DialogClickListener3 holder, int action) {
        this.action = action;
        this.holder = holder;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0: {
                DialogClickListener3 f = this.holder;
                GpxManageClickListener fb = (GpxManageClickListener) f.owner;
                ArrayList trackList = fb.activity.trackList;
                // Nothing happens unless the track list, group names and attribute map are all
                // loaded. If they are loaded but the track list is empty, a no-data toast is shown
                // instead.
                if (trackList != null) {
                    GpxManageAct g = fb.activity;
                    if (g.groupNameList != null) {
                        if (g.attribMap != null) {
                            if (!trackList.isEmpty()) {
                                // The array has one slot per track. Slot 0 holds the summary, and
                                // the loop fills slots 1..size-1 from entries 0..size-2. With 4
                                // tracks, the summary counts 3 and rows come from entries 0, 1 and
                                // 2.
                                String[] datas = new String[fb.activity.trackList.size()];
                                GpxManageAct g2 = fb.activity;
                                String cur = (String) g2.groupNameList.get(g2.groupPosition);
                                GpxManageAct g3 = fb.activity;
                                datas[0] = g3.getString(R.string.gma_bt_mes2, cur, g3.trackList.size() - 1);
                                for (int i = 0; i < fb.activity.trackList.size() - 1; i++) {
                                    GpxManageAct g4 = fb.activity;
                                    TimeRecord mmm = (TimeRecord) g4.trackList.get(i);
                                    String[] val = (String[]) g4.attribMap.get(mmm.offsetMs);
                                    // If any track has no attribute entry under its offsetMs, the
                                    // whole action stops without showing a dialog or a toast.
                                    if (val == null) {
                                        return;
                                    }
                                    datas[i + 1] = val[0];
                                    GpxManageAct.logDebug(" " + (i + 1) + ":" + datas[i + 1]);
                                }
                                GpxManageAct g5 = fb.activity;
                                // lastRequest is a static field that is reset to 0, the summary
                                // row. When pendingKey matches a track, it becomes that track's
                                // index plus 1 to allow for the summary row.
                                GpxManageAct.lastRequest = 0;
                                if (g5.pendingKey != null) {
                                    int no = g5.findTrackIndex(g5.pendingKey);
                                    if (no >= 0) {
                                        GpxManageAct.lastRequest = no + 1;
                                    }
                                }
                                new AlertDialog.Builder(fb.activity).setTitle(R.string.gma_bt_send_dt)
                                        .setSingleChoiceItems(datas, GpxManageAct.lastRequest, new GpxManageDialogListener(16))
                                        .setPositiveButton(R.string.dialog_ok, new DialogClickHandler3(this, g5, cur, datas, 7))
                                        .setNegativeButton(R.string.dialog_cancel, new GpxManageDialogListener(15)).show();
                                return;
                            }

                            GpxManageClickListener gpxManageClickListener = fb;
                            Toast.makeText(gpxManageClickListener.activity, R.string.gma_t_nodata, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            default: {
                DialogClickListener3 f = this.holder;
                GpxManageClickListener fb = (GpxManageClickListener) f.owner;
                String dir_z = SdCardManageAct.getChizroidSdPath(fb.activity.self);
                final File file_z = new File(dir_z, "track.zip");
                // Any earlier track.zip is removed first, and delete's result is ignored, so a
                // missing file is not an error.
                file_z.delete();
                GpxManageAct g = fb.activity;

                // The callback is stored in the activity's permissionCallback and is also passed
                // to requestIfNeeded under request code 106.
                g.permissionCallback = new TrackTaskRunnable(this, 27, file_z);
                RuntimePermissions.requestIfNeeded(g, RuntimePermissions.nearbyPermissions, 106, g.permissionCallback);
                break;
            }
        }
    }
}
