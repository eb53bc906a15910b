/*
 * Collects the points of a download area from map taps, turns them into a bounding box or vertex
 * list, and opens a dialog that estimates tile counts and cache space before the download starts.
 * addPoint fills pointsX/pointsY and advances state; once the area is complete,
 * buildAreaFromPoints builds a BatchLoadArea and passes it to showAreaConfig, which also reopens
 * saved areas by refilling the same point lists. undoLastPoint and finishBatch roll that state
 * back, and finishBatch ends with abort, which clears the overlays and sets activity to null.
 * Saved areas are read and rewritten through loadAreas and saveArea under the shared static lock.
 * The overlay arrays on MainAct (overlayItems, trackLengths, markerVisible) are kept
 * index-parallel by updateSelected and setSelectedArrays.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selrovio.chizroid.CyberJpMapView;
import com.selrovio.chizroid.DRadioGroup;
import com.selrovio.chizroid.DispSettingAct;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;
import com.selrovio.chizroid.SdCardManageAct;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

// The batch map-image downloader.
// The user marks an area on the map (two diagonal corners, a centre and a corner, or the
// vertices of a polygonal area), picks which tile layers/levels to download, and starts the
// download. Saved areas are listed in a side panel, where they can be selected, deleted and
// downloaded again.
public final class BatchLoader {

    /**
     * Initial checked state of the auto-area check box in the level-choice dialog.
     */
    public static boolean autoAreaDefault = true;

    /**
     * Set to null by saveArea after each rewrite of the list file, so no stale copy is kept there.
     */
    public static ArrayList cachedAreas;

    /**
     * Held by loadAreas and saveArea, so a load here cannot interleave with saveArea's
     * read-modify-write of the list file.
     */
    public static final Object lock = new Object();

    public View selectControls;
    public View bottomView;
    // Selection mode lets the user tick several saved areas at once.
    public boolean selectMode;
    /**
     * Positions in items ticked in selection mode; cleared each time selection mode is switched on
     * and read by updateRowViews for the row check boxes.
     */
    public TreeSet selectedIndices;
    public boolean refreshing;
    public Button button;
    /**
     * When true, clearOverlays resets the three MainAct overlay arrays and then clears this flag.
     */
    public boolean hasBatchSet;

    // Tile counts per layer of the area shown in the config dialog.
    public int countC;
    public int countRel;
    public int countMsxml;
    public int countHillshade;

    // Levels chosen per tile layer: Cyber Japan, relief, MSXML and hillshade.
    public ArrayList<Integer> layerA;
    public ArrayList<Integer> layerB;
    public ArrayList<Integer> layerC;
    public ArrayList<Integer> layerD;

    /**
     * Limit in square kilometres used by withinMaxArea; 0 means unset.
     */
    public int maxArea;
    public ListView listView;
    public AlertDialog dialog;

    // The saved map areas; row 0 is null.
    public ArrayList items;
    public BatchLoadAdapter adapter;
    /**
     * Number of points taken so far; addPoint and undoLastPoint change it together with the point
     * lists.
     */
    public int pointCount;
    /**
     * Preview shape built by updatePreview: two corner points in the two-point and centre modes,
     * or every vertex plus the current position in vertex mode.
     */
    public int[] fixedX;
    public int[] fixedY;
    /**
     * Set by updatePreview when the previewed rectangle fails withinMaxArea; fixedX/fixedY then
     * keep the last shape that passed.
     */
    public boolean areaTooLarge;
    // Area given by its vertices instead of two points.
    public boolean fixedMode;
    /**
     * When fixedMode is off, chooses between two opposite corners (true) and a centre plus a
     * corner (false).
     */
    public boolean twoPointMode;
    /**
     * When true, clearOverlays clears the map view's overlay and then resets this flag.
     */
    public boolean mapOverlayShown;
    public long tempLongW;
    public long tempLongX;
    public long loadedBytes;
    public boolean flagY;
    public View browseControls;

    // Which step of making an area we are on.
    public int state = 0;
    public final HashMap cacheMap = new HashMap<>();
    public final DispatchTask2 scheduler = new DispatchTask2(4, this);
    public MainAct activity;

    // Whether to vibrate on a tap.
    public final boolean vibrate;
    /**
     * Tapped latitudes in microdegrees (degrees × 1E6); pointsY holds the matching longitudes at
     * the same index.
     */
    public final ArrayList<Integer> pointsX;
    public final ArrayList<Integer> pointsY;

    /**
     * The vibration preference is read once here, defaulting to true, so a later change to it is
     * seen only by a new loader.
     */
    public BatchLoader(MainAct batchLoader) {
        activity = batchLoader;

        vibrate = PreferenceManager.getDefaultSharedPreferences(batchLoader)
                .getBoolean("PK_MEASURE_USE_VIB", true);
        pointsX = new ArrayList<Integer>(2);
        pointsY = new ArrayList<Integer>(2);
    }

    /**
     * Selection mode is entered only when items holds at least one saved area besides the null
     * first row, and each entry starts with no ticks; leaving it keeps selectedIndices as it is.
     * The two control panels are swapped so exactly one of them is visible.
     */
    public static void toggleSelectMode(BatchLoader bl) {
        if (bl.selectMode) {
            bl.selectMode = false;
        } else {
            if (bl.items != null && bl.items.size() >= 2) {
                bl.selectedIndices.clear();
                bl.selectMode = true;
            }
        }

        bl.browseControls.setVisibility(bl.selectMode ? View.INVISIBLE : View.VISIBLE);
        bl.selectControls.setVisibility(bl.selectMode ? View.VISIBLE : View.INVISIBLE);
        // Refresh the row check boxes
        bl.updateRowViews();
    }

    /**
     * Matches areas to the overlay by timestamp: the area counts as selected when its timestamp
     * appears in the activity's trackLengths array, and nothing counts as selected while that
     * array is null.
     */
    public static boolean isAreaSelected(BatchLoader mainAct, BatchLoadArea area) {
        long[] ovTimes = mainAct.activity.trackLengths;
        if (ovTimes != null) {
            long t = area.timestamp;
            int[] co = GeoUtil.powersOfTwo;
            int idx = -1;
            for (int i = 0; i < ovTimes.length; i++) {
                if (ovTimes[i] == t) {
                    idx = i;
                    break;
                }
            }
            return idx >= 0;
        } else {
            return false;
        }
    }

    /**
     * The title names the area when exactly one is given and gives only the count otherwise; the
     * deletion itself is left to the positive-button handler, which receives the list and the
     * inflated view.
     */
    public static void showDeleteConfirm(BatchLoader _this, MainAct mainAct, final
    List<BatchLoadArea> areas) {
        View dl = mainAct.getLayoutInflater().inflate(
                R.layout.batchload_deleteconf, null);

        String msg;
        if (areas.size() == 1) {
            msg = mainAct.getString(R.string.bl_delete_single, areas.get(0).name);
        } else {
            msg = mainAct.getString(R.string.bl_delete_multi, areas.size());
        }
        ((TextView) dl.findViewById(R.id.txtBloadDeleteTitle)).setText(msg);

        new AlertDialog.Builder(mainAct)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.dialog_confirm)
                .setView(dl)
                .setPositiveButton(R.string.dialog_ok, new DialogClickHandler3(_this, dl, mainAct, areas, 1))
                .setNegativeButton(R.string.dialog_cancel, new DialogClickListener9(11))
                .show();
    }

    /**
     * Builds the level dialog: one radio group set from the saved BD_DM choice and four check-box
     * grids for the levels of each layer, ticked from the lists saved under the keys C, H, O and
     * S. The OK handler receives every grid, the radio group with its ids and the auto-area box;
     * cancel and cancellation go to listeners that hold this loader.
     */
    public static void showLevelChoice(BatchLoader loader) {
        MainAct activity = loader.activity;
        View dl = activity.getLayoutInflater().inflate(
                R.layout.batchload_levelchoice, null);

        int[] ids = new int[3];
        ids[0] = R.id.blc_rad1;
        ids[1] = R.id.blc_rad2;
        ids[2] = R.id.blc_rad3;

        DRadioGroup radg = ((DRadioGroup) dl.findViewById(R.id.blc_radg));
        // BD_DM is used as an index into ids, so it is expected to be 0, 1 or 2.
        int bdm = SettingsStore.getStartPrefs(activity)
                .getInt("BD_DM", 0);
        int rid = ids[bdm];

        // check the saved radio button
        if (rid == -1 || rid != radg.checkedId) {
            // The previously checked child is unchecked first so that only the saved button ends
            // up checked.
            if (radg.checkedId != -1) {
                radg.setChildChecked(radg.checkedId, false);
            }
            if (rid != -1) {
                radg.setChildChecked(rid, true);
            }
            radg.checkedId = rid;
        }

        RelativeLayout
                llC = (RelativeLayout) dl.findViewById(R.id.bllc_llC),
                llH = (RelativeLayout) dl.findViewById(R.id.bllc_llH),
                llO = (RelativeLayout) dl.findViewById(R.id.bllc_llO),
                llS = (RelativeLayout) dl.findViewById(R.id.bllc_llS);

        int[] c;
        // When isNu4500 is true, level 17 is left out of the first grid and the bllc_notusecy17
        // text is shown; otherwise levels 5 to 18 are all offered and that text is hidden.
        if (SettingsStore.isNu4500(activity)) {
            c = new int[13];
            c[0] = 5;
            c[1] = 6;
            c[2] = 7;
            c[3] = 8;
            c[4] = 9;
            c[5] = 10;
            c[6] = 11;
            c[7] = 12;
            c[8] = 13;
            c[9] = 14;
            c[10] = 15;
            c[11] = 16;
            c[12] = 18;
            ((TextView) dl.findViewById(R.id.bllc_notusecy17)).setVisibility(View.VISIBLE);
        } else {
            c = new int[14];
            c[0] = 5;
            c[1] = 6;
            c[2] = 7;
            c[3] = 8;
            c[4] = 9;
            c[5] = 10;
            c[6] = 11;
            c[7] = 12;
            c[8] = 13;
            c[9] = 14;
            c[10] = 15;
            c[11] = 16;
            c[12] = 17;
            c[13] = 18;
            ((TextView) dl.findViewById(R.id.bllc_notusecy17)).setVisibility(View.GONE);
        }
        // C
        ArrayList<CheckBox> cbsL = addCheckBoxes(activity, llC, c);
        // The second grid offers levels 5 to 15.
        int[] h = new int[11];
        h[0] = 5;
        h[1] = 6;
        h[2] = 7;
        h[3] = 8;
        h[4] = 9;
        h[5] = 10;
        h[6] = 11;
        h[7] = 12;
        h[8] = 13;
        h[9] = 14;
        h[10] = 15;
        ArrayList<CheckBox> cbsH = addCheckBoxes(activity, llH, h);

        // The third and fourth grids take their levels from the zoomLevels of the tile source
        // built for 2100000001 and from TileMapUtil.zoomLevels.
        ArrayList<CheckBox> ms = addCheckBoxes(activity, llO,
                BookmarkStorage.buildOsmTileSource(activity, 2100000001).zoomLevels);
        ArrayList<CheckBox> cbsS = addCheckBoxes(activity, llS,
                TileMapUtil.zoomLevels);

        // A box is ticked when its tag, the level number, appears in the saved list for its layer;
        // boxes are never unticked here, so the others keep the unchecked state of a new CheckBox.
        restoreChecks(cbsL, SettingsStore.loadBdIndexList(activity, "C"));
        restoreChecks(cbsH, SettingsStore.loadBdIndexList(activity, "H"));
        restoreChecks(ms, SettingsStore.loadBdIndexList(activity, "O"));
        restoreChecks(cbsS, SettingsStore.loadBdIndexList(activity, "S"));

        CheckBox cb = (CheckBox) dl.findViewById(R.id.bllc_autoarea);
        cb.setChecked(BatchLoader.autoAreaDefault);

        new AlertDialog.Builder(activity)
                .setIcon(android.R.drawable.ic_menu_mapmode)
                .setTitle(R.string.bl_levelchoice_dt)
                .setView(dl)
                .setPositiveButton(R.string.dialog_ok, new ModeDialogClickListener(loader, radg, ids, cbsL, cbsH, ms, cbsS, cb))
                .setNegativeButton(R.string.dialog_cancel, new DialogClickListener(2, loader))
                .show()
                .setOnCancelListener(new CancelHandler(0, loader));
    }

    /**
     * Appends the level of each ticked box to out in grid order; out is not cleared, so a caller
     * wanting only this grid's levels passes an empty list.
     */
    public static void collectChecked(ArrayList<CheckBox> boxes, ArrayList<Integer> out) {
        for (CheckBox cb : boxes) {
            if (cb.isChecked()) {
                int v = (Integer) cb.getTag();
                out.add(v);
            }
        }
    }

    /**
     * Lays out one box per level in rows of three inside the RelativeLayout, with ids from 1 to
     * ids.length; previousColumnId holds the id of the first box in the current row. E.g. box 4
     * exceeds 1 + 2, so it goes below box 1 and starts a new row, while box 5 sits right of box 4
     * and is top-aligned with it. Each tag is the level value later read by collectChecked and
     * restoreChecks.
     */
    public static ArrayList<CheckBox> addCheckBoxes(
            Context ctx, RelativeLayout rl, int[] ids) {
        ArrayList<CheckBox> cbL = new ArrayList<>();

        int previousColumnId = 1, value;
        for (int i = 1; i <= ids.length; i++) {
            value = ids[i - 1];

            CheckBox cb = new CheckBox(ctx);
            // Ids restart at 1 in each grid, so the layout rules only refer to boxes inside the
            // same RelativeLayout.
            cb.setId(i);
            cb.setText(String.valueOf(value));
            cb.setTag(value);

            RelativeLayout.LayoutParams rllp =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
            // three check boxes per row
            if (i > 1) {
                if (i > previousColumnId + 2) {
                    rllp.addRule(RelativeLayout.BELOW, previousColumnId);
                    previousColumnId = i;
                } else {
                    rllp.addRule(RelativeLayout.RIGHT_OF, i - 1);
                    rllp.addRule(RelativeLayout.ALIGN_TOP, previousColumnId);
                }
            }
            // A left margin of 8 density-independent pixels, converted with the screen density
            // scale.
            rllp.leftMargin = (int) (MainAct.densityScale * 8.0F);
            cb.setLayoutParams(rllp);
            rl.addView(cb);
            cbL.add(cb);
        }
        return cbL;
    }

    /**
     * Areas with typeCode 0 get a fixed status string, in its compact variant when asked. Any
     * other area gets the visible or hidden prefix, then the value of sizeCode + styleCode, a
     * slash and typeCode.
     */
    public static String getAreaStatus(Context context, BatchLoadArea area, boolean compact) {
        if (area.typeCode == 0) {
            return context.getString(compact ? R.string.bl_areastat_1c2 : R.string.bl_areastat_1c);
        }
        return new StringBuilder()
                .append(context.getString(area.visible ? R.string.bl_areastat_1a : R.string.bl_areastat_1b))
                .append(area.sizeCode + area.styleCode).append("/").append(area.typeCode).toString();
    }

    /**
     * The area list lives in the file balist inside the app-private directory bl.
     */
    public static File getListFile(Context ctx) {
        return new File(ctx.getDir("bl", Context.MODE_PRIVATE), "balist");
    }

    /**
     * Reads under lock so the read cannot run while saveArea rewrites the file.
     */
    public static ArrayList<BatchLoadArea> loadAreas(Context ctx) {
        synchronized (lock) {
            return BatchLoadArea.loadAreas(ctx, getListFile(ctx));
        }
    }

    /**
     * Logs only while MainAct.debugMode is on.
     */
    public static void logDebug(String msg) {
        if (MainAct.debugMode) {
            Log.d("**chiz BatchLoader", msg);
        }
    }

    public static void restoreChecks(ArrayList<CheckBox> boxes, ArrayList<Integer> values) {
        for (CheckBox cb : boxes) {
            int v = (Integer) cb.getTag();
            if (values.contains(v)) {
                cb.setChecked(true);
            }
        }
    }

    /**
     * Rewrites the whole list: every stored area whose timestamp equals the given one is dropped,
     * and the given area is then appended unless delete is true, so the timestamp acts as the key.
     * Saving an area again therefore replaces it instead of duplicating it, and moves it to the
     * end of the file.
     */
    public static void saveArea(Context ctx, BatchLoadArea area, boolean delete) {
        synchronized (lock) {
            List<BatchLoadArea> l = BatchLoadArea.loadAreas(ctx, getListFile(ctx));
            ArrayList<BatchLoadArea> newL = new ArrayList<BatchLoadArea>(l.size());

            for (BatchLoadArea a : l) {
                if (!(a.timestamp == area.timestamp)) {
                    newL.add(a);
                }
            }

            if (!delete) {
                newL.add(area);
            }
            BatchLoadArea.saveAreas(ctx, getListFile(ctx), newL);

            BatchLoader.cachedAreas = null;
        }
    }

    /**
     * Adds or removes one area in the three parallel MainAct arrays, finding it by timestamp. With
     * selected false and the area absent, arrays one longer are built with it appended, or
     * one-element arrays when any array is null; with selected true and the area present, arrays
     * one shorter are copied without its index. In every other case nothing changes and false is
     * returned.
     */
    public static boolean updateSelected(MainAct
                                                 _this, BatchLoadArea area, boolean
                                                 selected) {
        BatchLoadArea[] ovItems = _this.overlayItems;
        long[] ovTimes = _this.trackLengths;
        boolean[] ovVis = _this.markerVisible;

        int co = -1;
        if (ovTimes != null) {
            long t = area.timestamp;
            int[] ct = GeoUtil.powersOfTwo;

            // co ends as the index of the first matching timestamp, or stays -1 when the area is
            // not in the overlay.
            for (int i = 0; i < ovTimes.length; i++) {
                if (ovTimes[i] == t) {
                    co = i;
                    break;
                }
            }
        }

        BatchLoadArea[] newSa = null;
        long[] newLa = null;
        boolean[] newBa = null;

        // select
        if (!selected && co == -1) {
            if (ovItems != null && ovTimes != null && ovVis != null) {
                newSa = new BatchLoadArea[ovItems.length + 1];
                System.arraycopy(ovItems, 0, newSa, 0, ovItems.length);
                newSa[newSa.length - 1] = area;
                newLa = new long[ovTimes.length + 1];
                System.arraycopy(ovTimes, 0, newLa, 0, ovTimes.length);
                newLa[newLa.length - 1] = area.timestamp;
                newBa = new boolean[ovVis.length + 1];
                System.arraycopy(ovVis, 0, newBa, 0, ovVis.length);
                newBa[newBa.length - 1] = area.visible;
            } else {
                newSa = new BatchLoadArea[0];
                newLa = new long[0];
                newBa = new boolean[0];
                newSa = new BatchLoadArea[1];
                newSa[0] = area;

                newLa = new long[1];
                newLa[0] = area.timestamp;

                newBa = new boolean[1];
                newBa[0] = area.visible;
            }
        } else if (selected && co >= 0) {
            //deSelected
            if (ovItems != null && ovTimes != null) {
                newSa = new BatchLoadArea[ovItems.length - 1];
                newLa = new long[ovItems.length - 1];
                newBa = new boolean[ovVis.length - 1];
                // ww is the write index into the shorter arrays; after the removed index it lags
                // ri by one.
                int ww = 0;
                for (int ri = 0; ri < ovItems.length; ri++) {
                    if (ri != co) {
                        newSa[ww] = ovItems[ri];
                        newLa[ww] = ovTimes[ri];
                        newBa[ww] = ovVis[ri];
                        ww++;
                    }
                }
            }
        }

        if (newSa != null) {
            _this.overlayItems = newSa;
            _this.trackLengths = newLa;
            _this.markerVisible = newBa;
            return true;
        } else {
            return false;
        }
    }

    /**
     * With selected false, all three MainAct arrays are set to null and selAreas is ignored, which
     * is how clearOverlays can pass null. Otherwise they are rebuilt from selAreas in order, index
     * i of each array describing the same area.
     */
    public static void setSelectedArrays(MainAct
                                                 _this, ArrayList selAreas, boolean selected) {
        if (!selected) {
            _this.overlayItems = null;
            _this.trackLengths = null;
            _this.markerVisible = null;
            return;
        }

        BatchLoadArea[] ovItems = new BatchLoadArea[selAreas.size()];
        long[] ovTimes = new long[selAreas.size()];
        boolean[] ovVis = new boolean[selAreas.size()];
        for (int i = 0; i < selAreas.size(); i++) {
            ovItems[i] = (BatchLoadArea) selAreas.get(i);
            ovTimes[i] = ovItems[i].timestamp;
            ovVis[i] = ovItems[i].visible;
        }

        _this.overlayItems = ovItems;
        _this.trackLengths = ovTimes;
        _this.markerVisible = ovVis;
    }

    /**
     * Cancels area entry: a rollback toast appears only if points were taken, the point state is
     * reset, the buttons are hidden and abort then sets activity to null. The hiding has to come
     * before abort because setButtonsVisible looks its views up on the activity. Does nothing once
     * the activity is finishing or already null.
     */
    public final void finishBatch() {
        if (activity != null && !activity.isFinishing()) {
            if (pointsX.size() > 0) {
                Toast.makeText(activity, R.string.bl_t_selectrollback, Toast.LENGTH_SHORT).show();
            }
            state = 0;
            pointsX.clear();
            pointsY.clear();
            pointCount = 0;

            setButtonsVisible(false, false);
            abort();
        }
    }

    /**
     * Arguments are microdegrees, divided by 1E6 to get degrees. The first distance runs from
     * (top, left) to (top, right), the second from (top, left) to (bottom, left), each divided by
     * 1000 to get kilometres, and their product is compared with maxArea. E.g. 30 km by 25 km
     * gives 750 and passes the default 900, while 31 km by 30 km gives 930 and fails.
     */
    public final boolean withinMaxArea(int left, int top, int right, int bottom) {
        float distXkm =
                (float) (GpxUtil.distanceMeters((top / 1E6d), (left / 1E6d),
                        (top / 1E6d), (right / 1E6d)) / 1000.0);
        float distYkm =
                (float) (GpxUtil.distanceMeters((top / 1E6d), (left / 1E6d),
                        (bottom / 1E6d), (left / 1E6d)) / 1000.0);

        float area = (distXkm * distYkm);

        if (MainAct.debugMode) {
            logDebug("distXkm=" + distXkm + ",distYkm=" + distYkm + ",area=" + area);
        }

        // An unset limit becomes 900 square kilometres on the first check and stays so afterwards.
        if (maxArea == 0) {
            maxArea = 900;
            logDebug("maxArea=" + maxArea);
        }
        return area < maxArea;
    }

    /**
     * Runs once: it clears the overlays, drops the tile source settings, refreshes the map and
     * then sets activity to null, so a second call does nothing. clearOverlays comes first because
     * it still needs the activity.
     */
    public final void abort() {
        if (activity != null) {
            clearOverlays();
            activity.tileSourceSettings = null;
            activity.refreshOverlay();
            activity = null;
        }
    }

    /**
     * Converts the tapped position to microdegrees and appends it. Taps are ignored in state 3
     * and, outside vertex mode, after two points. In vertex mode points simply accumulate in state
     * 2; otherwise the first point shows a hint toast and the second builds the area and opens the
     * config dialog.
     */
    public final void addPoint(final double[] latLon) {
        if (state == 3 ||
                (!fixedMode && pointCount >= 2)) {
            return;
        }

        if (vibrate) {
            AppUtil.checkVbdi4App(activity);
        }

        // The cast truncates toward zero, e.g. 35.6812345 becomes 35681234.
        int lat = (int) (latLon[0] * 1E6), lon = (int) (latLon[1] * 1E6);
        pointsX.add(lat);
        pointsY.add(lon);
        pointCount++;

        if (fixedMode) {
            state = 2;
        } else if (pointCount < 2) {
            state = 2;
            Toast.makeText(activity,
                    (twoPointMode ? R.string.bl_t_selectfix2 : R.string.bl_t_selectfix),
                    Toast.LENGTH_LONG).show();
        } else {
            buildAreaFromPoints();
        }
    }

    /**
     * Each flag guards its own clean-up and is reset after it, so a second call does no further
     * work.
     */
    public final void clearOverlays() {
        if (mapOverlayShown) {
            CyberJpMapView.clearOverlay(activity);
            mapOverlayShown = false;
        }
        if (hasBatchSet) {
            setSelectedArrays(activity, null, false); //deSelect
            hasBatchSet = false;
        }
    }

    /**
     * Rebuilds items with a null placeholder at position 0 followed by the saved areas, sorted by
     * sort preference 27 (default "1") and the current point in microdegrees. Areas therefore sit
     * at positions 1 and up, which is why toggleSelectMode needs at least two items. A new adapter
     * is set on each call.
     */
    public final void populateList() {
        items = new ArrayList();

        items.add(null); // first row has no area
        ArrayList<BatchLoadArea> a = loadAreas(activity);

        // SORT
        String sortType = DispSettingAct.getPrefString(27, activity, "1");
        Waypoint wp = activity.getCurrentPoint();
        int lat = (int) (wp.lat * 1E6),
                lon = (int) (wp.lon * 1E6);
        Collections.sort(a, new GeoSortComparator(this, sortType, lat, lon));

        items.addAll(a);

        adapter = new BatchLoadAdapter(this);
        listView.setAdapter(adapter);
    }

    /**
     * Updates only the rows the ListView has on screen, mapping child i to items position first +
     * i, and returns early when items is shorter than that range. The null first row hides its
     * check box and toggle and shows its menu button.
     */
    public final synchronized void updateRowViews() {
        int first = listView.getFirstVisiblePosition();
        int count = listView.getChildCount();

        if (items.size() < first + count)
            return;

        for (int i = 0; i < count; i++) {
            View row = listView.getChildAt(i);
            int pos = first + i;

            BatchLoadArea area = (BatchLoadArea) items.get(pos);
            CheckBox chk = (CheckBox) row.findViewById(R.id.chkBatch);
            View toggleView = row.findViewById(R.id.bl_toggle);
            View btnMenu = row.findViewById(R.id.bl_btnmenu);

            if (area == null) {
                chk.setVisibility(View.INVISIBLE);
                toggleView.setVisibility(View.INVISIBLE);
                btnMenu.setVisibility(View.VISIBLE);
            } else {
                if (selectMode) {
                    // 選択モード: ✓表示、☑=選択中・☐=非選択
                    chk.setVisibility(View.VISIBLE);
                    chk.setChecked(selectedIndices.contains(pos));
                    toggleView.setVisibility(View.INVISIBLE);
                } else {
                    // 通常モード: ✓非表示
                    chk.setVisibility(View.INVISIBLE);
                    toggleView.setVisibility(View.VISIBLE);
                }
            }

            // In selection mode the menu button is hidden on every visible row, the first one
            // included.
            if (selectMode) {
                btnMenu.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Removes the newest point. In state 3 it refuses and returns false. With no points it resets
     * to state 0, hides the buttons, clears the overlays and returns true. Removing a point
     * returns false and leaves state 1 when no point remains, or 2 otherwise.
     */
    public final boolean undoLastPoint() {

        if (state == 3) {
            return false;
        } else if (pointCount < 1) { // nothing left to undo
            state = 0;
            if (vibrate) {
                AppUtil.checkVbdi4App(activity);
            }
            Toast.makeText(activity, R.string.bl_t_selectrollback, Toast.LENGTH_SHORT).show();
            setButtonsVisible(false, false);
            clearOverlays();
            return true;
        } else {
            ArrayList<Integer> ysl = pointsY, xsl = pointsX;

            // When the only point is about to go, it is posted as the track position before it is
            // removed.
            if (pointCount == 1) {
                activity.postTrackPosition((xsl.get(0) / 1E6f), (ysl.get(0) / 1E6f), true);
            }

            int removeIndex = pointCount - 1;

            pointCount--;

            logDebug("removeIndex=" + removeIndex);
            xsl.remove(removeIndex);
            ysl.remove(removeIndex);

            state = (removeIndex == 0) ? 1 : 2;
        }
        return false;
    }

    /**
     * For a saved area (isNew false) the edit state is restored first: vertex mode when the area
     * has vertices, point lists refilled from its box or vertices only when they are empty, state
     * 2, and the four level lists taken from the area. Then the tile keys per layer are computed,
     * the summary and size estimates are filled in and the start dialog is shown.
     */
    public final void showAreaConfig(BatchLoadArea area, boolean isNew) {

        if (!isNew) { // a saved area

            fixedMode = area.xs != null && !area.xs.isEmpty();
            setButtonsVisible(true, fixedMode);

            ArrayList<Integer> ysl = pointsY, xsl = pointsX;
            if (!fixedMode) {
                if (twoPointMode) {//二点モード
                    if (xsl.isEmpty()) {
                        xsl.add(area.left);
                        ysl.add(area.top);
                        xsl.add(area.right);
                        ysl.add(area.bottom);
                    }
                } else {// 中心と隅
                    if (xsl.isEmpty()) {
                        // Centre mode stores the box centre and the corner with the larger first
                        // value and the smaller second one; e.g. left 100, right 300, top 500,
                        // bottom 200 give centre (200, 350) and corner (300, 200).
                        xsl.add((area.left + area.right) / 2);
                        ysl.add((area.top + area.bottom) / 2);

                        xsl.add((area.left + area.right) / 2 + Math.abs(area.left - area.right) / 2);
                        ysl.add((area.top + area.bottom) / 2 - Math.abs(area.top - area.bottom) / 2);
                    }
                }
                // Both rectangle modes count as two points, even when the lists were already
                // filled.
                pointCount = 2;

            } else {    // 頂点多数モード
                if (xsl.isEmpty()) {
                    xsl.addAll(area.xs);
                    ysl.addAll(area.ys);
                }
                pointCount = xsl.size();
            }
            state = 2;

            // 末端にセット
            activity.postTrackPosition(
                    (xsl.get(pointCount - 1) / 1E6f), (ysl.get(pointCount - 1) / 1E6f), true);

            // Only areas whose pendingType is -1 can be reopened; any other value throws, with the
            // value in the message.
            if (area.pendingType != -1) {
                throw new IllegalStateException("MM=" + area.pendingType);
            }
            // Plain assignment, not a copy: layerA to layerD and the area refer to the same list
            // objects.
            layerA = area.typeIds;
            layerB = area.sizeIds;
            layerC = area.extraIdsA;
            layerD = area.extraIdsB;
        }

        View dl = activity.getLayoutInflater().inflate(
                R.layout.batchloadconf, null);

        ((EditText) dl.findViewById(R.id.bloadc_areaname)).setText(area.name);

        // The tile keys come from the area's box; for vertex areas the vertex lists are passed
        // along as well.
        int rangeLeft = area.left;
        int rangeRight = area.right;
        int rangeTop = area.top;
        int rangeBottom = area.bottom;

        TextView scales = (TextView) dl.findViewById(R.id.bloadc_scales);
        // Each returned map's key is printed with the size of its list, and those sizes are summed
        // into the per-layer counts.
        LinkedHashMap<Integer, List<Integer>> sDmsList = ImageLoader2.buildAreaKeys(layerA, rangeLeft, rangeTop, rangeRight, rangeBottom,
                1, area.xs, area.ys);
        LinkedHashMap<Integer, List<Integer>> sRelList = ImageLoader2.buildAreaKeys(layerB, rangeLeft, rangeTop, rangeRight, rangeBottom,
                2, area.xs, area.ys);
        LinkedHashMap<Integer, List<Integer>> sMsXmlList = ImageLoader2.buildAreaKeys(layerC, rangeLeft, rangeTop, rangeRight, rangeBottom,
                2100000001, area.xs, area.ys);
        LinkedHashMap<Integer, List<Integer>> sHSList = ImageLoader2.buildAreaKeys(layerD, rangeLeft, rangeTop, rangeRight, rangeBottom,
                3, area.xs, area.ys);

        Context c = activity;
        StringBuilder sb = new StringBuilder();

        // Counts are reset before summing so that reopening the dialog does not add to the old
        // totals.
        countC = 0;
        if (!sDmsList.isEmpty()) {
            sb.append(c.getString(R.string.czx_mode_c)).append("\n");

            for (Map.Entry<Integer, List<Integer>> en : sDmsList.entrySet()) {
                int size = en.getValue().size();
                countC += size;
                sb.append(" - ").append(en.getKey()).append(" ")
                        .append(c.getString(R.string.bloadc_scale3, size))
                        .append("\n");
            }
        }

        countRel = 0;
        if (!sRelList.isEmpty()) {
            sb.append(c.getString(R.string.bl_mapmode_rel)).append("\n");

            for (Map.Entry<Integer, List<Integer>> en : sRelList.entrySet()) {
                int size = en.getValue().size();
                countRel += size;
                sb.append(" - ").append(en.getKey()).append(" ")
                        .append(c.getString(R.string.bloadc_scale3, size))
                        .append("\n");
            }
        }

        countHillshade = 0;
        if (!sHSList.isEmpty()) {
            sb.append(c.getString(R.string.tmu_rel_hillshade)).append("\n");

            for (Map.Entry<Integer, List<Integer>> en : sHSList.entrySet()) {
                int size = en.getValue().size();
                countHillshade += size;
                sb.append(" - ").append(en.getKey()).append(" ")
                        .append(c.getString(R.string.bloadc_scale3, size))
                        .append("\n");
            }
        }

        countMsxml = 0;
        if (!sMsXmlList.isEmpty()) {
            sb.append(c.getString(R.string.msxml_2g)).append("\n");

            for (Map.Entry<Integer, List<Integer>> en : sMsXmlList.entrySet()) {
                int size = en.getValue().size();
                countMsxml += size;
                sb.append(" - ").append(en.getKey()).append(" ")
                        .append(c.getString(R.string.bloadc_scale3, size))
                        .append("\n");
            }
        }
        sb.append(c.getString(R.string.bloadc_mes2));

        scales.setText(sb.toString());

        // Free space is measured for the internal cache directory and, unless the SD cache path
        // starts with "[SAF]", for that path; with no usable path the SD free size is 0 and shown
        // as "-".
        File cacheDir = activity.getCacheDir();
        long freeSize = BookmarkStorage.getFreeSpace(cacheDir.getAbsolutePath());
        String cacheOnSd = SdCardManageAct.getSdCachePath(activity);
        if (cacheOnSd.startsWith("[SAF]")) {
            cacheOnSd = null;
        }
        long freeSdSize = (cacheOnSd == null ? 0 : BookmarkStorage.getFreeSpace(cacheOnSd));
        int cacheLimtVal = SettingsStore.getCacheSizeLimit(activity); // MB, 0 = no limit
        // Megabytes to bytes, e.g. 100 gives 104857600; 0 keeps the meaning of no limit.
        long cacheLimitSize = cacheLimtVal * 1024 * 1024;

        final boolean isUsingCacheSD =
                SettingsStore.isCyberJpCacheOnSd(activity);
        // 1枚45KBとしておく
        long sdCacheSize = (long) ((countC + countRel) * 45f * 1024f);
        // The estimate for the first two layers goes to the SD figure when isCyberJpCacheOnSd is
        // set and to the internal figure otherwise; e.g. 100 tiles give 100 × 45 × 1024 = 4608000
        // bytes.
        long internalCacheSize;
        if (isUsingCacheSD) {
            internalCacheSize = 0;
        } else {
            internalCacheSize = sdCacheSize;
            sdCacheSize = 0;
        }
        // The MSXML and hillshade estimates are always added to the SD figure, whichever cache
        // holds the first two layers.
        sdCacheSize = sdCacheSize + (long) (countMsxml * 45f * 1024f) + (long) (countHillshade * 45f * 1024f);
        // lastBit is the space the internal cache may use: free space, or the smaller of free
        // space and the limit when one is set. The internal line turns red when its estimate is
        // above it.
        long lastBit = (cacheLimitSize == 0 ? freeSize : Math.min(cacheLimitSize, freeSize));

        TextView t2 = (TextView) dl.findViewById(R.id.bloadc_t2a);
        TextView t2b = (TextView) dl.findViewById(R.id.bloadc_t2b);
        TextView t3 = (TextView) dl.findViewById(R.id.bloadc_t3);

        String cacheLimitAdd = (cacheLimtVal == 0 ?
                "" : activity.getString(R.string.bl_conf_t1d, cacheLimtVal));
        t2.setText(activity.getString(R.string.bl_conf_t1b)
                + " " + BookmarkStorage.formatSize(internalCacheSize)
                + " " + cacheLimitAdd
                + activity.getString(R.string.bl_conf_t1c,
                BookmarkStorage.formatSize(freeSize)));
        t2.setTextColor(lastBit < internalCacheSize ? Color.RED : Color.WHITE);

        t2b.setText(activity.getString(R.string.bl_conf_t1a)
                + " " + BookmarkStorage.formatSize(sdCacheSize)
                + " " + activity.getString(R.string.bl_conf_t1c,
                (freeSdSize == 0 ? "-" :
                        BookmarkStorage.formatSize(freeSdSize))));
        // The SD line turns red when its estimate is above the free SD space, which includes any
        // estimate above 0 while no SD path is usable.
        t2b.setTextColor(freeSdSize < sdCacheSize ? Color.RED : Color.WHITE);

        // t3 is shown only while the first two layers are cached internally.
        t3.setVisibility(isUsingCacheSD ? View.GONE : View.VISIBLE);

        dialog = new AlertDialog.Builder(activity)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.bl_conf_dt)
                .setView(dl)
                .setPositiveButton(R.string.dialog_startdl, new DialogClickHandler3(this, area, ((EditText) dl.findViewById(R.id.bloadc_areaname)), dl, 0))
                .setNegativeButton(R.string.dialog_cancel, new DialogClickListener9(10))
                .show();

        // Keeps the soft keyboard hidden when the dialog opens, even though it holds the name
        // field.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The listener is attached after show(), to the dialog kept in the dialog field.
        dialog.setOnDismissListener(new DismissHandler3(0, this));
    }

    /**
     * Turns the collected points into a new area named with the current date and time, carrying
     * the current level lists and pendingType -1, then opens the config dialog with isNew true.
     */
    public final void buildAreaFromPoints() {

        BatchLoadArea area = new BatchLoadArea();
        area.name = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
        area.typeIds = layerA;
        area.sizeIds = layerB;
        area.extraIdsA = layerC;
        area.extraIdsB = layerD;
        area.pendingType = -1;

        ArrayList<Integer> xs = pointsX, ys = pointsY;
        // The point lists are copied, so later taps or undos do not change the area's vertices.
        if (fixedMode) {
            area.xs = new ArrayList<>(xs);
            area.ys = new ArrayList<>(ys);
            area.left = 0;
            area.right = 0;
            area.top = 0;
            area.bottom = 0;

            // bounding box of the vertices
            for (int i = 0; i < xs.size(); i++) {
                // 0 stands for "not set yet", so each bound takes the first vertex's value;
                // left/right become the min/max of the pointsX values and bottom/top the min/max
                // of the pointsY values. E.g. vertices (10, 20) and (30, 5) give left 10, right
                // 30, bottom 5, top 20.
                int lat = xs.get(i), lon = ys.get(i);
                if (area.left == 0 ||
                        lat < area.left) {
                    area.left = lat;
                }
                if (area.right == 0 ||
                        lat > area.right) {
                    area.right = lat;
                }
                if (area.bottom == 0 ||
                        lon < area.bottom) {
                    area.bottom = lon;
                }
                if (area.top == 0 ||
                        lon > area.top) {
                    area.top = lon;
                }
            }
        } else { // 両端点から面指定の場合

            int centerX, centerY;
            if (twoPointMode) { // 2点モード
                // left/right take the min/max of the two pointsX values and bottom/top the min/max
                // of the two pointsY values; e.g. points (30, 5) and (10, 20) give left 10, right
                // 30, bottom 5, top 20.
                centerX = xs.get(0);
                centerY = xs.get(1);
                int th = ys.get(0), tb = ys.get(1);
                area.left = Math.min(centerX, centerY);
                area.top = Math.max(th, tb);
                area.right = Math.max(centerX, centerY);
                area.bottom = Math.min(th, tb);
            } else {    // 中心法
                // The second point gives the half-sizes, mirrored around the first point; e.g.
                // centre (100, 200) and corner (130, 190) give diffX 30 and diffY 10, so left 70,
                // right 130, top 210, bottom 190.
                centerX = xs.get(0);
                centerY = ys.get(0);
                int diffX = Math.abs(centerX - xs.get(1));
                int diffY = Math.abs(centerY - ys.get(1));

                area.left = Math.min(centerX - diffX, centerX + diffX);
                area.top = Math.max(centerY + diffY, centerY - diffY);
                area.right = Math.max(centerX - diffX, centerX + diffX);
                area.bottom = Math.min(centerY + diffY, centerY - diffY);
            }
        }
        showAreaConfig(area, true);
    }

    /**
     * Builds the preview shape for the current position (x, y) without changing the stored points;
     * it reads index 0 of the point lists, so outside vertex mode at least one point must exist.
     */
    public final void updatePreview(int x, int y) {
        ArrayList<Integer> xs = pointsX, ys = pointsY;
        if (!fixedMode) {

            if (this.fixedX == null) {
                this.fixedX = new int[2];
                fixedY = new int[2];
            }
            int firstX = xs.get(0);
            int firstY = ys.get(0);
            // When the rectangle spanned by the current position and the first point is too large,
            // areaTooLarge is set and the previous preview is kept.
            if (twoPointMode) {
                if (withinMaxArea(x, y, firstX, firstY)) {
                    fixedX[0] = firstX;
                    fixedY[0] = firstY;
                    fixedX[1] = x;
                    fixedY[1] = y;
                    areaTooLarge = false;
                } else {
                    areaTooLarge = true;
                }
            } else {
                // The rectangle mirrors the current offset around the first point; e.g. first
                // (100, 200) and current (130, 190) give left 70, right 130, top 210, bottom 190,
                // the same box buildAreaFromPoints makes.
                int diffX = Math.abs(firstX - x);
                int diffY = Math.abs(firstY - y);
                int left = firstX - diffX;
                int right = firstX + diffX;
                int top = firstY + diffY;
                int bottom = firstY - diffY;

                if (withinMaxArea(left, top, right, bottom)) {
                    fixedX[0] = left;
                    fixedY[0] = top;
                    fixedX[1] = right;
                    fixedY[1] = bottom;
                    areaTooLarge = false;
                } else {
                    areaTooLarge = true;
                }
            }
        } else {
            // Vertex mode has no size check: the arrays hold every point plus the current position
            // as the last entry and are reallocated only when that count changes, e.g. 3 points
            // give arrays of 4.
            int npoi = xs.size() + 1;
            if (this.fixedX == null ||
                    this.fixedX.length != npoi) {
                fixedX = new int[npoi];
                fixedY = new int[npoi];
            }
            for (int ri = 0; ri < xs.size(); ri++) {
                fixedX[ri] = xs.get(ri);
                fixedY[ri] = ys.get(ri);
            }
            fixedX[xs.size()] = x;
            fixedY[xs.size()] = y;
        }
    }

    /**
     * Finish and cancel appear only when visible and multiPoint are both true, the back button
     * only when visible on API 29 or later. Listeners are attached again each time the buttons are
     * shown; hiding clears only the back button's listener, while finish and cancel keep theirs
     * but are GONE.
     */
    public final void setButtonsVisible(boolean visible, boolean multiPoint) {
        Button finishButton = (Button) activity.findViewById(R.id.btnBatchAreaFinish);
        Button cancelButton = (Button) activity.findViewById(R.id.btnBatchAreaCancel);
        finishButton.setVisibility(visible && multiPoint ? View.VISIBLE : View.GONE);
        cancelButton.setVisibility(visible && multiPoint ? View.VISIBLE : View.GONE);
        Button backButton = (Button) activity.findViewById(R.id.measureBackBtn);
        backButton.setVisibility(visible && Build.VERSION.SDK_INT >= 29 ? View.VISIBLE : View.GONE);
        if (visible) {
            if (multiPoint) {
                finishButton.setOnClickListener(new BatchActionClickListener(this, 3));
                cancelButton.setOnClickListener(new BatchActionClickListener(this, 4));
            }
            backButton.setOnClickListener(new BatchActionClickListener(this, 5));
            return;
        }
        backButton.setOnClickListener(null);
    }
}
