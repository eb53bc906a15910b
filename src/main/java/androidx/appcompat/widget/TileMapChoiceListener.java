/*
 * When a map is chosen, onResult finds its source by id, puts it on the select button and measures
 * its cache folder with the recursive count. It then either hides the cache line or shows the
 * size, the newest time and a delete button. cacheDir and count are static and can be called on
 * their own.
 */
package androidx.appcompat.widget;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selrovio.chizroid.R;
import com.selrovio.chizroid.SdCardManageAct;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import app.ui.AutoHideCloseListener;
import app.ui.CellSourceParser;
import app.ui.ResultCallback4;

/**
 * The tile map list dialog's choice of map (TileMapUtil.showTileMapListDialog): the chosen source
 * goes on the select button (its tag is read by the dialog's OK button), and the size and age of
 * its tile cache folder ("W" and the id under the SD cache path, "WDEF1" for the default ids) show
 * below it with a button that deletes that folder. MBTiles sources keep no cache.
 */
public final class TileMapChoiceListener implements ResultCallback4 {
    public final Button selectButton;
    public final int[] ids;
    public final ArrayList<CellSourceParser> sources;
    public final Activity activity;
    public final TextView cacheSizeText;
    public final TextView cacheAgeText;
    public final Button cacheAction;

    public TileMapChoiceListener(Button selectButton, int[] ids, ArrayList<CellSourceParser> sources, Activity activity, TextView cacheSizeText, TextView cacheAgeText, Button cacheAction) {
        this.selectButton = selectButton;
        this.ids = ids;
        this.sources = sources;
        this.activity = activity;
        this.cacheSizeText = cacheSizeText;
        this.cacheAgeText = cacheAgeText;
        this.cacheAction = cacheAction;
    }

    /** The cache folder of a source's tiles. */
    public static File cacheDir(Activity activity, int id) {
        // Both default ids share the folder WDEF1; any other id, say 42, uses W42.
        String name = id == 2100000000 || id == 2100000001 ? "WDEF1" : "W" + id;
        return new File(SdCardManageAct.getSdCachePath(activity), name);
    }

    @Override
    public void onResult(int resultId, int id, String name) {
        CellSourceParser source = null;
        // The loop has no break, so when several sources share an id the last one wins; source
        // stays null when none matches.
        for (CellSourceParser s : sources) {
            if (s.id == id) {
                source = s;
            }
        }
        selectButton.setText(name);
        // The tag is set even when the source is null.
        selectButton.setTag(source);

        File dir = cacheDir(activity, id);
        long[] sum = new long[3];
        count(dir, sum);
        // No source, an id at or below -2100000001, or an empty folder shows the no-cache text and
        // hides the delete button.
        if (source == null || id <= -2100000001 || sum[0] == 0) {
            cacheSizeText.setText(R.string.tmu_cache_none);
            cacheAgeText.setText("");
            cacheAction.setVisibility(View.GONE);
            return;
        }
        // Bytes are shown in MiB with one decimal, so 3145728 bytes prints 3.0, using the default
        // locale's number format.
        cacheSizeText.setText(activity.getString(R.string.tmu_cache_size, sum[0], String.format("%.1f", sum[1] / 1024f / 1024f)));
        // The age is the newest file time found, in the default date and time format.
        cacheAgeText.setText(activity.getString(R.string.tmu_cache_time, DateFormat.getDateTimeInstance().format(new Date(sum[2]))));
        cacheAction.setVisibility(View.VISIBLE);
        // The delete button gets kind 14, with the source and the folder's absolute path.
        cacheAction.setOnClickListener(new AutoHideCloseListener(this, source, dir.getAbsolutePath(), 14));
    }

    /** sum[0] files, sum[1] bytes, sum[2] the newest time. */
    public static void count(File dir, long[] sum) {
        // listFiles returns null for a missing or unreadable folder, which adds nothing. Folders
        // themselves are not counted, only the files under them.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                count(f, sum);
            } else {
                sum[0]++;
                sum[1] += f.length();
                sum[2] = Math.max(sum[2], f.lastModified());
            }
        }
    }
}
