/*
 * Manages stored track logs as a tabbed list, one tab per track group, and lets the user show
 * tracks on the map, edit their settings, delete or move them, rename groups, and import GPX,
 * GeoJSON, ZIP and CSV data. onCreate checks that the track folder is writable, reads the launch
 * extras and routes any incoming URI, then wires the drawer, the batch buttons and the pager;
 * onResume picks the tab and calls switchGroup. bindTrackList builds one GpxListAdapter per group
 * into groupAdapters. refreshCheckboxes copies the current group's adapter data into trackList and
 * attribMap, which most other methods read. gpxMd5Set, autoLoaded and removedKeys together decide
 * which tracks count as displayed, and finish returns the last two to the caller.
 */
package com.selrovio.chizroid;

import torvetro.SplineBatchMover;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import app.ui.ActionRunnable2;
import app.ui.AutoHideCloseListener;
import app.ui.AdapterUpdater;
import app.ui.AppUtil;
import app.ui.AppUtils;
import app.ui.AutoLoadCallback;
import app.ui.BackKeyListener;
import app.ui.BackgroundTask;
import app.ui.BackgroundTask2;
import app.ui.BackgroundTask4;
import app.ui.BookmarkEntry;
import app.ui.BookmarkGroupAdapter;
import app.ui.BookmarkImporter;
import app.ui.RecentTrack;
import app.ui.BookmarkStorage;
import app.ui.ButtonClickListener;
import app.ui.CacheDialogListener;
import app.ui.CancelHandler;
import app.ui.ChoiceClickListener;
import app.ui.DetachSafeProgressDialog;
import app.ui.DialogButtonClickListener2;
import app.ui.DialogClickListener2;
import app.ui.DialogClickListener3;
import app.ui.DialogClickListener8;
import app.ui.DispatchTask;
import app.ui.EditorActionListener2;
import app.ui.GeoJsonUtil;
import app.ui.GeoUtil;
import app.ui.AsyncLoadTask;
import app.ui.GpxActionClickListener;
import app.ui.GpxExportHandler;
import app.ui.GpxImportThread;
import app.ui.GpxListAdapter;
import app.ui.GpxManageClickListener;
import app.ui.GpxManageDialogListener;
import app.ui.GpxManageListener;
import app.ui.GpxManageTask;
import app.ui.GpxSaveClickListener3;
import app.ui.GpxSaveTask;
import app.ui.GpxTouchListener;
import app.ui.GpxUtil;
import app.ui.GroupListDialog;
import app.ui.InfoRecord;
import app.ui.ItemClickHandler;
import app.ui.ListCallback;
import app.ui.LoadState;
import app.ui.LocationSearcher;
import app.ui.LongClickHandler;
import app.ui.NameContainsFilter;
import app.ui.NotificationHelper;
import app.ui.Pair;
import app.ui.ResultCallback;
import app.ui.RouteApi;
import app.ui.RuntimePermissions;
import app.ui.SettingsStore;
import app.ui.GpxDeleteRequest;
import app.ui.StorageFile;
import app.ui.BookmarkConfirmTask;
import app.ui.TimeRecord;
import app.ui.TimeScaleListener;
import app.ui.TrackPointInfo;
import app.ui.TrackRecord;
import app.ui.TrackStore;
import app.ui.TrackTaskRunnable;
import app.ui.ViewClickHandler;
import app.ui.ViewUtil;
import app.ui.WrapperException;
import app.ui.ZipImportListener;

public class GpxManageAct extends Activity implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, ListCallback {

    /**
     * Set in onCreate from the app's debuggable flag. Besides gating logDebug, it makes
     * removeTrackAt throw on an inconsistent list instead of returning quietly.
     */
    public static boolean debugEnabled;
    public static int lastRequest;
    /**
     * Time scale in percent, shared with the settings dialog: a stored value of 0 becomes 100, and
     * the dialog's seek bar starts from it.
     */
    public static int timeScale;
    public float centerX;
    public float centerY;
    public int nearDistance;
    public String originMark;
    public int zipChoiceIndex;
    public boolean ytWatchInstalled;
    /**
     * Stays null unless a result must go back; finish reports RESULT_CANCELED while it is null and
     * RESULT_OK once it is set, as the request 101 branch of onActivityResult does.
     */
    public Intent resultIntent;
    public boolean batchMode;
    /**
     * Holds trackList positions, not keys, of the rows ticked in batch mode. refreshCheckboxes
     * checks a row when its position is present, and handleMenuCommand(6) clears the set on
     * entering batch mode.
     */
    public TreeSet batchSelection;
    public Runnable permissionCallback;
    public int listWidth;
    public boolean longClickMenu;
    /**
     * Guard for refreshSafe, so a refresh started while one is running returns at once.
     */
    public volatile boolean refreshing;
    public GpxManageAct self;
    /**
     * Rows of the current tab, replaced from the current adapter's items by refreshCheckboxes.
     * When the list is not empty, its last row is a blank TimeRecord with offsetMs 0, which the
     * click handlers and the checkbox refresh skip.
     */
    public ArrayList trackList;
    public ListView listView;
    /**
     * Maps a record's offsetMs to its attribute strings. Index 0 is the display name and index 6
     * is the key used by removeTrackEntry, findTrackIndex and pendingKey.
     */
    public LinkedHashMap attribMap;
    public GpxListAdapter currentAdapter;
    public BookmarkGroupAdapter groupAdapter;
    public ListView groupListView;
    public DrawerLayout2 drawerLayout;
    public LinearLayout drawerContent;
    /**
     * Only when this is 0 does reloadGroups rebuild the drawer's group list and reset its title
     * and buttons.
     */
    public int navMode;
    public ArrayList groupKeys;
    public int groupPosition; // index into positionToId
    public int currentGroupId; // group id of the current tab
    /**
     * Tab position to group id, filled by reloadGroups in the stored group table's iteration
     * order, so positions 0..n-1 line up with groupNameList.
     */
    public HashMap positionToId;
    public LinkedHashMap groupMap;
    public ArrayList groupNameList;
    public AdapterUpdater pagerAdapter;
    public ViewPager viewPager;
    public int loadMode; // 1: loading a track from an external source
    /**
     * Attributes handed over by onItemsLoaded and used once by the next bindTrackList, which
     * assigns them to the last records of the list and then clears this field.
     */
    public ArrayList pendingAttribs;
    public boolean fromMainAct;
    /**
     * Built only when the activity is started with the "MA" extra set, from the comma-separated
     * "digc" value, and treated by toggleTrack as the tracks already shown. While it is null, a
     * tap on a track exports it instead of toggling its display.
     */
    public HashSet gpxMd5Set;
    /**
     * Key of the first pending attribute; bindTrackList and switchGroup scroll to the row that has
     * this key.
     */
    public String pendingKey = null;
    /**
     * Group id to the adapter built for that group by bindTrackList; refreshAll rebinds only
     * groups that already have an entry here.
     */
    public final HashMap groupAdapters = new HashMap<>();
    /**
     * Group id to that tab's ListView. refreshCheckboxes takes listView from here, so a tab
     * without an entry is skipped.
     */
    public final HashMap listViews = new HashMap<>();
    /**
     * Tracks loaded for display during this session, keyed by track category. The insertion order
     * is the order of the "rt" array that finish puts in the result.
     */
    public final LinkedHashMap autoLoaded = new LinkedHashMap<>();
    /**
     * Group id passed in the "og" extra. onResume turns it into a tab position once, then resets
     * it to -1 so later resumes use the saved tab.
     */
    public int pendingGroup = -1;
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Keys of tracks deleted or hidden here. finish joins them with commas into the "rg" extra,
     * and toggleTrack subtracts them from the displayed count.
     */
    public final HashSet removedKeys = new HashSet<>();

    /**
     * Shows the settings dialog for one track, prefilled from the attribute strings parsed into a
     * TrackRecord. Colour and width controls appear only when isFileSetting is true, time shift
     * and time scale only when isJsonSetting is true, and the group selector only when editGroupId
     * is 0 or more. On OK, GpxSaveClickListener3 receives every widget, the original mabiki,
     * altAdjust and timeShift values, the linked bookmarks and target. kukan is read only in the
     * time-scale section, so it can be null when isJsonSetting is false.
     */
    public static void showTrackSettingDialog(Activity activity, Long key, String[] attrs, boolean isFileSetting,
            boolean isJsonSetting, int editGroupId, boolean isInazuma, TimeRecord kukan, ResultCallback target) {
        View trackSetting = activity.getLayoutInflater().inflate(R.layout.tracklog_setting, null);
        // One-element array because matchBookmarks takes an array of names; it holds only this
        // track's name.
        String[] names = new String[1];
        TrackRecord t15r = TrackRecord.fromStrings(attrs);

        EditText edtName = (EditText) trackSetting.findViewById(R.id.trackset_edit1);
        edtName.setText(t15r.name);
        EditText edtUrl = (EditText) trackSetting.findViewById(R.id.trackset_edit2);
        edtUrl.setText(t15r.path);

        ViewUtil.setUrlLink(activity, (TextView) trackSetting.findViewById(R.id.trackset_TxtUrlLink),
                t15r.path);
        ViewUtil.setActionText((TextView) trackSetting.findViewById(R.id.trackset_TxtAddFilePath),
                activity.getString(R.string.vu_add_filepath), new RouteApi(activity, 10, edtUrl));

        TextView txtPointCountValue = (TextView) trackSetting.findViewById(R.id.trackset_text1);
        txtPointCountValue.setText(String.valueOf(t15r.pointCount));

        // Check linked bookmarks
        LinkedHashMap lestBookmarks = BookmarkStorage.loadBookmarkMap(activity);
        names[0] = t15r.name;
        // The linked-bookmark row is shown only when at least one bookmark matches the track name;
        // the matched set also goes to the OK listener.
        HashSet linkedBookmarks = BookmarkEntry.matchBookmarks(lestBookmarks, names);
        View llTrackBkLink = trackSetting.findViewById(R.id.llTrackBkLink);
        llTrackBkLink.setVisibility(linkedBookmarks.isEmpty() ? View.GONE : View.VISIBLE);

        Spinner spAltAdjust = (Spinner) trackSetting.findViewById(R.id.trackset_altadjust);
        String[] altKeys = activity.getResources().getStringArray(R.array.track_altadjust_key);
        String[] altValues = activity.getResources().getStringArray(R.array.track_altadjust_value);
        ArrayAdapter altItems = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, altKeys);
        altItems.setDropDownViewResource(R.layout.myspinner_dropdown_item);
        spAltAdjust.setAdapter(altItems);

