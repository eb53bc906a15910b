/*
 * Deletes and counts cached map tiles for a chosen set of areas by calling native FileLib
 * routines. Each native call gets file paths in the app cache directory: an input file of packed
 * tile coordinates, a progress file, a cancel file and, for summaries, an output file whose
 * fixed-size records are parsed back. deleteCacheByCapacity reads the shared fields `state` (x is
 * the map type, y the level limit) and `areas` (selection flags), so both must be filled before it
 * or initViews runs. The class also fills a RadioGroup with capacity options, wires the
 * area-delete screen's views and builds a set of Paint objects once in the constructor.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.geojson.AltitudeTileLoader;
import app.ui.DialogUtil;

import com.selrovio.chizroid.FileLib;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;
import com.selrovio.chizroid.SdCardManageAct;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public final class CacheCapacityHelper {
    /**
     * x picks the cache directory in deleteCacheByCapacity and the label in initViews; y is passed
     * on as the maxLevel limit.
     */
    public final PointDistance state = new PointDistance();

    public final Object lock = new Object();
    public TextView summaryView;
    /**
     * deleteCacheByCapacity walks every entry and keeps only those with `selected` set, so this
     * must be non-null by then.
     */
    public AreaItem[] areas;
    public Button deleteButton;
    public Button measureButton;
    public final int textSize;
    public final Paint textPaint;
    public final Paint textStrokePaint;
    public final Paint cyanPaint;
    public final Paint yellowPaint;
    public final Paint magentaPaint;
    public final Paint redPaint;
    public final Paint blackPaint;
    public final Paint blueFillPaint;
    public final Paint yellowFillPaint;
    public final Paint darkRedFillPaint;
    public final Paint redFillPaint;

    /**
     * Messages are dropped unless MainAct.debugMode is set.
     */
    public static void logDebug(String msg) {
        if (!MainAct.debugMode) {
            return;
        }

        Log.d("chiz@@", msg);
    }

    /**
     * A path that starts with "[SAF]" throws IllegalStateException instead of being returned, so
     * callers only ever get a path they can hand to java.io.File and the native code.
     */
    public static String getStoragePath(Context context) {
        String path = SdCardManageAct.getSdCachePath(context);
        if (path.startsWith("[SAF]")) {
            throw new IllegalStateException("SAF not supported:" + path);
        }

        return path;
    }

    /**
     * Packs the tileX/tileY of each target area into a temporary cache file, passes its path and
     * the flags to the native deleter, and returns the native count as is. deleteCacheByCapacity
     * treats a negative return as failure.
     */
    public static long deleteFilesInSummary(FileLib lib, MainAct act, ArrayList<AreaItem> targetAreas, String targetDir, boolean forceSummariseFlag, boolean deleteFilesInSummaryOnlyFlag, boolean levelRestricted, int maxLevel) {
        logDebug("deleteFileInSummaryNdk:START");

        int targetCount = targetAreas.size();
        // Layout is a 4-byte count followed by 8 bytes per area (tileX, then tileY); for 3 areas
        // that is 4 + 3 * 8 = 28 bytes, and an empty list gives just the 4-byte header holding 0.
        byte[] buf = new byte[(targetCount * 8) + 4];

        int bytePos = 0;

        TrackStore.writeInt32Alt(buf, targetCount, bytePos);
        bytePos += 4;

        for (int i = 0; i < targetAreas.size(); i++) {
            TrackStore.writeInt32Alt(buf, targetAreas.get(i).tileX, bytePos);
            bytePos += 4;
            TrackStore.writeInt32Alt(buf, targetAreas.get(i).tileY, bytePos);
            bytePos += 4;
        }

        File targetXyFile = new File(act.getCacheDir(), "deleteFileInSummaryNdk");
        BookmarkStorage.writeBytesToFile(targetXyFile, buf, false);

        logDebug("targetXyFile.length=" + targetXyFile.length());

        String targetXyFilePath = targetXyFile.getAbsolutePath();
        String progFilePath = new File(act.getCacheDir(), "SNdkProgress").getAbsolutePath();
        File cancelFileObj = new File(act.getCacheDir(), "NdkCancel");
        // The cancel file is deleted before the native call so the call starts with no such file
        // present.
        cancelFileObj.delete();

        // The native signature takes ints, so each boolean becomes 1 or 0.
        int flag1 = forceSummariseFlag ? 1 : 0;
        int flag2 = deleteFilesInSummaryOnlyFlag ? 1 : 0;
        int flag3 = levelRestricted ? 1 : 0;

        long delCount = lib.deleteFileInSummaryXy(targetXyFilePath, targetDir, flag1, flag2, flag3, maxLevel, progFilePath, cancelFileObj.getAbsolutePath());

        // The coordinate file is removed once the native call returns; the progress file is left
        // in place.
        targetXyFile.delete();

        logDebug("deleteFileInSummaryNdk:END");
        return delCount;
    }

    /**
     * The sign of the native count carries a flag: -150 gives result.count = 150 and
     * result.stoppedEarly = true.
     * The depth argument is fixed at 20.
     */
    public static androidx.appcompat.app.FileCount countFiles(FileLib lib, String rootPath, String filter) {
        long count = lib.countFileRecursive(rootPath, 20, filter);
        androidx.appcompat.app.FileCount result = new androidx.appcompat.app.FileCount();
        result.count = Math.abs(count);
        result.stoppedEarly = count < 0l;
        return result;
    }

    /**
     * Runs the native summary over basePath into a cache output file, then appends one CellHit per
     * 12-byte record to `results` (which is not cleared first). A negative native result raises
     * FormatException, but only after the records have been read.
     */
    public static void buildSummaryList(FileLib lib, Context ctx, String basePath, boolean forceSummariseFlag, boolean filterByType1, boolean filterByType2, int maxLevel, ArrayList<CellHit> results) throws FormatException {
        logDebug("countAndCreateSummaryRecursiveNdk:START");

        File outFileObj = new File(ctx.getCacheDir(), "SummaryRecursiveNdk");
        String outPath = outFileObj.getAbsolutePath();
        String progPath = new File(ctx.getCacheDir(), "SNdkProgress").getAbsolutePath();
        File cancelFileObj = new File(ctx.getCacheDir(), "NdkCancel");
        cancelFileObj.delete();

        int flag1 = forceSummariseFlag ? 1 : 0;
        int flag2 = filterByType1 ? 1 : 0;
        int flag3 = filterByType2 ? 1 : 0;

        long result = lib.createSummaryByName(basePath, flag1, flag2, flag3, maxLevel, outPath, progPath, cancelFileObj.getAbsolutePath());
        // The error is held back so records written before a failure still reach `results` and the
        // output file is still deleted.
        boolean error = result < 0l;

        logDebug("countAndCreateSummaryRecursiveNdk:END");
        logDebug("outFile.length=" + outFileObj.length());

        try {
            byte[] buf = BookmarkStorage.readFileBytes(outFileObj);

            // Each record is three 4-byte ints; any tail shorter than 12 bytes is ignored, e.g. a
            // 30-byte file yields 2 records and drops the last 6 bytes.
            for (int i = 0; i < buf.length / 12; i++) {
                int offset = i * 12;
                CellHit pc = new CellHit();
                pc.first = TrackStore.readInt32(buf, offset);
                pc.second = TrackStore.readInt32(buf, offset + 4);
                pc.third = TrackStore.readInt32(buf, offset + 8);
                results.add(pc);
            }
        } catch (IOException ioe) {
            // A read failure surfaces as RuntimeException, and in that case the FormatException
            // check below is never reached.
            throw new RuntimeException(ioe);
        } finally {
            // The output file is deleted on every path, including the read failure.
            outFileObj.delete();
        }

        if (error) {
            throw new FormatException();
        }
    }

    /**
     * Deletes cached files for the selected areas of the map type in helper.state.x, limited by
     * level helper.state.y. A negative count from the native call becomes FormatException; an
     * unhandled map type deletes nothing and returns normally.
     */
    public static void deleteCacheByCapacity(CacheCapacityHelper helper, MainAct act) throws FormatException {
        String dirPath;
        long delCount;
        // The storage path is resolved before the map type is checked, so a "[SAF]" path throws
        // IllegalStateException for every map type, including 6 and the unhandled ones.
        String storagePath = getStoragePath(act);

        ArrayList<AreaItem> areas = new ArrayList<>();
        for (AreaItem item : helper.areas) {
            if (item.selected) {
                areas.add(item);
            }
        }

        FileLib lib = new FileLib();
        int mapType = helper.state.x;
        int maxLevel = helper.state.y;

        // Types 1 and 2 use the "D" or "Y" subdirectory of the storage path, types 3, 7 and 8 a
        // named subdirectory, and type 6 the "A" directory under AltitudeTileLoader's cache dir;
        // all other types skip deletion.
        if (mapType != 1 && mapType != 2) {
            if (mapType != 3 && mapType != 7 && mapType != 8) {
                if (mapType == 6) {
                    String elevDirPath = DialogUtil.concat(new StringBuilder().append(AltitudeTileLoader.getSdCacheDir(act)), File.separator, "A");
                    // Only this branch sets both deleteFilesInSummaryOnly and levelRestricted.
                    delCount = deleteFilesInSummary(lib, act, areas, elevDirPath, false, true, true, maxLevel);
                } else {
                    delCount = 0;
                }
            } else {
                if (mapType == 3) {
                    dirPath = DialogUtil.concat(DialogUtil.newBuilder(storagePath), File.separator, "WDEF1");
                } else if (mapType == 7) {
                    dirPath = DialogUtil.concat(DialogUtil.newBuilder(storagePath), File.separator, "WPNI1");
                } else if (mapType == 8) {
                    dirPath = DialogUtil.concat(DialogUtil.newBuilder(storagePath), File.separator, "WVP1");
                } else {
                    dirPath = null;
                }

                // Types 3, 7 and 8 get a trailing separator (e.g. storagePath + "/WVP1/"), while
                // types 1 and 2 pass their directory without one.
                String elevDirPath = DialogUtil.newBuilder(dirPath).append(File.separator).toString();

                delCount = deleteFilesInSummary(lib, act, areas, elevDirPath, false, false, false, maxLevel);
            }
        } else {
            if (mapType == 1) {
                dirPath = DialogUtil.concat(DialogUtil.newBuilder(storagePath), File.separator, "D");
            } else if (mapType == 2) {
                dirPath = DialogUtil.concat(DialogUtil.newBuilder(storagePath), File.separator, "Y");
            } else {
                dirPath = null;
            }

            // forceSummarise is true for both types 1 and 2; deleteFilesInSummaryOnly is set only
            // for type 2.
            delCount = deleteFilesInSummary(lib, act, areas, dirPath, true, mapType == 2, false, maxLevel);
        }

        // Only a negative count is an error; 0 from the unhandled types passes.
        if (delCount < 0l) {
            throw new FormatException();
        }


        logDebug("delCount=" + (int) delCount);
    }

    public static SunTimes computeTileRange(int tileStartX, int tileStartY, int zoom) {
        int[] corners = new int[2];
        // Tiles are 256 pixels square, so tile x = 3 spans pixels 768 to 1023; the first call
        // converts the top-left pixel and the second the bottom-right one (start + 255).
        GeoUtil.pixelToMicroDeg(corners, tileStartX * 256, tileStartY * 256, zoom);
        int topLeftX = corners[0];
        int topLeftY = corners[1];
        GeoUtil.pixelToMicroDeg(corners, (tileStartX * 256) + 256 - 1, (tileStartY * 256) + 256 - 1, zoom);
        // min/max sort the two converted corners into left/right and top/bottom, whichever
        // direction the conversion runs along each axis.
        int tileRight = Math.max(topLeftX, corners[0]);
        int tileLeft = Math.min(topLeftX, corners[0]);
        int tileBottom = Math.min(topLeftY, corners[1]);
        int tileTop = Math.max(topLeftY, corners[1]);

        // The result holds 0, then the horizontal pair {left, right}, then the vertical pair {top,
        // bottom}.
        return new SunTimes(0, new int[]{tileLeft, tileRight}, new int[]{tileTop, tileBottom});
    }

    public static void addCapacityOptions(MainAct act, RadioGroup group, ArrayList<MapCapacityType> options) {
        // Clearing first lets repeated calls replace the buttons instead of adding to them.
        group.removeAllViews();
        for (MapCapacityType option : options) {
            String labelText;
            if (option.hasRange) {
                if (!option.flagged) {
                    // endTime is divided by 1024 twice before "GB" is appended, e.g. 3145728 gives
                    // "3.0GB"; `flagged` only switches to the "_over" string resource.
                    labelText = option.getCapacityLabel(act) + " " + act.getString(R.string.iccu_capacityline, option.startTime, String.format("%.1f", option.endTime / 1024f / 1024f) + "GB");
                } else {
                    labelText = option.getCapacityLabel(act) + " " + act.getString(R.string.iccu_capacityline_over, option.startTime, String.format("%.1f", option.endTime / 1024f / 1024f) + "GB");
                }
            } else {
                labelText = option.getCapacityLabel(act) + " (" + act.getString(R.string.mld_prog_photosave) + ")";
            }

            RadioButton radioBtn = new RadioButton(act);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);

            // The button id is the capacity type, so the group's checked id tells the caller the
            // chosen type; two options with the same type would share an id.
            int id = option.capacityType;
            radioBtn.setId(id);
            radioBtn.setText(labelText);
            radioBtn.setTextColor(-1);
            radioBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f);
            // Types 4 and 5 are still listed but disabled and drawn in a different text color.
            if (id == 5 || id == 4) {
                radioBtn.setEnabled(false);
                radioBtn.setTextColor(-7829368);
            }

            group.addView(radioBtn, layoutParams);
        }
    }

    /**
     * Stroke widths of the four outline paints scale with the density argument, while the text
     * outline width uses MainAct.densityScale instead.
     */
    public CacheCapacityHelper(float density) {
        textSize = CommonGraphics.labelTextSize;

        textPaint = new Paint();
        // textPaint uses STROKE style and textStrokePaint uses FILL style; apart from style, width
        // and color they share size, alignment, alpha and fake bold.
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setStrokeWidth(2f * MainAct.densityScale);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAlpha(200);
        textPaint.setTextSize(textSize);
        textPaint.setFakeBoldText(true);
        textPaint.setColor(-1);
        textStrokePaint = new Paint();
        textStrokePaint.setStyle(Paint.Style.FILL);
        textStrokePaint.setAntiAlias(true);
        textStrokePaint.setTextAlign(Paint.Align.CENTER);
        textStrokePaint.setAlpha(200);
        textStrokePaint.setTextSize(textSize);
        textStrokePaint.setColor(-16777216);
        textStrokePaint.setFakeBoldText(true);
        cyanPaint = new Paint();
        cyanPaint.setStyle(Paint.Style.STROKE);
        cyanPaint.setColor(-16711681);
        cyanPaint.setStrokeWidth(6f * density);
        yellowPaint = new Paint();
        yellowPaint.setStyle(Paint.Style.STROKE);
        yellowPaint.setColor(-256);
        yellowPaint.setStrokeWidth(6f * density);
        magentaPaint = new Paint();
        magentaPaint.setStyle(Paint.Style.STROKE);
        magentaPaint.setColor(-65281);
        magentaPaint.setStrokeWidth(6f * density);
        redPaint = new Paint();
        redPaint.setStyle(Paint.Style.STROKE);
        redPaint.setColor(-65536);
        redPaint.setStrokeWidth(6f * density);
        blackPaint = new Paint();
        blackPaint.setStyle(Paint.Style.STROKE);
        blackPaint.setColor(-16777216);
        blackPaint.setStrokeWidth(6f * density);
        // The fill paints take ARGB hex strings via Color.parseColor, so their alpha comes from
        // the first two hex digits, and a stroke width of 0 draws hairlines.
        blueFillPaint = new Paint();
        blueFillPaint.setStrokeWidth(0f);
        blueFillPaint.setStyle(Paint.Style.FILL);
        blueFillPaint.setColor(Color.parseColor("#80a0c0ff"));
        yellowFillPaint = new Paint();
        yellowFillPaint.setStrokeWidth(0f);
        yellowFillPaint.setStyle(Paint.Style.FILL);
        yellowFillPaint.setColor(Color.parseColor("#60c0c000"));
        darkRedFillPaint = new Paint();
        darkRedFillPaint.setStrokeWidth(0f);
        darkRedFillPaint.setStyle(Paint.Style.FILL);
        darkRedFillPaint.setColor(Color.parseColor("#70600000"));
        redFillPaint = new Paint();
        redFillPaint.setStrokeWidth(0f);
        redFillPaint.setStyle(Paint.Style.FILL);
        redFillPaint.setColor(Color.parseColor("#70d00000"));
    }

    public final void initViews(MainAct act) {
        MapViewCallback callback;
        // Below the isAndroid28Plus threshold the map callback's view is hidden while this screen
        // is shown; a null callback is skipped.
        if (!MapOverlay.isAndroid28Plus && (callback = act.getMapCallback()) != null) {
            callback.setVisible(false);
        }

        summaryView = (TextView) act.findViewById(R.id.deleteCacheByCapacityAreaDesc);
        summaryView.setVisibility(0);

        // The label comes from state.x, so state must be set before this method runs.
        MapCapacityType capType = new MapCapacityType(state.x);
        String capacityLabel = capType.getCapacityLabel(act);
        summaryView.setText(act.getString(R.string.mcx_deletecache_area_desc) + " (" + capacityLabel + ")");

        deleteButton = (Button) act.findViewById(R.id.btnDeleteCacheByCapacityArea);
        deleteButton.setVisibility(0);

        measureButton = (Button) act.findViewById(R.id.measureBackBtn);
        // Below API 29 the button gets visibility 8 (View.GONE), otherwise 0 (View.VISIBLE).
        measureButton.setVisibility(Build.VERSION.SDK_INT < 29 ? 8 : 0);

        // The delete button's handler gets this helper, so its selection state and fields are what
        // the delete reads.
        deleteButton.setOnClickListener(new ClickHandler(this, act, 11, false));
        measureButton.setOnClickListener(new ActionClickListener3(act, 4));
    }
}
