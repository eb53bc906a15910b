/*
 * Runs one of many small UI and background jobs, chosen by taskId in run(). Each job reads its
 * inputs from the untyped fields owner, primary and secondary and casts them to the types it
 * expects, so a caller must pair each id with matching objects or a ClassCastException follows.
 * Ids 0, 2, 3, 11, 13, 14, 20 and 22 do work on the calling thread and then post a follow-up
 * Runnable to a Handler or to an Activity's UI thread. Most other ids change views directly, which
 * Android allows only on the UI thread. Ids outside 0 to 23 fall through to a default job that
 * turns a TextView into a clickable link.
 */
package app.dispatch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.opengl.GLException;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.q0_2;
import androidx.fragment.app.StringBuildSteps;

import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.DispSettingAct;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;
import com.selrovio.chizroid.TorvetroListAct;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import factory.BookmarkFactory;
import app.bookmark.sync.BookmarkSync;
import app.geojson.GlUtils;
import app.geojson.RenderTask;
import app.geojson.Texture;
import app.geojson.TileMarker;
import app.geojson.TileRenderer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.EncodeHintType;
import prefs.PrefEditListener;
import filter.SelectionState;
import app.ui.DialogClickListener;
import app.ui.AutoHideCloseListener;
import app.ui.ActionClickListener3;
import app.ui.ArrivalAlarmClickListener;
import app.ui.ActionRunnable2;
import app.ui.AppUtil;
import app.ui.AppUtils;
import app.ui.BackgroundTask2;
import app.ui.BackgroundTask4;
import app.ui.BatchExportThread;
import app.ui.BookmarkEntry;
import app.ui.BookmarkStorage;
import app.ui.ChizTask;
import app.ui.ClickTask;
import app.ui.CommonGraphics;
import app.ui.DetachSafeProgressDialog;
import app.ui.DialogChoiceListener;
import app.ui.DialogClickHandler3;
import app.ui.DialogClickListener3;
import app.ui.DialogClickDispatcher;
import app.ui.DialogClickListener5;
import app.ui.DialogClickListener9;
import app.ui.DispatchRunnable2;
import app.ui.ImageLoader2;
import app.ui.ItemSelectListener;
import app.ui.PathListLoaderThread;
import app.ui.PhotoGalleryAdapter;

import app.ui.StorageFile;
import app.ui.StringPair;
import app.ui.TileCacheTask;
import app.ui.ThumbnailKeeper;
import app.ui.TileMapUtil;
import app.ui.TrackData;
import app.ui.TrackExportThread;
import app.ui.TrackPlayer;
import app.ui.TrackStore;
import app.ui.TrackTaskRunnable;
import app.ui.ViewUtil;
import app.ui.Waypoint;
import app.ui.TorvetroListTask;
import torvetro.TorvetroItem;

/**
 * Immutable bundle of one job id and up to three arguments, run as a Runnable. The role of each
 * field depends only on taskId; no field is checked for null before it is cast and used.
 */
public final class UiTask implements Runnable {
    /**
     * Usually the object that created the job (a task, listener, handler or renderer), whose
     * fields the job reads or updates.
     */
    public final Object owner;
    public final Object primary;
    public final Object secondary;
    public final int taskId;

    /**
     * Stores the arguments as given; this is the constructor most jobs use.
     */
    public UiTask(Object owner, Object primary, Object secondary, int taskId) {
        this.taskId = taskId;
        this.primary = primary;
        this.secondary = secondary;
        this.owner = owner;
    }

    /**
     * Overload whose argument order differs: the first argument becomes primary, the second
     * becomes secondary and the third becomes owner. The boolean only tells the two constructors
     * apart and is never read.
     */
    public UiTask(Object secondary, Object primary, Object owner, int taskId, boolean unused) {
        this.taskId = taskId;
        this.primary = secondary;
        this.secondary = primary;
        this.owner = owner;
    }

