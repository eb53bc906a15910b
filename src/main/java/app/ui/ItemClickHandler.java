/*
 * Handles taps on list rows for several screens, picking the behaviour by kind (fixed at
 * construction) and casting target to the matching screen or dialog type. Kind 0 starts a
 * Bluetooth send to the tapped device, kinds 1 and 3 switch a drawer-driven pager page, kind 2
 * walks or picks folders, and kinds 4 and 5 load a tapped record. Any other kind imports a route's
 * points as a saved track. A kind and target that don't match throw ClassCastException on the
 * first tap. Each case reads and writes the target's fields directly, so it relies on that screen
 * having set them up first.
 */
package app.ui;

import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.selrovio.chizroid.BluetoothAct;
import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.GpxManageAct;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;
import com.selrovio.chizroid.WadachiListAct;
import com.selrovio.chizroid.TorvetroListAct;

import java.io.File;
import java.util.List;
import java.util.Map;

import com.selrovio.chizroid.wadachi.WadachiEntry;
import torvetro.TorvetroItem;

public final class ItemClickHandler implements AdapterView.OnItemClickListener {

    public final int kind;
    public final Object target;

    public ItemClickHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        switch (kind) {
            case 0: {
                BluetoothAct activity = (BluetoothAct) target;
                // Discovery is cancelled before connecting because a running scan slows down a
                // Bluetooth connection.
                activity.discoveryAdapter.cancelDiscovery();
                activity.busy = true;
                activity.deviceDialog.dismiss();
                TextView tv = (TextView) view;
                String dtext = tv.getText().toString();
                // The address is taken as the last 17 characters, the length of a colon-separated
                // Bluetooth address such as 00:11:22:33:44:55, which getRemoteDevice requires; a
                // row text shorter than 17 characters throws StringIndexOutOfBoundsException.
                String adrs = dtext.substring(dtext.length() - 17);
                BluetoothAct.log("device:" + dtext + ",adrs=" + adrs);
                BluetoothDevice device = activity.adapter.getRemoteDevice(adrs);
                activity.pendingPath = dtext;
                BluetoothTransfer sender = activity.sender;
                File sendFile = activity.sendFile;
                int sendMode = activity.sendMode;
                // Every field the transfer reads is filled in before start is called.
                sender.running = true;
                sender.device = device;
                sender.sendFile = sendFile;
                sender.sendMode = sendMode;
                sender.start();
                break;
            }
            case 1: {
                BookmarkAct activity = (BookmarkAct) target;
                // searchQuery is cleared first so a tap on a plain group row carries no query from
                // an earlier search.
                activity.searchQuery = null;
                // When cachedList is set, position indexes that list, not the pages: each entry is
                // a Pair whose first is a group id and whose second is the query to keep. The loop
                // finds the page whose value in groupIndexToId equals that id and uses its key as
                // the page index. For example, with groupIndexToId {0=7, 1=12} and a tapped entry
                // (12, "abc"), position becomes 1. If no id matches, the row index is used as the
                // page index.
                if (activity.cachedList != null) {
                    activity.searchQuery = (String) ((Pair) activity.cachedList.get(position)).second;
                    for (Object o : activity.groupIndexToId.entrySet()) {
                        Map.Entry e = (Map.Entry) o;
                        if (((Integer) e.getValue()).equals(((Pair) activity.cachedList.get(position)).first)) {
                            position = (Integer) e.getKey();
                            break;
                        }
                    }
                }
                // ViewPager reports no page change when asked for the item already shown, so the
                // current group is reselected directly.
                if (position != activity.groupIndex) {
                    activity.viewPager.setCurrentItem(position);
                } else {
                    activity.selectGroup(position, false);
                }
                activity.drawerLayout.closeDrawer(activity.drawerPanel);
                break;
            }
            case 2: {
                // Row 0 is a header, so folderItems is indexed from row 1: row 3 reads
                // folderItems[2].
                if (position == 0) return;
                FolderListCommon folderActivity = (FolderListCommon) target;
                PrefEntry fiw = (PrefEntry) folderActivity.folderItems.get(position - 1);
                // A null entry stands for the parent directory and reopens the list one level up;
                // an enabled entry is a subfolder and opens inside basePath.
                if (fiw == null) {
                    FolderListCommon.start2(folderActivity, folderActivity.activity, folderActivity.basePath.getParent(),
                            folderActivity.extraLabel, folderActivity.extraHint, folderActivity.headerMode);
                } else if (fiw.enabled) {
                    FolderListCommon.start2(folderActivity, folderActivity.activity, new File(folderActivity.basePath, fiw.key).getAbsolutePath(),
                            folderActivity.extraLabel, folderActivity.extraHint, folderActivity.headerMode);
                } else if (folderActivity.headerMode != 0) {
                    String newPath = new File(folderActivity.basePath, fiw.key).getAbsolutePath();
                    FolderListCommon.log("FIX:" + newPath);
                    // In dialog mode the chosen path goes into the input field. Otherwise it is
                    // saved under the preference key held in extraHint, pendingLaunch is raised
                    // and the activity closes.
                    if (folderActivity.dialogMode) {
                        folderActivity.appendPathToInput(newPath);
                    } else {
                        SettingsStore.putPrefString(folderActivity.activity, folderActivity.extraHint, newPath);
                        FolderListCommon.pendingLaunch = true;
                        if (folderActivity.dialogMode) {
                            folderActivity.appendPathToInput(null);
                        } else {
                            folderActivity.activity.finish();
                        }
                    }
                }
                break;
            }
            case 3: {
                GpxManageAct activity = (GpxManageAct) target;
                // Same mapping as the bookmark case: with groupKeys set, the tapped Pair's first
                // is matched against positionToId values to find the page index, and its second
                // becomes pendingKey.
                activity.pendingKey = null;
                if (activity.groupKeys != null) {
                    activity.pendingKey = (String) ((Pair) activity.groupKeys.get(position)).second;
                    for (Object o : activity.positionToId.entrySet()) {
                        Map.Entry e = (Map.Entry) o;
                        if (((Integer) e.getValue()).equals(((Pair) activity.groupKeys.get(position)).first)) {
                            position = (Integer) e.getKey();
                            break;
                        }
                    }
                }
                // switchGroup is called directly when the page is already current, since
                // setCurrentItem would not report a change.
                if (position != activity.groupPosition) {
                    activity.viewPager.setCurrentItem(position);
                } else {
                    activity.switchGroup(position);
                }
                activity.drawerLayout.closeDrawer(activity.drawerContent);
                break;
            }
            case 4: {
                WadachiListAct activity = (WadachiListAct) target;
                WadachiEntry item = (WadachiEntry) activity.items.get(position);
                WadachiListAct.log("C:recid=" + item.id);
                // The background task starts only for an id not yet in cachedKeys, so repeated
                // taps on one record start it once. The id is added afterwards either way, and the
                // visible rows are redrawn.
                if (!activity.cachedKeys.contains(item.id)) {
                    new BackgroundTask(this,8,item).start();
                }
                activity.cachedKeys.add(item.id);
                WadachiListAct.refreshVisibleRows(activity);
                break;
            }
            case 5: {
                TorvetroListAct activity = (TorvetroListAct) target;
                TorvetroItem item = (TorvetroItem) activity.itemList.get(position);
                TorvetroListAct.log("C:recid=" + item.id);
                // downloadRecord is called on every tap, with no check against earlier taps,
                // before the item is selected.
                activity.downloadRecord(item.id);
                TorvetroListAct.selectItem(activity, item);
                break;
            }
            default: {
                YtQueryDialog dialog = (YtQueryDialog) target;
                // Row 0 is a header; routes are read at position minus one.
                if (position == 0) return;
                RouteInfo route = (RouteInfo) dialog.adapter.items.get(position - 1);
                File tempFile = null;
                // The label lets a failed package check leave the try with break. The finally
                // block still runs, and the dialog is then dismissed without anything being saved.
                load:
                try {
                    List<Waypoint> posList;
                    // In debug mode or on API 29 and later, the points come back as text from the
                    // dc- query and are parsed. On older versions the dd- query returns the path
                    // of a temporary file, which is read here and deleted in finally.
                    if (MainAct.debugMode || Build.VERSION.SDK_INT >= 29) {
                        // When the package check fails, a message is shown for 5000 ms and nothing
                        // is imported.
                        if (!AppUtil.isPackageAtLeast(9011, dialog.activity, "com.selrovio.ytlog_g")) {
                            ViewUtil.showMessage(dialog.activity, new Handler(), dialog.activity.getString(R.string.yq_t_ytlogver), null, 5000, null);
                            break load;
                        }
                        String res = AppUtils.queryYtlog(dialog.activity, "dc-" + route.x + "," + route.y);
                        posList = BookmarkStorage.parsePosList(res);
                    } else {
                        String tmpFileP = AppUtils.queryYtlog(dialog.activity, "dd-" + route.x + "," + route.y);
                        tempFile = new File(tmpFileP);
                        posList = BookmarkStorage.readAllPosList(tempFile);
                    }
                    // The points become five parallel arrays of the same length, one slot per
                    // point.
                    int plSize = posList.size();
                    int[] lats = new int[plSize];
                    int[] lons = new int[plSize];
                    long[] times = new long[plSize];
                    int[] etes = new int[plSize];
                    byte[] dataFlags = new byte[plSize];

                    for (int i = 0; i < plSize; i++) {
                        Waypoint p = (Waypoint) posList.get(i);
                        // Degrees are stored as integer millionths, truncated toward zero:
                        // 35.6812369 becomes 35681236.
                        lats[i] = (int) (p.lat * 1000000.0);
                        lons[i] = (int) (p.lon * 1000000.0);
                        times[i] = p.time.getTime();
                        etes[i] = p.rank;
                        dataFlags[i] = p.colorIndex;
                    }

                    String title = route.title;
                    String desc = "Yamatabi logger for Android";
                    String fmt = route.url;
                    String name = route.path;
                    DispatchTask postTask = new DispatchTask(dialog, 28, route);
                    // Saving runs in a SaveTrackTask; the route's title, url and path are passed
                    // as title, format and name, along with a DispatchTask built for this route.
                    new SaveTrackTask(dialog.activity, title, desc, lats, lons, times, etes, dataFlags, fmt, name, postTask).execute(new Void[0]);
                } finally {
                    if (tempFile != null) {
                        boolean del = tempFile.delete();
                        AppUtils.logYtlog("del:" + tempFile.getAbsolutePath() + ":" + del);
                    }
                }
                dialog.dialog.dismiss();
                break;
            }
        }
    }
}
