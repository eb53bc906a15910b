/*
 * Acts as GpxManageAct's callback for several sources: a saved group order, drawer insets, page
 * selection, finished downloads and files chosen for import. An import first copies
 * storage-framework files into a freshly emptied cache folder. It then scans each readable file
 * for <trkseg>. The first file whose first and last tags sit at different offsets opens a dialog
 * whose two buttons pass the whole list on through GpxClickListener. Otherwise every file goes
 * straight to loadGpxFiles.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.widget.Toast;

import com.selrovio.chizroid.ChartAct;
import com.selrovio.chizroid.GpxManageAct;
import com.selrovio.chizroid.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import pager.PageListener;
import app.ui.ByteSearcher;

public final class GpxManageListener implements RectHandler, PageListener, ResultCallback3, DownloadCallback, HashMapCallback {
    public final GpxManageAct activity;

    public GpxManageListener(GpxManageAct activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(HashMap map) {
        GpxManageAct activity = this.activity;
        // The new group order is saved before the groups are reloaded, so the group list, the
        // pager adapter, the pages and the pager all read the updated groups.
        TrackStore.saveGroupTable(activity, map);
        activity.reloadGroups();
        activity.pagerAdapter.notifyDataSetChanged();
        activity.refreshAll();
        activity.viewPager.setCurrentItem(activity.groupPosition);
    }

    @Override
    public void onValueChanged(int position, float offset) {
    }

    @Override
    public void handleRect(int index, Rect rect) {
        // The right edge is zeroed before applying, so the drawer takes no right-side value from
        // the rect.
        rect.right = 0;
        ViewUtil.applyRect(this.activity.findViewById(R.id.left_drawer), rect);
    }

    @Override
    public void onResult(int mode, String name, ArrayList files) {
        GpxManageAct activity = this.activity;
        if (files.isEmpty()) {
            Toast.makeText(activity, R.string.exmu_err1, 0).show();
            return;
        }
        File tempDir = new File(activity.getCacheDir(), "importGpxFromDir");
        // The folder is wiped and recreated on each import, so copies left by an earlier import
        // are removed.
        BookmarkStorage.deleteRecursively(tempDir);
        tempDir.mkdirs();
        ArrayList<File> localFiles = new ArrayList<>(files.size());
        for (int i = 0; i < files.size(); i++) {
            StorageFile storageFile = (StorageFile) files.get(i);
            // Storage-framework entries are copied so that later steps get a real File; other
            // entries are used by path.
            if (storageFile.isSaf) {
                File copy = new File(tempDir, storageFile.getFileName());
                storageFile.copyTo(copy);
                localFiles.add(copy);
            } else {
                localFiles.add(new File(storageFile.path));
            }
        }
        byte[] gtBytes = GpxUtil.gtByte;
        for (int i = 0; i < localFiles.size(); i++) {
            File file = localFiles.get(i);
            // A missing file is skipped in the scan but stays in localFiles for loading.
            if (!file.exists()) {
                continue;
            }
            // A file whose first and last <trkseg> differ holds several track segments
            try {
                byte[] content = BookmarkStorage.readFileBytes(file);
                ByteSearcher searcher = new ByteSearcher(content);
                if (searcher.indexOf("<trkseg>".getBytes(), 0) < 0) {
                    continue;
                }
                int first = searcher.indexOf("<trkseg>".getBytes(), 0);
                byte[] segTag = "<trkseg>".getBytes();
                // Searches backward from the last offset where the tag could start, to find its
                // last occurrence; with a single segment, first equals last and the file is
                // skipped.
                int last = searcher.data.length - segTag.length;
                while (last >= 0 && !searcher.matchesAt(segTag, last)) {
                    last--;
                }
                if (last < 0) {
                    last = -1;
                }
                if (first == last) {
                    continue;
                }
            } catch (IOException e) {
                continue;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setIcon(R.drawable.track_btn);
            builder.setTitle(R.string.gu_multiseg_dt);
            builder.setMessage(R.string.gu_multiseg_dm_m);
            builder.setPositiveButton(R.string.gu_multiseg_dm1, new GpxClickListener(this, localFiles, mode, name, 0));
            builder.setNegativeButton(R.string.gu_multiseg_dm2, new GpxClickListener(this, localFiles, mode, name, 1));
            builder.show();
            // Only one dialog is shown; files after this one are not scanned.
            return;
        }
        GpxManageAct.loadGpxFiles(activity, localFiles, mode, name, true);
    }

    @Override
    public void onCancel(int state) {
    }

    @Override
    public void onDownloadComplete(String trackName, String title, File file, long startTime) {
        Context context = this.activity;
        Intent intent = new Intent(context, ChartAct.class);
        // ChartAct receives the start time as SD and the track name as KN.
        intent.putExtra("SD", startTime);
        intent.putExtra("KN", trackName);
        context.startActivity(intent);
    }

    @Override
    public void onFinished() {
    }

    @Override
    public void onPageSelected(int position) {
        GpxManageAct.logDebug("onPageSelected:" + position);
        // Each page in the pager corresponds to a group, so selecting a page switches the group.
        this.activity.switchGroup(position);
    }
}