        String altAdjust = t15r.description;
        // description holds the altitude adjustment value; a value not found in altValues falls
        // back to the first spinner entry.
        int tmpIndex = GeoUtil.indexOfString(altAdjust, altValues);
        spAltAdjust.setSelection(tmpIndex < 0 ? 0 : tmpIndex);

        Spinner spMabiki = (Spinner) trackSetting.findViewById(R.id.trackset_mabiki);
        String[] mabikiKeyArray = activity.getResources().getStringArray(R.array.track_mabiki_key);
        int[] mabikiValueArray = activity.getResources().getIntArray(R.array.track_mabiki_value);
        ArrayAdapter mabikiAdapt = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, mabikiKeyArray);
        mabikiAdapt.setDropDownViewResource(R.layout.myspinner_dropdown_item);
        spMabiki.setAdapter(mabikiAdapt);
        int mabiki = t15r.colorIndex;
        // colorIndex is looked up in the integer value array, not used as a position. If the value
        // is not in the array, the spinner shows entry 0.
        int mabikiIndex = GeoUtil.indexOfInt(mabikiValueArray, mabiki);
        spMabiki.setSelection(mabikiIndex < 0 ? 0 : mabikiIndex);

        LinearLayout llLineColorWidth = (LinearLayout) trackSetting.findViewById(R.id.lltrackset_lineColorWidth);
        Button btnLineColor = (Button) trackSetting.findViewById(R.id.disptrackset_btncol);
        Button btnLineWidth = (Button) trackSetting.findViewById(R.id.disptrackset_btnwidth);

        // Without isFileSetting, the colour and width widgets get no listener or tag, and their
        // visibility is left as inflated.
        if (isFileSetting) {
            llLineColorWidth.setVisibility(View.VISIBLE);
            trackSetting.findViewById(R.id.txttrackset_lineColorWidth).setVisibility(View.VISIBLE);
            TextView txtLineColor = (TextView) trackSetting.findViewById(R.id.disptrackset_col);
            btnLineColor.setOnClickListener(new CacheDialogListener(activity, txtLineColor, btnLineColor));
            txtLineColor.setTextColor(t15r.extraFlags);
            // The button's tag carries the current colour as an Integer, alongside the text colour
            // preview.
            btnLineColor.setTag(Integer.valueOf(t15r.extraFlags));

            // line width choices: first entry is the default (-1)
            String[] wstrings = new String[18];
            // The width chooser has 18 entries: the first 17 of TrackStore.valueChoices shifted to
            // indexes 1..17, with -1 at index 0.
            System.arraycopy(TrackStore.valueChoices, 0, wstrings, 1, 17);
            // The values and the labels differ only at index 0: the stored value there is "-1",
            // while the label shown is the default text.
            wstrings[0] = String.valueOf(-1);
            String[] wvalues = new String[18];
            System.arraycopy(wstrings, 0, wvalues, 0, 18);
            wvalues[0] = activity.getString(R.string.tsx_default);
            btnLineWidth.setOnClickListener(new ButtonClickListener(wstrings, btnLineWidth, activity, wvalues));
            // The tag starts as the current width index, as an Integer.
            btnLineWidth.setTag(Integer.valueOf(t15r.extraIndex));

            trackSetting.findViewById(R.id.disptrackset_btnDefault)
                    .setOnClickListener(new AutoHideCloseListener(txtLineColor, btnLineColor, btnLineWidth, 9));
        }

        View llTimeShift = trackSetting.findViewById(R.id.ll_tsx_timeshift);
        llTimeShift.setVisibility(isJsonSetting ? View.VISIBLE : View.GONE);

        // zoomLevel carries the time shift in minutes. The sign picks the plus or minus radio
        // button and the magnitude is split into hours and minutes: -135 checks the second radio
        // and fills in 2 and 15, and 0 counts as plus.
        int timeShift = t15r.zoomLevel;
        EditText edtTimeH = (EditText) trackSetting.findViewById(R.id.trackset_timeh);
        EditText edtTimeM = (EditText) trackSetting.findViewById(R.id.trackset_timem);

        RadioGroup rgPlusMinus = (RadioGroup) trackSetting.findViewById(R.id.trackset_radtime);
        int[] tsIds = {R.id.trackset_radtime1, R.id.trackset_radtime2};

        rgPlusMinus.check(tsIds[timeShift >= 0 ? 0 : 1]);

        int timeH = Math.abs(timeShift) / 60;
        int timeM = Math.abs(timeShift) % 60;
        edtTimeH.setText(String.valueOf(timeH));
        edtTimeM.setText(String.valueOf(timeM));

        int scale = t15r.sortOrder;
        // A stored scale of 0 is treated as 100 percent. The result goes into the static
        // timeScale, not a local.
        timeScale = scale == 0 ? 100 : scale;

        if (isJsonSetting) { // show time scale
            // rawTime is the section length in whole seconds, and the label shows it scaled by
            // timeScale percent: 3600 seconds at 150 shows 5400 seconds.
            int rawTime = (int) ((kukan.endTime.getTime() - kukan.startTime.getTime()) / 1000L);
            TextView txtScaleDesc = (TextView) trackSetting.findViewById(R.id.trackset_timescale_desc);
            SeekBar barTimeScale = (SeekBar) trackSetting.findViewById(R.id.seekTsxTimeScale);

            txtScaleDesc.setText(activity.getString(R.string.gma_timescale,
                    TrackPointInfo.formatDuration(timeScale * rawTime / 100, false),
                    Integer.valueOf(timeScale)));

            barTimeScale.setProgress(timeScale);

            barTimeScale.setOnSeekBarChangeListener(new TimeScaleListener(rawTime, activity, txtScaleDesc));

            ViewUtil.setInputText((TextView) trackSetting.findViewById(R.id.txtTsxDirectInput),
                    activity.getString(R.string.gma_timescaleinput), new TrackTaskRunnable(activity, barTimeScale, 29));

            trackSetting.findViewById(R.id.btnTsxSet100).setOnClickListener(new ViewClickHandler(5, barTimeScale));
        }

        TextView txtInazuma = (TextView) trackSetting.findViewById(R.id.trackset_text2);
        // The note is shown only when isInazuma is true, and it includes the value from
        // SettingsStore.getRtc2.
        if (isInazuma) {
            txtInazuma.setText(activity.getString(R.string.tsx_inazuma,
                    Integer.valueOf(SettingsStore.getRtc2(activity))));
            txtInazuma.setVisibility(View.VISIBLE);
        } else {
            txtInazuma.setVisibility(View.GONE);
        }

        View linearLayout = (LinearLayout) trackSetting.findViewById(R.id.llbksave_group);
        Button btnDest = (Button) trackSetting.findViewById(R.id.btnspi_groupselect);
        EditText edtGroupName = (EditText) trackSetting.findViewById(R.id.bksave_groupname);
        // The group selector is built only when editGroupId is 0 or above; otherwise both the
        // selector row and the new-group name field are hidden.
        if (editGroupId >= 0) {
            HashMap groups = TrackStore.loadGroupTable(activity);
            // The arrays are one slot longer than the group table; the last slot is the add-group
            // entry, filled after the loop with id 100000.
            String[] nst = new String[groups.size() + 1];
            int[] ngid = new int[groups.size() + 1];
            int i = 0;
            for (Map.Entry entry : (Set<Map.Entry>) groups.entrySet()) {
                Integer groupId = (Integer) entry.getKey();
                String[] value = (String[]) entry.getValue();
                ngid[i] = groupId;
                nst[i] = value[0];
                i++;
            }
            // last entry: add a new group
            ngid[i] = 100000;
            nst[i] = activity.getString(R.string.ba_addgroup);

            // An editGroupId that is not in the table selects the first group in table order.
            int groupIndex = GeoUtil.indexOfInt(ngid, editGroupId);
            if (groupIndex < 0) groupIndex = 0;
            btnDest.setText(nst[groupIndex]);

            GroupListDialog gld = new GroupListDialog(activity, 2, nst, ngid, groupIndex);

            DialogButtonClickListener2 gsl = new DialogButtonClickListener2(gld, activity, btnDest, edtGroupName, 2);
            btnDest.setOnClickListener(gsl);
            // The tag starts as a Pair of the selected group id and name; the click listener opens
            // the group list dialog built from the same arrays.
            btnDest.setTag(new Pair(Integer.valueOf(ngid[groupIndex]), nst[groupIndex]));

            linearLayout.setVisibility(View.VISIBLE);
        } else {
            linearLayout.setVisibility(View.GONE);
            edtGroupName.setVisibility(View.GONE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setIcon(R.drawable.track_btn)
                .setTitle(R.string.gma_setting_dt)
                .setView(trackSetting)
                .setPositiveButton(R.string.dialog_ok, new GpxSaveClickListener3(
                        spMabiki, mabikiValueArray, spAltAdjust,
                        altValues, edtTimeH,
                        edtTimeM, rgPlusMinus, tsIds,
                        btnDest, editGroupId, edtGroupName,
                        t15r, edtName, edtUrl,
                        llLineColorWidth, btnLineColor, btnLineWidth,
                        isFileSetting, activity, key,
                        mabiki, altAdjust, timeShift,
                        linkedBookmarks, lestBookmarks, target));
        builder.setNegativeButton(R.string.dialog_cancel, new GpxManageDialogListener(23));
        AlertDialog ad = builder.show();
        // The soft keyboard is set to stay hidden after the dialog opens, so the first EditText
        // does not raise it.
        ad.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Forgets a track given its attribute strings. Its key attr[6] leaves autoLoaded and joins
     * removedKeys so finish reports it, its cache is expired, and its recent-track entry and the
     * bookmark cache for group gid are dropped. With bat true the group list counts are not
     * refreshed here and are left to the caller.
     */
    public static void removeTrackEntry(GpxManageAct o, TimeRecord r, String[] attr, int gid, boolean bat) {
        String k = attr[6];
        if (o.autoLoaded.containsKey(k)) o.autoLoaded.remove(k);
        o.removedKeys.add(k);
        AsyncLoadTask.expireCacheIfNeeded(o, attr[6], 0, -1, "0", "-1", 0, -1, 0, -1);
        // RecentTrack.remove is keyed by the record's flags and the group id, not by the attribute
        // key.
        RecentTrack.remove(o, r.flags, gid);
        BookmarkStorage.deleteCache(o.self, gid);
        if (!bat) o.groupAdapter.invalidateCounts();
    }

    /**
     * Asks before deleting the selected rows; selected holds trackList positions. The title is the
     * track name for one row and a count text for several, and an empty selection shows nothing.
     * The deletion itself runs in GpxDeleteRequest on OK.
     */
    public static void confirmDelete(int reqCode, Activity activity, GpxManageAct act,
            List selected, ActionRunnable2 target) {
        if (selected.isEmpty()) return;

        String title;
        if (selected.size() == 1) {
            Long trKey = ((TimeRecord) act.trackList.get((Integer) selected.get(0))).offsetMs;
            String[] attrib = (String[]) act.attribMap.get(trKey);
            title = attrib[0];
        } else {
            title = act.getString(R.string.ba_batchname_dt, Integer.valueOf(selected.size()));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setTitle(title);
        builder.setMessage(R.string.ba_del_dm);
        builder.setPositiveButton(R.string.dialog_ok, new GpxDeleteRequest(reqCode, activity, act, selected, target));
        builder.setNegativeButton(R.string.dialog_cancel, new GpxManageDialogListener(19));
        builder.show();
    }

    /**
     * Renames a group in place. Line breaks and tabs are removed from newName, and the result must
     * be non-empty and differ from every existing group name, this group's current name included.
     * On success group[0] is changed, the table is saved and reloaded, and the title is rebuilt
     * from the reloaded map; any failure shows the rename error dialog instead.
     */
    public static void renameGroup(GpxManageAct act, String[] group, String newName) {
        String name = newName.replace("\n", "").replace("\t", "");
        if (!"".equals(name)) {
            boolean duplicated = false;
            Iterator in = act.groupMap.values().iterator();
            while (in.hasNext()) {
                if (((String[]) in.next())[0].equals(name)) {
                    duplicated = true;
                    break;
                }
            }
            if (!duplicated) {
                group[0] = name;
                TrackStore.saveGroupTable(act, act.groupMap);
                act.reloadGroups();
                act.setTitle(((String[]) act.groupMap.get(Integer.valueOf(act.currentGroupId)))[0] + " | "
                        + act.getString(R.string.gma_title));
                return;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setTitle("");
        builder.setMessage(R.string.ba_group_rename_err);
        builder.setPositiveButton(R.string.dialog_ok, new GpxManageDialogListener(27));
        builder.show();
    }

    /**
     * Imports GPX files into group groupId one at a time on the caller's thread, updating the
     * progress dialog as it goes. For each file, every track with at least one point is stored and
     * attribute strings are saved for the matching records. The same file is then parsed for
     * waypoints, which are merged into a bookmark group whose id goes into importedGroups. Returns
     * how many track attributes were saved; a dismissed dialog stops the loop before the next
     * file.
     */
    public static int importGpxFiles(GpxManageAct act, int groupId, ArrayList files, DetachSafeProgressDialog progress,
            String message, int percent, int step, ArrayList importedGroups, boolean noDefaultName, boolean parseFlag)
            throws WrapperException {
        int size = files.size();
        int added = 0;
        int index = 0;
        while (index < size) {
            File file = (File) files.get(index);
            index++;
            if (BookmarkStorage.isDialogDismissed(progress)) {
                break;
            }
            ArrayList tracks = GeoJsonUtil.loadGpxFile(act, file, parseFlag);
            ArrayList attribs = new ArrayList<>();
            for (int i = 0; i < tracks.size(); i++) {
                InfoRecord track = (InfoRecord) tracks.get(i);
                // Tracks with no points are skipped, so count can be smaller than tracks.size(),
                // and a file may add nothing.
                if (track.points.length > 0) {
                    attribs.add(GpxSaveTask.buildTrack(act, track, file, i, groupId).toStrings());
                }
            }
            int count = attribs.size();
            if (count == 0) {
                logDebug("No track:" + file.getAbsolutePath());
            } else {
                // the new tracks are the last records of the group
                List records = TrackStore.readKukanList(act, groupId);
                for (int i = 0; i < count; i++) {
                    // Pairs attribs with the tail of the group's list in order: if the group now
                    // has 10 records and count is 2, records 8 and 9 get attribs 0 and 1.
                    TimeRecord record = (TimeRecord) records.get(records.size() - count + i);
                    String[] attrib = (String[]) attribs.get(i);
                    TrackStore.putEntry(act.self, record.offsetMs, attrib);
                    if (debugEnabled) {
                        logDebug("attrib added. key=" + act.dateFormat.format(new Date(record.offsetMs))
                                + ",attrib=" + Arrays.toString(attrib));
                    }
                    added++;
                }
            }
            LoadState state = GpxUtil.parseGpxAsWpt(act, file, false);
            String name = state.name;
            // An empty waypoint name is replaced by the file name passed through stripExtension,
            // unless noDefaultName is set, in which case it stays empty.
            if (!noDefaultName && TextUtils.isEmpty(name)) {
                name = BookmarkImporter.stripExtension(file.getName(), "gpx");
            }
            List[] results = state.lists;
            short iconId = state.index;
            // Only results[0] is copied and merged; results[1] is used only in the log line.
            List okList = results[0];
            List errList = results[1];
            logDebug("ok count=" + okList.size() + ",err count=" + errList.size());
            if (okList.size() > 0) {
                GpxSaveTask.copyAttachments(act, okList);
                importedGroups.add(Integer.valueOf(BookmarkImporter.mergeBookmarks(act, okList, name, 100000, iconId, null)));
            }
            // percent grows by step for each file and is shown after message: starting at 10 with
            // step 20, three files show 30%, 50% and 70%.
            percent += step;
            BookmarkStorage.setProgressMessage(act, progress, message + percent + "%");
        }
        return added;
    }

    /**
     * Offers every group except the one at tab position excludeIndex as a move target for the
     * selected rows. Nothing happens with an empty selection or a single group. With four groups
     * and excludeIndex 1, the dialog lists positions 0, 2 and 3 and preselects the first; the
     * choice goes to SplineBatchMover.
     */
    public static void showMoveGroupDialog(GpxManageAct act, Activity activity, List selected, int excludeIndex,
            int reqCode, ActionRunnable2 target) {
        if (selected.isEmpty() || act.groupNameList.size() <= 1) {
            return;
        }
        int[] ids = new int[act.groupNameList.size() - 1];
        String[] names = new String[act.groupNameList.size() - 1];
        int j = 0;
        for (int i = 0; i < act.groupNameList.size(); i++) {
            if (i != excludeIndex) {
                ids[j] = (Integer) act.positionToId.get(i);
                names[j] = (String) act.groupNameList.get(i);
                j++;
            }
        }
        GroupListDialog dialog = new GroupListDialog(activity, 2, names, ids, 0);
        String title = act.getString(R.string.ba_move_group_t);
        dialog.show(activity, new SplineBatchMover(reqCode, activity, act, selected, target), null, title, true);
    }

    /**
     * Writes the track at trackList position index through saveGpxToSdCard. The record's flags and
     * status select its points, and the parsed TrackRecord supplies the name, path and the colour
     * and width values the settings dialog edits. text is passed through, and the call's return
     * value is returned.
     */
    public static String buildGpxText(GpxManageAct act, int index, String text) {
        TimeRecord record = (TimeRecord) act.trackList.get(index);
        String[] attrib = (String[]) act.attribMap.get(record.offsetMs);
        ArrayList recList = TrackStore.readPointRecords(act, record.flags, record.status);
        TrackRecord datum = TrackRecord.fromStrings(attrib);
        return GpxUtil.saveGpxToSdCard(act.self, datum.name, datum.path, text, recList, datum.uuid,
                datum.comment, datum.extraFlags, datum.extraIndex);
    }

    public static void showGroupMenu(GpxManageAct act, int position) {
        String[] items = act.getResources().getStringArray(R.array.track_groupmenu);
        // commands both picks and orders the menu items, putting entry 4 before entry 3. The same
        // array goes to DialogClickListener8, so a chosen row maps back to its command.
        int[] commands = {0, 1, 2, 4, 3};
        String[] filteredItems = GeoUtil.pickStrings(items, commands);
        logDebug("position=" + position);
        Integer groupId = (Integer) act.positionToId.get(position);
        String title = ((String[]) act.groupMap.get(groupId))[0];
        new AlertDialog.Builder(act).setTitle(title)
                .setItems(filteredItems, new DialogClickListener8(act, commands, position, 3)).show();
    }

    /**
     * Removes row index and then renumbers the flags of the remaining rows to match storage. The
     * stored list is reloaded, sorted the same way as the screen and given the same trailing blank
     * row, so positions line up one to one; any size mismatch aborts. Each real row takes the
     * flags of the reloaded record at its position, and this group's recent-track entries that
     * pointed at the old flags follow. Nothing is renumbered when at most one row remains.
     */
    public static void removeTrackAt(GpxManageAct o, int index) {
        o.trackList.remove(index);
        if (o.trackList.size() <= 1) return;
        o.attribMap = TrackStore.loadEntries(o.self);
        ArrayList removed = TrackStore.readKukanList(o.self, o.currentGroupId);
        AppUtils.sortGpxList(o.self, o.attribMap, removed, o.currentGroupId);
        // The blank row keeps the size comparable with trackList, which also ends in one.
        if (removed.size() > 0) removed.add(new TimeRecord());
        if (removed.size() != o.trackList.size()) {
            if (debugEnabled) throw new IllegalStateException("Invalid rsize");
            return;
        }
        ArrayList bkList = RecentTrack.load(o.self, false);
        for (int j = 0; j < o.trackList.size(); ++j) {
            // If row j had flags 3 and the reloaded record at j has 2, the recent entries of this
            // group with lastPos 3 become 2.
            if (((TimeRecord) o.trackList.get(j)).offsetMs > 0L) {
                int flag = ((TimeRecord) o.trackList.get(j)).flags;
                int newFlag = ((TimeRecord) removed.get(j)).flags;
                ((TimeRecord) o.trackList.get(j)).flags = newFlag;
                logDebug("TR:" + flag + " ->" + newFlag);

                for (Object b : bkList) {
                    RecentTrack bi = (RecentTrack) b;
                    if (bi.groupId == o.currentGroupId && bi.lastPos == flag) {
                        bi.lastPos = newFlag;
                        logDebug(" rtc:" + bi.name);
                    }
                }
            }
        }
        RecentTrack.save(o.self, bkList);
    }

    /**
     * Shows a progress dialog and hands it to GpxImportThread, which is started here to import gpx
     * into group dest.
     */
    public static void loadGpxFiles(GpxManageAct o, ArrayList gpx, int dest, String msgName, boolean force) {
        String loading = o.getString(R.string.gpxu_loading_gpx);
        DetachSafeProgressDialog progress = BookmarkStorage.createProgressDialog(o, loading);
        progress.show();

        new GpxImportThread(o, dest, gpx, msgName, progress, loading, force).start();
    }

    /**
     * Lists the bookmarks linked to any of trackNames and asks about them through
     * BookmarkConfirmTask, posted with runOnUiThread, so this method can be called from a worker
     * thread. Returns silently when nothing is linked. A linked pair whose bookmark is missing
     * from the map is left out of the text but stays in the set passed on.
     */
    public static void showLinkedNames(Activity activity, String[] trackNames) {
        LinkedHashMap lestBookmarks = BookmarkStorage.loadBookmarkMap(activity);
        HashSet linkedBookmarks = BookmarkEntry.matchBookmarks(lestBookmarks, trackNames);
        if (linkedBookmarks.isEmpty()) return;

        StringBuilder builder = new StringBuilder();
        for (Object bk : linkedBookmarks) {
            Pair pair = (Pair) bk;
            String[] strings = (String[]) lestBookmarks.get(pair.first);
            if (strings != null) {
                builder.append("\n-");
                builder.append(strings[0]);
            }
        }

        activity.runOnUiThread(new BookmarkConfirmTask(activity, builder, linkedBookmarks, lestBookmarks, 6));
    }

    /**
     * Adds a group to models, saves the table and returns a Pair of the new id and its name. A
     * non-empty newName is made unique by appending (1), (2) and so on: if "Walk" and "Walk(1)"
     * exist, the result is "Walk(2)". The id is one more than the largest existing id, which gives
     * 1 when no id is above 0. value[1] is the group's display position, stored as text.
     */
    public static Pair createGroup(Context context, LinkedHashMap models, Integer insertPosition, String newName) {
        int maxPos = 0;
        String keep = null;

        if (!TextUtils.isEmpty(newName)) {
            int cIndex = 1;
            boolean unique = false;
            keep = newName;

            while (!unique) {
                unique = true;
                logDebug("gname:uniq:" + keep);
                Iterator in = models.values().iterator();

                while (in.hasNext()) {
                    String[] value = (String[]) in.next();
                    if (value[0].equals(keep)) {
                        logDebug(" ->NG");
                        unique = false;
                        keep = newName + "(" + cIndex + ")";
                        ++cIndex;
                        break;
                    }
                }
            }

            logDebug(" ->OK");
        }

        int newId = 0;
        Iterator in = models.keySet().iterator();
        while (in.hasNext()) {
            int p = (Integer) in.next();
            if (p > newId) newId = p;
        }
        newId += 1;

        int position;
        // With insertPosition p, groups placed after p move down one and the new group takes p+1:
        // for positions 0, 1, 2 and p = 1, the old 2 becomes 3 and the new group gets 2. Without
        // it, the group goes after the highest position.
        if (insertPosition != null) {
            int ipt = insertPosition;
            // shift the groups after the insert position
            for (in = models.values().iterator(); in.hasNext(); ) {
                String[] nvalue = (String[]) in.next();
                int p = Integer.parseInt(nvalue[1]);
                if (p > ipt) {
                    ++p;
                    nvalue[1] = String.valueOf(p);
                }
            }

            position = ipt + 1;
        } else {
            for (in = models.values().iterator(); in.hasNext(); ) {
                String[] nvalue = (String[]) in.next();
                int p = Integer.parseInt(nvalue[1]);
                if (p > maxPos) maxPos = p;
            }

            position = maxPos + 1;
        }

        // An empty name becomes the group label followed by the id, so id 5 gets the label with 5
        // appended.
        if (TextUtils.isEmpty(keep)) {
            if (newId == 0)
                keep = context.getString(R.string.gma_group_system);
            else
                keep = context.getString(R.string.ba_group) + newId;
        }

        String[] value = new String[]{keep, String.valueOf(position)};
        models.put(newId, value);
        TrackStore.saveGroupTable(context, models);
        return new Pair(newId, keep);
    }

    /**
     * Reads the points of the record at logLen in groupId and loads them in an AsyncLoadTask,
     * whose AutoLoadCallback carries the offset, info and callback.
     */
    public static void startAutoLoad(Activity activity, String[] attrib, int logLen,
            int groupId, long offset, Storage.AutoLoadTrackInfo info, Runnable callback) {
        ArrayList recList = TrackStore.readPointRecords(activity, logLen, groupId);
        logDebug("recList.size()=" + recList.size());
        new AsyncLoadTask(activity, attrib, recList, new AutoLoadCallback(
                activity, logLen, groupId, offset, info, callback)).execute();
    }

    /**
     * Logs only when this activity's or MainAct's debug flag is set.
     */
    public static void logDebug(String msg) {
        if (!debugEnabled && !MainAct.debugMode) return;

        Log.d("**chiz GpxManageAct", msg);
    }

    /**
     * Rebinds every tab that already has an adapter, so its data is read again from storage, then
     * updates the title and the current tab's checkboxes.
     */
    public final void refreshAll() {
        Iterator it = this.listViews.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            Integer id = (Integer) entry.getKey();
            ListView lv = (ListView) entry.getValue();
            GpxListAdapter adp = (GpxListAdapter) this.groupAdapters.get(id);
            if (adp != null) this.bindTrackList(lv, id);
        }

        this.updateTitle();
        this.refreshSafe();
    }

    /**
     * Assumes currentGroupId is present in groupMap; the title is the group name followed by the
     * screen title.
     */
    public final void updateTitle() {
        String gname = ((String[]) this.groupMap.get(Integer.valueOf(this.currentGroupId)))[0];
        this.setTitle(gname + " | " + this.getString(R.string.gma_title));
    }

    /**
     * Loads group groupId's records from storage into a new adapter on v and registers it in
     * groupAdapters. When the group is empty, no external load is under way and no attributes are
     * stored at all, the manual panel replaces the pager and group buttons. Pending attributes are
     * stored first, missing attributes are filled with defaults, and a blank row is appended. For
     * the current group the checkboxes are refreshed, and a pending key scrolls the list to its
     * row.
     */
    public final void bindTrackList(ListView v, int groupId) {
        List recList = TrackStore.readKukanList(this, groupId);
        ((ScrollView) findViewById(R.id.gpxkukan_manual)).setVisibility(View.GONE);
        if (recList.isEmpty() && loadMode == 0 && TrackStore.loadEntries(this).isEmpty()) {
            findViewById(R.id.viewpager).setVisibility(View.GONE);
            ((ScrollView) findViewById(R.id.gpxkukan_manual)).setVisibility(View.VISIBLE);
            ((Button) findViewById(R.id.btnBkGroupList)).setVisibility(View.GONE);
            ((Button) findViewById(R.id.btnBkGroup)).setVisibility(View.GONE);
            ((Button) findViewById(R.id.btnBkBatch)).setVisibility(View.GONE);
            return;
        }

        findViewById(R.id.viewpager).setVisibility(View.VISIBLE);
        ((ScrollView) findViewById(R.id.gpxkukan_manual)).setVisibility(View.GONE);
        ((Button) findViewById(R.id.btnBkGroupList)).setVisibility(View.VISIBLE);
        ((Button) findViewById(R.id.btnBkGroup)).setVisibility(View.VISIBLE);
        ((Button) findViewById(R.id.btnBkBatch)).setVisibility(View.VISIBLE);

        boolean foundPending = false;
        if (this.pendingAttribs != null) {
            int count = this.pendingAttribs.size();

            // the pending attributes belong to the last records of the list
            for (int i = 0; i < count; ++i) {
                // Pairing is by position from the tail: with 12 records and 3 pending attributes,
                // records 9, 10 and 11 receive them.
                String[] attrib = (String[]) this.pendingAttribs.get(i);
                TimeRecord rec = (TimeRecord) recList.get(recList.size() - count + i);
                TrackStore.putEntry(this.self, rec.offsetMs, attrib);
                if (debugEnabled)
                    logDebug("attrib added. key=" + this.dateFormat.format(new Date(rec.offsetMs)) + ",attrib="
                            + Arrays.toString(attrib));

                // Only the first pending attribute's key is kept for scrolling.
                if (i == 0) {
                    this.pendingKey = attrib[6];
                    foundPending = true;
                }
            }

            this.pendingAttribs = null;
        }

        LinkedHashMap attribs = TrackStore.loadEntries(this);
        ArrayList recSorted = new ArrayList<>(recList);
        AppUtils.sortGpxList(this.self, attribs, recSorted, groupId);

        for (Object o : recSorted) {
            TimeRecord kukan = (TimeRecord) o;
            String[] attr = (String[]) attribs.get(kukan.offsetMs);
            if (attr == null) {
                if (debugEnabled) {
                    DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    GpxUtil.logDebug("KukanAttrib lost found. key=" + sdf.format(new Date(kukan.offsetMs))
                            + ",attrib=" + Arrays.toString(attr));
                }

                // A record with no stored attributes gets a 13-entry default array named with the
                // error text, so every listed record has an entry in attribs; this default is put
                // only in the local map, not written to storage.
                attribs.put(kukan.offsetMs, new String[]{this.getString(R.string.gpxu_err_trk_name),
                        this.getString(R.string.gpxu_err_trk_desc), null, String.valueOf(0), "1", String.valueOf(0),
                        "", "0", String.valueOf(0), null, String.valueOf(0), String.valueOf(0), String.valueOf(-1)});
                GpxUtil.logDebug("filled by default values");
            }
        }

        // The blank TimeRecord added at the end is the row that the click and checkbox code treat
        // as empty; an empty group gets none.
        if (recSorted.size() > 0) recSorted.add(new TimeRecord());

        GpxListAdapter adp = new GpxListAdapter(this, this, recSorted, attribs);

        v.setAdapter(adp);
        v.setOnItemClickListener(this);
        v.setOnItemLongClickListener(this);
        // Fast scroll is forced on only below Android N.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            v.setFastScrollEnabled(true);
            v.setFastScrollAlwaysVisible(true);
        }
        v.setOnTouchListener(new GpxTouchListener(this, 1));

        this.groupAdapters.put(groupId, adp);
        logDebug("ADPload:" + groupId);
        // Only the current tab refreshes trackList and attribMap from its new adapter.
        if (groupId == this.currentGroupId) {
            this.refreshCheckboxes();
        }

        if (foundPending) {
            this.selectTrackByKey(this.pendingKey);
        }
    }

    /**
     * Rebuilds the group names and the position-to-id map from storage, then keeps the current
     * group if it still exists. When currentGroupId is not found, position 0 is used and
     * currentGroupId becomes the first group in table order.
     */
    public final void reloadGroups() {
        int i = 0;
        this.groupNameList = new ArrayList<>();
        this.groupMap = TrackStore.loadGroupTable(this);
        this.positionToId = new HashMap<>();

        Iterator in = this.groupMap.entrySet().iterator();
        Map.Entry me;

        while (in.hasNext()) {
            me = (Map.Entry) in.next();
            Integer gid = (Integer) me.getKey();
            String[] value = (String[]) me.getValue();
            this.groupNameList.add(value[0]);
            logDebug("metaDataIdMap: i=" + i + ":id=" + gid);
            this.positionToId.put(i, gid);
            ++i;
        }

        this.groupPosition = 0;
        Iterator in2 = this.positionToId.entrySet().iterator();

        while (in2.hasNext()) {
            me = (Map.Entry) in2.next();
            Integer position = (Integer) me.getKey();
            Integer mid = (Integer) me.getValue();
            if (mid.intValue() == this.currentGroupId) {
                this.groupPosition = position;
                break;
            }
        }

        this.currentGroupId = (Integer) this.positionToId.get(this.groupPosition);
        logDebug("cgid=" + this.currentGroupId + ",cti" + this.groupPosition);
        // In navMode 0 the drawer goes back to the plain group list, with the recent button shown
        // instead of the search cancel button.
        if (this.navMode == 0) {
            this.groupKeys = null;
            this.groupAdapter = new BookmarkGroupAdapter(this, this, this.groupNameList);
            this.groupListView.setAdapter(this.groupAdapter);
            ((TextView) this.findViewById(R.id.txtBkNdTitle)).setText(R.string.ba_ndtitle_normal);
            ((ImageButton) this.findViewById(R.id.btnBkNdSearchCancel)).setVisibility(View.GONE);
            ((ImageButton) this.findViewById(R.id.btnBkNdRecent)).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemsLoaded(ArrayList attribs) {
        pendingAttribs = attribs;
        loadMode = 0;
        this.refreshCheckboxes();
        this.bindTrackList(listView, currentGroupId);
        this.refreshSafe();
        updateTitle();
        if (loadMode == 0 && trackList != null && trackList.isEmpty()) {
            Toast.makeText(this, R.string.gma_t_nodata, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public final void finish() {
        int retCode;
        Intent rIntent = resultIntent;
        if (rIntent == null) {
            retCode = RESULT_CANCELED;
            rIntent = new Intent();
        } else {
            retCode = RESULT_OK;
        }

        if (!removedKeys.isEmpty()) {
            rIntent.putExtra("rg", TextUtils.join(",", removedKeys));
        }

        if (!autoLoaded.isEmpty()) {
            Storage.AutoLoadTrackInfo[] ar = new Storage.AutoLoadTrackInfo[autoLoaded.size()];
            int i = 0;
            for (Iterator in = autoLoaded.values().iterator(); in.hasNext(); ++i) {
                ar[i] = (Storage.AutoLoadTrackInfo) in.next();
            }
            rIntent.putExtra("rt", ar);
        }

        setResult(retCode, rIntent);
        super.finish();
    }

    /**
     * Switches the display of the track at position index. onItemClick calls it only when
     * gpxMd5Set is set. A track counts as shown when it was loaded here, or when it was passed in
     * and not removed since. Turning one on is refused at 30 shown: 25 passed in, 6 loaded and 1
     * removed gives 30. Turning one off drops it from autoLoaded and, for passed-in tracks, adds
     * it to removedKeys. Turning one on starts startAutoLoad with a new info object that
     * DispatchTask also receives.
     */
    public final void toggleTrack(int index, boolean update) {
        TimeRecord rec = (TimeRecord) trackList.get(index);
        String[] attrib = (String[]) attribMap.get(rec.offsetMs);
        TrackRecord datum = TrackRecord.fromStrings(attrib);

        String uuid = datum.category;
        boolean isChecked = autoLoaded.containsKey(uuid)
                || gpxMd5Set.contains(datum.category) && !removedKeys.contains(datum.category);

        if (!isChecked) {
            int display = gpxMd5Set.size() + autoLoaded.size() - removedKeys.size();
            if (display >= 30) {
                Toast.makeText(this, R.string.tc_t_disptrack_over, Toast.LENGTH_LONG).show();
                return;
            }
        }

        if (isChecked) {
            if (autoLoaded.containsKey(uuid)) autoLoaded.remove(uuid);
            if (gpxMd5Set.contains(uuid) && !removedKeys.contains(uuid)) removedKeys.add(uuid);
            if (update) this.refreshSafe();
        } else {
            if (!gpxMd5Set.contains(uuid) && !autoLoaded.containsKey(uuid) || removedKeys.contains(uuid)) {
                Storage.AutoLoadTrackInfo rt = new Storage.AutoLoadTrackInfo();
                startAutoLoad(this,
                        attrib,
                        rec.flags,
                        currentGroupId,
                        rec.offsetMs,
                        rt,
                        new DispatchTask(this, 0, rt));
            } else if (update) this.refreshSafe();
        }
    }

    /**
     * Selects tab toIndex, wrapping around: with 3 groups, 3 becomes 0 and -1 becomes 2, and a
     * position with no id falls back to 0. It then reloads the current adapter's data, scrolls to
     * pendingKey when both the key and an adapter exist, and refreshes the title and drawer
     * counts. The pager itself is not moved here.
     */
    public final void switchGroup(int toIndex) {
        int newIndex = toIndex;
        int count = positionToId.size();
        if (newIndex >= count) {
            newIndex = 0;
        } else if (newIndex < 0) {
            newIndex = positionToId.size() - 1;
        }

        if (positionToId.get(newIndex) == null) {
            newIndex = 0;
        }

        this.groupPosition = newIndex;
        this.currentGroupId = (Integer) this.positionToId.get(newIndex);
        this.refreshCheckboxes();
        if (this.pendingKey != null && this.currentAdapter != null) {
            this.currentAdapter.notifyObservers();
            selectTrackByKey(pendingKey);
        }

        this.updateTitle();
        groupAdapter.invalidateCounts();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        logDebug("onActivityResult:" + requestCode + ":" + resultCode);
        if (requestCode == 101) {
            logDebug("ACT_YAMARECOACT");
            if (resultCode == Activity.RESULT_OK) {
                Bundle extras = data.getExtras();
                File f = new File(extras.getString("PL"));
                String result = BookmarkStorage.readFileString(f);
                f.delete();
                resultIntent = new Intent();
                resultIntent.putExtra("poi", result);
                this.finish();
            } else {
                Toast.makeText(GpxManageAct.this,
                        R.string.ma_t_yrec_nodata, Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == 103) {
            String msg = resultCode == RESULT_OK ? getString(R.string.gma_bt_send_ok) : getString(R.string.gma_bt_send_err);
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        } else if (requestCode == 104) {
            Bundle b = data != null ? data.getExtras() : null;
            if (resultCode == RESULT_OK && b != null) {
                String p1 = b.getString("p1");
                File f = new File(p1);
                String savedir = SdCardManageAct.getChizroidSdPath(this);
                File dir = new File(savedir, "temp");
                BookmarkStorage.deleteRecursively(dir);
                // The temp folder is emptied and recreated before each extraction; if it cannot be
                // created, the import stops with a storage error.
                dir.mkdirs();
                if (!dir.exists()) {
                    Toast.makeText(GpxManageAct.this,
                            R.string.sa_disable_sdcard_dm, Toast.LENGTH_LONG).show();
                    return;
                }
                String proceeding = getString(R.string.yrrx_savegpx1);
                DetachSafeProgressDialog ipd = BookmarkStorage.createProgressDialog(GpxManageAct.this, proceeding);
                ipd.show();
                new BackgroundTask4(GpxManageAct.this, f, dir, ipd, proceeding, 1).start();
            } else {
                Toast.makeText(GpxManageAct.this,
                        R.string.gma_bt_recv_err, Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 105) {
            StorageFile storageFile = null;
            if (GeoJsonUtil.supportsSaf()) {
                if (resultCode == RESULT_OK) {
                    // The picked tree URI is saved under a fixed key and then opened by that key;
                    // a cancelled pick leaves storageFile null and imports nothing.
                    GeoJsonUtil.saveSafUri(this, "[SAF@TRACKIMPORT]", data.getData());
                    storageFile = new StorageFile(this, "[SAF@TRACKIMPORT]");
                }
            } else {
                if (!TextUtils.isEmpty(SettingsStore.getPrefString(this, "GPXMANIMP"))) {
                    String dpath = SettingsStore.getPrefString(this, "GPXMANIMP");
                    storageFile = new StorageFile(dpath);
                }
            }
            if (storageFile != null) {
                logDebug("impgpx:" + storageFile.getLocalPath(this));
                importFromStorage(storageFile);
            }
        } else if (requestCode == 106) {
            GeoJsonUtil.onSafResult(this, data, resultCode, "[SAF@TRACKEXPORT]");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        debugEnabled = AppUtil.isDebuggable(this);

        self = this;

        logDebug("onCreate");
        this.resultIntent = null;
        File sdTrackDir = new File(SdCardManageAct.getSdTrackPath(this));
        boolean permitted = BookmarkStorage.isWritableDir(sdTrackDir);
        if (!permitted) {
            Toast.makeText(self, R.string.sa_disable_sdcard_dm, Toast.LENGTH_LONG).show();
            this.finish();
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationHelper nh = new NotificationHelper();
            NotificationHelper.createChannel(nh, this);
        }

        this.ytWatchInstalled = AppUtil.isPackageInstalled(this, "com.selrovio.yt_watch") ||
                AppUtil.isPackageInstalled(this, "com.selrovio.yt_watch_g");
        DisplayMetrics dm = AppUtil.getDisplayMetrics(this);
        // The list width leaves 100 dp of margin: 1080 pixels at density 2.625 gives 1080 - 262 =
        // 818.
        this.listWidth = dm.widthPixels - (int) (dm.density * 100.0F); // margin
        setTitle(getString(R.string.gma_title) + " | " + getString(R.string.app_name));
        setContentView(R.layout.gpxkukan);

        View layout = findViewById(R.id.flMain);
        GpxManageListener listener = new GpxManageListener(this);
        if (ViewUtil.enabled) ViewUtil.attachDragHandler(layout, true, true, listener);

        Uri uri = this.getIntent().getData();
        logDebug("uri:" + uri);
        Bundle b = this.getIntent().getExtras();
        if (b != null) {
            String gmText = b.getString("android.intent.extra.TEXT");
            if (!TextUtils.isEmpty(gmText) && LocationSearcher.containsMapUrl(gmText)) {
                logDebug("gm-text:" + gmText);
                // Shared text is split into at most two parts. The keyword is the trimmed first
                // part unless a subject is given, and the description is the first part holding a
                // map link, with blank lines collapsed. Both go out as a geo query to the
                // com.selrovio.chizroid package.
                String[] gma = gmText.split("\n", 2);
                String keyword = gma[0];
                keyword = keyword.trim();
                String subject = b.getString("android.intent.extra.SUBJECT");
                logDebug("gm-subject:" + subject);
                if (!TextUtils.isEmpty(subject)) keyword = subject;
                String desc = null;
                for (int i = 0; i < gma.length; ++i) {
                    String s = gma[i];
                    if (LocationSearcher.containsMapUrl(s)) {
                        desc = s;
                        break;
                    }
                }
                if (!TextUtils.isEmpty(desc)) desc = desc.replace("\n\n", "\n");
                logDebug("kw=" + keyword + ",dc=" + desc);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("geo:0,0?q=" + SettingsStore.urlEncode(keyword)));
                intent.setPackage("com.selrovio.chizroid");
                intent.putExtra("dsc", desc);
                startActivity(intent);
                finish();
                return;

            } else {
                // With "MA" set, the extras carry the tracks to treat as shown, a centre point, a
                // distance, a group to open and a mark; without it gpxMd5Set stays null.
                fromMainAct = b.getBoolean("MA", false); // MainAct -> GpxManageAct
                logDebug("execFromMainAct=" + fromMainAct);
                if (fromMainAct) {
                    gpxMd5Set = new HashSet<>();
                    String fileNameTxt = b.getString("digc");
                    logDebug("gpxfileMd5Csv=" + fileNameTxt);
                    if (!TextUtils.isEmpty(fileNameTxt)) {
                        String[] md5 = fileNameTxt.split(",");
                        int i = 0;
                        int length = md5.length;
                        while (i < length) {
                            gpxMd5Set.add(md5[i]);
                            ++i;
                        }
                    }
                    this.centerX = (float) b.getDouble("cx", 0.0);
                    this.centerY = (float) b.getDouble("cy", 0.0);
                    this.nearDistance = b.getInt("nd", 1);
                    logDebug("cx,cy,nd=" + this.centerX + "," + this.centerY + "," + this.nearDistance);

                    pendingGroup = b.getInt("og", -1);
                    originMark = b.getString("om");
                }
                // A file shared as EXTRA_STREAM is used when the intent carries no data URI.
                if (uri == null) uri = (Uri) b.getParcelable(Intent.EXTRA_STREAM);
            }
        }
        if (uri != null) {
            // The URI is routed by host first and then, for other hosts, by file name. Loads from
            // the torvetro host and GPX loads set loadMode to 1, so onResume reloads the groups
            // and opens group 0.
            if ("www.torvetro.com".equals(uri.getHost())) {
                logDebug("torvetro:" + uri.toString());
                loadMode = 1;
                GpxSaveTask gpxTask = new GpxSaveTask(this, uri);
                gpxTask.saveSettings = this;
                gpxTask.execute();
            } else if ("chizroid.info".equals(uri.getHost()) || "www.chizroid.info".equals(uri.getHost())) {
                logDebug("kmic:" + uri.toString());
                String sUri = uri.toString();
                BackgroundTask task = new BackgroundTask(this, 5, sUri);
                task.start();
            } else {
                String fnMain;
                // content URIs are first copied into the cache's proc folder, because the checks
                // below need a file path; a failed copy ends the activity.
                if ("content".equals(uri.getScheme())) {
                    File procDir = new File(this.getCacheDir(), "proc");
                    if (!procDir.exists()) procDir.mkdirs();
                    File copied = BookmarkStorage.saveUriToFile(this, procDir, uri, false);
                    if (copied == null) {
                        finish();
                        return;
                    }
                    fnMain = copied.getAbsolutePath();
                } else {
                    fnMain = uri.getPath();
                    if (fnMain == null) {
                        finish();
                        return;
                    }
                }
                logDebug("fname=" + fnMain);
                if (fnMain.endsWith(".chizroid") || fnMain.endsWith(".bookmarkz")) {
                    logDebug("zip ext. redirect");
                    Intent intent = new Intent();
                    intent.setClass(this, GDriveImporter.class);
                    intent.putExtra("p1", fnMain);
                    startActivity(intent);
                    this.finish();
                    return;
                }
                // The checks use the lowercased name and run in order, so "trip.gpx.zip" is
                // handled as GPX and a ".geojson.zip" name as GeoJSON before the plain ".zip"
                // check.
                String fnCopied = fnMain.toLowerCase(Locale.ENGLISH);
                if (fnCopied.contains(".gpx")) {
                    openGpxFile(fnMain);
                } else if (fnCopied.contains(".geojson") || fnCopied.contains(".json")
                        || fnCopied.endsWith(".geojson.zip")) {
                    File f = new File(fnMain);
                    GpxManageTask task = new GpxManageTask(this, 4);
                    List files = Collections.singletonList(new StorageFile(f.getAbsolutePath()));
                    GeoJsonUtil.importGeoJsonFilesAsync(this, files, task);
                } else if (fnCopied.endsWith(".zip")) {
                    // A "zt" extra preselects the ZIP handling; otherwise the user picks from
                    // three choices, with zipChoiceIndex reset to -1 before the dialog opens.
                    int itemIndex = b != null ? b.getInt("zt", -1) : -1;
                    if (itemIndex != -1) {
                        handleZipImport(fnMain, itemIndex);
                    } else {
                        zipChoiceIndex = -1;
                        AlertDialog ad = new AlertDialog.Builder(this)
                                .setTitle(R.string.gma_zipimport_dt)
                                .setSingleChoiceItems(new String[]{this.getString(R.string.gma_zipimport_gpx),
                                        this.getString(R.string.gma_zipimport_ext),
                                        this.getString(R.string.gma_zipimport_geojson)}, -1,
                                        new ZipImportListener(this, 1))
                                .setPositiveButton(R.string.dialog_ok, new DialogClickListener3(this, 24, fnMain))
                                .setNegativeButton(R.string.dialog_cancel, new ZipImportListener(this, 0))
                                .show();
                        ad.setOnCancelListener(new CancelHandler(7, this));
                    }
                } else if (fnCopied.contains(".csv")) {
                    File f = new File(fnMain);
                    // a file whose lines all start with two numbers is an arrival alarm list
                    boolean isPointList = true;
                    // A line passes when it has at least three fields, a non-empty third field and
                    // numbers in the first two. Blank lines are ignored, so an empty file also
                    // opens the alarm list. The first failing line imports the whole file as
                    // bookmarks and keeps this screen open.
                    String[] datas = TextUtils.split(BookmarkStorage.readFileTextDetect(f), "\n");
                    for (String line : datas) {
                        line = line.trim();
                        if (TextUtils.isEmpty(line)) continue;
                        String[] data0 = TextUtils.split(line, ",");
                        boolean numOk = data0.length >= 3 && !TextUtils.isEmpty(data0[2]) &&
                                ArrivalAlarmList2Act.NUMERIC_PATTERN.matcher(data0[0]).find()
                                && ArrivalAlarmList2Act.NUMERIC_PATTERN.matcher(data0[1]).find();
                        if (numOk) continue;
                        List menseki = Collections.singletonList(new StorageFile(f.getAbsolutePath()));
                        BookmarkImporter.importFiles(this, 0, menseki, 100000, false);
                        isPointList = false;
                        break;
                    }

                    if (isPointList) {
                        Intent intent = new Intent(this, ArrivalAlarmList2Act.class);
                        intent.putExtra("P7", f.getAbsolutePath());
                        intent.putExtra("P6", false);
                        this.startActivity(intent);
                        this.finish();
                        return;
                    }
                } else {
                    finish();
                    return;
                }
            }
        }

        this.drawerLayout = (DrawerLayout2) findViewById(R.id.drawer_layout);
        this.drawerContent = (LinearLayout) findViewById(R.id.left_drawer);
        this.groupListView = (ListView) findViewById(R.id.list_bookmarkNd);
        groupListView.setEmptyView(findViewById(R.id.txtBkNdEmpty));
        // reloadGroups sets the adapter on groupListView, so it runs only after the drawer views
        // are found.
        this.reloadGroups();
        this.groupListView.setOnItemClickListener(new ItemClickHandler(3, this));
        this.groupListView.setOnItemLongClickListener(new LongClickHandler(this, 1));

        // One GpxManageTask serves both the search button and the keyboard search action.
        GpxManageTask gpxManageTask = new GpxManageTask(this, 0);
        EditText searchEdit = (EditText) findViewById(R.id.edtBkNdSearch);

        ((ImageButton) findViewById(R.id.btnBkNdSearch)).setOnClickListener(
                new ViewClickHandler(4, gpxManageTask));
        searchEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEdit.setOnEditorActionListener(new EditorActionListener2(gpxManageTask, 1));
        searchEdit.setOnKeyListener(new BackKeyListener(this, 1));

        ((ImageButton) findViewById(R.id.btnBkNdSearchCancel)).setOnClickListener(
                new GpxManageClickListener(this, 0));
        ((ImageButton) findViewById(R.id.btnBkNdRecent)).setOnClickListener(
                new GpxManageClickListener(this, 1));

        ((Button) findViewById(R.id.btnBkGroupList)).setOnClickListener(
                new GpxManageClickListener(this, 2));
        ((Button) findViewById(R.id.btnBkGroup)).setOnClickListener(
                new GpxManageClickListener(this, 3));
        ((Button) findViewById(R.id.btnBkBatch)).setOnClickListener(
                new GpxManageClickListener(this, 4));

        ((LinearLayout) findViewById(R.id.llBatchEditButtons)).setVisibility(View.GONE);
        // Batch mode starts off, with an empty selection and its button bar hidden.
        this.batchSelection = new TreeSet<>();
        this.batchMode = false;

        ((Button) findViewById(R.id.btnBatchCancel)).setOnClickListener(
                new GpxManageClickListener(this, 5));
        ((Button) findViewById(R.id.btnBatchAll)).setOnClickListener(
                new GpxManageClickListener(this, 6));
        ((ImageButton) findViewById(R.id.ibtnBEditMove)).setOnClickListener(
                new GpxManageClickListener(this, 7));
        ((ImageButton) findViewById(R.id.ibtnBEditDelete)).setOnClickListener(
                new GpxManageClickListener(this, 8));
        findViewById(R.id.ibtnBEditExport).setOnClickListener(
                new GpxManageClickListener(this, 9));

        // Page changes go to GpxManageListener, and touches on the pager go to GpxTouchListener.
        pagerAdapter = new AdapterUpdater(this, 2);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new GpxManageListener(this));

        viewPager.setOnTouchListener(new GpxTouchListener(this, 0));

        Button gk = (Button) findViewById(R.id.gpxkukan_funcbutton);
        gk.setVisibility(View.VISIBLE);
        gk.setOnClickListener(new GpxManageClickListener(this, 10));
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, 3, 0, R.string.ba_menu_listreverse).setIcon(android.R.drawable.ic_menu_sort_by_size);
        menu.add(0, 4, 0, R.string.gma_yreco_login).setIcon(
                android.R.drawable.ic_menu_edit);
        menu.add(0, 5, 0, R.string.gma_yreco_logout).setIcon(
                android.R.drawable.ic_menu_edit);
        menu.add(0, 1, 0, R.string.menu_etc).setIcon(
                android.R.drawable.ic_menu_preferences);
        return true;
    }

    @Override
    public final void onDestroy() {
        logDebug("onDestroy");
        super.onDestroy();
    }

    @Override
    public final void onItemClick(AdapterView parent, View v, int position, long id) {
        if (batchMode) {
            CheckBox chk = (CheckBox) v.findViewById(R.id.chkBatch);
            if (chk.isEnabled()) {
                chk.setChecked(!chk.isChecked());
                return;
            }
        } else {
            if (((TimeRecord) trackList.get(position)).offsetMs == 0L) return; // trailing empty entry
            long key = ((TimeRecord) trackList.get(position)).offsetMs;
            String[] attr = (String[]) attribMap.get(key);
            if (attr == null) return;

            if (longClickMenu) {
                showTrackMenu(position);
                return;
            }

            if (gpxMd5Set == null) {
                int logLen = ((TimeRecord) trackList.get(position)).flags;
                int groupId = currentGroupId;

                ArrayList recList = TrackStore.readPointRecords(this, logLen, groupId);
                logDebug("recList.size()=" + recList.size());
                new AsyncLoadTask(this, attr, recList, new GpxExportHandler(this, logLen, groupId, key, attr)).execute();
            } else {
                toggleTrack(position, true);
            }
        }
    }

    @Override
    public final boolean onItemLongClick(AdapterView parent, View v, int position, long id) {
        // showTrackMenu returns false in batch mode, which leaves the long press unconsumed.
        return showTrackMenu(position);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        handleMenuCommand(item.getItemId());
        return true;
    }

    @Override
    public final void onPause() {
        logDebug("onPause");
        int tabIndex = groupPosition;
        SharedPreferences.Editor editor = getSharedPreferences("RBK", 0).edit();
        editor.putInt("RGT", tabIndex);
        editor.apply();
        super.onPause();
    }

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        // No saved token means signed out, so only the login item is shown.
        boolean isAnonymous = TorvetroInitAct.getSavedToken(this) == null;
        menu.findItem(4).setVisible(isAnonymous);
        menu.findItem(5).setVisible(!isAnonymous);
        menu.findItem(3).setVisible(!batchMode);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only requests 106 and 107 with granted results run the stored permissionCallback; a
        // denial does nothing here.
        if ((requestCode == 106 || requestCode == 107) && RuntimePermissions.isGranted(grantResults)) {
            if (permissionCallback != null) {
                permissionCallback.run();
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        logDebug("onResume");
        if (pendingGroup >= 0) {
            groupPosition = 0;
            for (Object id : positionToId.entrySet()) {
                if (((Integer) ((Map.Entry) id).getValue()).intValue() == pendingGroup) {
                    groupPosition = ((Integer) ((Map.Entry) id).getKey()).intValue();
                    break;
                }
            }

            pendingGroup = -1;
        } else {
            int saved = getSharedPreferences("RBK", 0).getInt("RGT", 0);
            Integer ai;
            if (saved == 0) {
                ai = null;
            } else {
                ai = saved;
            }
            SettingsStore.logDebug("loadGpxTabIndexForResume(RT)=" + saved);
            groupPosition = (ai == null) ? 0 : ai.intValue();
        }

        if (loadMode == 1) {
            currentGroupId = 0;
            reloadGroups();
        }

        switchGroup(groupPosition);

        viewPager.setCurrentItem(groupPosition);
        if (!TextUtils.isEmpty(originMark)) {
            new Handler().postDelayed(new GpxManageTask(this, 3), 1000L);
        }
    }

    @Override
    public final void onStop() {
        logDebug("onStop");
        super.onStop();
    }

    /**
     * Opens the action menu for the row at index. Returns false in batch mode and true otherwise,
     * even when no menu appears, as for the blank last row or a row with no attributes. The
     * command list depends on the Android version, Google Earth support and whether either
     * yt_watch package is installed. It selects and orders items from track_menu and also goes to
     * GpxActionClickListener, which maps the choice back.
     */
    public final boolean showTrackMenu(int index) {
        if (batchMode) return false;
        if (trackList == null || groupNameList == null || ((TimeRecord) trackList.get(index)).offsetMs == 0L)
            return true;
        String[] items = this.getResources().getStringArray(R.array.track_menu);
        ArrayList commandList = new ArrayList<>();
        commandList.add(Integer.valueOf(1));
        commandList.add(Integer.valueOf(2));
        commandList.add(Integer.valueOf(3));
        commandList.add(Integer.valueOf(4));
        commandList.add(Integer.valueOf(11));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            commandList.add(Integer.valueOf(5));
        }
        if (AppUtil.isGoogleEarthCompatible(self)) {
            commandList.add(Integer.valueOf(9));
            commandList.add(Integer.valueOf(10));
        }
        if (ytWatchInstalled) {
            commandList.add(Integer.valueOf(7));
        }
        commandList.add(Integer.valueOf(8));
        int[] commands = GeoUtil.toIntArray(commandList);
        String[] filteredItems = GeoUtil.pickStrings(items, commands);
        TimeRecord trk = (TimeRecord) trackList.get(index);
        Long rec_key = trk.offsetMs;
        String[] trackValues = (String[]) attribMap.get(rec_key);
        int logLenP = trk.flags;
        int keepGid = trk.status;

        if (trackValues != null) {
            new AlertDialog.Builder(this)
                    .setTitle(trk.name)
                    .setItems(filteredItems, new GpxActionClickListener(this, commands, trackValues, logLenP, rec_key,
                            trk, index, keepGid))
                    .show();
        }
        return true;
    }

    /**
     * Runs options menu command menuId; handleBack also uses command 6 to leave batch mode.
     */
    public final void handleMenuCommand(int menuId) {
        if (menuId == 1) {
            Intent i = new Intent(this, GpxManageSettingAct.class);
            startActivity(i);

        } else if (menuId == 3) {
            int groupId = currentGroupId;
            ArrayList trackList = this.trackList;
            LinkedHashMap attribMap = this.attribMap;
            GpxManageTask gtl = new GpxManageTask(this, 2);
            String[] items = getResources().getStringArray(R.array.list_sortmode);
            int[] codes = {0, 1, 2, 4};

            // The sort dialog preselects custom order (code 4) when the group has a custom order
            // file. Otherwise it preselects the saved GPXMSORTMOD mode, default 2, which is index
            // 2 in codes. The chosen index is kept in AppUtils.pending.
            File customPrefs = AppUtils.getGpxCustomFile(this, groupId);
            if (customPrefs.exists()) AppUtils.pending = GeoUtil.indexOfInt(codes, 4);
            else AppUtils.pending = GeoUtil.indexOfInt(codes,
                    PreferenceManager.getDefaultSharedPreferences(this).getInt("GPXMSORTMOD", 2));

            new AlertDialog.Builder(this)
                    .setTitle(R.string.ba_menu_listreverse)
                    .setSingleChoiceItems(GeoUtil.pickStrings(items, codes), AppUtils.pending,
                            new ChoiceClickListener(0))
                    .setPositiveButton(R.string.dialog_ok,
                            new DialogClickListener2(codes, trackList, attribMap, this, groupId, gtl))
                    .setNegativeButton(R.string.dialog_cancel, new GpxManageDialogListener(29))
                    .show();

        } else if (menuId == 4) {
            TorvetroInitAct.showLoginDialog(this);
        } else if (menuId == 5) {
            TorvetroInitAct.signOut(this);
        } else if (menuId == 6) {
            // Batch mode always turns off, but it turns on only with two or more rows, meaning at
            // least one track besides the blank last row; entering it clears the previous
            // selection.
            if (batchMode) {
                batchMode = false;
            } else if (trackList != null && trackList.size() >= 2) {
                batchSelection.clear();
                batchMode = true;
            }

            ((LinearLayout) findViewById(R.id.llBookmarkFootButtons)).setVisibility(batchMode ? View.GONE :
                    View.VISIBLE);
            ((LinearLayout) findViewById(R.id.llBatchEditButtons)).setVisibility(batchMode ? View.VISIBLE :
                    View.GONE);

            refreshSafe();
        }
    }

    /**
     * Linear search by attribute key attr[6]. Returns -1 when no row matches; key must not be
     * null.
     */
    public final int findTrackIndex(String key) {
        for (int i = 0; i < trackList.size(); i++) {
            TimeRecord rec = (TimeRecord) trackList.get(i);
            String[] attrib = (String[]) attribMap.get(rec.offsetMs);
            if (attrib != null && key.equals(attrib[6]))
                return i;
        }
        return -1;
    }

    /**
     * Collects the children of loadDir whose names contain ".gpx" and offers them in the import
     * dialog; a null or empty listing shows an error and returns false.
     */
    public final boolean importFromStorage(StorageFile loadDir) {
        String ext = ".gpx".toLowerCase(Locale.ENGLISH);
        NameContainsFilter filter = new NameContainsFilter(ext);
        List files = new ArrayList<>();
        StorageFile[] children = loadDir.listChildren(filter);
        if (children != null) files = Arrays.asList(children);
        if (files.size() == 0) {
            Toast.makeText(this, R.string.exmu_err1, Toast.LENGTH_SHORT).show();
            return false;
        }
        GeoJsonUtil.showCsvImportDialog(this, files, getString(R.string.gma_loadgpx), new GpxManageListener(this), true);
        return true;
    }

    /**
     * Refuses a file that is already loaded; otherwise sets loadMode to 1 and starts GpxSaveTask
     * with this activity as its saveSettings. A WrapperException from the duplicate check shows an
     * open error.
     */
    public final void openGpxFile(String filePath) {
        File gpxFile = new File(filePath);

        try {
            if (GpxUtil.isSameFileLoaded(this, gpxFile)) {
                Toast.makeText(this, R.string.gma_t_already_loaded, Toast.LENGTH_LONG).show();
                return;
            } else {
                loadMode = 1;
                GpxSaveTask gpxTask = new GpxSaveTask(this, gpxFile, false);
                gpxTask.saveSettings = this;
                gpxTask.execute();
                return;
            }
        } catch (WrapperException e) {
            Toast.makeText(this, R.string.gma_t_gpx_openerr, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Acts on the ZIP choice: 1 extracts GPX in the background with a progress dialog, 2 hands the
     * file to ExternalImportAct and finishes, 3 imports it as GeoJSON, and any other value
     * finishes the activity.
     */
    public final void handleZipImport(String filePath, int itemIndex) {
        if (itemIndex == 1) {
            String proceeding = getString(R.string.yrrx_savegpx1);
            DetachSafeProgressDialog ipd = BookmarkStorage.createProgressDialog(this, proceeding);
            ipd.show();
            new BackgroundTask2(this, filePath, ipd, 3).start();
        } else if (itemIndex == 2) {
            Intent intent = new Intent();
            intent.setClass(this, ExternalImportAct.class);
            intent.putExtra("p1", filePath);
            startActivity(intent);
            this.finish();
        } else if (itemIndex == 3) {
            File f = new File(filePath);
            GpxManageTask task = new GpxManageTask(this, 1);
            List files = Collections.singletonList(new StorageFile(f.getAbsolutePath()));
            GeoJsonUtil.importGeoJsonFilesAsync(this, files, task);
        } else {
            finish();
        }
    }

    /**
     * Scrolls the current listView to the row with key and returns its position, or returns -1
     * without scrolling.
     */
    public final int selectTrackByKey(String key) {
        int kIndex = findTrackIndex(key);
        if (kIndex >= 0) listView.setSelection(kIndex);
        return kIndex;
    }

    /**
     * Back first closes the drawer, then leaves batch mode; false leaves the back press to the
     * default handling.
     */
    public final boolean handleBack() {
        if (drawerLayout.isDrawerOpen(drawerContent)) {
            drawerLayout.closeDrawer(drawerContent);
            return true;
        }
        if (batchMode) {
            handleMenuCommand(6);
            return true;
        }
        return false;
    }

    /**
     * Reentrant calls return at once; the flag is cleared only after refreshCheckboxes returns
     * normally.
     */
    public final void refreshSafe() {
        if (refreshing) return;
        refreshing = true;
        refreshCheckboxes();
        refreshing = false;
    }

    /**
     * Makes the current group's adapter data the shared trackList and attribMap, then updates only
     * the visible rows: batch checkboxes from batchSelection, and the track icon, which turns red
     * for loaded tracks and for passed-in tracks not removed. It stops early if the group has no
     * adapter or view yet, or if the list has fewer rows than the visible range.
     */
    public final synchronized void refreshCheckboxes() {
        currentAdapter = (GpxListAdapter) groupAdapters.get(currentGroupId);
        if (currentAdapter != null) {
            trackList = currentAdapter.items;
            attribMap = currentAdapter.dataMap;
        }
        listView = (ListView) listViews.get(currentGroupId);
        if (currentAdapter == null || listView == null || trackList == null) {
            logDebug("RVA:skip." + (currentAdapter == null) + "/" + (listView == null) + "/" + (trackList == null));
            return;
        }

        int first = listView.getFirstVisiblePosition();
        int lastSafe = listView.getChildCount();
        // With the first visible row at 20 and 8 children, at least 28 rows are needed; fewer
        // means the view is out of step with trackList.
        if (trackList.size() < (first + lastSafe)) return;

        for (int i = 0; i < lastSafe; i++) {
            View v = listView.getChildAt(i);
            TimeRecord rec = (TimeRecord) trackList.get(first + i);
            CheckBox chkBatch = (CheckBox) v.findViewById(R.id.chkBatch);
            if (rec.offsetMs == 0L) {
                chkBatch.setVisibility(View.GONE);
            } else {
                chkBatch.setVisibility(batchMode ? View.VISIBLE : View.GONE);
                chkBatch.setChecked(batchSelection.contains(first + i));

                String[] s15 = (String[]) attribMap.get(rec.offsetMs);
                TrackRecord datum = TrackRecord.fromStrings(s15);
                ImageView img = (ImageView) v.findViewById(R.id.gpxkukan_img1);
                img.setImageResource(R.drawable.ic_track_gray);

                if (autoLoaded.containsKey(datum.category)) img.setImageResource(R.drawable.ic_track_r);
                else if (gpxMd5Set != null && gpxMd5Set.contains(datum.category) && !removedKeys.contains(datum.category)) {
                    img.setImageResource(R.drawable.ic_track_r);
                }
            }
        }
    }
}
