/*
 * One dialog click handler serves several menus, and kind decides how the untyped first and second
 * fields are cast. Kind 0 starts the Bluetooth activity for a file. Kinds 1 and 3 turn the clicked
 * row into a menu id and act on a bookmark group or a GPX group. Kind 2 renumbers one column of a
 * sort table and returns the rows through a callback, and kind 4 or any other value plays a track
 * or opens the 3D map. Each constructor arranges the fields for its own case, so the casts in
 * onClick hold only when constructor and kind match.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Toast;

import com.selrovio.chizroid.BluetoothAct;
import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.GpxManageAct;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;
import com.selrovio.chizroid.gles20.GlesMapAct;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public final class DialogClickListener8 implements DialogInterface.OnClickListener {

    /**
     * Depending on kind, these hold an activity, a file, a table, a callback, a menu id array or a
     * listener; each constructor shows which.
     */
    public final Object first;
    public final Object second;
    /**
     * Depending on kind, index is a request code, a list position or a track page index.
     */
    public final int index;
    public final int kind;

    /**
     * Kind 0 keeps the activity in first, the file in second and the request code in index.
     */
    public DialogClickListener8(Activity activity, File ttFile, int requestCode) {
        this.kind = 0;
        this.first = activity;
        this.second = ttFile;
        this.index = requestCode;
    }

    /**
     * Kind 2 keeps the sort adapter in first, the column to renumber in index and the result
     * callback in second.
     */
    public DialogClickListener8(GroupSortAdapter gsa, int position, HashMapCallback listener) {
        this.kind = 2;
        this.first = gsa;
        this.index = position;
        this.second = listener;
    }

    /**
     * Keeps the menu id array in first and the activity in second. onClick casts second to
     * BookmarkAct for kind 1 and to GpxManageAct for kind 3.
     */
    public DialogClickListener8(Activity activity, int[] menuIds, int position, int kind) {
        this.kind = kind;
        this.first = menuIds;
        this.second = activity;
        this.index = position;
    }

    /**
     * Unlike the other constructors, this one puts the activity in first and the listener in
     * second.
     */
    public DialogClickListener8(MenuItemListener menuListener, int position, MainAct mainAct) {
        this.kind = 4;
        this.second = menuListener;
        this.index = position;
        this.first = mainAct;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0:
                Intent intent = new Intent((Activity) this.first, BluetoothAct.class);
                intent.putExtra("p0", ((File) this.second).getAbsolutePath());
                ((Activity) this.first).startActivityForResult(intent, this.index);
                return;
            case 1:
                dialog.dismiss();
                // which is the clicked row, and the array turns it into the menu id that
                // onGroupMenu receives.
                BookmarkAct.onGroupMenu((BookmarkAct) this.second, this.index, ((int[]) this.first)[which]);
                return;
            case 2:
                GroupSortAdapter table = (GroupSortAdapter) this.first;
                ArrayList cc = table.colorRows;
                ArrayList ks = table.keys;
                HashMap hashMap = new HashMap();
                int i = 0;
                // Each row's column at index is overwritten in place with its 1-based position, so
                // row 0 gets "1" and row 2 gets "3". Each row is then mapped under the key at the
                // same position.
                while (true) {
                    int i2 = i;
                    if (i2 < ks.size()) {
                        String[] cc0 = (String[]) cc.get(i2);
                        cc0[this.index] = "" + (i2 + 1);
                        hashMap.put((Integer) ks.get(i2), cc0);
                        i = i2 + 1;
                    } else {
                        ((HashMapCallback) this.second).onResult(hashMap);
                        return;
                    }
                }
            case 3:
                dialog.dismiss();
                int item = ((int[]) this.first)[which];
                GpxManageAct gmg = (GpxManageAct) this.second;
                // index is a pager position, translated here into the group id whose entry in
                // groupMap is edited.
                Integer gid = (Integer) gmg.positionToId.get(this.index);
                GpxManageAct.logDebug("selectedGroup=" + gid.intValue() + "menuId=" + item);
                String[] initGp = (String[]) gmg.groupMap.get(gid);
                // Menu id 0 renames the group. The text field starts with the current name, and OK
                // hands the field and the group row to MultiActionClickListener2.
                if (item == 0) {
                    String snowpeak = initGp[0];
                    EditText et = new EditText(gmg);
                    et.setText(snowpeak);
                    AlertDialog groupRename = new AlertDialog.Builder(gmg).setIcon(R.drawable.ic_folder).setTitle(R.string.ba_group_rename_t).setView(et).setPositiveButton(R.string.dialog_ok, new MultiActionClickListener2(gmg, initGp, et, 9)).setNegativeButton(R.string.dialog_cancel, new DialogClickListener5(24)).show();
                    // Input type 1 is plain text and IME option 2 is the Go action. The editor
                    // listener lets that keyboard action confirm the rename with the dialog
                    // already shown.
                    et.setInputType(1);
                    et.setImeOptions(2);
                    et.setOnEditorActionListener(new InputActionListener(gmg, initGp, et, groupRename, 2));
                    return;
                } else if (item == 1) {
                    // Menu id 1 creates a group under the parent id held in initGp[1]. The second
                    // value of the returned pair is the folder name shown in the toast.
                    String realfolder = (String) GpxManageAct.createGroup(gmg, gmg.groupMap, Integer.valueOf(initGp[1]), null).second;
                    // The reload comes first so the counts, the pager and the other views refresh
                    // against the new group list.
                    gmg.reloadGroups();
                    Toast.makeText(gmg, gmg.getString(R.string.ba_t_groupadded, realfolder), 1).show();
                    gmg.groupAdapter.invalidateCounts();
                    gmg.pagerAdapter.notifyDataSetChanged();
                    gmg.refreshAll();
                    return;
                } else if (item == 2) {
                    // Group id 0 is never deleted; only an error message is shown.
                    if (gid.intValue() == 0) {
                        AlertDialog.Builder groupDelete = new AlertDialog.Builder(gmg);
                        groupDelete.setTitle("");
                        groupDelete.setMessage(R.string.gma_group_delete_err);
                        groupDelete.setPositiveButton(R.string.dialog_ok, new DialogClickListener5(25));
                        groupDelete.show();
                        return;
                    }
                    AlertDialog.Builder groupDelete2 = new AlertDialog.Builder(gmg);
                    groupDelete2.setTitle(initGp[0]);
                    // The prompt differs depending on whether the group still holds any section
                    // entries.
                    groupDelete2.setMessage(TrackStore.readKukanList(gmg.self, gid.intValue()).size() == 0 ? R.string.ba_group_delete_nd_prompt : R.string.gma_group_delete_prompt);
                    groupDelete2.setPositiveButton(R.string.dialog_ok, new OptionClickListener2(gid.intValue(), 6, gmg));
                    groupDelete2.setNegativeButton(R.string.dialog_cancel, new DialogClickListener5(26));
                    groupDelete2.show();
                    return;
                } else if (item == 4) {
                    GroupSortAdapter.showSortDialog((GpxManageAct) this.second, gmg.groupMap, 0, 1, null, new GpxManageListener(gmg), null);
                    return;
                } else {
                    return;
                }
            default:
                dialog.dismiss();
                MainAct activity2 = (MainAct) this.first;
                int[] lats;
                // A negative index selects the base arrays instead of a cached page, and position6
                // then becomes 0. For example, index 2 reads page 2 of the caches and plays track
                // position 3.
                if (this.index >= 0) {
                    lats = (int[]) activity2.cachedPageLists.get(this.index);
                } else {
                    lats = activity2.baseLats;
                }
                int[] lons;
                if (this.index >= 0) {
                    lons = (int[]) activity2.cachedIndexLists.get(this.index);
                } else {
                    lons = activity2.baseLons;
                }
                int position6 = this.index + 1;
                // Row 0 starts playback from the listener's track index, row 1 opens the 3D map,
                // and other rows do nothing.
                if (which == 0) {
                    activity2.activeTrackPoint = TrackPlayer.create(activity2, position6);
                    activity2.activeTrackPoint.setIndex(((MenuItemListener) this.second).trackIndex, true);
                    activity2.activeTrackPoint.start();
                    return;
                } else if (which != 1) {
                    return;
                } else {
                    // The 3D map opens only when the first point lies in Japan. Coordinates are
                    // micro-degrees, so 35681236 becomes 35.681236. Latitude is passed first.
                    if (GeoUtil.isInJapan(lons[0], lats[0])) {
                        GlesMapAct.saveGpxInBackground(activity2, lats[0] / 1000000.0f, lons[0] / 1000000.0f, position6);
                        return;
                    } else {
                        Toast.makeText(activity2, R.string.ma_t_3dmap_japanonly, 0).show();
                        return;
                    }
                }
        }
    }
}
