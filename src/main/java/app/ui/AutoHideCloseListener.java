/*
 * Handles button clicks for many unrelated dialogs and screens through one View.OnClickListener,
 * choosing the action by the integer selector fixed at construction. The three Object fields carry
 * whatever the chosen action needs, such as activities, dialogs, views or data entries. Each case
 * casts them to the exact types it expects, so a selector paired with the wrong objects fails with
 * a ClassCastException only when the button is clicked. Several cases pass this listener itself
 * into further listeners, loaders or background requests. Cases 0 to 17 cover bookmarks, group
 * lists, tile cache, GeoJSON import and Torvetro items, and any other selector saves the auto-hide
 * settings.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.archive.SafDocument;
import app.dispatch.MultiRoleHolder;
import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.DispSettingAct;
import com.selrovio.chizroid.FolderListAct;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;
import com.selrovio.chizroid.TorvetroAct;
import com.selrovio.chizroid.TorvetroInitAct;
import com.selrovio.chizroid.TorvetroListAct;
import torvetro.TorvetroApi;
import torvetro.TorvetroItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * All four fields are final and set once, and the four constructors differ only in argument order
 * and in how the selector is supplied.
 */
public final class AutoHideCloseListener implements View.OnClickListener {
    // Chooses which of the click actions below this listener performs
    public final int selector;
    /**
     * Its role depends on the selector: a MainAct in cases 0, 2, 4, 5, 8 and 12, an importer in
     * case 1, a GroupListDialog in cases 10 and 11, or the settings root view in the default case.
     */
    public final Object third;
    /**
     * This is usually the hosting Activity or the AlertDialog to dismiss after acting. In cases 4,
     * 9 and 16 it is a Button whose tag or enabled state is read or changed.
     */
    public final Object second;
    /**
     * This is usually the input the action works on, such as a BookmarkEntry (case 0), a raw
     * bookmark line (case 2), an EditText (case 5), a choice array (cases 6 and 7) or a callback
     * (cases 10 and 11).
     */
    public final Object first;

