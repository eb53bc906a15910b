/*
 * Runs one of several background jobs on its own thread, chosen by kind; the fields are untyped
 * slots whose meaning depends on which constructor filled them. Each branch does its slow work
 * (copying files, unpacking an archive, building views, downloading, uploading) off the UI thread.
 * It hands results back through runOnUiThread, using small runnables that receive this task. kind
 * is final, so an instance always runs the same branch.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.selrovio.chizroid.GpxManageAct;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;
import com.selrovio.chizroid.TorvetroListAct;
import app.ui.DialogUtil;
import app.dispatch.UiTask;
import filter.SelectionState;
import upload.UploadQueue;
import torvetro.Genre;
import torvetro.TorvetroItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public final class BackgroundTask4 extends Thread {
    /**
     * Selects the branch in run: 0 copies and counts GeoJSON files, 1 unpacks a GPX archive, 2
     * builds genre check boxes, 3 fetches a GPX preview, and any other value uploads three lists.
     */
    public final int kind;
    public final Object activity;
    public final KeyEvent.Callback callback;
    public final Object data;
    public final Object target;
    public final Object host;

    /**
     * The caller's kind decides the field roles. Kind 1 reads activity as a String message prefix
     * and host as GpxManageAct. Kind 3 reads data as TorvetroItem, target as the cache file and
     * host as TorvetroListAct.
     */
    public BackgroundTask4(Activity activity, File file, Object obj, KeyEvent.Callback callback, Object obj2, int i) {
        this.kind = i;
        this.host = activity;
        this.target = file;
        this.data = obj;
        this.callback = callback;
        this.activity = obj2;
    }

    /**
     * Kind 2: the dialog view goes in callback (a View is a KeyEvent.Callback), the genres in
     * data, and target is the list that receives the generated check boxes.
     */
    public BackgroundTask4(Activity activity, View view, List list, ArrayList list1, CheckBox box) {
        this.kind = 2;
        this.activity = activity;
        this.callback = view;
        this.data = list;
        this.target = list1;
        this.host = box;
    }

    /**
     * Kind 4: the three lists are uploaded in data, target, host order, and the progress dialog is
     * kept in callback.
     */
    public BackgroundTask4(Activity activity, List list, List list1, List list2, DetachSafeProgressDialog dialog) {
        this.kind = 4;
        this.activity = activity;
        this.data = list;
        this.target = list1;
        this.host = list2;
        this.callback = dialog;
    }

    /**
     * Kind 0: data holds the StorageFile entries to copy, target the destination directory, and
     * callback the progress dialog whose dismissal stops the loop.
     */
    public BackgroundTask4(List list, DetachSafeProgressDialog dialog, File file, Activity activity, Runnable runnable) {
        this.kind = 0;
        this.data = list;
        this.callback = dialog;
        this.target = file;
        this.activity = activity;
        this.host = runnable;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                // copy the selected files and import their points
                Activity activity2 = (Activity) this.activity;
                try {
                    // Maps each imported file's absolute path to its point count; only files with
                    // at least one point are entered.
                    HashMap hashMap = new HashMap<>();
                    Iterator iterator = ((List) this.data).iterator();
                    int i = 0;
                    DetachSafeProgressDialog progress = (DetachSafeProgressDialog) this.callback;
                    while (iterator.hasNext()) {
                        StorageFile df = (StorageFile) iterator.next();
                        // Checked before each copy, so dismissing the dialog stops the work at the
                        // next file boundary, not in the middle of a copy.
                        if (BookmarkStorage.isDialogDismissed(progress)) {
                            break;
                        }
                        File file = new File((File) this.target, df.getFileName());
                        df.copyTo(file);
                        int count = GeoJsonUtil.countGeoJsonPoints(activity2, file, new MultiCallback2(0, this));
                        // The progress text shows the running total: files with 3 and then 5
                        // points display 3 and then 8; a file with 0 points is copied but is
                        // neither counted nor reported.
                        if (count > 0) {
                            hashMap.put(file.getAbsolutePath(), count);
                            i += count;
                            BookmarkStorage.setProgressMessage(activity2, progress,
                                    activity2.getString(R.string.gsu_importprog) + "\n"
                                    + activity2.getString(R.string.gsu_import_count, Integer.valueOf(i)));
                        }
                    }
                    // The result map is passed on only when the loop was not cancelled; after a
                    // dismissal the stop runnable with code 0 is posted instead.
                    if (BookmarkStorage.isDialogDismissed(progress)) {
                        activity2.runOnUiThread(new StopNotifyRunnable(this, 0));
                    } else {
                        activity2.runOnUiThread(new TrackTaskRunnable(this, 18, hashMap));
                    }
                } finally {
                    // Runs after success, cancellation or an exception from copying alike, so
                    // runnable 1 is always posted.
                    activity2.runOnUiThread(new StopNotifyRunnable(this, 1));
                }
                return;
            }
            case 1: {
                // unpack received archive and import its GPX tracks
                String str = (String) this.activity;
                DetachSafeProgressDialog eVar2 = (DetachSafeProgressDialog) this.callback;
                File file = (File) this.data;
                File file2 = (File) this.target;
                GpxManageAct gpxManageAct = (GpxManageAct) this.host;
                ArrayList arrayList = new ArrayList<>();
                boolean succeeded = false;
                String trackName = null;
                try {
                    try {
                        // Following the constructor's slot order, file2 (target) is the archive
                        // and file (data) is the directory it is unpacked into. Import goes ahead
                        // only after a successful unzip, with track.gpx present and the dialog
                        // still showing; otherwise succeeded stays false.
                        boolean unzipped = AppUtils.unzip(file2, file, null);
                        File trackFile = new File(file, "track.gpx");
                        if (unzipped && trackFile.exists() && !BookmarkStorage.isDialogDismissed(eVar2)) {
                            BookmarkStorage.setProgressMessage(gpxManageAct, eVar2, str + "10%");
                            File nameFile = new File(file, "trackname");
                            // A trackname file, when present, supplies the name passed to
                            // createGroup; the group id and the final name come back in the pair.
                            String storedName = nameFile.exists() ? BookmarkStorage.readFileString(nameFile) : null;
                            Pair pair = GpxManageAct.createGroup(gpxManageAct, gpxManageAct.groupMap, null, storedName);
                            int intValue = (Integer) pair.first;
                            trackName = (String) pair.second;
                            ArrayList listgpx = new ArrayList<>();
                            listgpx.add(trackFile);
                            // Further tracks are found as track2.gpx, track3.gpx and so on,
                            // stopping at the first missing number, so if track3.gpx is absent,
                            // track4.gpx is not collected.
                            int i = 2;
                            while (true) {
                                File nextFile = new File(file, "track" + i + ".gpx");
                                if (!nextFile.exists()) {
                                    break;
                                }
                                listgpx.add(nextFile);
                                i++;
                            }
                            // The remaining 80 percent is shared among the files: three files give
                            // 80 / 3 = 26 points each, counted from the 20 percent already shown.
                            int progressStep = 80 / listgpx.size();
                            BookmarkStorage.setProgressMessage(gpxManageAct, eVar2, str + "20%");
                            int imported = GpxManageAct.importGpxFiles(gpxManageAct, intValue, listgpx, eVar2, str, 20,
                                    progressStep, arrayList, true, true);
                            // Success needs the import count to reach the number of files found;
                            // for example, importing 2 of 3 reports the error message.
                            succeeded = imported >= listgpx.size();
                        }
                    } catch (WrapperException e) {
                        // Wrapper failures count as a plain failure unless debugEnabled is set, in
                        // which case they are rethrown; the finally block runs in both cases.
                        if (GpxManageAct.debugEnabled) {
                            throw new RuntimeException(e);
                        }
                    }
                } finally {
                    String message = succeeded
                            ? gpxManageAct.getString(R.string.gma_bt_recv_ok, trackName == null ? "" : trackName)
                            : gpxManageAct.getString(R.string.gma_bt_recv_err);
                    // The received archive is deleted whether or not the import worked, before the
                    // result message is posted.
                    file2.delete();
                    gpxManageAct.runOnUiThread(new TrackTaskRunnable(this, 28, message));
                }
                return;
            }
            case 2: {
                // build one check box per genre for the filter dialog
                Activity activity3 = (Activity) this.activity;
                SelectionState state = MultiCallback2.loadConditions(activity3);
                LinearLayout linearLayout = (LinearLayout) ((View) this.callback).findViewById(R.id.yrf_ll);
                // -2 is WRAP_CONTENT for width and height. One params object is shared by every
                // box, with a 10 dp left margin scaled by densityScale, for example 20 px at a
                // scale of 2.0.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
                params.leftMargin = (int) (MainAct.densityScale * 10.0F);
                for (Genre genre : (List<Genre>) this.data) {
                    CheckBox box = new CheckBox(activity3);
                    box.setText(genre.name);
                    box.setTag(Integer.valueOf(genre.id));
                    // A genre starts checked unless its id is in the stored excluded set.
                    box.setChecked(!((HashSet) state.excludedIds).contains(genre.id));
                    box.setTextSize(16.0F);
                    box.setLayoutParams(params);
                    ((ArrayList) this.target).add(box);
                }
                // The boxes are created off the UI thread and collected in target; the layout and
                // the loaded state are handed to the posted UiTask.
                activity3.runOnUiThread(new UiTask(this, linearLayout, state, 18));
                return;
            }
            case 3: {
                // download the track GPX unless cached, then render its preview
                File file3 = (File) this.target;
                boolean exists = file3.exists();
                TorvetroItem item = (TorvetroItem) this.data;
                // A cached file is reused only when it exists and is non-empty, so a zero-length
                // file triggers a fresh download.
                if (exists && file3.length() > 0L) {
                    TorvetroListAct.log("use GPX cache:" + file3.getAbsolutePath());
                } else {
                    int id = item.id;
                    Paint paint = TorvetroRenderer.startPaint;
                    String url = DialogUtil.concat("http://www.torvetro.com/modules/torvetro/track-", id, ".gpx");
                    TorvetroListAct.log("GET " + url);
                    byte[] bytes = ImageLoader2.fetchBytes(url);
                    TorvetroListAct.log(" ->finish");
                    // A failed fetch returns without writing the cache or touching the preview.
                    if (bytes == null) {
                        return;
                    }
                    BookmarkStorage.writeBytesToFile(file3, bytes, false);
                    TorvetroListAct.log("saved:" + file3.getAbsolutePath());
                }
                TorvetroListAct act = (TorvetroListAct) this.host;
                Dialog dialog = act.alertDialog;
                // The preview is updated only while the dialog is still showing and a renderer
                // exists, since the download can take longer than the dialog stays open.
                if (dialog != null && dialog.isShowing() && act.routeMapKeeper != null) {
                    act.runOnUiThread(new TorvetroPreviewRunnable(this, 0));
                    TorvetroRenderer renderer = act.routeMapKeeper;
                    TorvetroPreviewRunnable onLoaded = new TorvetroPreviewRunnable(this, 1);
                    if (renderer.thumbQueue != null) {
                        int id = item.id;
                        String key = String.valueOf(id);
                        // The tile job is queued under the item id as a string key, with runnable
                        // 1 and the cached file; without a thumbQueue, only runnable 0 has been
                        // posted.
                        renderer.thumbQueue.enqueue(0, key, new GpxTileLoader(renderer, id, true, onLoaded, file3));
                    }
                }
                return;
            }
            default: {
                Activity activity5 = (Activity) this.activity;
                // Starts as the aborted text and is replaced only after all three uploads return
                // normally, so an exception in any of them still posts the aborted message from
                // the finally block.
                String message = activity5.getString(R.string.ku_aborted);
                try {
                    UploadQueue.upload(activity5, (List) this.data);
                    UploadQueue.upload(activity5, (List) this.target);
                    UploadQueue.upload(activity5, (List) this.host);
                    message = activity5.getString(R.string.ku_upload_started);
                } finally {
                    activity5.runOnUiThread(new DispatchTask3(this, 8, message));
                }
                return;
            }
        }
    }
}
