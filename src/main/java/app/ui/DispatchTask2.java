/*
 * Runs one of many UI follow-up actions, picked by an integer task id, against a single payload
 * object whose concrete type depends on that id. The creator pairs an id with the matching
 * payload, and run() casts the payload accordingly, so a mismatched pair fails with a
 * ClassCastException. Most branches dismiss progress dialogs, reload or redraw alarm and bookmark
 * lists, finish activities, or open dialogs. The Bluetooth branches also record sent paths in
 * shared preferences and build and send a bookmark archive. Any id outside 0 to 28 falls to the
 * default branch, which opens the bookmark edit dialog.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.selrovio.chizroid.ArrivalAlarmList2Act;
import com.selrovio.chizroid.BluetoothAct;
import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.R;

import actions.BookmarkAction;
import app.dispatch.DispatchTask;
import app.dispatch.EcBlockGroup;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runnable that performs one of several UI callbacks, chosen by taskId, on the given payload.
 */
public final class DispatchTask2 implements Runnable {
    /**
     * Selects the branch in run(); values 0 to 28 each have their own case, and every other value,
     * negatives included, goes to the default case.
     */
    public final int taskId;
    /**
     * Holds the object the chosen branch acts on; its expected type differs per taskId, and
     * nothing is checked before the cast in run().
     */
    public final Object payload;

