/*
 * Static helpers that manage the app's tile map catalogue and layer settings. loadTileMapList
 * builds the catalogue by parsing the private "tmlist" file, optionally followed by the "mblist"
 * file, and then appends any built-in entries that are missing. The find, index and split helpers
 * reload that list on every call instead of caching it. Selection and overlay state goes through a
 * StatusInfo stored in the "tmutil" shared preferences by loadSettings and saveSettings, while
 * stroke colors and widths for nine feature classes live in a separate text file. The two dialog
 * builders read these stores to seed their widgets, then hand the widgets to listener objects that
 * act when the user confirms.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// static gadgets for Layer Select,  Relief Select etc.
public abstract class TileMapUtil {

    /**
     * Set from the saved level each time showTileMapListDialog runs, and used there for the relief
     * seek bar's first label and progress; because it is static, every dialog shares it.
     */
    public static  int reliefLevel;
    public static  int spareValue;
    /**
     * Set from the saved StatusInfo.mode in showTileMapListDialog; hillshadeSettings and
     * gsiVectorSettings put 255 in that same mode field.
     */
    public static  int baseMapAlpha;

    public static final int[] zoomLevels =  new int[]{5,6,7,8,9,10,11,12,13,14,15,16};

    public static void showInfoDialog(final Activity activity, String title, String mes) {
        // The dialog is shown at once and the method returns without waiting; the OK button is
        // handled by a SettingDialogClickListener.
        new AlertDialog.Builder(activity)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(title)
                .setMessage(mes)
                .setPositiveButton(R.string.dialog_ok, new SettingDialogClickListener(20))
                .show();
    }

    public static final String[] legacyDirNames = { "/seamlessphoto", "/gazo", "/ort" };

    public static void addTileMapIfAbsent(Context context, ArrayList<CellSourceParser> tmList, String dirName, String mapDef) {
        //同じDirNameのタイルがすでに設定済なら、追加しない
        for (CellSourceParser tm : tmList) {
            // Presence is tested by substring on the URL template, so any entry whose URL contains
            // dirName anywhere counts as present, and entries without a template are ignored.
            if (tm.urlTemplate!=null && tm.urlTemplate.contains(dirName)) {
                return;
            }
        }
        //このDirNameは初めてなので、タイルの新規追加
        {
            // 使用していない ID を選択
            int id;
            int i;
            // Searches upward from 200 for the smallest id no entry uses; with ids 200, 201 and
            // 203 present, the loop stops at 202. The inner loop reaching tmList.size() means no
            // entry matched.
            for (id = 200; ; id++) {
                for (i=0; i<tmList.size(); i++) {
                    if (tmList.get(i).id == id) {
                        break;
                    }
                }
                if (i == tmList.size()) {
                    break;
                }
            }
            // The chosen id and a comma are put in front of mapDef, so mapDef must be the rest of
            // a definition line in the same format as the tmlist file.
            tmList.add(CellSourceParser.parse(context,id+","+mapDef,null,false));

        }
    }

    /**
     * Captures the digits after a "#" at the very end of a name; indexTileMaps then accepts only 1
     * to 9.
     */
    public static final Pattern slotSuffixPattern = Pattern.compile("#([0-9]+)$");

    /**
     * Returns two parallel arrays in list order, names in first and ids in second, so index i of
     * both refers to entries.get(i).
     */
    public static Pair splitEntries(ArrayList<CellSourceParser> entries) {
        String[] names = new String[entries.size()];
        int[] ids = new int[entries.size()];

        for (int i = 0; i < entries.size(); i++) {
            CellSourceParser e = entries.get(i);
            names[i] = e.name;
            ids[i] = e.id;
        }

        return new Pair(names, ids);
    }

    public static BitmapDrawable loadShortcutDrawable(MainAct act, int id) {
        File f = shortcutFile(act, id);
        // Returns null when no image is saved for this slot, and when reading or decoding fails
        // outside debug mode; in debug mode the failure is rethrown instead.
        if (f.exists()) {
            try {
                byte[] data = BookmarkStorage.readFileBytes(f);

                Bitmap cached = BookmarkStorage.decodeBitmap(data);

                return new BitmapDrawable(act.getResources(), cached);

            } catch (Exception e) {
                if (MainAct.debugMode) {
                    throw new RuntimeException(e);
                }
            }
        }
        return null;
    }

    /**
     * Selects the seamless photo tile map when it is installed, as the 3D maps' default layer;
     * returns whether it was.
     */
    public static boolean activateSeamlessPhoto(Context ctx) {
        // The lookup goes by URL path, so it finds the built-in entry or any user entry whose
        // template contains the same path.
        CellSourceParser m = findTileMapByPath(ctx, "/cyberjapandata.gsi.go.jp/xyz/seamlessphoto/");
        // A negative id is rejected just like a missing entry.
        if (m == null || m.id < 0) return false;
        StatusInfo si = loadSettings(ctx);
        // count is the field saved as the selected map id, which loadSelectedSettings and the list
        // dialog read back.
        si.count = m.id;
        saveSettings(ctx, si);
        return true;
    }

    public static File shortcutFile(Activity act, int showNumber1to9) {
        // Uses the same private "tmutil" directory as the tmlist and vtsetting files; images go in
        // its "shortcut" subfolder, which is created on first use.
        File otherDir = act.getDir("tmutil", Context.MODE_PRIVATE);
        File imgDir = new File(otherDir, "shortcut");

        if (!imgDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            imgDir.mkdirs();
        }

        // One file per slot, named from the slot number; slot 3 gives "custom-3".
        return new File(imgDir, "custom-" + showNumber1to9);
    }

    public static File vectorSettingFile(Context ctx) {
        File otherDir = ctx.getDir("tmutil", Context.MODE_PRIVATE);

        // Holds the text that saveReliefSettings writes and loadReliefSettings reads.
        return new File(otherDir, "vtsetting");
    }

    public static void fillStrokePaints(Context ctx, HashMap<String, Paint> outputMap) {
        // When the settings file is absent or unreadable, the defaults of a fresh
        // BookmarkLabelApplier are used.
        BookmarkLabelApplier c = loadReliefSettings(ctx);
        // Builds nine paints, one per feature class, matching the nine ids in each button array
        // below.
        for (int i=0; i<9; i++) {
            Paint p = new Paint();
            p.setStyle(Paint.Style.STROKE);
            p.setAntiAlias(true);
            // Stored widths are multiplied by densityScale; a width of 2 at scale 3.0 gives a 6
            // pixel stroke.
            p.setStrokeWidth(MainAct.densityScale * ((int[]) c.K)[i]);
            p.setColor(((int[]) c.S)[i]);

            outputMap.put(BookmarkLabelApplier.featureClasses[i], p);
        }
    }

    public static boolean isCustomId(int id) {
        // True for ids from -1 down to -2100000000 inclusive; zero, positive ids and anything at
        // -2100000001 or below return false.
        return id<0 && id> -2100000001;
    }

    public static StatusInfo hillshadeSettings(Context ctx, int id) {
        // Builds the state for the two reserved ids tested in findTileMapById; it does not read
        // the saved "tmutil" preferences.
        StatusInfo si = new StatusInfo();

        si.flag = false;
        si.mode = 255;

        CellSourceParser tm = findTileMapByPath(ctx,"/cyberjapandata.gsi.go.jp/xyz/hillshademap/");
        si.active = true;
        // The level comes from the start preferences key "OSHSV2", with 0 as the default.
        si.level = SettingsStore.getStartPrefs(ctx).getInt("OSHSV2", 0);
        // size takes the id of the list entry whose URL contains the hillshade path.
        si.size = tm.id;
        // current is built by BookmarkStorage from the requested id, not looked up in the tile map
        // list.
        si.current = BookmarkStorage.buildOsmTileSource(ctx, id);

        return si;
    }

    public static StatusInfo gsiVectorSettings(Context ctx) {
        StatusInfo si = new StatusInfo();

        si.flag = true;
        si.mode = 255;

        BookmarkLabelApplier config = loadReliefSettings(ctx);

        // The overlay counts as active only when the stored level is positive.
        si.active = config.i > 0;
        si.level = config.i;

        // A synthetic entry with id 1 is built here; it is neither taken from nor added to the
        // tile map list.
        CellSourceParser tm = new CellSourceParser();
        tm.id = 1;
        tm.zoomLevels = TileImageLoader.ZOOM_LEVELS;
        tm.name = ctx.getString(R.string.tmv_gsivector_mapname);
        tm.copyright = ctx.getString(R.string.tmv_gsivector_copyright);

        si.current = tm;

        return si;
    }

    public static StatusInfo loadSelectedSettings(Context ctx) {
        StatusInfo si = loadSettings(ctx);

        // The flag makes the first entry the fallback; after that only an entry whose id equals
        // the saved count replaces it, and with duplicate ids the last match wins. If the saved id
        // is 999 and no entry has it, the first entry is returned.
        boolean tailMap = true;

        ArrayList<CellSourceParser> l = loadTileMapList(ctx, true);

        for (CellSourceParser tm : l) {
            if (tailMap || tm.id == si.count) {
                si.current = tm;

                tailMap = false;
            }
        }

        return si;
    }

    public static CellSourceParser findTileMapById(Context ctx, int id) {
        // These two ids skip the list lookup and are answered by hillshadeSettings, which builds
        // the entry from the id.
        if (id == 2100000000 || id == 2100000001) {
            StatusInfo si = hillshadeSettings(ctx,id);
            return si.current;
        }

        ArrayList<CellSourceParser> l = loadTileMapList(ctx, true);

        // A linear scan over a freshly reloaded list; null is returned when no entry carries the
        // id.
        for (CellSourceParser tm : l) {
            if (tm.id == id) {
                return tm;
            }
        }

        return null;
    }

    public static CellSourceParser findTileMapByPath(Context ctx, String relatePath) {
        ArrayList<CellSourceParser> l = loadTileMapList(ctx, true);

        for (CellSourceParser tm : l) {
            // The first match in list order wins: tmlist entries, then mblist entries, then the
            // built-ins appended at the end.
            if (tm.urlTemplate != null && tm.urlTemplate.contains(relatePath)) {
                return tm;
            }
        }

        return null;
    }

    public static ArrayList<CellSourceParser> loadTileMapList(Context context, boolean includeMbTiles) {

        ArrayList<CellSourceParser> tmList = new ArrayList<>();

        // tmlist lives in app-private storage; mblist lives in the directory returned by
        // AppUtil.getMbtilesDir.
        File otherDir = context.getDir("tmutil", Context.MODE_PRIVATE);
        File f = new File(otherDir, "tmlist");
        File mbList = new File(AppUtil.getMbtilesDir(context), "mblist");

        StringBuilder sb = new StringBuilder();
        // Both files are joined into one text before it is split into lines.
        if (f.exists()) {
            sb.append(BookmarkStorage.readFileString(f));
        }
        if (includeMbTiles && mbList.exists()) {
            sb.append(BookmarkStorage.readFileString(mbList));
        }

        if (sb.length() != 0) {
            String text = sb.toString();

            logDebug("loaded:" + f.getAbsolutePath());

            if (!TextUtils.isEmpty(text)) {
                // Each line is one map definition; a line for which CellSourceParser.parse returns
                // null is skipped.
                String[] lines = text.split("\n");

                for (String mapDef : lines) {
                    CellSourceParser tm = CellSourceParser.parse(context, mapDef, null, false);

                    if (tm == null) continue;

                    // When mbtiles are excluded, ids of -2100000001 or below are also dropped,
                    // whichever file they came from.
                    if (!includeMbTiles && tm.id <= -2100000001) continue;

                    tmList.add(tm);
                }

                logDebug("->tmList:" + tmList.size());
            }
        }

        //既定の地理院タイルが未登録なら追加する
        addTileMapIfAbsent(context, tmList, "/cyberjapandata.gsi.go.jp/xyz/seamlessphoto/", "シームレス空中写真,国土地理院,14 15 16 17 18,https://cyberjapandata.gsi.go.jp/xyz/seamlessphoto/{z}/{x}/{y}.jpg,NW");
        // A built-in is appended only if no loaded entry's URL contains its path, so a stored
        // entry with that path takes its place. Missing built-ins get the next free ids from 200
        // upward, so the ids they receive depend on which entries were already loaded.
        addTileMapIfAbsent(context, tmList, "/cyberjapandata.gsi.go.jp/xyz/lum200k/", "土地利用図,国土地理院,11 12 13 14,https://cyberjapandata.gsi.go.jp/xyz/lum200k/{z}/{x}/{y}.png,NW");
        addTileMapIfAbsent(context, tmList, "/cyberjapandata.gsi.go.jp/xyz/pale/", "地理院淡色地図,国土地理院,5 6 7 8 9 10 11 12 13 14 15 16 17 18,https://cyberjapandata.gsi.go.jp/xyz/pale/{z}/{x}/{y}.png,NW");

        // The relief entries take their names from string resources, so the name follows the
        // current locale until an entry for that path is written to tmlist.
        addTileMapIfAbsent(context, tmList, "/cyberjapandata.gsi.go.jp/xyz/hillshademap/", context.getString(R.string.tmu_rel_hillshade) + ",国土地理院,5 6 7 8 9 10 11 12 13 14 15 16,https://cyberjapandata.gsi.go.jp/xyz/hillshademap/{z}/{x}/{y}.png,NW");
        addTileMapIfAbsent(context, tmList, "/cyberjapandata.gsi.go.jp/xyz/slopemap/", context.getString(R.string.tmu_rel_slope) + ",国土地理院,5 6 7 8 9 10 11 12 13 14 15,https://cyberjapandata.gsi.go.jp/xyz/slopemap/{z}/{x}/{y}.png,NW");

        return tmList;
    }

    public static StatusInfo loadSettings(Context ctx) {
        // Keys p1 to p6 match one to one the fields written by saveSettings. On first run the
        // defaults apply; for example size is -2, which the list dialog maps to the elevation
        // color relief item.
        SharedPreferences pref = ctx.getSharedPreferences("tmutil", Context.MODE_PRIVATE);
        StatusInfo si = new StatusInfo();

        si.count = pref.getInt("p1", 0);
        si.active = pref.getBoolean("p2", false);
        si.level = pref.getInt("p3", 0);
        si.flag = pref.getBoolean("p4", false);
        si.mode = pref.getInt("p5", 0);
        si.size = pref.getInt("p6", -2);

        return si;
    }

    public static TreeMap<Integer, CellSourceParser> indexTileMaps(MainAct mainAct) {
        TreeMap<Integer, CellSourceParser> result = new TreeMap<>();
        
        ArrayList<CellSourceParser> entries = loadTileMapList(mainAct, true);

        for (CellSourceParser tile : entries) {
            String name = tile.name;

            // 名前末尾の "#1"〜"#9" をショートカット番号として分離
            Matcher m = TileMapUtil.slotSuffixPattern.matcher(name);
            int number;
            Pair pl;
            // Keeps only names ending in #1 to #9. "Relief#3" gets key 2 and the name "Relief",
            // while "Photo" and "Photo#12" are left out; a later entry with the same slot replaces
            // an earlier one.
            if (m.find() && m.groupCount() == 1 && (number = Integer.parseInt(m.group(1))) >= 1 && number <= 9) {
                String val = tile.name;
                pl = new Pair(number, val.substring(0, val.length() - ("#" + number).length()));
            } else {
                pl = new Pair(0, tile.name);
            }

            Integer key = (Integer) pl.first;
            if (key > 0) {
                // Only the in-memory entry is renamed; nothing is written back to tmlist.
                tile.name = (String) pl.second;
                result.put(key - 1, tile);
            }
        }
        return result;
    }

    public static BookmarkLabelApplier loadReliefSettings(Context ctx) {
        BookmarkLabelApplier result = new BookmarkLabelApplier();
        String text = BookmarkStorage.readFileString(vectorSettingFile(ctx));
        String[] sp = TextUtils.split(text, "\n");
        // At least two lines are needed: the level on the first, then colon-separated
        // "color,width" pairs on the second. "2\n255,1:65280,3" sets level 2, color 255 with width
        // 1 for the first class and color 65280 with width 3 for the second; classes beyond those
        // listed keep their defaults.
        if (sp.length >= 2) {
            try {
                result.i = Integer.parseInt(sp[0]);

                String[] sp2 = TextUtils.split(sp[1], ":");
                ArrayList These = new ArrayList();
                ArrayList Those = new ArrayList();

                for (int i=0; i<sp2.length; i++) {
                    String[] sp3 = TextUtils.split(sp2[i],",");

                    These.add(Integer.parseInt(sp3[0]));
                    Those.add(Integer.parseInt(sp3[1]));
                }

                // Values are copied into the arrays only after every pair has parsed.
                if (These.size() == Those.size()) {
                    for (int i=0; i<These.size(); i++) {
                        ((int[]) result.S)[i] = (int) These.get(i);
                        ((int[]) result.K)[i] = (int) Those.get(i);
                    }
                }
            } catch (Exception e) {
                // 読めない設定は無視する
            }
        }

        return result;
    }

    public static void logDebug(String mes) {
        if (MainAct.debugMode) {
            Log.d("**chiz TileMapUtil", mes);
        }
    }

    /**
     * Rewrites tmlist as a whole, one toConfigString line per entry in list order; the mblist file
     * is left alone.
     */
    public static void saveTileMapList(Context ctx, ArrayList<CellSourceParser> l) {
        File otherDir = ctx.getDir("tmutil", Context.MODE_PRIVATE);
        File f = new File(otherDir, "tmlist");

        StringBuilder sb = new StringBuilder();
        for (CellSourceParser tm : l) {
            sb.append(tm.toConfigString());
            sb.append("\n");
        }

        BookmarkStorage.writeStringToFile(f, sb.toString(), false, false);
        logDebug("saved:"+ f.getAbsolutePath());
    }

    public static void saveSettings(Context ctx, StatusInfo si) {
        SharedPreferences pref = ctx.getSharedPreferences("tmutil", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putInt("p1", si.count);
        editor.putBoolean("p2", si.active);
        editor.putInt("p3", si.level);
        editor.putBoolean("p4", si.flag);
        editor.putInt("p5", si.mode);
        editor.putInt("p6", si.size);

        // apply() writes to disk in the background, but a loadSettings call in the same process
        // right afterwards already sees the new values.
        editor.apply();
    }

    public static void saveReliefSettings(Context ctx, BookmarkLabelApplier c) {
        File f = vectorSettingFile(ctx);
        StringBuilder sb = new StringBuilder();

        sb.append(c.i);
        sb.append("\n");

        // Writes the format loadReliefSettings reads: the level line, then pairs joined by colons,
        // with no trailing newline. K must be at least as long as S.
        for (int i=0; i< ((int[]) c.S).length; i++) {
            if (i > 0) {
                sb.append(":");
            }

            sb.append(((int[]) c.S)[i]);
            sb.append(",");
            sb.append(((int[]) c.K)[i]);
        }

        BookmarkStorage.writeStringToFile(f, sb.toString(), false, false);
    }

    /**
     * Nine ids in each of these arrays, one per stroke entry built by fillStrokePaints.
     */
    public static final int[] colorButtonIds = new int[] {
            R.id.btnVecTile_c0,R.id.btnVecTile_c1,R.id.btnVecTile_c2,R.id.btnVecTile_c3,R.id.btnVecTile_c4,
            R.id.btnVecTile_c5,R.id.btnVecTile_c6,R.id.btnVecTile_c7,R.id.btnVecTile_c8
    };

    public static final int[] colorTextIds = new int[] {
            R.id.txtVecTile_c0,R.id.txtVecTile_c1,R.id.txtVecTile_c2,R.id.txtVecTile_c3,R.id.txtVecTile_c4,
            R.id.txtVecTile_c5,R.id.txtVecTile_c6,R.id.txtVecTile_c7,R.id.txtVecTile_c8
    };

    public static final int[] widthButtonIds = new int[] {
            R.id.btnVecTile_w0,R.id.btnVecTile_w1,R.id.btnVecTile_w2,R.id.btnVecTile_w3,R.id.btnVecTile_w4,
            R.id.btnVecTile_w5,R.id.btnVecTile_w6,R.id.btnVecTile_w7,R.id.btnVecTile_w8
    };

    public static void showEditLayerDialog(final Activity activity, String defaultName, boolean localMapLayer, Runnable dialogDismissCallback) {

        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.tilemap_edit, null);

        final EditText edt = layout.findViewById(R.id.edtLayer);
        edt.setText(defaultName);

        // Confirming goes to InputDialogClickListener with the name field; cancelling goes to a
        // ConfirmClickListener2 that carries the same dismiss callback.
        final AlertDialog dlg = new AlertDialog.Builder(activity)
                .setIcon(R.drawable.layerbtn)
                .setTitle(activity.getString(R.string.mnx_wmtmap))
                .setView(layout)
                .setPositiveButton(R.string.dialog_regist, new InputDialogClickListener(edt, activity, localMapLayer, dialogDismissCallback))
                .setNegativeButton(R.string.dialog_cancel, new ConfirmClickListener2(activity, localMapLayer, dialogDismissCallback, 1))
                .show();

        // Wired after show() because the listener needs the dialog reference.
        layout.findViewById(R.id.btnTileMapImport).setOnClickListener(new FileChoiceClickListener(activity, dlg));

        // Local map layers hide the import button.
        if (localMapLayer) {
            layout.findViewById(R.id.btnTileMapImport).setVisibility(View.GONE);
        }

        // The helper variant depends on whether the device runs API level N or newer; the check
        // asks whether cleartext traffic to a sample host is allowed.
        if (! (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? new AltitudeHelper(9) : new AltitudeHelper(8)).isCleartextPermitted("notregister.example.com")) {
            // HTTP通信が禁止されていたら、黄色でその旨表示
            TextView tv = (TextView) layout.findViewById(R.id.txtTileMapUrlDesc);
            tv.setText(R.string.tmex_t7_android9);
            tv.setTextColor(Color.YELLOW);
        }

        String aTag = activity.getString(R.string.bjh_hidedistauto);
        // Clicking the advanced link hands the layout to a VisibilityRunner.
        ViewUtil.setClickableText((TextView) layout.findViewById(R.id.txtTileMapAdvance), aTag, new VisibilityRunner(layout, (TextView) layout.findViewById(R.id.txtTileMapAdvance), aTag, 1));

        int[] customButtonIds = new int[] {
                R.id.txtTileMapShortcutCustom1, R.id.txtTileMapShortcutCustom2, R.id.txtTileMapShortcutCustom3, R.id.txtTileMapShortcutCustom4, R.id.txtTileMapShortcutCustom5, R.id.txtTileMapShortcutCustom6, R.id.txtTileMapShortcutCustom7, R.id.txtTileMapShortcutCustom8, R.id.txtTileMapShortcutCustom9
        };
        // The nine shortcut slots are shown only when the host is MainAct.
        if (activity instanceof MainAct) {

            int showNumber1to9 = 0;
            for (int cid : customButtonIds) {
                showNumber1to9++;

                TextView t = layout.findViewById(cid);

                t.setVisibility(View.VISIBLE);
                String text = "#"+ showNumber1to9;
                // An asterisk marks a slot whose image file exists; for example "#4*".
                boolean filled = shortcutFile(activity,showNumber1to9).exists();
                if (filled) {
                    text += "*";
                }
                // The tag carries the slot number to the DispatchTask each slot is given.
                t.setTag(showNumber1to9);

                // 9個のカスタムボタンそれぞれの onclick を動的に生成して登録する
                ViewUtil.setClickableText(t, text, new DispatchTask(
                        14,t,activity
                ));
            }
        }
    }


    public static void showTileMapListDialog(final Activity activity, final boolean localMapLayer, final Runnable dialogDismissCallback) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.tilemap_list, null);

        // Unlike loadSettings, this also fills current with the selected entry.
        StatusInfo si = loadSelectedSettings(activity);

        reliefLevel = si.level;

        final TextView reliefSeekLabel = (TextView) layout.findViewById(R.id.txtRelief_seek);
        SeekBar reliefSeekBar = (SeekBar) layout.findViewById(R.id.mapmode_relief_seek);

        reliefSeekLabel.setText(activity.getString(R.string.tmu_relief_seek, reliefLevel));
        reliefSeekBar.setProgress(reliefLevel);
        reliefSeekBar.setOnSeekBarChangeListener(new SeekBarLabelListener(1, activity, reliefSeekLabel));

        CheckBox reliefCheckbox = (CheckBox) layout.findViewById(R.id.chkRelief);

        reliefCheckbox.setChecked(si.active);

        // Initial visibility follows the saved flag; later toggles go to the
        // VisibilityToggleListener.
        int reliefFlag = reliefCheckbox.isChecked() ? View.VISIBLE : View.GONE;
        reliefSeekLabel.setVisibility(reliefFlag);
        reliefSeekBar.setVisibility(reliefFlag);

        reliefCheckbox.setOnCheckedChangeListener(new VisibilityToggleListener(reliefSeekLabel, reliefSeekBar, 0));

        Spinner reliefSpinner = (Spinner) layout.findViewById(R.id.spiReliefSelect);
        // Parallel lists: spinner item i corresponds to reliefTypes.get(i), and item 0 is always
        // the elevation color item with type -2.
        ArrayList<Integer> reliefTypes = new ArrayList<>();
        ArrayList<CharSequence> reliefSpinItems2 = new ArrayList<>();

        reliefTypes.add(-2);
        reliefSpinItems2.add(activity.getString(R.string.tmu_rel_elevcolor));

        // A relief item appears only if a list entry contains that path.
        for (String path : new String[] {"/cyberjapandata.gsi.go.jp/xyz/hillshademap/", "/cyberjapandata.gsi.go.jp/xyz/slopemap/" }) {
            CellSourceParser t = findTileMapByPath(activity, path);
            if (t != null) {
                reliefTypes.add(t.id);
                reliefSpinItems2.add(t.name);
            }
        }

        String[] reliefSpinItems = new String[reliefSpinItems2.size()];
        reliefSpinItems2.toArray(reliefSpinItems);

        ArrayAdapter arrayadapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, reliefSpinItems);
        arrayadapter.setDropDownViewResource(R.layout.myspinner_dropdown_item);

        reliefSpinner.setAdapter(arrayadapter);

        // When the saved relief id is not among the items, the spinner falls back to the elevation
        // color item.
        int reliefListSel = reliefTypes.indexOf(si.size);

        if (reliefListSel < 0) {
            reliefListSel = 0;
        }

        reliefSpinner.setSelection(reliefListSel);

        //ローカル地図レイヤーでは起伏の設定項目を隠す
        if (localMapLayer) {
            // This hides the relief widgets after their visibility was set from the checkbox
            // above.
            layout.findViewById(R.id.llTmReliefType).setVisibility(View.GONE);
            reliefSeekLabel.setVisibility(View.GONE);
            reliefSeekBar.setVisibility(View.GONE);
        }

        baseMapAlpha = si.mode;

        final TextView baseMapSeekLabel = (TextView) layout.findViewById(R.id.txtWmt_seek);
        SeekBar baseMapSeekBar = (SeekBar) layout.findViewById(R.id.seekWmt);

        baseMapSeekLabel.setText(activity.getString(R.string.tmlx_txtWmt_seek, baseMapAlpha));
        baseMapSeekBar.setProgress(baseMapAlpha);
        baseMapSeekBar.setOnSeekBarChangeListener(new SeekBarLabelListener(2, activity, baseMapSeekLabel));

        CheckBox baseMapCheckbox = (CheckBox) layout.findViewById(R.id.chkBaseMap);

        baseMapCheckbox.setChecked(si.flag);

        int baseFlag = baseMapCheckbox.isChecked() ? View.VISIBLE : View.GONE;
        baseMapSeekLabel.setVisibility(baseFlag);
        baseMapSeekBar.setVisibility(baseFlag);

        baseMapCheckbox.setOnCheckedChangeListener(new VisibilityToggleListener(baseMapSeekLabel, baseMapSeekBar, 1));

        TextView cacheSizeText = (TextView) layout.findViewById(R.id.txtTilemapCache);
        TextView cacheAgeText = (TextView) layout.findViewById(R.id.txtTilemapCacheT);
        Button cacheAction = (Button) layout.findViewById(R.id.btnTilemapCacheDelete);

        Button selectButton = (Button) layout.findViewById(R.id.btnspi_tilemapselect);

        // This list is loaded again here; idData and namesData follow its order, so an index
        // picked in the group list also indexes sourceList.
        ArrayList<CellSourceParser> sourceList = loadTileMapList(activity, true);
        Pair names = splitEntries(sourceList);

        String[] namesData = (String[]) names.first;
        int[] idData = (int[]) names.second;
        // When the saved id is missing, the first entry is preselected.
        int sel = GeoUtil.indexOfInt(idData, si.count);

        if (sel < 0) {
            sel = 0;
        }

        androidx.appcompat.widget.TileMapChoiceListener tilemapListener = new androidx.appcompat.widget.TileMapChoiceListener(selectButton, idData, sourceList, activity, cacheSizeText, cacheAgeText, cacheAction);

        GroupListDialog grp = new GroupListDialog(activity, 3, namesData,idData, sel);

        selectButton.setOnClickListener(new AutoHideCloseListener(grp,activity, tilemapListener, 15));
        // Calls the listener directly with the preselected id and name before the user makes any
        // pick.
        tilemapListener.onResult(0, idData[sel], namesData[sel]);

        // The OK listener gets the widgets themselves and reliefTypes, so it reads the user's
        // choices at confirm time.
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setIcon(R.drawable.layerbtn)
                .setTitle(activity.getString(R.string.mnx_wmtmap))
                .setView(layout)
                .setPositiveButton(R.string.dialog_ok, new ModeDialogClickListener(
                        sourceList, selectButton, reliefCheckbox, baseMapCheckbox, reliefTypes, reliefSpinner,activity, dialogDismissCallback
                ))

                .setNegativeButton(R.string.dialog_cancel, new SettingDialogClickListener(25))
                .show();

        // The two edit buttons share one listener class and differ only in its last argument; both
        // are wired after show() because they need the dialog.
        layout.findViewById(R.id.btnEditLayer).setOnClickListener(new EditLayerClickListener(dialog, activity, localMapLayer, dialogDismissCallback, 1));
        layout.findViewById(R.id.btnEditMbtiles).setOnClickListener(new EditLayerClickListener(dialog, activity, localMapLayer, dialogDismissCallback, 0));
    }
}