    @Override
    public final void run() {
        int id = this.taskId;
        Object obj;
        switch (id) {
            case 0: {
                Object result;
                try {
                    // The Callable runs on the current thread. Any Exception it throws is
                    // swallowed, and the consumer then receives null, so the consumer must treat
                    // null as failure.
                    result = ((java.util.concurrent.Callable) this.primary).call();
                } catch (Exception e) {
                    result = null;
                }
                final Object delivered = result;
                obj = (Runnable) () -> ((java.util.function.Consumer<Object>) this.secondary).accept(delivered);
                ((Handler) this.owner).post((Runnable) obj);
                return;
            }
            case 1: {
                final ArrayList list = (ArrayList) this.primary;
                final q0_2 item = (q0_2) this.secondary;

                // remove the item if it is still in the tracked list
                if (list.contains(item)) {
                    list.remove(item);

                    StringBuildSteps.applyVisibility(item.c.E, item.a);
                }

                return;
            }

            case 2: {
                float density = MainAct.densityScale;
                Waypoint bm = (Waypoint) this.secondary;
                Bitmap bitmap = null;
                try {
                    String qrText = BookmarkFactory.toQrText(bm);
                    int length = qrText.length();
                    int qrSize = 160;
                    // The QR side grows with the payload length. Up to 200 characters it stays at
                    // 160 units. Beyond that it adds one unit per 10 extra characters, using
                    // integer division: 300 characters gives 160 + 100 / 10 = 170, and 205
                    // characters still gives 160.
                    if (length > 200) {
                        qrSize = 160 + (length - 200) / 10;
                    }

                    BookmarkFactory.logDebug("size=" + qrSize);
                    // Converts to pixels with the screen density scale, for example 170 units at
                    // density 2.0 gives 340 by 340 pixels, truncated to an int.
                    int finalSize = (int) (qrSize * density);

                    HashMap<EncodeHintType, Object> hints = new HashMap<>();
                    hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
                    BitMatrix matrix = new QRCodeWriter().encode(qrText, com.google.zxing.BarcodeFormat.QR_CODE, finalSize, finalSize,
                            hints);
                    int matrixWidth = matrix.getWidth();
                    int matrixHeight = matrix.getHeight();
                    int[] pixels = new int[matrixWidth * matrixHeight];

                    for (int y = 0; y < matrixHeight; ++y) {
                        int offset = matrixWidth * y;

                        for (int x = 0; x < matrixWidth; ++x) {
                            // In ARGB, -16777216 is 0xFF000000, opaque black, and -1 is opaque
                            // white, so set modules draw black on a white background.
                            int color = matrix.get(x, y) ? -16777216 : -1;
                            pixels[offset + x] = color;
                        }
                    }

                    Bitmap result = Bitmap.createBitmap(matrixWidth, matrixHeight,
                            Bitmap.Config.ARGB_8888);
                    result.setPixels(pixels, 0, matrixWidth, 0, 0, matrixWidth,
                            matrixHeight);
                    bitmap = result;
                } catch (Exception e) {
                    // Encoding errors crash the app only in debug mode. Otherwise bitmap stays
                    // null and is still handed on below, so the receiving DispatchTask must cope
                    // with a null image.
                    if (MainAct.debugMode || BookmarkAct.debugMode) {
                        throw new RuntimeException(e);
                    }
                }

                obj = new DispatchTask(
                        this, bitmap, 16, false);
                ((Activity) this.primary).runOnUiThread((Runnable) obj);
                return;
            }

            case 3: {
                MainAct activity = (MainAct) this.primary;

                try {
                    try {
                        BookmarkEntry.migrateGroupIds(activity);
                        // The "p2" flag is written only after the migration returns normally. If
                        // migration throws, the flag stays unset.
                        activity.getSharedPreferences("BkJumpHistory", 0).edit().putBoolean("p2", true).commit();
                    } catch (Exception e) {
                        if (MainAct.debugMode) {
                            e.printStackTrace();
                        }

                        // The follow-up ClickTask built with code 4 is posted on all three paths:
                        // after success, after a caught Exception, and before rethrowing any other
                        // Throwable.
                        obj = new ClickTask(4, this);
                        activity.runOnUiThread((Runnable) obj);
                        return;
                    }
                } catch (Throwable t) {
                    // post the follow-up task on every path
                    activity.runOnUiThread(new ClickTask(4, this));
                    throw t;
                }

                obj = new ClickTask(4, this);
                activity.runOnUiThread((Runnable) obj);
                return;
            }

            case 4: {
                obj = this.owner;
                DispatchTask dl = (DispatchTask) obj;
                // The progress dialog is dismissed first, so it closes whether the no-data message
                // or the restore prompt follows.
                BookmarkStorage.dismissSafely((DetachSafeProgressDialog) dl.context);

                ArrayList data = (ArrayList) this.primary;
                if (data.isEmpty()) {
                    new AlertDialog.Builder((Activity) dl.payload)
                            .setMessage(R.string.gma_t_nodata)
                            .setNegativeButton(R.string.dialog_close, new DialogClickListener5(16))
                            .show();
                    return;
                }
                // The label mixes the prefix with the current local time. Month and day are not
                // zero-padded. The same string is shown in the message and passed to the OK
                // listener.
                String ts = "OLD:" + new SimpleDateFormat("yyyy/M/d HH:mm:ss").format(new Date());
                Activity act = (Activity) dl.payload;
                new AlertDialog.Builder(act)
                        .setIcon(R.drawable.pin_blue)
                        .setTitle(R.string.sa_restore_legacybookmark_t)
                        .setMessage(act.getString(R.string.bs_restore_legacybookmark_dm, data.size(), ts) + "\n" + ((StringBuilder) this.secondary).toString())
                        .setPositiveButton(R.string.dialog_ok, new DialogClickListener3(this, 9, ts))
                        .setNegativeButton(R.string.dialog_cancel, new DialogClickListener5(17))
                        .show();
                return;
            }

            case 5: {
                TileCacheTask task = (TileCacheTask) this.owner;
                // Bitmap and timestamp are stored under the same cacheKey, so the two maps stay in
                // step for that key.
                task.owner.imageCache.put(task.cacheKey, (Bitmap) this.primary);
                task.owner.cacheTimes.put(task.cacheKey, ((Date) this.secondary).getTime());

                // onDone runs before the label update below. Code that reads label under lock
                // therefore sees the new key only after onDone has returned.
                task.onDone.run();

                synchronized (task.owner.lock) {
                    task.owner.label = task.cacheKey;
                }

                return;
            }

            case 6: {
                ImageButton btn = (ImageButton) this.primary;
                btn.setImageResource(R.drawable.alarm_b);
                ViewUtil.clearTint(btn);
                // Restores the alarm button (image, tint, enabled state), then reports
                // result.value in a short toast; a duration of 0 is Toast.LENGTH_SHORT.
                btn.setEnabled(true);

                ActionClickListener3 listener = (ActionClickListener3) this.owner;
                StringPair result = (StringPair) this.secondary;
                Toast.makeText(
                        listener.activity,
                        listener.activity.getString(R.string.dtdu_t_routealarm1, new Object[]{result.value}),
                        0
                ).show();
                return;
            }

            case 7: {
                BatchExportThread task = (BatchExportThread) this.owner;
                BookmarkStorage.dismissSafely(task.cancelToken);

                Activity activity = task.activity;
                String errorMsg = (String) this.primary;

                // A null message means the export succeeded and secondary holds the written file.
                // A non-null message is shown in a dialog instead.
                if (errorMsg == null) {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("application/gpx+xml");
                    File file = (File) this.secondary;
                    AppUtils.putFileStreamExtra(activity, intent, file, null);

                    if (AppUtils.isSdk23Plus()) {
                        file.delete();
                    }

                    try {
                        activity.startActivity(Intent.createChooser(intent, null));
                    } catch (ActivityNotFoundException ignored) {
                    }
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("");
                    builder.setMessage(errorMsg);
                    builder.setPositiveButton(R.string.dialog_ok, new DialogClickListener9(11));
                    builder.show();
                }

                // Runs on both the success and the error path, after the chooser or dialog has
                // been started.
                task.completionHandler.run();
                return;
            }

            case 8: {
                BatchExportThread task = (BatchExportThread) this.owner;
                BookmarkStorage.dismissSafely(task.cancelToken);

                Activity activity = task.activity;
                Intent intent = (Intent) this.primary;

                // Same layout as job 7, but the caller builds the share Intent. A null Intent
                // means failure, and secondary then carries the error text.
                if (intent != null) {
                    try {
                        activity.startActivity(Intent.createChooser(intent, null));
                    } catch (ActivityNotFoundException ignored) {
                    }
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("");
                    builder.setMessage((String) this.secondary);
                    builder.setPositiveButton(R.string.dialog_ok, new DialogClickListener9(12));
                    builder.show();
                }

                task.completionHandler.run();
                return;
            }

            case 9: {
                TrackExportThread task = (TrackExportThread) this.owner;
                BookmarkStorage.dismissSafely(task.progressListener);

                StorageFile target = (StorageFile) this.secondary;
                Activity activity = task.activity;

                // includeAll decides between sharing the exported file through a chooser, with
                // primary as its MIME type, and only telling the user the local path where it was
                // saved. Unlike jobs 7 and 8, this job calls no completion handler.
                if (task.includeAll) {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType((String) this.primary);
                    AppUtils.putFileStreamExtra(activity, intent, new File(target.path), null);

                    try {
                        activity.startActivity(
                                Intent.createChooser(intent, null)
                        );
                    } catch (Exception ignored) {
                    }
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.bw_t_export_ok);
                    builder.setMessage(target.getLocalPath(activity));
                    builder.setPositiveButton(R.string.dialog_ok, new DialogClickListener9(15));
                    builder.show();
                }
                return;
            }

            case 10: {
                Runnable refresh = new ActionRunnable2(11, this);
                MainAct activity = (MainAct) this.primary;
                String[] sortNames = activity.getResources().getStringArray(R.array.bl_sortmode);

                // The stored preference is 1-based and the list index 0-based. With the default of
                // 1 the first entry, index 0, is preselected. The index goes into the static
                // TrackStore.modeValue before the dialog opens.
                TrackStore.modeValue = activity.getSharedPreferences("GJU", 0)
                        .getInt("p10", 1) - 1;

                new AlertDialog.Builder(activity)
                        .setTitle(R.string.ba_menu_listreverse)
                        .setSingleChoiceItems(sortNames, TrackStore.modeValue, new DialogClickListener9(25))
                        .setPositiveButton(R.string.dialog_ok, new DialogClickListener3(activity, refresh, 16, false))
                        .setNegativeButton(R.string.dialog_cancel, new DialogClickListener9(24))
                        .show();
                return;
            }

            case 11: {
                // Finds the Activity through the owner's target and hops to its UI thread with a
                // follow-up ActionRunnable2 using code 25.
                Activity activity = (Activity) ((DialogClickHandler3) ((TrackTaskRunnable) this.owner).target).second;
                activity.runOnUiThread(new ActionRunnable2(25, this));
                return;
            }

            case 12: {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/M/d HH:mm");
                // The date format and this cache are created fresh for each gallery and shared
                // only with its selection listener, so cached values live as long as that dialog.
                HashMap dateCache = new HashMap();
                ArrayList<String> result = (ArrayList<String>) this.primary;
                int size = result.size();

                PathListLoaderThread task = (PathListLoaderThread) this.owner;
                Activity activity = task.activity;

                // Exactly one path opens the image viewer directly. Zero or several paths fall
                // through to the gallery dialog, which for an empty list shows an empty gallery.
                if (size == 1) {
                    AppUtil.openImageViewer(activity, new File(result.get(0)), null, null);
                    return;
                }

                // multiple photos - show gallery
                View galleryView = activity.getLayoutInflater().inflate(R.layout.photogal, null);
                Gallery gallery = (Gallery) galleryView.findViewById(R.id.photogal_gal);

                TextView title = (TextView) galleryView.findViewById(R.id.txtPhotogal);
                TextView subtitle = (TextView) galleryView.findViewById(R.id.txtPhotogal2);
                TextView caption = (TextView) galleryView.findViewById(R.id.txtPhotogal3);
                TextView coords = (TextView) galleryView.findViewById(R.id.txtPhotogal4);

                PhotoGalleryAdapter adapter = new PhotoGalleryAdapter(activity, result);
                gallery.setAdapter(adapter);

                // preselect the stored position if within bounds
                if (task.mode >= 0 && task.mode < result.size()) {
                    gallery.setSelection(task.mode);
                }

                gallery.setOnItemClickListener(new androidx.appcompat.app.ItemClickDispatcher(this, 3, adapter));

                gallery.setOnItemSelectedListener(
                        new ItemSelectListener(this, title, coords, subtitle, dateCache, caption, dateFormat)
                );

                // The header shows the task's file path; the other three text views are filled by
                // the selection listener.
                title.setText(task.filePath);

                AlertDialog.Builder galleryDialog = new AlertDialog.Builder(activity);
                galleryDialog.setView(galleryView);
                galleryDialog.setPositiveButton(R.string.dialog_close, new DialogClickDispatcher(this, 0, gallery));
                galleryDialog.show();
                return;
            }

            case 13: {
                Activity activity = (Activity) this.secondary;
                try {
                    ((Runnable) this.primary).run();
                } finally {
                    // Posted in finally, so the follow-up DispatchRunnable2 with code 18 reaches
                    // the UI thread even when the work in primary throws; the exception still
                    // propagates after the post.
                    activity.runOnUiThread(new DispatchRunnable2(18, this));
                }
                return;
            }

            case 14: {
                File targetFile = (File) this.owner;
                MainAct activity = (MainAct) this.primary;
                File tempDir = new File(activity.getCacheDir(), "SafV19ChoiceFile");
                ArrayList<File> results = new ArrayList();
                Intent intent = (Intent) this.secondary;

                // A null result Intent, for example from a cancelled picker, leaves results empty,
                // so no follow-up is posted at all.
                if (intent != null) {
                    // A picker result carries either one Uri in getData() or several in ClipData.
                    // Each Uri is copied into the cache subfolder, and failed copies, which return
                    // null, are skipped.
                    if (intent.getClipData() == null) {
                        // single file - copy directly
                        File saved = BookmarkStorage.saveUriToFile(activity, tempDir, intent.getData(), false);
                        if (saved != null) {
                            results.add(saved);
                        }
                    } else {
                        // multiple files - iterate clip data
                        for (int i = 0; i < intent.getClipData().getItemCount(); ++i) {
                            Uri uri = intent.getClipData().getItemAt(i).getUri();
                            File saved = BookmarkStorage.saveUriToFile(activity, tempDir, uri, false);
                            if (saved != null) {
                                results.add(saved);
                            }
                        }
                    }
                }

                if (!results.isEmpty()) {
                    // Only the first copied file is used, even when several were picked.
                    File sourceFile = results.get(0);
                    TileMapUtil.logDebug("src:" + sourceFile.getAbsolutePath());
                    try {
                        try {
                            // The icon is 30 dp square in pixels, for example 60 by 60 at density
                            // 2.0, truncated to an int.
                            int iconSize = (int) (30.0f * AppUtil.getDisplayMetrics(activity).density);
                            Bitmap resized = CommonGraphics.decodeScaledBitmap(iconSize, iconSize, sourceFile.getAbsolutePath(), true);
                            TileMapUtil.logDebug("resized:" + iconSize);
                            BookmarkStorage.saveBitmapPng(resized, targetFile);
                            TileMapUtil.logDebug("copied:" + targetFile.getAbsolutePath());
                        } catch (Exception e) {
                            if (MainAct.debugMode) {
                                e.printStackTrace();
                            }

                            // Every outcome posts an app.ui.UiTask with code 7 whose boolean
                            // reports success: false after a caught Exception or before rethrowing
                            // another Throwable, true after the PNG is written.
                            activity.runOnUiThread(new app.ui.UiTask(this, false, 7));
                            return;
                        }
                    } catch (Throwable t) {
                        activity.runOnUiThread(new app.ui.UiTask(this, false, 7));
                        throw t;
                    }

                    activity.runOnUiThread(new app.ui.UiTask(this, true, 7));
                }
                return;
            }

            case 15: {
                TrackPlayer player = (TrackPlayer) this.owner;
                Activity activity = player.activity;
                // The job is skipped once the Activity is gone or finishing, since the text view
                // may belong to a closed screen.
                if (activity != null && !activity.isFinishing()) {
                    // Text size comes from setting 47 with a default of 16 and is shown 2 dip
                    // smaller, so the default gives 14 dip.
                    float size = DispSettingAct.getIntSetting(player.activity, 47, 16);
                    TextView textView = (TextView) this.primary;
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size - 2.0f);

                    TrackData data = (TrackData) this.secondary;
                    // Shown (0, VISIBLE) only when track data exists, has pxs and is not locked;
                    // otherwise hidden with no space kept (8, GONE).
                    boolean visible = data != null && data.pxs != null && !data.locked;
                    textView.setVisibility(visible ? 0 : 8);
                }
                return;
            }

