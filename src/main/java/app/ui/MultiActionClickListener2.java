/*
 * Dialog click listener that carries out one of many unrelated actions chosen by mode. These
 * include saving alarm notes, requesting a permission before a batch task, deleting bookmarks,
 * renaming groups and map files, rewriting pin indexes in stored bookmarks, saving preference
 * flags and checkbox selections, changing the SD-card path, and acting on a long-pressed list
 * item. The three Object fields hold whatever each mode needs and are cast only at use, so each
 * constructor call must pair a mode with arguments of the matching types in the matching slots.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.selrovio.chizroid.ArrivalAlarmList2Act;
import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.GpxManageAct;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;
import com.selrovio.chizroid.SdCardManageAct;
import com.selrovio.chizroid.TorvetroListAct;

import torvetro.TorvetroItem;

import java.io.File;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class MultiActionClickListener2 implements DialogInterface.OnClickListener {
    public final Object firstArg;
    public final Object secondArg;
    public final Object thirdArg;
    public final int mode;

    /**
     * The EditText always lands in firstArg, which is where the text-reading modes cast it back.
     */
    public MultiActionClickListener2(Object third, EditText editText, Object second, int mode) {
        this.mode = mode;
        this.thirdArg = third;
        this.firstArg = editText;
        this.secondArg = second;
    }

    public final void onClick(DialogInterface dialogInterface, int which) {
        // Local copies let each case cast the same three slots to its own types.
        Object first = this.firstArg;
        Object third = this.thirdArg;
        Object second = this.secondArg;
        MainAct mainAct;
        switch (this.mode) {
            // Modes 0 and 1 both store the typed text as the waypoint's note, save it through the
            // alarm list's activity and refresh the list. They differ only in the holder type that
            // leads to the adapter.
            case 0:
                String text = ((EditText) first).getText().toString();
                Waypoint waypoint = (Waypoint) second;
                waypoint.note = text;
                MultiCallback multiCallback = (MultiCallback) third;
                ((ArrivalAlarmAdapter) multiCallback.target).activity.updateAlarmAttributes(waypoint);
                ((ArrivalAlarmAdapter) multiCallback.target).refresh();
                return;
            case 1:
                text = ((EditText) first).getText().toString();
                waypoint = (Waypoint) second;
                waypoint.note = text;
                AlarmCheckedListener arrivalHolder = (AlarmCheckedListener) third;
                arrivalHolder.target.activity.updateAlarmAttributes(waypoint);
                arrivalHolder.target.refresh();
                return;
            case 2:
                // Mode 2 reads the overwrite checkbox from the dialog's view. The task is stored
                // on the activity as pendingTask and is also handed to the permission request.
                boolean overwrite = ((CheckBox) ((View) second).findViewById(R.id.bloadc_overwrite)).isChecked();
                mainAct = ((BatchActionClickListener) third).owner.activity;
                UiTask task = new UiTask(this, overwrite, 0);
                mainAct.pendingTask = task;
                RuntimePermissions.requestIfNeededFromSdk(mainAct, 33, RuntimePermissions.notificationPermissions, 108, task);
                return;
            case 3:
                // Mode 3 takes a set of list positions. Each selected bookmark is deleted first,
                // while positions still match items.
                for (Integer position : (AbstractSet<Integer>) second) {
                    Waypoint deleted = (Waypoint) ((BookmarkAct) third).items.get(position);
                    BookmarkAct.deleteBookmark((BookmarkAct) third, ((BookmarkAct) third).groupId, ((BookmarkAct) third).isRecentMode, ((BookmarkAct) third).markedList, deleted, false, null);
                }
                // Removing from the last index downward keeps earlier removals from shifting
                // positions still to be checked. For example, selecting {1, 3} in five items
                // removes index 3 and then index 1.
                for (int size = ((BookmarkAct) third).items.size() - 1; size >= 0; size--) {
                    if (((AbstractSet) second).contains(Integer.valueOf(size))) {
                        ((BookmarkAct) third).items.remove(size);
                    }
                }
                ((BookmarkAct) third).currentAdapter.refresh();
                // Leaving search mode reloads the groups so the list no longer shows filtered
                // results.
                if (((BookmarkAct) third).searchMode != 0) {
                    ((BookmarkAct) third).searchMode = 0;
                    ((BookmarkAct) third).loadGroups();
                }
                ((BookmarkAct) third).drawerAdapter.refresh();
                // firstArg is an optional follow-up that runs only when it is present.
                if (((DispatchTask2) first) != null) {
                    ((DispatchTask2) first).run();
                    return;
                }
                return;
            case 4:
                BookmarkAct.renameGroup((BookmarkAct) third, (String[]) second, ((EditText) first).getText().toString());
                return;
            case 5:
                // Mode 5 maps each group key to a new Short pin index. For every group whose
                // stored index in meta[2] differs, it writes the new value into the meta and
                // records the time of each of that group's positions. It then rescans the raw
                // records and updates those whose timestamp was recorded.
                HashMap timeToValue = new HashMap();
                HashMap metaMap = BookmarkStorage.loadBookmarkMap((Activity) second);
                for (Map.Entry metaEntry : (Set<Map.Entry>) metaMap.entrySet()) {
                    Integer key = (Integer) metaEntry.getKey();
                    String[] meta = (String[]) metaEntry.getValue();
                    short oldValue = CommonGraphics.parsePinIndex(meta[2]);
                    Short newValue = (Short) ((HashMap) first).get(key);
                    if (oldValue != newValue.shortValue()) {
                        meta[2] = String.valueOf(newValue.shortValue());
                        Iterator positions = BookmarkStorage.loadPosList((Activity) second, key.intValue()).iterator();
                        while (positions.hasNext()) {
                            // The record time in milliseconds is the join key between positions
                            // and raw records.
                            timeToValue.put(((Waypoint) positions.next()).time.getTime(), newValue);
                        }
                    }
                }
                BookmarkStorage.saveMetaMap((Activity) second, metaMap, false);
                ArrayList records = BookmarkEntry.loadRecords((Activity) second);
                // One 21-slot buffer is reused to parse every record.
                String[] fields = new String[21];
                int index = 0;
                while (index < records.size()) {
                    BookmarkEntry bookmarkEntry = new BookmarkEntry();
                    bookmarkEntry.parseInto((String) records.get(index), fields);
                    if (timeToValue.containsKey(Long.valueOf(bookmarkEntry.timestamp))) {
                        bookmarkEntry.altitudeCode = (Short) timeToValue.get(Long.valueOf(bookmarkEntry.timestamp));
                        // Only matching records are re-serialised, and the others keep their
                        // stored text unchanged.
                        records.set(index, bookmarkEntry.toRawString());
                    }
                    index++;
                }
                BookmarkEntry.saveRawList((Activity) second, records);
                if (((BookmarkTask2) third) != null) {
                    ((BookmarkTask2) third).run();
                    return;
                }
                return;
            case 6:
                String newName = ((EditText) first).getText().toString();
                // An empty name is ignored. Otherwise the map file is renamed and the import
                // dialog's list is refilled to show it.
                if (!"".equals(newName)) {
                    ExternalMapUtil.renameMap(((ToolbarClickListener) third).activity, ((String[]) second)[0], newName);
                    ExternalMapUtil.fillImportDialog(((ToolbarClickListener) third).activity, ((ToolbarClickListener) third).dialog, ((ToolbarClickListener) third).view);
                    return;
                }
                return;
            case 7:
                // The flag is set before the background task starts, so the task can see it from
                // its first step.
                GeoJsonUtil.pendingFlag = true;
                new BackgroundTask(this, 4, PathUtil.DialogUtil.showProgress((Activity) second, R.string.yrrx_savegpx1, (Activity) second)).start();
                return;
            case 8:
                boolean[] flags = (boolean[]) first;
                boolean firstFlag = flags[0];
                boolean secondFlag = flags[1];
                SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences((Activity) second);
                SharedPreferences.Editor edit = defaultSharedPreferences.edit();
                // The two flags are stored as a two-character string, for example true and false
                // give "10".
                edit.putString("PSIDOKEI", (firstFlag ? "1" : "0").concat(secondFlag ? "1" : "0"));
                edit.apply();
                ((DispatchRunnable2) third).run();
                return;
            case 9:
                GpxManageAct.renameGroup((GpxManageAct) third, (String[]) second, ((EditText) first).getText().toString());
                return;
            case 10:
                // Mode 10 saves the second checkbox as the sleep-disable flag and the first as the
                // autostart flag, each with its own editor.
                mainAct = (MainAct) third;
                defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mainAct);
                edit = defaultSharedPreferences.edit();
                edit.putBoolean("PK_AUTOTRACK_SLEEP_DISABLE", ((CheckBox) second).isChecked());
                edit.apply();
                defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mainAct);
                edit = defaultSharedPreferences.edit();
                edit.putBoolean("PK_AUTOTRACK_AUTOSTART", ((CheckBox) first).isChecked());
                edit.apply();
                return;
            case 11:
                MainAct.startChimeiSearch((MainAct) third, ((EditText) first).getText().toString(), ((CheckBox) second).isChecked());
                return;
            case 12:
                String alphaText = ((EditText) first).getText().toString();
                // Non-numeric text gives 0, which is accepted. A value outside 0 to 255, such as
                // 300, stores nothing and leaves the dialog open.
                int alpha = 0;
                try {
                    alpha = Integer.parseInt(alphaText);
                } catch (NumberFormatException e) {
                }
                if (alpha >= 0 && alpha <= 255) {
                    SettingsStore.getStartPrefs((MainAct) second).edit().putInt("OSHSV2", alpha).apply();
                    ((AlertDialog) third).dismiss();
                    ((MainAct) second).setMessageAndRefresh("R", 54);
                    return;
                }
                return;
            case 13:
                String mbtilesName = ((EditText) first).getText().toString();
                if (!"".equals(mbtilesName)) {
                    AppUtil.renameMbtiles(((DeleteListener) third).activity, ((String[]) second)[0], mbtilesName);
                    ((DeleteListener) third).dialog.dismiss();
                    AppUtil.showMbtilesDialog(((DeleteListener) third).activity, false, ((DeleteListener) third).action);
                    return;
                }
                return;
            case 14:
                // Mode 14 first re-applies the current SD path. On success, FileCopyTask starts
                // with the secondArg path followed by the firstArg path. On failure, an error
                // dialog shows the firstArg path.
                if (SdCardManageAct.setSdPath(((SdCardSettingsFragment) ((MultiCallback2) third).target).activity, SdCardManageAct.getSdPath(((SdCardSettingsFragment) ((MultiCallback2) third).target).activity))) {
                    new FileCopyTask(((SdCardSettingsFragment) ((MultiCallback2) third).target).activity, new File((String) second), new File((String) first), false).execute(new Void[0]);
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(((SdCardSettingsFragment) ((MultiCallback2) third).target).activity);
                builder.setTitle(R.string.bsa_bookmark_sdcard_dt);
                builder.setMessage(((SdCardSettingsFragment) ((MultiCallback2) third).target).getString(R.string.scma_set_err) + "\n" + ((String) first));
                builder.setPositiveButton(R.string.dialog_ok, new CancelListener(1));
                builder.show();
                return;
            case 15:
                // Mode 15 saves the tags of the checked boxes in secondArg under "C" and those in
                // thirdArg under "Y", using firstArg as the activity.
                ArrayList checkedIds = new ArrayList();
                Iterator boxes = ((ArrayList) second).iterator();
                while (boxes.hasNext()) {
                    CheckBox checkBox = (CheckBox) boxes.next();
                    if (checkBox.isChecked()) {
                        checkedIds.add((Integer) checkBox.getTag());
                    }
                }
                SettingsStore.saveMzList((Activity) first, "C", checkedIds);
                checkedIds = new ArrayList();
                boxes = ((ArrayList) third).iterator();
                while (boxes.hasNext()) {
                    CheckBox checkBox = (CheckBox) boxes.next();
                    if (checkBox.isChecked()) {
                        checkedIds.add((Integer) checkBox.getTag());
                    }
                }
                SettingsStore.saveMzList((Activity) first, "Y", checkedIds);
                return;
            case 16:
                // Mode 16 clears the YRCOND preferences and rebuilds them. Key "-10" holds the
                // first checkbox's state, and each unchecked condition box's tag is stored as a
                // key set to true, so checked conditions are absent. commit writes synchronously.
                HashSet uncheckedIds = new HashSet();
                Iterator conditions = ((ArrayList) second).iterator();
                while (conditions.hasNext()) {
                    CheckBox checkBox = (CheckBox) conditions.next();
                    if (!checkBox.isChecked()) {
                        uncheckedIds.add((Integer) checkBox.getTag());
                    }
                }
                boolean isChecked = ((CheckBox) first).isChecked();
                SharedPreferences.Editor conditionEditor = ((Activity) third).getSharedPreferences("YRCOND", 0).edit();
                conditionEditor.clear();
                conditionEditor.putBoolean(String.valueOf(-10), isChecked);
                conditions = uncheckedIds.iterator();
                while (conditions.hasNext()) {
                    conditionEditor.putBoolean(String.valueOf((Integer) conditions.next()), true);
                }
                conditionEditor.commit();
                return;
            default:
                dialogInterface.dismiss();
                // secondArg maps the chosen row to an action code. Codes 1 and 2 add or remove the
                // item's id in favIds, then save and refresh. Code 3 downloads and selects the
                // item. Code 4 opens its record URL. Codes 5 and 6 add or remove a favorite pair
                // and save the list.
                int action = ((int[]) second)[which];
                TorvetroItem torvetroItem = (TorvetroItem) first;
                TorvetroListAct torvetroListAct = (TorvetroListAct) ((LongClickHandler) third).activity;
                if (action != 1 && action != 2) {
                    if (action == 3) {
                        torvetroListAct.downloadRecord(torvetroItem.id);
                        TorvetroListAct.selectItem(torvetroListAct, torvetroItem);
                    } else if (action == 4) {
                        // This action string is Intent.ACTION_VIEW, so the URL opens in whatever
                        // app handles viewing it.
                        Intent intent = new Intent("android.intent.action.VIEW");
                        intent.setData(Uri.parse(TorvetroListAct.getRecordUrl(torvetroItem.id, false)));
                        torvetroListAct.startActivity(intent);
                        TorvetroListAct.selectItem(torvetroListAct, torvetroItem);
                    } else if (action == 5 || action == 6) {
                        ArrayList favorites = TorvetroListAct.loadFavorites(torvetroListAct);
                        if (action == 5) {
                            favorites.add(new Pair(Integer.valueOf(torvetroItem.id), torvetroItem.title));
                        } else {
                            favorites.remove(TorvetroListAct.indexOfFavorite(torvetroListAct, Integer.valueOf(torvetroItem.id)));
                        }
                        TorvetroListAct.saveFavorites(torvetroListAct, favorites);
                    }
                } else {
                    if (action == 1) {
                        torvetroListAct.favIds.add(Integer.valueOf(torvetroItem.id));
                    } else {
                        torvetroListAct.favIds.remove(Integer.valueOf(torvetroItem.id));
                    }
                    TorvetroListAct.savePinnedIds(torvetroListAct, torvetroListAct.favIds);
                    torvetroListAct.refreshVisibleItems();
                }
                return;
        }
    }

    public MultiActionClickListener2(Object third, Object second, Object first, int mode) {
        this.mode = mode;
        this.thirdArg = third;
        this.secondArg = second;
        this.firstArg = first;
    }

    // The flag only selects this argument order.
    public MultiActionClickListener2(Object second, Object first, Object third, int mode, boolean marker) {
        this.mode = mode;
        this.secondArg = second;
        this.firstArg = first;
        this.thirdArg = third;
    }

    /**
     * This form fixes mode 12 with the alpha field, the main activity and the dialog that closes
     * on a valid value.
     */
    public MultiActionClickListener2(EditText editText, MainAct mainAct, AlertDialog alertDialog) {
        this.mode = 12;
        this.firstArg = editText;
        this.secondArg = mainAct;
        this.thirdArg = alertDialog;
    }
}
