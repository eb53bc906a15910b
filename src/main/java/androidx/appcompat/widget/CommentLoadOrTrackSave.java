/*
 * Carries what one of two tasks needs. The first constructor keeps an activity, a Torvetro client
 * and an item id for a comment load. The second takes the import result for onItemsLoaded, which
 * shows a saving dialog and starts the thread that stores the tracks.
 */
package androidx.appcompat.widget;

import android.app.Activity;
import android.app.Dialog;

import java.util.ArrayList;

import app.ui.BookmarkStorage;
import app.ui.ListCallback;
import app.ui.RouteApi;
import app.ui.SaveAttribThread;
import app.ui.WadachiItemClickListener;
import com.selrovio.chizroid.R;
import torvetro.TorvetroApi;

/**
 * Two roles. The comment load of one Torvetro item (AutoHideCloseListener kind 17): the activity,
 * the API client and the item id (b) for BackgroundWorker kind 5, and the progress dialog
 * that the worker's DialogDismissTask closes. And, with kind 6 (a Wadachi report, WadachiListAct) or
 * 7 (a Torvetro record, TorvetroListAct), the end of RouteApi's track import: the tracks that the
 * import task read from the GPX are saved with the track-setting dialog's values into the chosen
 * track group b (100000: a new group named message), by SaveAttribThread.
 */
public final class CommentLoadOrTrackSave implements ListCallback {
    public final int b;
    public final Activity activity;
    public final TorvetroApi apiClient;
    public Dialog progressDialog;
    public final String message;
    public final String[] values;
    public final int kind;

    public CommentLoadOrTrackSave(Activity activity, TorvetroApi api, int itemId) {
        this.activity = activity;
        this.apiClient = api;
        this.b = itemId;
        this.message = null;
        this.values = null;
        // Kind 0 marks the comment-load form; message and values stay null.
        this.kind = 0;
    }

    public CommentLoadOrTrackSave(RouteApi api, int resultCode, String message, String[] values, int kind) {
        // Kind 6 takes the activity from the WadachiItemClickListener in the API's payload. Any
        // other kind uses the API's context.
        this.activity = kind == 6 ? ((WadachiItemClickListener) api.payload).activity : (Activity) api.context;
        this.apiClient = null;
        this.b = resultCode;
        this.message = message;
        this.values = values;
        this.kind = kind;
    }

    @Override
    public void onItemsLoaded(ArrayList items) {
        app.ui.DetachSafeProgressDialog progress = BookmarkStorage.createProgressDialog(activity, activity.getString(R.string.gpxu_tracksaving));
        progress.show();
        // The progress dialog is shown first, then passed to SaveAttribThread with the group b,
        // the name message, the dialog values and the loaded tracks.
        new SaveAttribThread(b, activity, message, values, items, progress).start();
    }
}