            case 16: {
                Activity activity = ((TrackPlayer) this.owner).activity;
                if (activity != null && !activity.isFinishing()) {
                    TextView textView = (TextView) this.primary;
                    textView.setText((String) this.secondary);
                }
                return;
            }

            case 17: {
                // Nothing happens once the Activity is finishing. Otherwise the dialog is
                // dismissed only if it is still showing, and the owner view is hidden but keeps
                // its space in the layout.
                if (!((Activity) this.primary).isFinishing()) {
                    AlertDialog dialog = (AlertDialog) this.secondary;
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }

                    obj = this.owner;
                    ((View) obj).setVisibility(4);// 4 = INVISIBLE
                }
                return;
            }

            case 18: {
                BackgroundTask4 task = (BackgroundTask4) this.owner;
                ArrayList<CheckBox> checkboxes = (ArrayList<CheckBox>) task.target;
                int itemCount = checkboxes.size();

                // Checkboxes are added in list order. Each must not already have a parent, since
                // Android's addView rejects a view that is already attached.
                for (int i = 0; i < itemCount; ++i) {
                    CheckBox checkbox = checkboxes.get(i);
                    ((LinearLayout) this.primary).addView(checkbox);
                }

                SelectionState selection = (SelectionState) this.secondary;
                // The host checkbox mirrors the excludeEmpty flag of the selection state in
                // secondary.
                boolean checked = selection.excludeEmpty;

                ((CheckBox) task.host).setChecked(checked);
                return;
            }

            case 19: {
                BackgroundTask2 task = (BackgroundTask2) this.owner;
                TorvetroItem[] items = (TorvetroItem[]) this.primary;
                // A page of fewer than 20 items is treated as the last one. For example, 12 items
                // set isComplete true and requestCompleted false, while exactly 20 set the
                // opposite.
                boolean lessThanFull = items.length < 20;

                TorvetroListAct activity = (TorvetroListAct) task.extra;
                activity.isComplete = lessThanFull;
                activity.requestCompleted = !lessThanFull;

                ArrayList<TorvetroItem> results = (ArrayList<TorvetroItem>) this.secondary;
                // The list added is secondary, not the items array used for the page-size check,
                // so the two can differ in length.
                activity.itemList.addAll(results);

                TorvetroListTask listTask = (TorvetroListTask) task.payload;
                // Runs the list task after the list and both flags are updated, so it sees the new
                // state.
                listTask.run();
                return;
            }

            case 20: {
                ThumbnailKeeper keeper = (ThumbnailKeeper) this.owner;
                String url = (String) this.primary;
                Runnable callback = (Runnable) this.secondary;

                // Three tiers are tried in order: the in-memory cache, then a thumbnail file on
                // disk, then a network fetch. The callback is posted through the handler only when
                // a bitmap has been put into the cache.
                if (keeper.cache.containsKey(url)) {
                    keeper.handler.post(callback);
                } else {
                    try {
                        // Try to load from cached thumbnail file first
                        byte[] urlBytes = BookmarkStorage.md5Bytes(url);
                        // The disk name is "tb_" plus the hex form of the bytes returned for the
                        // URL, so the same URL always maps to the same file.
                        File tnFile = new File(keeper.thumbDir, "tb_" + AppUtil.toHex(urlBytes));

                        if (tnFile.exists()) {
                            Bitmap bm = BookmarkStorage.decodeBitmap(BookmarkStorage.readFileBytes(tnFile));
                            if (bm != null) {
                                keeper.cache.put(url, bm);
                                TrackStore.logTorvetro("put from cache:" + tnFile.getAbsolutePath());
                                keeper.handler.post(callback);
                            } else {
                                // An unreadable thumbnail file is deleted and no callback is
                                // posted, so a later request for this URL goes to the network.
                                boolean deleted = tnFile.delete();
                                TrackStore.logTorvetro("Invalid cache. delete:" + tnFile.getAbsolutePath() + ":" + deleted);
                            }
                        } else {
                            TrackStore.logTorvetro("url=" + url);
                            // Fetch image from URL
                            byte[] imgBytes = ImageLoader2.fetchBytes(url);
                            if (imgBytes == null) {
                                TrackStore.logTorvetro("Failed:" + url);
                            } else {
                                Bitmap decoded = BookmarkStorage.decodeBitmap(imgBytes);
                                // The full image is decoded only to check that it is a valid
                                // image. The thumbnail is then decoded from the temp file at
                                // thumbSize by thumbSize and saved as PNG for later runs.
                                if (decoded != null) {
                                    // Save to temp file
                                    BookmarkStorage.writeBytesToFile(keeper.tempFile, imgBytes, false);

                                    String filePath = keeper.tempFile.getAbsolutePath();
                                    int tnWidth = keeper.thumbSize;
                                    Bitmap tnBitmap = CommonGraphics.decodeScaledBitmap(tnWidth, tnWidth, filePath, false);

                                    if (tnBitmap == null) {
                                        TrackStore.logTorvetro("updatePhoto: bitmap is null");
                                    } else {
                                        byte[] pngBytes = BookmarkStorage.bitmapToPng(tnBitmap);
                                        BookmarkStorage.writeBytesToFile(tnFile, pngBytes, false);
                                        TrackStore.logTorvetro("saved:" + tnFile.getAbsolutePath());

                                        keeper.cache.put(url, tnBitmap);
                                        keeper.handler.post(callback);
                                    }
                                }
                            }
                        }
                    } catch (IOException e) {
                        // In debug mode an I/O failure crashes the app. Otherwise it is dropped
                        // and the callback is never posted.
                        if (TorvetroListAct.debug) {
                            throw new RuntimeException(e);
                        }
                    }
                }
                return;
            }

            case 21: {
                Bitmap bmp = (Bitmap) this.primary;
                String key = (String) this.secondary;
                TileRenderer renderer = (TileRenderer) this.owner;

                try {
                    Texture texture = GlUtils.loadBitmapTexture(bmp, false);
                    if (texture != null) {
                        // A null texture is not stored and nothing is logged for it; the key
                        // simply stays absent from tileByKey.
                        renderer.tileByKey.put(key, texture);

                        if (TileRenderer.debugEnabled) {
                            StringBuilder sb = new StringBuilder();
                            sb.append("trk texture loaded(");
                            sb.append(renderer.tileByKey.size());
                            sb.append("):");
                            sb.append(key);
                            sb.append(":");
                            sb.append(texture.textureId);
                            sb.append(",");
                            sb.append(texture.width);
                            sb.append(",");
                            sb.append(texture.height);
                            TileRenderer.logDebug(sb.toString());
                        }
                    }
                } catch (GLException e) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("trk texture ERROR(");
                    sb.append(renderer.tileByKey.size());
                    sb.append("):");
                    sb.append(key);
                    sb.append(":");
                    sb.append(e.toString());
                    TileRenderer.logDebug(sb.toString());
                }

                // The bitmap is recycled whether or not the upload worked, so the caller must not
                // use it after posting this job.
                bmp.recycle();
                return;
            }

            case 22: {
                // Delegates to replaceBookmarkProps, which appends the markers and route layers.
                this.replaceBookmarkProps();
                return;
            }

            case 23: {
                ChizTask task = (ChizTask) this.owner;
                // Dismisses the progress dialog and clears the sync's pending items before the
                // download dialog opens, so the dialog starts from an empty pending list.
                BookmarkStorage.dismissSafely(task.cancel);
                ((BookmarkSync) task.third).pendingItems.clear();

                AlertDialog.Builder builder = new AlertDialog.Builder((Activity) task.first);
                builder.setTitle(R.string.ku_download1_dt);
                builder.setView((View) this.primary);
                // The OK listener gets this job, so it can reach the same owner and view.
                builder.setPositiveButton(R.string.dialog_ok, new androidx.preference.DialogAnswerListener(4, this));
                builder.setNegativeButton(R.string.dialog_cancel, new DialogChoiceListener(19));
                builder.show();
                return;
            }
        }

        // any other task id
        {
            // Reached for any id not handled above. Primary must be a TextView and secondary an
            // Activity.
            Activity activity = (Activity) this.secondary;
            String text = activity.getString(R.string.ku_mapurl_txt);
            PrefEditListener urlListener = new PrefEditListener(this);
            ViewUtil.setClickableLink((TextView) this.primary, text, urlListener);
            return;
        }
    }

    /**
     * Appends the markers in primary to the owner's markerEntries and the layers in secondary to
     * its route, then flags the conversion and notifies the map screen.
     */
    private void replaceBookmarkProps() {
        // This log line reads the array length before taking tileLock, so the count it shows may
        // differ from the one used inside the lock.
        TileRenderer.logDebug("bkprops replace:" + ((RenderTask) this.owner).owner.markerEntries.length + "+" + ((TileMarker[]) this.primary).length);
        synchronized (TileRenderer.tileLock) {
            TileMarker[] existing = ((RenderTask) this.owner).owner.markerEntries;
            // Builds a new array rather than growing the old one. For example, 3 existing plus 2
            // new gives 5 entries, with the new markers at indices 3 and 4. Readers holding the
            // old array keep a consistent snapshot.
            TileMarker[] combined = new TileMarker[existing.length + ((TileMarker[]) this.primary).length];
            System.arraycopy(existing, 0, combined, 0, existing.length);
            System.arraycopy((TileMarker[]) this.primary, 0, combined, ((RenderTask) this.owner).owner.markerEntries.length, ((TileMarker[]) this.primary).length);

            ((RenderTask) this.owner).owner.markerEntries = combined;
            ((RenderTask) this.owner).owner.route.layers.addAll((ArrayList) this.secondary);
        }

        ((RenderTask) this.owner).owner.standConverted = true;
        ((RenderTask) this.owner).owner.mapAct.runOnUiThread(new MapCallback(27, this));
    }
}
