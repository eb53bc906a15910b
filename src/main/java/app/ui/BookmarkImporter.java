/*
 * Bundles bookmark import helpers, a latitude-to-letter lookup, a cached vector-tile point loader
 * and a preference summary updater in one class. The untyped fields owner, items, target and key
 * hold different objects depending on which constructor ran. The static side drives import:
 * showImportDialog builds the options dialog, importFiles starts a FinishTarget with a progress
 * dialog, extractGpxFiles unpacks numbered GPX files, and mergeBookmarks writes parsed waypoints
 * into a new, merged, diffed or existing group. toBandLetter needs the no-argument constructor,
 * loadCell the Activity one and onPreferenceChange the fragment one, because each casts the fields
 * to what that constructor stored.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.ListPreference;

import app.ui.DialogUtil;
import app.ui.TextBuilder;

import com.cocoahero.android.geojson.Feature;
import com.cocoahero.android.geojson.FeatureCollection;
import com.cocoahero.android.geojson.GeoJSON;
import com.cocoahero.android.geojson.GeoJSONObject;
import com.cocoahero.android.geojson.Point;
import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.R;
import com.selrovio.chizroid.SdCardManageAct;
import com.selrovio.chizroid.gles20.GlesMapAct;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public final class BookmarkImporter implements androidx.preference.Preference.OnPreferenceChangeListener {

    /**
     * Static, so the Activity constructor's debuggable check sets it for every instance at once;
     * it gates logVector and loadCell's stack traces.
     */
    public static boolean debugLog;
    /**
     * Null until mergeBookmarks records its first conflict; importFiles resets it to null at the
     * start of each import so messages from an earlier run are not reported again.
     */
    public static ArrayList<String> conflictMessages;
    /**
     * The four arrays below line up by index: position 0 is CSV, 1 is GPX and 2 is bookmarkz,
     * matching radio buttons type_1 to type_3 in the export and import layouts.
     */
    public static final String[] fileSuffixes = new String[]{".csv", ".gpx", ".bookmarkz"};
    public static final String[] fileTypeLabels = new String[]{"CSV", "GPX", "bookmarkz"};
    public static final int[] bmexTypeIds = new int[]{R.id.bmex_type_1, R.id.bmex_type_2, R.id.bmex_type_3};
    public static final int[] bmimTypeIds = new int[]{R.id.bmim_type_1, R.id.bmim_type_2, R.id.bmim_type_3};
    /**
     * Depending on the constructor, owner holds the southern band letters, the Activity, the
     * preference id array or the group list, and items holds the southern thresholds, the set of
     * handled tile URLs, the display names or an empty list.
     */
    public final Object owner;
    public final Object items;
    /**
     * target holds the northern band letters, the construction time, the ListPreference or the
     * map; key holds the northern thresholds, the GeoJSON property name or the settings fragment,
     * and stays null for the list-and-map constructor.
     */
    public final Object target;
    public Object key;
    /**
     * Set only by the list-and-map constructor, as aliases of owner, target and items.
     */
    public Object context, loadDate, loadedUrls;
    /** The first chosen group's name: the export's title. */
    public Object nameKey;

    /**
     * Writes to logcat only while BookmarkAct.debugMode is on; the merge traces in mergeBookmarks
     * go through here.
     */
    public static void logBookmark(String message) {
        if (BookmarkAct.debugMode) {
            Log.d("**chiz BookmarkFileIO", message);
        }
    }

    public static void logVector(String message) {
        if (debugLog) {
            Log.d("**chiz ChimeiVectorUtil", message);
        }
    }

    /**
     * Returns the files named by DialogUtil.joinName for index 1, 2, 3 and onward inside a freshly
     * emptied bktemp folder under the work path. Returns null after a toast when the folder cannot
     * be created, and an empty list when unzipping fails.
     */
    public static ArrayList<File> extractGpxFiles(Activity activity, File zipFile) {
        String chizroidRoot = SdCardManageAct.chizroidPath;
        String cachePath = activity.getCacheDir().getAbsolutePath();
        String basePath = SdCardManageAct.getWorkPath(activity, cachePath, false);
        File tempDir = new File(basePath, "bktemp");

        // Old contents are deleted first so files from a previous archive cannot be picked up by
        // the numbered scan below.
        BookmarkStorage.deleteRecursively(tempDir);
        tempDir.mkdirs();
        // Existence is checked rather than mkdirs' result; a missing folder means the storage is
        // unusable and null is returned.
        if (!tempDir.exists()) {
            Toast.makeText(activity, R.string.sa_disable_sdcard_dm,
                    Toast.LENGTH_LONG).show();
            return null;
        }

        ArrayList<File> result = new ArrayList<File>();
        boolean unzipSuccess = AppUtils.unzip(zipFile, tempDir, null);
        if (unzipSuccess) {
            int index = 1;
            // Scanning stops at the first missing number, so a gap hides later files: with numbers
            // 1, 2 and 4 present only the first two are returned.
            while (true) {
                String fileName = DialogUtil.joinName("bookmark", index, ".gpx");
                File trackFile = new File(tempDir, fileName);
                if (!trackFile.exists()) {
                    break;
                }
                result.add(trackFile);
                index++;
            }
        }
        return result;
    }

    /**
     * Hands the whole import to a FinishTarget together with the progress dialog, the remote.gpx
     * path in the track folder, the target group id (the sentinel ids are read by mergeBookmarks),
     * the mapping method and whether to show the result.
     */
    public static void importFiles(Activity activity, final int updategid,
                                         final List list, final int mappingMethod, final boolean showResult) {
        conflictMessages = null;
        final File tmpFile = new File(SdCardManageAct.getSdTrackPath(activity), "remote.gpx");
        DetachSafeProgressDialog dialog = DialogUtil.showProgress(activity,
                R.string.gdi_prog_1, activity);

        FinishTarget target = new FinishTarget(activity, dialog, tmpFile, list, 
                updategid, mappingMethod, showResult);
        target.start();
    }

    /**
     * Builds and shows the import options dialog, restores the last format, group and
     * group-by-file choices, and wires the folder, next and close buttons to their listeners.
     */
    public void showImportDialog(final BookmarkAct activity) {
        final String m_impFilePath;
        String savedPath = SettingsStore.getPrefString(activity, "BKCSVIMP");
        // An empty stored value means no folder was saved yet, so the csv folder under the app's
        // SD path is used instead.
        if (savedPath.equals("")) {
            savedPath = DialogUtil.appendPath(new StringBuilder().append(SdCardManageAct.getChizroidSdPath(activity)),
                    File.separator, "csv");
        }
        m_impFilePath = savedPath;

        LayoutInflater inflater = activity.getLayoutInflater();
        final View layout = inflater.inflate(R.layout.bookmark_import, null);

        // ラジオボタンCSV/GPX選択
        RadioButton bmim_type_1 = (RadioButton) layout.findViewById(R.id.bmim_type_1);
        RadioButton bmim_type_2 = (RadioButton) layout.findViewById(R.id.bmim_type_2);
        RadioButton bmim_type_3 = (RadioButton) layout.findViewById(R.id.bmim_type_3);
        RadioGroup bmim_type_grp = (RadioGroup) layout.findViewById(R.id.bmim_type_grp);

        TextView bmim_typedesc = (TextView) layout.findViewById(R.id.bmim_typedesc);
        LinearLayout bmim_llgroup = (LinearLayout) layout.findViewById(R.id.bmim_llgroup);

        // One listener serves all three format buttons; it is attached before any setChecked call
        // so the checks below already reach it.
        CheckChangeListener2 typeChkListener = new CheckChangeListener2(layout, bmim_typedesc, bmim_llgroup);
        bmim_type_1.setOnCheckedChangeListener(typeChkListener);
        bmim_type_2.setOnCheckedChangeListener(typeChkListener);
        bmim_type_3.setOnCheckedChangeListener(typeChkListener);

        bmim_type_1.setChecked(true); // csv

        // ファイル単位でグループ分けチェックボックス
        CheckBox bmim_chkgroupbyfile = (CheckBox) layout.findViewById(R.id.bmim_chkgroupbyfile);

        // 書き込むグループ名
        Spinner bmim_spigroup = (Spinner) layout.findViewById(R.id.bmim_spigroup);

        LinkedHashMap<Integer, String[]> gmap = BookmarkStorage
                .loadBookmarkMap(activity);
        // Both arrays are one longer than the group map: position 0 is the new-group entry with id
        // 100000, the value mergeBookmarks treats as create-a-group, and later positions follow
        // the map's insertion order. Example: map {5: Home, 9: Work} gives names [new-group label,
        // Home, Work] and ids [100000, 5, 9], so one spinner position indexes both.
        String[] groupItemArray = new String[gmap.size() + 1];
        int[] groupGids = new int[gmap.size() + 1];

        groupGids[0] = 100000;
        groupItemArray[0] = activity.getString(R.string.ba_addgroup);
        int index = 1;
        for (Map.Entry<Integer, String[]> ye1 : gmap.entrySet()) {
            Integer gid = ye1.getKey();
            String[] gdat = ye1.getValue();
            groupGids[index] = gid;
            // gdat[0] is the group name; mergeBookmarks and groupNames read it the same way.
            groupItemArray[index] = gdat[0];
            index++;
        }

        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(activity,
                android.R.layout.simple_spinner_item, groupItemArray);
        adapter2.setDropDownViewResource(R.layout.myspinner_dropdown_item);
        bmim_spigroup.setAdapter(adapter2);
        bmim_spigroup.setSelection(0); // 「新しいグループ名」選択

        TextView bmim_srcfolder = (TextView) layout
                .findViewById(R.id.bmim_srcfolder);

        // Selection Listener
        bmim_spigroup
                .setOnItemSelectedListener(new SelectionListener(
                        bmim_chkgroupbyfile, bmim_spigroup));
        // ファイル単位でグループ分けチェックボックスはグループ名が新規選択時のみチェック可能
        bmim_chkgroupbyfile
                .setVisibility((bmim_spigroup.getSelectedItemPosition() == 0) ? View.VISIBLE
                        : View.GONE);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(
                R.string.bfi_importfile).setView(layout);

        AlertDialog dlg = builder.show();
        dlg.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dlg.setOnDismissListener(new BookmarkDismissListener(this, activity, layout));

        // Change source folder
        (layout.findViewById(R.id.bmim_changefolder))
                .setOnClickListener(new ButtonClickListener(layout, activity, m_impFilePath, dlg, 1));

        // The label shows the path as resolved through GeoJsonUtil.resolveImportPath, while the
        // buttons receive the raw m_impFilePath.
        bmim_srcfolder.setText(GeoJsonUtil.resolveImportPath(activity,
                "[SAF@BKMKIMPORT]", m_impFilePath));

        // 前回保持した形式と選択値を復元しておく
        SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
        // 形式
        int imp_form_int = preferences.getInt("P1", 0);
        // P1 indexes bmimTypeIds directly, so a stored value outside 0 to 2 throws here.
        RadioButton bmim_type = (RadioButton) layout.findViewById(bmimTypeIds[imp_form_int]);
        bmim_type.setChecked(true);
        // グループ
        int imp_group_int = preferences.getInt("P2", 0);
        Spinner bmim_spigroup2 = (Spinner) layout.findViewById(R.id.bmim_spigroup);
        // The stored position is applied only if it still exists, since the group count can be
        // smaller now than when P2 was saved; otherwise position 0, the new-group entry, stays
        // selected.
        if (imp_group_int < bmim_spigroup2.getAdapter().getCount()) {
            bmim_spigroup2.setSelection(imp_group_int);
        }
        // 全部一つにまとめる
        boolean isgroupbyfile = preferences.getBoolean("P5", false);
        CheckBox bmim_chkgroupbyfile2 = (CheckBox) layout.findViewById(R.id.bmim_chkgroupbyfile);
        bmim_chkgroupbyfile2.setChecked(isgroupbyfile);

        // 次
        final AlertDialog myDialog = dlg;
        final CheckBox m_chkgroupbyfile = bmim_chkgroupbyfile;

        // Next gets the parallel id and name arrays so the chosen spinner position can be turned
        // into a group id and name.
        layout.findViewById(R.id.bmim_next)
                .setOnClickListener(new OptionClickListener(groupGids, bmim_spigroup, groupItemArray, activity, m_impFilePath, layout, myDialog, m_chkgroupbyfile, 1));
        // 閉じる
        (layout.findViewById(R.id.bmim_btnclose)).setOnClickListener(new DismissDialogClickListener(myDialog, 0));
    }

    /**
     * Returns the position in radioIds of the first checked button, or -1 when none is checked;
     * with the type id arrays that position lines up with fileSuffixes and fileTypeLabels.
     */
    public static int checkedRadioIndex(View root, int[] radioIds) {
        for (int i = 0; i < radioIds.length; i++) {
            RadioButton radio_btn = (RadioButton) root.findViewById(radioIds[i]);
            if (radio_btn.isChecked()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the name before the last occurrence of a dot plus ext, or null when it is absent or
     * at position 0. Only fileName is lowercased, so ext must be lowercase: ("Trip.GPX", "gpx")
     * finds index 4 and gives "Trip", ("a.gpx.bak", "gpx") gives "a", and ".gpx" alone gives null.
     */
    public static String stripExtension(String fileName, String ext) {
        int lastIndexOf = fileName.toLowerCase(Locale.ENGLISH).lastIndexOf(".".concat(ext));
        if (lastIndexOf <= 0) {
            return null;
        }
        String base = fileName.substring(0, lastIndexOf);
        // cut to at most 50 characters
        return base.length() > 50 ? base.substring(0, 50) : base;
    }

    /**
     * Cache key from upper-case hex coordinates: tileX 29100 and tileY 12903 give
     * WPNI1-71AC-3267-F, the last part being 15 in hex.
     */
    public static String buildGeoKey(int tileX, int tileY) {
        return "WPNI1-"
                + Integer.toHexString(tileX).toUpperCase() + "-"
                + Integer.toHexString(tileY).toUpperCase() + "-"
                + Integer.toHexString(15).toUpperCase();
    }

    public static void saveGeoJsonCache(GlesMapAct activity, int tileX, int tileY, String responseText) {
        String key = buildGeoKey(tileX, tileY);
        // The two-character "1\n" prefix is stripped again by substring(2) in loadCell.
        String payload = "1\n" + responseText;
        // Holds the same lock as the read in loadCell, so a cached entry is never read while
        // another thread is writing it.
        synchronized (ImageLoader2.imageLock) {
            // getBytes here and new String in loadCell both use the default charset, so the text
            // round-trips unchanged.
            ImageCache.saveCache(activity, key, tileX, payload.getBytes(), true, false);
        }
    }

    /**
     * Writes waypoints according to updategid and returns the group id they went to: 100000
     * creates a new group, 100002 merges into the group named littleGrpId (creating it if absent)
     * after a same-time conflict check, 100001 diffs against that existing group by location and
     * hands the result on, and any other value saves straight into that group id.
     */
    public static int mergeBookmarks(Context activity, List<Waypoint> list, String littleGrpId, int updategid, short bookmarkType, BookmarkRunner task) {
        if (updategid == 100000) {
            // New Group
            LinkedHashMap<Integer, String[]> gmap = BookmarkStorage.loadBookmarkMap(activity);
            // The last key in the map's insertion order supplies the order value for the new
            // group, so the map must hold at least one group and lastGroup[1] must parse as an
            // int.
            int size = gmap.keySet().size();
            Integer[] gid = new Integer[size];
            gmap.keySet().toArray(gid);
            String[] lastGroup = gmap.get(gid[size - 1]);
            String newGroupName2 = BookmarkAct.uniqueGroupName(gmap,
                    littleGrpId);
            int iorder = Integer.parseInt(lastGroup[1]);
            int newgid = BookmarkAct.addGroup(activity, gmap, iorder,
                    newGroupName2, bookmarkType);
            BookmarkStorage.saveBookmarks(activity, list, newgid);
            return newgid;
        }
        else if (updategid == 100002) {
            // New Group by same file
            LinkedHashMap<Integer, String[]> gmap = BookmarkStorage.loadBookmarkMap(activity);

            // Exact, case-sensitive name match; the first group with that name wins, and a null
            // entry counts as the empty name.
            int margeGid = -1;
            for (Map.Entry<Integer, String[]> ye1 : gmap.entrySet()) {
                int gid = ye1.getKey();
                String[] gdat = ye1.getValue();
                String name = (gdat != null) ? gdat[0] : "";
                if (littleGrpId.equals(name)) {
                    margeGid = gid;
                    break;
                }
            }

            if (margeGid < 0) {
                int size = gmap.keySet().size();
                Integer[] gid = new Integer[size];
                gmap.keySet().toArray(gid);
                String[] lastGroup = gmap.get(gid[size - 1]);
                String newGroupName2 = BookmarkAct.uniqueGroupName(gmap, littleGrpId);
                int iorder = Integer.parseInt(lastGroup[1]);
                margeGid = BookmarkAct.addGroup(activity, gmap, iorder, newGroupName2, bookmarkType);
                logBookmark("margeGid not found. add:" + newGroupName2
                        + ":" + margeGid);
            }

            List<Long> dateList = new ArrayList<>(list.size());
            for (Waypoint reg : list) {
                dateList.add(Long.valueOf(reg.time.getTime()));
            }

            // Null slots in the lookup result are skipped by the loop below.
            List<Pair> idsList = java.util.Arrays.asList(BookmarkStorage.findBookmarksByDates(activity, dateList));

            // コンフリクトチェック
            ArrayList<Pair> errorList = new ArrayList<Pair>();
            // For each stored bookmark sharing a time with an imported one, the first such
            // imported waypoint decides: same name or same point deletes the stored copy before
            // mergeAndSave writes the list, otherwise it is a conflict. Example: stored Tower and
            // imported Tower2 share a time but lie at different points, so Tower2 is dropped and a
            // message naming both is added.
            for (Pair ye1 : idsList) {
                if (ye1 == null) {
                    continue;
                }
                Waypoint regCur = (Waypoint) ye1.second;
                for (Waypoint reg : list) {
                    // 日付の一致
                    if (regCur.time.getTime() != reg.time.getTime()) {
                        continue;
                    }
                    logBookmark("Match regDate:"
                            + regCur.name + "," + reg.name);
                    // 名前が一致した場合は削除してAdd
                    if (regCur.name.equals(reg.name)) {
                        BookmarkStorage.deleteBookmark(regCur.sortKey, activity, regCur.name);
                        logBookmark(" ->AND name. removed");
                    }
                    // 地点一致なら削除してAdd
                    else if (YtlogObserver.isSamePoint(regCur, reg)) {
                        BookmarkStorage.deleteBookmark(regCur.sortKey, activity, regCur.name);
                        logBookmark(" ->AND XY. removed");
                    }
                    // 地点が違う場合はエラー
                    else {
                        errorList.add(new Pair(regCur,
                                reg));
                        logBookmark(" ->ERROR point.");
                    }
                    // only the first entry with the same date is checked
                    break;
                }
            }
            // エラーポイントを除外
            for (Pair errReg : errorList) {
                // list.remove mutates the caller's list, so the list passed in must be modifiable.
                list.remove(errReg.second);
                if (conflictMessages == null) {
                    conflictMessages = new ArrayList<String>();
                }
                conflictMessages.add(((Waypoint) errReg.second).name
                        + "("
                        + activity.getString(R.string.bfio_conflict,
                        ((Waypoint) errReg.first).name) + ")");
            }
            // Only waypoints without a conflict are saved; the group id is returned even if every
            // waypoint was dropped.
            BookmarkStorage.mergeAndSave(activity, list, margeGid, false, false);
            return margeGid;
        } else if (updategid == 100001) {
            // Overwrite
            if (!(activity instanceof Activity)) {
                // Overwrite needs an Activity to post its task and throws before reading any data
                // otherwise.
                throw new IllegalStateException(
                        "context != Activity");
            }

            LinkedHashMap<Integer, String[]> gmap = BookmarkStorage.loadBookmarkMap(activity);
            int margeGid = -1;
            for (Map.Entry<Integer, String[]> ye1 : gmap.entrySet()) {
                int gid = ye1.getKey();
                String[] gdat = ye1.getValue();
                String name = (gdat != null) ? gdat[0] : "";
                if (littleGrpId.equals(name)) {
                    margeGid = gid;
                    break;
                }
            }
            // Unlike 100002, overwrite never creates a group; a name matching none throws.
            if (margeGid < 0) {
                throw new IllegalStateException(
                        "margeGid not found");
            }
            ArrayList<Waypoint> preList = BookmarkStorage.loadPosList(activity, margeGid);
            ArrayList<Waypoint> addList = new ArrayList<Waypoint>();
            ArrayList<Waypoint> renewList = new ArrayList<Waypoint>();
            ArrayList<Waypoint> replacedPreList = new ArrayList<Waypoint>();
            ArrayList<Waypoint> deleteList = new ArrayList<Waypoint>();

            // Matching goes by location only: renewList gets the stored waypoint and
            // replacedPreList the imported one in the same step, so the two stay parallel.
            // Example: stored A at P1 and B at P2 against imported A2 at P1 and C at P3 give renew
            // [A], replaced [A2], add [C] and delete [B].
            for (Waypoint rnew : list) {
                boolean isexist = false;
                for (Waypoint rpre : preList) {
                    if (YtlogObserver.isSamePoint(rnew, rpre)) { // 場所のみで判断
                        isexist = true;
                        renewList.add(rpre);
                        replacedPreList.add(rnew);
                        break;
                    }
                }
                if (!isexist) {
                    addList.add(rnew);
                }
            }
            // A stored waypoint with no imported one at its location is queued for deletion.
            for (Waypoint rpre : preList) {
                boolean isdelete = true;
                for (Waypoint rnew : list) {
                    if (YtlogObserver.isSamePoint(rnew, rpre)) {
                        isdelete = false;
                        break;
                    }
                }
                if (isdelete) {
                    deleteList.add(rpre);
                }
            }
            if (BookmarkAct.debugMode) {
                logBookmark("add:" + addList.size());
                logBookmark("mod:" + renewList.size());
                logBookmark("del:" + deleteList.size());
            }
            final int cmargeGid = margeGid;
            final String ccname = littleGrpId;
            final ArrayList<Waypoint> cadd = addList;
            final ArrayList<Waypoint> crenew = renewList;
            final ArrayList<Waypoint> cdelete = deleteList;
            final Context cContext = activity;
            final List<Waypoint> cimportedAll = list;
            final short cbookmarkType = bookmarkType;
            final ArrayList<Waypoint> cReplacedList = replacedPreList;
            final Activity ccActivity = (Activity) activity;

            // This branch writes nothing itself; the four lists and the caller's task go to
            // MergeDialogTask through runOnUiThread, which runs it immediately only when already
            // on the UI thread.
            ccActivity.runOnUiThread(new MergeDialogTask(ccActivity,
                    ccname, cadd, crenew, cdelete, cContext, cimportedAll,
                    cbookmarkType, cmargeGid, cReplacedList, task));
            return margeGid;
        } else {
            BookmarkStorage.saveBookmarks(activity, list, updategid);
            return updategid;
        }
    }

    /**
     * Joins the names of the given ids with commas in the order given, skipping ids not in the
     * map; an empty or fully unknown list gives an empty string.
     */
    public static String groupNames(Context context, List<Integer> gids) {
        ArrayList<String> nameList = new ArrayList<String>();
        HashMap<Integer, String[]> map = BookmarkStorage.loadBookmarkMap(context);
        for (Integer gid2 : gids) {
            Integer gid = gid2;
            String[] gv = map.get(gid);
            if (gv != null) {
                nameList.add(gv[0]);
            }
        }
        return android.text.TextUtils.join(",", nameList);
    }

    /**
     * The new value is a numeric string; its position in the owner id array, found by
     * GeoUtil.indexOfInt, picks the name formatted into the summary. Example: ids [1, 2, 5] and
     * value "5" give position 2 and names[2]. Returning true lets the preference keep the new
     * value.
     */
    @Override
    public boolean onPreferenceChange(androidx.preference.Preference preference, Object newValue2) {
        String newValue = (String) newValue2;
        int idx = Integer.parseInt(newValue);
        int i2 = GeoUtil.indexOfInt(((int[]) owner),
                idx);
        Object[] varsObj = {((String[]) items)[i2]};
        String gname = ((GpxManageSettingFragment) key)
                .getString(R.string.gmsa_mabiki_def_s, varsObj);
        // Summary
        ((ListPreference) target).setSummary(gname);
        return true;
    }

    /**
     * Picks the letter of the last threshold not above the truncated latitude, northern tables for
     * 0 or more and southern ones below. Example: 35.7 gives 35, which passes 32 and stops at 40,
     * so index 4 gives S; -33.2 gives -33, which stops at -32, so index 6 gives H.
     */
    public String toBandLetter(double latDeg) {
        // The cast truncates toward zero, so -0.5 becomes 0 and takes the northern branch.
        int iY = (int) latDeg;
        int i = 0;
        int bandIdx = -2;
        if (iY >= 0) {
            for (i = 0; i < ((char[]) target).length; i++) {
                if (iY == ((int[]) key)[i]) {
                    bandIdx = i;
                    break;
                } else if (iY > ((int[]) key)[i]) {
                } else {
                    bandIdx = i - 1;
                    break;
                }
            }
            // -2 remains only when iY exceeds every northern threshold, as for 85, which then gets
            // the last letter.
            if (bandIdx == -2) {
                bandIdx = ((char[]) target).length - 1; // 最後
            }
            return String.valueOf(((char[]) target)[bandIdx == -1 ? 0 : bandIdx]);
        } else {
            for (i = 0; i < ((char[]) owner).length; i++) {
                if (iY == ((int[]) items)[i]) {
                    bandIdx = i;
                    break;
                } else if (iY < ((int[]) items)[i]) {
                    bandIdx = i - 1;
                    break;
                }
            }
            // -2 remains for -7 to -1, which pass no southern threshold, so they get the last
            // southern letter as -8 does.
            if (bandIdx == -2) {
                bandIdx = ((char[]) owner).length - 1; // 最後
            }
            // -1 arises when iY is below -90 and is clamped to the first letter.
            return String.valueOf(((char[]) owner)[bandIdx == -1 ? 0 : bandIdx]);
        }
    }

    /**
     * Adds each Point feature with a non-empty label from zoom-15 tile tileX/tileY to textBuilder
     * and returns how many were added; a tile URL this instance already handled returns 0 at once.
     * Text comes from ImageCache when present, otherwise from the network, and freshly fetched
     * text is cached.
     */
    public int loadCell(final int tileX, final int tileY, TextBuilder textBuilder) {
        String url = "https://cyberjapandata.gsi.go.jp/xyz/experimental_nnfpt/15/"
                + tileX + "/" + tileY + ".geojson";

        // URLs are recorded only in the finally block after a parse attempt; a download that
        // returns null exits before that, so the tile is tried again on a later call.
        if (((HashSet<String>) items).contains(url)) {
            return 0;
        } else {
            if (debugLog) logVector("15/" + tileX + "/" + tileY
                    + ".geojson");
            String text = null;
            // キャッシュを読み込む
            String key = buildGeoKey(tileX, tileY);
            byte[] data;
            synchronized (ImageLoader2.imageLock) {
                data = ImageCache.loadCache(((GlesMapAct) owner), key, tileX, true, (Date) target, false);
            }
            // An entry shorter than two bytes counts as absent; otherwise the prefix written by
            // saveGeoJsonCache is dropped.
            if (data != null && data.length >= 2) {
                text = new String(data);
                text = text.substring(2); // timestampをremove
            } else {
                text = null;
            }
            boolean isFromCache = text != null;
            if (!isFromCache) {
                text = "";
                try {
                    if (debugLog) logVector(url);
                    byte[] resultbuf = ImageLoader2.fetchBytesStrict(url);
                    if (debugLog) logVector(" ->" + ((resultbuf == null) ? "NG" : resultbuf.length));
                    // A null body returns 0 without caching anything or marking the URL.
                    if (resultbuf == null) {
                        return 0;
                    }
                    text = new String(resultbuf);
                } catch (FileNotFoundException e) {
                }
                // After a FileNotFoundException the text is still empty and that empty text is
                // cached, so later calls read it back and add no points without downloading again.
                saveGeoJsonCache(((GlesMapAct) owner), tileX, tileY, text);
            } else {
                if (debugLog) logVector(" ->load from cache.");
            }

            int totalPoint = 0;
            try {
                // Empty text skips parsing; any parse or cast failure is caught below and the
                // count reached so far is returned.
                if (!"".equals(text)) {
                    GeoJSONObject obj = GeoJSON.parse(text);
                    String ftype = obj.getType();
                    if (debugLog) logVector("FTYPE=" + ftype);
                    if ("FeatureCollection".equals(ftype)) {
                        FeatureCollection fc = (FeatureCollection) obj;
                        List<Feature> features = fc.getFeatures();
                        for (Feature f : features) {
                            String stype = f.getGeometry().getType();
                            if (stype.equals("Point")) {
                                JSONObject props = f.getProperties();
                                if (props != null) {
                                    String fType = props.optString("type", "");
                                    // key names the label property chosen in the constructor;
                                    // features with an empty label are skipped, and type defaults
                                    // to an empty string.
                                    String name = props.optString((String) this.key);
                                    if (!TextUtils.isEmpty(name)) {
                                        if (debugLog) logVector("fType=" + fType + ",name=" + name);
                                        Point p = (Point) f.getGeometry();
                                        double[] ll = p.getPosition().toArray();
                                        // ll[1] goes before ll[0], reversing the array order,
                                        // because GeoJSON positions list longitude first.
                                        textBuilder.addPoint(name, fType, ll[1], ll[0]);
                                        totalPoint++;
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                if (debugLog) e.printStackTrace();
            }
            finally {
                ((HashSet<String>) items).add(url);
            }
            return totalPoint;
        }
    }

    /**
     * Tables for toBandLetter: southern letters in owner pair by index with the ascending
     * thresholds in items, and northern letters in target with those in key.
     */
    public BookmarkImporter() {
        owner = new char[]{'A', 'C', 'D', 'E', 'F', 'G', 'H', 'J', 'K', 'L', 'M'};
        items = new int[]{-90, -84, -72, -64, -56, -48, -40, -32, -24, -16, -8};
        target = new char[]{'N', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Z'};
        key = new int[]{0, 8, 16, 24, 32, 40, 48, 56, 64, 72, 84};
    }

    public BookmarkImporter(Activity activity) {
        this.items = new HashSet<String>();
        this.owner = activity;
        // Overwrites the static debugLog for every instance.
        debugLog = AppUtil.isDebuggable(activity);
        // A lang_id of "1" selects the name property, any other value the rj property, for
        // loadCell's labels.
        boolean jaLang = "1".equals(((Activity) this.owner).getString(
                R.string.lang_id));
        this.key = jaLang ? "name" : "rj";
        // Construction time, passed to ImageCache.loadCache on every cache read in loadCell.
        this.target = new Date();
    }

    /**
     * Fields for onPreferenceChange; idx and names line up by index.
     */
    public BookmarkImporter(GpxManageSettingFragment fragment, int[] idx, String[] names, ListPreference pref) {
        key = fragment;
        owner = idx;
        items = names;
        target = pref;
    }

    public BookmarkImporter(ArrayList list, HashMap map) {
        // loadedUrls refers to this same empty list, so additions through either field show in
        // both.
        items = new ArrayList<>();
        this.owner = list;
        target = map;
        // The export dialog reads the group names, the position-to-id map and the chosen ids
        // from these fields.
        context = list;
        loadDate = map;
        loadedUrls = items;
    }
}