    /**
     * Stores the id and payload unchanged; the pair is only checked when run() casts the payload.
     */
    public DispatchTask2(int taskId, Object payload) {
        this.taskId = taskId;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // Each case reads the fields it needs from the payload and then breaks; in case 12, every
        // path leaves through a break inside the try, after its finally block has run.
        switch (taskId) {
            case 0:
                BackgroundTask defaultHolder = (BackgroundTask) payload;
                // Closes the progress dialog held as the argument before the target activity's
                // group reload task runs.
                BookmarkStorage.dismissSafely((DetachSafeProgressDialog)defaultHolder.argument);
                ((AlarmListTask)defaultHolder.target).activity.groupReloadTask.run();
                break;

            case 1:
                ArrivalAlarmClickListener h2 = (ArrivalAlarmClickListener) payload;
                ArrivalAlarmList2Act activity1 = h2.activity;

                // Rebuilds each group's adapter. The adapter's current item list goes into
                // loadGroupAdapter, and the list it returns replaces it.
                for(Map.Entry<Integer, ListView> entry : activity1.listViews.entrySet()) {
                    Integer index = entry.getKey();
                    ListView listView = entry.getValue();
                    ArrivalAlarmAdapter adapter = (ArrivalAlarmAdapter)activity1.adapters.get(index);
                    ArrayList items = adapter.items;
                    adapter.items = activity1.loadGroupAdapter(index, items, listView);
                }

                activity1.updateTitle();
                // The refreshing flag is held true while row views are redrawn, so a nested
                // refresh started during the redraw is skipped instead of running again.
                if (!activity1.refreshing) {
                    activity1.refreshing = true;
                    activity1.refreshRowViews();
                    activity1.refreshing = false;
                }
                break;

            case 2:
                AlarmListClickListener l8 = (AlarmListClickListener) payload;
                l8.activity.finish();
                break;

            case 3:
                ArrivalAlarmClickListener alarmHolder = (ArrivalAlarmClickListener) payload;
                boolean alarmDebug = ArrivalAlarmList2Act.debug;
                // Rebuilds the position index from a freshly loaded alarm list before batch mode
                // is toggled and the current group is reloaded, so the reload works from current
                // data.
                alarmHolder.activity.rebuildPositionIndex(YtlogObserver.loadArmList(alarmHolder.activity));
                alarmHolder.activity.toggleBatchMode();
                ArrivalAlarmList2Act activity2 = alarmHolder.activity;
                activity2.alarmList = activity2.loadGroupAdapter(activity2.currentGroup, activity2.alarmList, activity2.listView);
                if (!activity2.refreshing) {
                    activity2.refreshing = true;
                    activity2.refreshRowViews();
                    activity2.refreshing = false;
                }

                activity2.updateTitle();
                // Scroll position is restored last, after the list contents and title have been
                // replaced.
                ArrivalAlarmList2Act.restoreScrollPosition(alarmHolder.activity);
                break;

            case 4:
                BatchLoader loader = (BatchLoader)payload;
                Activity checkActivity1 = loader.activity;
                // Does nothing when the activity, button or bottom view is missing, or when the
                // activity is finishing.
                if (checkActivity1 == null || (loader.button == null || (checkActivity1).isFinishing() || loader.bottomView == null)) {
                    break;
                }

                try {
                    long currentTimeMillis = System.currentTimeMillis();
                    long localW = loader.tempLongW;
                    // Shows the bottom view only once more than 400 ms have passed since tempLongW
                    // and that timestamp is newer than the last one handled. For example, W=1000,
                    // X=500, now=1500 shows it and sets X to 1000; a later run with the same W is
                    // skipped.
                    if (currentTimeMillis > 400L + localW && localW > loader.tempLongX) {
                        loader.tempLongX = localW;
                        // The value 0 is View.VISIBLE.
                        loader.bottomView.setVisibility(0);
                    }
                } catch (NullPointerException err) {
                }
                break;

            case 5:
                BatchDeleteThread deleteThread = (BatchDeleteThread)payload;
                // Dismisses the progress dialog held by the delete thread, then refills the owning
                // batch loader's list.
                BookmarkStorage.dismissSafely(deleteThread.token);
                ((BatchLoader)deleteThread.batch.owner).populateList();
                break;

            case 6:
                ((BatchActionClickListener)payload).owner.populateList();
                break;

            case 7:
                BluetoothAct.log("OK");
                BluetoothAct activity3 = ((BluetoothStateRunnable)payload).activity;
                // Records the sent path only in client mode and only when a path is pending;
                // server-mode transfers leave the stored history untouched.
                if (!activity3.sender.serverMode && !TextUtils.isEmpty(activity3.pendingPath)) {
                    String path = activity3.pendingPath;
                    String storedPaths = activity3.getSharedPreferences("bttha", Context.MODE_PRIVATE).getString("P2", "");
                    // TextUtils.split returns an empty array for an empty string, so a missing
                    // preference yields an empty history list.
                    String[] parts = TextUtils.split(storedPaths, "\t");
                    ArrayList<String> pathList = new ArrayList<>(Arrays.asList(parts));
                    // Removing and then appending moves a path that was already sent to the end,
                    // so each path appears at most once. For example, [a, b] with b sent stays [a,
                    // b], and [b, a] becomes [a, b].
                    pathList.remove(path);
                    pathList.add(path);
                    // Caps the history. When the list reaches 10 entries after the append, the
                    // oldest entry at index 0 is dropped, leaving 9.
                    if (pathList.size() >= 10) {
                        pathList.remove(0);
                    }

                    SharedPreferences.Editor storePathsEd = activity3.getSharedPreferences("bttha", Context.MODE_PRIVATE).edit();
                    storePathsEd.putString("P2", TextUtils.join("\t", pathList));
                    storePathsEd.apply();
                }

                // The handshake result and success flag are set only while the activity is still
                // alive, right before it is finished.
                if (!activity3.isFinishing()) {
                    activity3.resultIndex = activity3.sender.handshakeOk;
                    activity3.sendSuccess = true;
                    activity3.finish();
                }
                break;

            case 8:
                BluetoothAct.log("NG");
                BluetoothStateRunnable runnable = (BluetoothStateRunnable)payload;
                // Finishes the activity after the failure log, unless it is already finishing.
                if (!runnable.activity.isFinishing()) {
                    runnable.activity.finish();
                }
                break;

            case 9:
                runnable = (BluetoothStateRunnable)payload;
                Dialog waitDialog = runnable.activity.waitDialog;
                // Dismisses the wait dialog only when it exists and is showing.
                if (waitDialog != null && waitDialog.isShowing()) {
                    runnable.activity.waitDialog.dismiss();
                }
                break;

            case 10:
                BookmarkStorage.dismissSafely((DetachSafeProgressDialog)payload);
                break;

            case 11:
                // Shows an informational Bluetooth dialog; its dismiss listener is built with id 2
                // and this task.
                new AlertDialog.Builder(((BluetoothTransfer)payload).activity)
                        .setIcon(R.drawable.btooth)
                        .setTitle(R.string.gma_btshare)
                        .setMessage(R.string.scka_notneed)
                        .setPositiveButton(R.string.dialog_close, new BookmarkDialogClick(16))
                        .show()
                        .setOnDismissListener(new DismissHandler3(2, this));
                break;

            case 12:
                DialogOrRouteTask _this = ((DialogActionListener) payload).host;
                try {

                try {
                    // Drops unchecked groups from the send map: for each index i whose checked
                    // flag is false, the key extra2[i] is removed from extra1. For example,
                    // checked {true, false} with extra2 {5, 8} removes key 8.
                    for (int i = 0; i < ((boolean[])_this.checked).length; i++) {
                        if (!((boolean[])_this.checked)[i]) {
                            ((HashMap)_this.extra1).remove(Integer.valueOf(((int[])_this.extra2)[i]));
                        }
                    }

                    BluetoothAct.log("Fixed sendGrp:" + ((HashMap)_this.extra1).size());

                    BluetoothTransfer btt = ((BluetoothTransfer)_this.owner);
                    // With nothing left to send, success is reported at once, and no archive is
                    // built or sent.
                    if (((HashMap)_this.extra1).isEmpty()) {
                        btt.successCallback.run();
                        break;
                    }
                    // Posts a message with what=3 whose text combines the prepare string with the
                    // group count, before the slower export and send.
                    Message msg = btt.handler.obtainMessage(3);
                    msg.obj = btt.activity.getString(R.string.gma_bt_prepare) + btt.activity.getString(R.string.gdi_cntgroup, (((HashMap)_this.extra1).size()));
                    btt.handler.sendMessage(msg);
                    // The archive is written to a fixed file in the cache directory, so each send
                    // replaces the previous temporary archive.
                    File zipFile = new File(btt.activity.getCacheDir(), "createBookmarkZip.tmp");
                    BookmarkStorage.exportBookmarkGpxZip(btt.activity, (LinkedHashMap) _this.extra3, (HashMap) _this.extra1, zipFile);
                    BluetoothAct.log("saved:" + zipFile.getAbsolutePath());
                    // Sends the archive over the stream held in extra4, and success is reported
                    // only after the send returns normally.
                    btt.sendRawFile(zipFile, (OutputStream) _this.extra4);
                    btt.successCallback.run();
                    break;

                } catch (IOException e) {
                    // An IOException from export or sending is logged and reported through the
                    // error callback, never through the success callback.
                    BluetoothAct.log(e.getMessage());
                    ((BluetoothTransfer)_this.owner).errorCallback.run();
                    break;
                }

                } finally {
                    UUID ignored = BluetoothTransfer.SPP_UUID;
                    ((BluetoothTransfer)_this.owner).closeSockets();
                }

            case 13:
                BookmarkAct bmAct1 = ((BookmarkHolder)payload).activity;
                // When a search is active, the search is cleared and the groups reloaded before
                // every list is refreshed.
                if (bmAct1.searchMode != 0) {
                    bmAct1.searchMode = 0;
                    bmAct1.loadGroups();
                }
                bmAct1.refreshAllLists();
                bmAct1.drawerAdapter.notifyDataSetChanged();
                // Case 14 calls the same menu command alone, without refreshing lists.
                bmAct1.handleMenu(5);
                break;

            case 14:
                BookmarkAct bmAct3 = ((BookmarkHolder)payload).activity;
                bmAct3.handleMenu(5);
                break;

            case 15:
                androidx.emoji2.text.JobUiRunnable dlg2 = (androidx.emoji2.text.JobUiRunnable) payload;
                // Walks the chain of owner objects, from the confirm dialog back to the bookmark
                // activity, to gather every argument sendFiles needs. dlg2.value is passed last.
                BookmarkTask task1 = (BookmarkTask) ((DialogClickListener3) ((dlg2)).owner).owner;
                ConfirmState state = task1.owner;
                androidx.appcompat.app.PickListener fileCtx = (androidx.appcompat.app.PickListener) state.source;
                BookmarkAct bmAct2 = (BookmarkAct) ((BookmarkTaskRunnable) fileCtx.d).owner.owner;
                BluetoothAct.sendFiles(bmAct2, state.progress, ((BookmarkTask)task1).outFile,
                        (String) state.argument, (File)fileCtx.c,
                        ((BookmarkTask)task1).items, ((BookmarkTask)task1).selected,
                        dlg2.value);
                break;

            case 16:
                BookmarkTaskRunnable rdlg = (BookmarkTaskRunnable) payload;
                BookmarkAct bmAct4 = (BookmarkAct) rdlg.owner.owner;
                String title1 = bmAct4.getString(R.string.btf_txtBtn1diff);
                boolean btDebug = BluetoothAct.debugMode;
                LayoutInflater inf1 = bmAct4.getLayoutInflater();
                View diffLayout = inf1.inflate(R.layout.bt_diff_confirm, null);
                CheckBox chkWpt = diffLayout.findViewById(R.id.chkBtDiffTrackWpt);
                // The checkbox starts from the stored P3 preference, checked when no value is
                // stored. The OK listener receives the checkbox so it can read the choice the user
                // makes.
                chkWpt.setChecked(bmAct4.getSharedPreferences("bttha", 0).getBoolean("P3", true));
                new AlertDialog.Builder(bmAct4).
                        setIcon(R.drawable.btooth).
                        setTitle(title1).
                        setView(diffLayout).
                        setPositiveButton(R.string.dialog_ok, new DialogClickListener3(bmAct4, chkWpt, 3, false)).
                        setNegativeButton(R.string.dialog_cancel, new BookmarkDialogClick(12)).
                        show();
                break;

            case 17:
                BookmarkMapListener junp = (BookmarkMapListener) payload;
                DialogClickListener6 dl = junp.holder;
                // Opens the shortcut dialog at the holder's coordinates, using the title carried
                // by the map listener.
                BookmarkAct.showShortcutDialog((BookmarkAct) dl.owner, dl.latitude, dl.longitude, junp.title);
                break;

            case 18:
                BookmarkSaveListener saveListener = (BookmarkSaveListener) payload;
                BookmarkAddClickListener addListener = saveListener.owner;
                BookmarkAct.showRegisterDialog(addListener.activity, addListener.handler, saveListener.bookmarkName, saveListener.bookmarkPath, saveListener.index, addListener.lat, addListener.lon, addListener.timeMillis, addListener.position, addListener.editMode, addListener.callback, addListener.viewOnly, saveListener.flags);
                break;

            case 19:
                BookmarkSyncTask syncTask = (BookmarkSyncTask)payload;
                BookmarkStorage.dismissSafely(syncTask.listener);
                // Calls onDone only after the sync's progress dialog has been dismissed.
                syncTask.onDone.run();
                break;

            case 20:
                BookmarkAct act2 = (BookmarkAct) ((BookmarkLabelApplier) payload).K;
                int ignoredCode = BookmarkAct.pendingCode;
                act2.refreshAllLists();
                break;

            case 21:
                DispatchTask progress = (DispatchTask) payload;
                // Dismisses the progress dialog carried by the inner dispatch task before the
                // bookmark activity is reloaded.
                BookmarkStorage.dismissSafely((DetachSafeProgressDialog) progress.payload);
                EcBlockGroup fileHolder01 = (EcBlockGroup) ((DialogClickListener3) progress.context).owner;
                BookmarkAct act = (BookmarkAct) fileHolder01.activity;
                if (act.searchMode != 0) {
                    act.searchMode = 0;
                }
                // Groups are reloaded whether or not a search was active; the search mode is
                // cleared first when it is set.
                act.loadGroups();
                ((BookmarkAct) fileHolder01.activity).refreshList();
                ((BookmarkAct) fileHolder01.activity).pagerAdapter.notifyDataSetChanged();
                EcBlockGroup fileHolder = fileHolder01;
                ((BookmarkAct) fileHolder.activity).viewsByGroup.remove(Integer.valueOf(fileHolder.index));
                ((BookmarkAct) fileHolder.activity).listsByGroup.remove(Integer.valueOf(fileHolder.index));
                // Moves the pager back to the activity's current group index after the pager
                // adapter has been notified.
                act.viewPager.setCurrentItem(act.groupIndex);
                break;

            case 22:
                BookmarkStorage.dismissSafely(((BookmarkLoadTask)payload).progress);
                break;

            case 23:
                try {
                    // Deletes each path in the payload list and logs whether the delete succeeded.
                    // File.delete reports failure with false rather than an exception.
                    Iterator<String> iter = ((ArrayList<String>) payload).iterator();
                    while (iter.hasNext()) {
                        String s = iter.next();
                        File f = new File(s);
                        BookmarkAct.logDebug("del:" + s + ":" + f.delete());
                    }
                } catch (Exception e) {
                    // An exception while deleting is rethrown only in debug mode; otherwise it is
                    // dropped, and any remaining paths are left undeleted.
                    if (BookmarkAct.debugMode) {
                        throw new RuntimeException(e);
                    }
                }
                break;

            case 24:
                act = ((BookmarkListAdapter2)payload).activity;
                if (act.distanceLoader != null) {
                    Waypoint item = act.dummyItem;
                    ConcurrentHashMap imageCache = (ConcurrentHashMap) act.distanceLoader.imageCache;
                    // Stores the dummy item with value 0 in the image cache, only when both the
                    // distance loader and its cache exist.
                    if (imageCache != null) {
                        imageCache.put(item, 0);
                    }
                }
                break;

            case 25:
                ColorPickerDialog dialog = (ColorPickerDialog) ((LongClickHandler2) payload).owner;
                RelativeLayout rl = (RelativeLayout) dialog.findViewById(R.id.rlbmFavo);
                // Clears the favourites layout before adding the color buttons again, so they are
                // not added twice.
                rl.removeAllViews();
                dialog.addColorButtons(rl, dialog.favorites);
                break;

            case 26:
                BookmarkDeleteListener parent = (BookmarkDeleteListener) ((DialogClickListener) payload).target;
                parent.mainAct.handleMenuCommand(38);
                break;

            case 27:
                AlertDialog dialog1 = (AlertDialog) ((DispatchTask) payload).context;
                dialog1.dismiss();
                break;

            case 28:
                AlarmToggleClick h = (AlarmToggleClick) payload;
                // The toast text is formatted with the alarm's lat field. After it, the button
                // icon changes and the label is shown.
                Toast.makeText(h.activity, h.activity.getString(R.string.ma_t_alarm_set, h.alarm.lat), Toast.LENGTH_SHORT).show();
                h.button.setImageResource(R.drawable.alarm_b);
                h.label.setVisibility(View.VISIBLE);
                break;

            default:
                DialogClickListener2 d2 = (DialogClickListener2) payload;
                CoordinateText text = (CoordinateText) d2.extra;
                Waypoint map = (Waypoint) d2.item;
                // Copies the waypoint name into the coordinate text's latLabel before the edit
                // dialog is opened with that text.
                text.latLabel = map.name;
                BookmarkEditor.showEditDialog(d2.index, (Activity) d2.source, (BookmarkAction) d2.handler, (ResultCallback2) d2.callback, text, map);
        }
    }
}