    /**
     * The second argument is typed KeyEvent.Callback, which both Activity and View implement, but
     * it is stored untyped like the other two.
     */
    public AutoHideCloseListener(Object first, KeyEvent.Callback second, Object third, int selector) {
        this.selector = selector;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void onClick(View view) {
        // These are shared scratch locals: title and pathFlags are filled only by case 2 from a
        // parsed bookmark line, and isAutoHide starts true and is cleared only by the default
        // case.
        String title = "";
        boolean isAutoHide = true;
        int pathFlags = 0;
        Object third = this.third;
        Object first = this.first;
        Object second = this.second;
        // Any selector outside 0 to 17, including a negative one, falls through to the default
        // branch, which saves the auto-hide settings.
        switch (this.selector) {
            case 0:
                {
                    BookmarkEntry bookmarkEntry = (BookmarkEntry) first;
                    long latestWptHash = bookmarkEntry.timestamp;
                    Activity activity = (Activity) second;
                    MainAct act = (MainAct) third;
                    // A nonzero timestamp is looked up by date, while a timestamp of 0 is resolved
                    // by the entry's name instead.
                    if (latestWptHash != 0L) {
                        Pair photoTag = BookmarkStorage.findBookmarkByDate(activity, latestWptHash);
                        // A date lookup that finds nothing, or finds a pair whose first element is
                        // -1, counts as failure and only shows an error toast.
                        if (photoTag == null || ((Integer) photoTag.first).equals(-1)) {
                            Toast.makeText(activity, R.string.ma_t_addremphoto_err, 1).show();
                            return;
                        }
                    } else {
                        // The lookup by name must be unambiguous: zero matches, or several
                        // waypoints sharing the name, show the old-data dialog and stop.
                        ArrayList bookmarkWpts = BookmarkStorage.findBookmarksByName(activity, bookmarkEntry.name, false);
                        if (bookmarkWpts.size() != 1) {
                            new AlertDialog.Builder(activity).setIcon(R.drawable.pin_blue)
                                    .setTitle(R.string.ma_bookmark_olddata_dt)
                                    .setMessage(R.string.ma_bookmark_olddata_dm)
                                    .setPositiveButton(R.string.dialog_ok, new DialogClickListener5(1)).show();
                            return;
                        }
                        Waypoint wpt = (Waypoint) bookmarkWpts.get(0);
                        // A sortKey of -1 is treated like the failed date lookup above.
                        if (wpt.sortKey == -1) {
                            Toast.makeText(activity, R.string.ma_t_addremphoto_err, 1).show();
                            return;
                        }
                        // The entry's timestamp is backfilled from the waypoint's time before the
                        // entry is serialized back into the list.
                        bookmarkEntry.timestamp = wpt.time.getTime();
                        int foundIdx = BookmarkEntry.indexOfLatLon(act.bookmarkList, bookmarkEntry.lonMicro, bookmarkEntry.latMicro);
                        // The list entry is found by its micro-degree longitude and latitude. If
                        // no entry shares these coordinates, the backfilled timestamp stays only
                        // in this in-memory entry and nothing is saved or refreshed.
                        if (foundIdx >= 0) {
                            act.bookmarkList.set(foundIdx, bookmarkEntry.toRawString());
                            BookmarkEntry.saveRawList(activity, act.bookmarkList);
                            act.refreshSafely();
                            act.refreshOverlay();
                        }
                    }
                    // Both paths reach this point with a resolved timestamp. The photo cache is
                    // cleared before the register dialog opens, and the dialog receives the
                    // entry's timestamp, checked flag and short color with an empty name and zero
                    // position.
                    act.clearPhotoBitmapCache();
                    Handler handler = MainAct.mainHandler;
                    long wptHash = bookmarkEntry.timestamp;
                    boolean isRouteChecked = bookmarkEntry.checked;
                    MainActCallback bookmarkListener = act.bookmarkListener;
                    short iconColor = bookmarkEntry.shortC;
                    BookmarkAct.showRegisterDialog((Activity) second, handler, "", "", -1, 0.0, 0.0, wptHash, 2, isRouteChecked, bookmarkListener, false, iconColor);
                    return;
                }
            case 1:
                {
                    BookmarkImporter importer = (BookmarkImporter) third;
                    // This toggles select-all by comparing sizes only. If every loaded group is
                    // already selected, the selection is emptied; otherwise it is replaced by all
                    // groups. With 3 groups loaded, 3 selected becomes 0 and 1 selected becomes 3.
                    if (((ArrayList) importer.loadedUrls).size() == ((HashMap) importer.loadDate).values().size()) {
                        ((ArrayList) importer.loadedUrls).clear();
                    } else {
                        ((ArrayList) importer.loadedUrls).clear();
                        ((ArrayList) importer.loadedUrls).addAll(((HashMap) importer.loadDate).values());
                    }
                    // The count label is refreshed from the new selection size.
                    Object[] formatArgs = {((ArrayList) importer.loadedUrls).size()};
                    String countText = ((BookmarkAct) second).getString(R.string.bmex_groupcount, formatArgs);
                    ((TextView) first).setText(countText);
                    return;
                }
            case 2:
                {
                    String selected = (String) first;
                    long hash;
                    // A null selection means no bookmark was chosen, so the load then runs with
                    // hash 0, an empty title and flags 0.
                    if (selected != null) {
                        BookmarkEntry entry = new BookmarkEntry();
                        entry.parseLine(selected);
                        hash = entry.timestamp;
                        title = entry.name;
                        pathFlags = entry.flagsInt;
                    } else {
                        hash = 0L;
                    }
                    ((AlertDialog) second).dismiss();
                    // The selection dialog is dismissed before the snapshot and loader are
                    // created. The TimedOwner wraps this listener with the same hash and flags
                    // that are given to the loader thread.
                    TimedOwner snap = new TimedOwner(this, hash, pathFlags);
                    MainAct act = (MainAct) third;
                    // The progress dialog is shown before the thread starts and is handed to it.
                    DetachSafeProgressDialog waitDlg = BookmarkStorage.createProgressDialog(act, act.getString(R.string.yrrx_savegpx1));
                    waitDlg.show();
                    new PathListLoaderThread(act, hash, title, "", waitDlg, pathFlags, snap).start();
                    return;
                }
            case 3:
                {
                    // The group list opens with a MultiCallback that wraps this listener together
                    // with a fixed code.
                    MultiCallback callback = new MultiCallback(12, this);
                    ((GroupListDialog) first).show((Activity) second, callback, null, null, false);
                    return;
                }
            case 4:
                {
                    MultiRoleHolder page = new MultiRoleHolder(this, view, 26, false);
                    // The page to load is read from the Button's tag, which is cast to Integer.
                    int nextPage = (Integer) ((Button) second).getTag();
                    TrackStore.logTorvetro("nextPage=" + nextPage);
                    boolean debugEnabled = TorvetroAct.debug;
                    MainAct act = (MainAct) third;
                    String token = TorvetroInitAct.getSavedToken(act);
                    // Without a saved token nothing happens: no dialog is shown and no thread
                    // starts.
                    if (token != null) {
                        TorvetroApi yama = new TorvetroApi(token, 2);
                        DetachSafeProgressDialog waitDlg = BookmarkStorage.createProgressDialog(act, act.getString(R.string.ya_prog_plan1));
                        waitDlg.show();
                        new TorvetroLoadThread(yama, nextPage, page, act, waitDlg).start();
                    }
                    return;
                }
            case 5:
                {
                    String url = ((EditText) first).getText().toString();
                    // An empty entry leaves the dialog open and does nothing; a non-empty one
                    // closes the dialog before handing the text to the main activity.
                    if (!TextUtils.isEmpty(url)) {
                        ((AlertDialog) second).dismiss();
                        ((MainAct) third).setMessageAndRefresh(url, 27);
                    }
                    return;
                }
            case 6:
                {
                    // The current count is matched as a string against the choice labels, so a
                    // count of 5 preselects the choice "5". The index is kept in a static field
                    // that serves as the initially checked item.
                    String current = String.valueOf(((ImportCounts) third).mediaCount);
                    String[] choices = (String[]) first;
                    GeoJsonFigureEditor.sequence = ArrayUtil.indexOf(current, choices);
                    Activity activity = (Activity) second;
                    new AlertDialog.Builder(activity).setSingleChoiceItems(choices, GeoJsonFigureEditor.sequence, new DialogClickListener9(23))
                            .setPositiveButton(R.string.dialog_ok, new DialogClickListener(23, this))
                            .setNegativeButton(R.string.dialog_cancel, new ChoiceClickListener(22)).show();
                    return;
                }
            case 7:
                {
                    // This follows the same pattern as case 6, using the line width and a
                    // different static field.
                    String current = String.valueOf(((PaintConfig) third).lineWidth);
                    String[] choices = (String[]) first;
                    GeoJsonUtil.pendingCount = ArrayUtil.indexOf(current, choices);
                    Activity activity = (Activity) second;
                    new AlertDialog.Builder(activity).setSingleChoiceItems(choices, GeoJsonUtil.pendingCount, new DialogClickListener9(29))
                            .setPositiveButton(R.string.dialog_ok, new DialogClickListener(24, this))
                            .setNegativeButton(R.string.dialog_cancel, new ChoiceClickListener(28)).show();
                    return;
                }
            case 8:
                {
                    // With SAF support the document-tree picker opens, starting at the saved
                    // import folder when that folder still resolves to a document; otherwise the
                    // in-app folder list is used.
                    boolean useSaf = GeoJsonUtil.supportsSaf();
                    Activity activity = (MainAct) third;
                    Intent intent;
                    if (useSaf) {
                        Uri uri = GeoJsonUtil.getSafUri(activity, "[SAF@GJIMPORT]");
                        intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
                        if (uri != null) {
                            SafDocument document = SafDocument.fromTreeUri(activity, uri);
                            if (document != null) {
                                intent.putExtra("android.provider.extra.INITIAL_URI", document.uri);
                            }
                        }
                    } else {
                        intent = FolderListCommon.createIntent(activity, "/", "", "GJSONIMP", 0);
                        FolderListCommon.pendingLaunch = false;
                    }
                    // The picker's result comes back to this activity's onActivityResult under
                    // request code 20, and the edit flag is set right after launch.
                    activity.startActivityForResult(intent, 20);
                    GeoJsonUtil.editStarted = true;
                    ((AlertDialog) first).dismiss();
                    // The second dialog may already be closed, so it is dismissed only while it is
                    // still showing.
                    Dialog dialog = (AlertDialog) second;
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    return;
                }
            case 9:
                {
                    ((TextView) first).setTextColor(0);
                    // The sample text is set to color 0, which is fully transparent, and the two
                    // button tags are reset to 0 and -1.
                    Integer zeroTag = 0;
                    ((Button) second).setTag(zeroTag);
                    Integer unsetTag = -1;
                    ((Button) third).setTag(unsetTag);
                    return;
                }
            case 10:
                {
                    GroupListDialog dialog = (GroupListDialog) third;
                    GroupListDialog.log("Sel:" + dialog.flags[dialog.selectedIndex] + ":" + dialog.names[dialog.selectedIndex]);
                    int selectedIndex = dialog.selectedIndex;
                    String groupName = dialog.names[selectedIndex];
                    int groupId = dialog.flags[selectedIndex];
                    ((ResultCallback4) first).onResult(selectedIndex, groupId, groupName);
                    ((AlertDialog) second).dismiss();
                    return;
                }
            case 11:
                {
                    GroupListDialog dialog = (GroupListDialog) third;
                    dialog.initialChecked.clear();
                    HashSet checkedNames = dialog.initialChecked;
                    checkedNames.addAll(dialog.checked);
                    ArrayList ids = new ArrayList<>();
                    ArrayList names = new ArrayList<>();
                    for (String name : (HashSet<String>) checkedNames) {
                        int index = 0;
                        while (true) {
                            String[] groupNames = dialog.names;
                            if (index >= groupNames.length) {
                                break;
                            }
                            if (name.equals(groupNames[index])) {
                                ids.add(Integer.valueOf(dialog.flags[index]));
                                names.add(groupNames[index]);
                                break;
                            }
                            index++;
                        }
                    }
                    ((PairCallback) first).accept(names, ids);
                    ((AlertDialog) second).dismiss();
                    return;
                }
            case 12:
                {
                    int checkedRadioButtonId = ((RadioGroup) first).getCheckedRadioButtonId();
                    String message = "checked:" + checkedRadioButtonId;
                    if (MainAct.debugMode) {
                        Log.d("**chiz ImageCacheStor", message);
                    }
                    MainAct act = (MainAct) third;
                    if (checkedRadioButtonId < 0) {
                        Toast.makeText(act, R.string.iccu_t_select_mapmode, 0).show();
                    } else {
                        ((AlertDialog) second).dismiss();
                        float mapScale = MainAct.densityScale;
                        CacheCapacityHelper tileScale = new CacheCapacityHelper(mapScale);
                        DetachSafeProgressDialog waitDlg = BookmarkStorage.createProgressDialog(act, act.getString(R.string.mld_prog_photosave));
                        waitDlg.setOnDismissListener(new DismissHandler3(12, this));
                        waitDlg.show();
                        Handler handler = new Handler();
                        String progressText = act.getString(R.string.mld_prog_photosave);
                        File cacheDir = act.getCacheDir();
                        // Clear any stale progress marker left by the native side
                        new File(cacheDir, "SNdkProgress").delete();
                        BookmarkStorage.updateProgressFromFile(act, handler, progressText, waitDlg);
                        BookmarkStorage.runInBackground(new BookmarkDeleteRequest(this, tileScale, checkedRadioButtonId, waitDlg));
                    }
                    return;
                }
            case 13:
                {
                    // The defaults are indexed in parallel with TileMapUtil's button and text id
                    // arrays: button i gets color i as its tag, and text i is painted with that
                    // color. The last color, -1, is opaque white.
                    int[] defaultColors = {Color.parseColor("#0000ff"), Color.parseColor("#0000ff"), Color.parseColor("#00ffff"),
                            Color.parseColor("#ff0000"), Color.parseColor("#777777"), Color.parseColor("#00ff00"),
                            Color.parseColor("#ff7722"), Color.parseColor("#ccaa55"), -1};
                    // Widths are applied to the width buttons the same way, by index.
                    int[] defaultWidths = {2, 2, 0, 3, 2, 2, 1, 1, 0};
                    int colorIndex = 0;
                    View root;
                    while (true) {
                        int[] colorButtonIds = TileMapUtil.colorButtonIds;
                        int length = colorButtonIds.length;
                        root = (View) first;
                        if (colorIndex >= length) {
                            break;
                        }
                        root.findViewById(colorButtonIds[colorIndex]).setTag(Integer.valueOf(defaultColors[colorIndex]));
                        ((TextView) root.findViewById(TileMapUtil.colorTextIds[colorIndex])).setTextColor(defaultColors[colorIndex]);
                        colorIndex++;
                    }
                    int widthIndex = 0;
                    while (true) {
                        int[] widthButtonIds = TileMapUtil.widthButtonIds;
                        if (widthIndex >= widthButtonIds.length) {
                            break;
                        }
                        root.findViewById(widthButtonIds[widthIndex]).setTag(Integer.valueOf(defaultWidths[widthIndex]));
                        widthIndex++;
                    }
                    ((EditText) third).setText(String.valueOf(0));
                    // The text field is reset to "0" before the toast confirms the defaults.
                    Toast.makeText((Activity) second, R.string.tmu_t_setdefault, 0).show();
                    return;
                }
            case 14:
                {
                    // This asks for confirmation before deleting a tile cache. The dialog title is
                    // the source's name, and the OK listener receives this listener.
                    Activity activity = (Activity) ((androidx.appcompat.widget.TileMapChoiceListener) third).activity;
                    new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_alert).setTitle(((CellSourceParser) first).name)
                            .setMessage(R.string.tmu_cachedelete_confirm)
                            .setPositiveButton(R.string.dialog_ok, new MultiActionClickListener(16, this))
                            .setNegativeButton(R.string.dialog_cancel, new CancelListener(24)).show();
                    return;
                }
            case 15:
                {
                    GroupListDialog dialog = (GroupListDialog) first;
                    androidx.appcompat.widget.TileMapChoiceListener holder = (androidx.appcompat.widget.TileMapChoiceListener) third;
                    // The group list dialog is reopened with the holder as its result callback.
                    dialog.show((Activity) second, holder, null, null, false);
                    return;
                }
            case 16:
                {
                    TorvetroListAct act = (TorvetroListAct) third;
                    // The item's id and title are appended to the stored favorites and the whole
                    // list is saved. The button is then disabled so the same click cannot repeat.
                    ArrayList pickedItems = TorvetroListAct.loadFavorites(act);
                    TorvetroItem item = (TorvetroItem) first;
                    Integer itemId = item.id;
                    String itemName = item.title;
                    pickedItems.add(new Pair(itemId, itemName));
                    TorvetroListAct.saveFavorites(act, pickedItems);
                    ((Button) second).setEnabled(false);
                    return;
                }
            case 17:
                {
                    // The load uses the item's id through the list screen's API client. The
                    // progress dialog is attached to the request before it is shown and before the
                    // worker thread starts.
                    TorvetroApi api = ((TorvetroListAct) third).apiClient;
                    int itemId = ((TorvetroItem) first).id;
                    Activity activity = (Activity) second;
                    androidx.appcompat.widget.CommentLoadOrTrackSave request = new androidx.appcompat.widget.CommentLoadOrTrackSave(activity, api, itemId);
                    Dialog dialog = BookmarkStorage.createProgressDialog(activity, activity.getString(R.string.yra_prg1));
                    request.progressDialog = dialog;
                    dialog.show();
                    new BackgroundWorker(5, request).start();
                    return;
                }
            default:
                {
                    ((AlertDialog) first).dismiss();
                    // The dialog closes first, and the settings are then read from its root view.
                    View root = (View) third;
                    // Auto-hide is on only when the second mode radio button is checked; any other
                    // choice, or no choice, stores "0".
                    if (((RadioGroup) root.findViewById(R.id.radg_autohidemode)).getCheckedRadioButtonId()
                            != R.id.rad_autohidemode2) {
                        isAutoHide = false;
                    }
                    int[] atIntervals = SettingsStore.atIntervals;
                    String autoHideValue = isAutoHide ? "1" : "0";
                    Activity activity = (Activity) second;
                    // The string setting is persisted and its boolean is also cached in
                    // SettingsStore, which keeps the cached flag in step with the stored value.
                    DispSettingAct.putStringSetting(54, activity, autoHideValue);
                    SettingsStore.cachedDispSetting = isAutoHide;
                    boolean isFlagVUse = ((CheckBox) root.findViewById(R.id.chkautohide_autorollback)).isChecked();
                    // apply() writes the rollback flag asynchronously, so the static copy is
                    // updated right after and readers see the new value at once.
                    SharedPreferences.Editor ed = SettingsStore.getStartPrefs(activity).edit();
                    ed.putBoolean("PK_RAHJH", isFlagVUse);
                    ed.apply();
                    SettingsStore.autoHideRollback = isFlagVUse;
                    return;
                }
        }
    }

    /**
     * This sets the same fields from a different argument order: third, first, second.
     */
    public AutoHideCloseListener(Object third, Object first, Object second, int selector) {
        this.selector = selector;
        this.third = third;
        this.first = first;
        this.second = second;
    }

    /**
     * The boolean only distinguishes this signature and is not stored.
     */
    public AutoHideCloseListener(Object first, Object third, Object second, int selector, boolean unused) {
        this.selector = selector;
        this.first = first;
        this.third = third;
        this.second = second;
    }

    /**
     * This fixes the selector at 17, the action that starts a background request for the given
     * item with a progress dialog.
     */
    public AutoHideCloseListener(TorvetroListAct torvetroListAct, Activity activity, TorvetroItem torvetroItem) {
        this.selector = 17;
        this.third = torvetroListAct;
        this.second = activity;
        this.first = torvetroItem;
    }
}
