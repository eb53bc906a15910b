/*
 * Runs one follow-up action, chosen by kind, on the target and payload it was built with. The
 * actions are: appending query results to an open dialog, setting a text view, starting an
 * activity, chaining two map runnables, showing route text, and reopening the tile-map list. They
 * also include building the upload and download confirmation dialogs, and reporting a task result
 * with a toast while dismissing a progress dialog. target and payload are untyped, so each branch
 * casts them, and whoever creates the task must pair kind with matching objects.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.selrovio.chizroid.R;
import com.selrovio.chizroid.gles20.GlesMapAct;

import app.bookmark.sync.BookmarkApplyTask;
import app.bookmark.sync.GroupLoadThread;
import app.bookmark.sync.UploadDialogTask;
import app.state.ActivityState;
import app.dispatch.MapCallback;
import app.geojson.ExternalImageLayer;
import app.geojson.MapAction;
import app.geojson.MapExportThread;
import app.geojson.MapTask;

import java.util.ArrayList;

/** Runnable that performs one of several UI follow-up actions, selected by {@code kind}. */
public final class DispatchTask3 implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;

    public DispatchTask3(Object target, int kind, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    /**
     * Sets kind 3, so run executes the action first and then the callback.
     */
    public DispatchTask3(MapAction action, MapCallback callback) {
        kind = 3;
        target = callback;
        payload = action;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                BackgroundTask task = (BackgroundTask) target;
                ArrayList result = (ArrayList) payload;
                // Fewer than 20 results marks the dialog ready and not loading. For example, 7
                // results sets ready, while 25 results leaves loading true.
                boolean smallBatch = (result.size() < 20);
                YtQueryDialog dialog = (YtQueryDialog) task.target;
                dialog.ready = smallBatch;
                dialog.loading = !dialog.ready;
                Dialog mainDialog = dialog.dialog;
                // Results are appended, and the follow-up is run, only while the dialog exists and
                // is still showing. Otherwise the batch is dropped.
                if (mainDialog != null) {
                    if (mainDialog.isShowing()) {
                        dialog.adapter.items.addAll(result);
                        ((TaskRunnable) task.argument).run();
                    }
                }

                break;
            }
            case 1: {
                ExternalImageLayer imageLayer = (ExternalImageLayer) target;
                TextView infoView = imageLayer.infoView;
                String text = (String) payload;
                infoView.setText(text);
                break;
            }
            case 2: {
                MapExportThread exportThread = (MapExportThread) target;
                Context act = exportThread.activity;
                Intent intent = (Intent) payload;
                // If no activity can handle the intent, the exception is swallowed and nothing is
                // shown.
                try {
                    act.startActivity(intent);
                } catch (ActivityNotFoundException ignored) {
                }
                break;
            }
            case 3: {
                MapAction action = (MapAction) payload;
                action.run();
                MapCallback callback = (MapCallback) target;
                callback.run();
                break;
            }
            case 4: {
                RouteApi api = (RouteApi) target;
                GlesMapAct act = (GlesMapAct) api.payload;
                app.geojson.TrackPlayer renderer = act.playback;
                // The route text is shown only when the map activity has no playback object.
                if (renderer == null) {
                    TextView routeText = (TextView) api.context;
                    routeText.setVisibility(View.VISIBLE);
                    String text = (String) payload;
                    routeText.setText(text);
                }

                break;
            }
            // The passed dialog closes before the tile-map list opens; the current layer zoom goes with it, to restart the map at.
            case 5: {
                ((AlertDialog) payload).dismiss();
                GlesMapAct mapActTarget = (GlesMapAct) target;
                int idx = mapActTarget.mapConfig.layerZoom;
                GlesMapAct mapAct1 = mapActTarget;
                TileMapUtil.showTileMapListDialog(mapAct1, true, new MapTask(mapAct1, idx, 1));
                break;
            }
            case 6: {
                // Closes the load progress dialog before the upload confirmation opens around the
                // payload view. OK goes to a DialogAnswerListener with code 2 that holds this
                // task, and Cancel goes to a DialogChoiceListener with code 14.
                GroupLoadThread loadThread = (GroupLoadThread) target;
                DetachSafeProgressDialog storage = loadThread.settings;
                BookmarkStorage.dismissSafely(storage);
                GroupLoadThread loadThread2 = (GroupLoadThread) target;
                Context act2 = loadThread2.activity;
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        act2);
                builder = builder.setTitle(R.string.ku_upload1_dt)
                        .setView(
                                (View) payload
                        );
                builder = builder.setPositiveButton(
                        R.string.dialog_ok,
                        new androidx.preference.DialogAnswerListener(2, this));
                builder = builder.setNegativeButton(
                        R.string.dialog_cancel,
                        new DialogChoiceListener(14));
                builder.show();
                break;
            }
            case 7: {
                ActionRunnable h = (ActionRunnable) target;
                DetachSafeProgressDialog d = (DetachSafeProgressDialog) h.quaternary;
                BookmarkStorage.dismissSafely(d);
                DialogClickHandler handler = (DialogClickHandler) h.holder;
                UploadDialogTask task = (UploadDialogTask) handler.dep1;
                ActivityState state = task.host;
                // A null code means the upload failed. Any non-null value, whatever its number,
                // means success.
                Integer code = (Integer) payload;
                Activity act = (Activity) state.activity;
                int msg = code == null ? R.string.ku_upload_ng : R.string.ku_upload_ok;
                Toast.makeText(act, msg, Toast.LENGTH_SHORT).show();
                break;
            }
            case 8: {
                BackgroundTask4 task = (BackgroundTask4) target;
                String msg = (String) payload;
                Activity act = (Activity) task.activity;
                Toast.makeText(act, msg, Toast.LENGTH_SHORT).show();
                // The toast is shown first, and then the progress dialog kept in the task's
                // callback field is dismissed.
                BookmarkStorage.dismissSafely((DetachSafeProgressDialog) task.callback);
                break;
            }
            case 9: {
                // Mirrors kind 6 for the download dialog: its title differs, and the listeners use
                // codes 6 and 23.
                GroupLoadThread loadThread = (GroupLoadThread) target;
                DetachSafeProgressDialog storage = loadThread.settings;
                BookmarkStorage.dismissSafely(storage);
                GroupLoadThread loadThread2 = (GroupLoadThread) target;
                Context act2 = loadThread2.activity;
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        act2);
                builder = builder.setTitle(R.string.ku_download1_dt)
                        .setView(
                                (View) payload
                        );
                builder = builder.setPositiveButton(
                        R.string.dialog_ok,
                        new androidx.preference.DialogAnswerListener(6, this));
                builder = builder.setNegativeButton(
                        R.string.dialog_cancel,
                        new DialogChoiceListener(23));
                builder.show();
                break;
            }
            // Covers every kind not listed above. A null or empty message skips the toast, but the
            // progress dialog is still dismissed and the sync callback still runs if one is set.
            default: {
                String msg = (String) payload;
                boolean isEmpty = TextUtils.isEmpty(msg);
                BookmarkApplyTask task1 = (BookmarkApplyTask) target;
                Context act3 = task1.activity;
                if (!isEmpty) {
                    Toast.makeText(act3, msg, Toast.LENGTH_LONG).show();
                }

                BookmarkStorage.dismissSafely(task1.callback);
                app.bookmark.sync.BookmarkSync manager = task1.sync;
                BookmarkTaskRunnable runnable = (BookmarkTaskRunnable) manager.callback;
                if (runnable != null) {
                    runnable.run();
                }
            }
        }
    }
}
