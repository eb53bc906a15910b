/*
 * Does its cache reads on the calling thread and hands every outcome to the UI thread. A failed
 * read sends DeferredAction 0; otherwise UploadDialogTask receives the lists built here.
 */
package app.state;

import android.app.Activity;
import android.app.Dialog;

import app.bookmark.sync.BookmarkSync;
import app.bookmark.sync.DeferredAction;
import app.bookmark.sync.GroupSummary;
import app.bookmark.sync.SelectionState;
import app.bookmark.sync.UploadDialogTask;
import app.cache.CacheStore;
import app.ui.PaintConfig;

import java.util.ArrayList;

/**
 * Kind 1 (the GeoJSON layer menu's upload, DialogClickHandler): on a worker thread, reads what the
 * cloud companion app keeps, the layer's earlier upload (its SelectionState, by layer id) and the
 * cloud's bookmark groups a layer can be filed under, then shows the upload dialog
 * (UploadDialogTask); when the cloud can't be read, the user is told and the progress closes.
 */
public final class ActivityState implements Runnable {
    public final Object loader;
    public final Object activity;
    /** The layer (a PaintConfig). */
    public final Object target;
    public final Object progressDialog;
    public final int kind;

    public ActivityState(BookmarkSync loader, Activity activity, PaintConfig target, Dialog progressDialog, int kind) {
        this.loader = loader;
        this.activity = activity;
        this.target = target;
        this.progressDialog = progressDialog;
        this.kind = kind;
    }

    @Override
    public void run() {
        Activity act = (Activity) activity;
        ArrayList<GroupSummary> groups = CacheStore.loadList(act, "cbgnames");
        // A null list from "cbgnames" counts as a failed read: the user is notified and the rest
        // of run is skipped.
        if (groups == null) {
            BookmarkSync.notifyLoadFailed(act);
            act.runOnUiThread(new DeferredAction(0, this));
            return;
        }
        SelectionState earlier = null;
        // There is no break, so if several entries share the layer's id, the last one listed wins.
        // If none matches, earlier stays null.
        for (SelectionState s : CacheStore.listCacheEntries(act)) {
            if (s.index == ((PaintConfig) target).id) earlier = s;
        }
        // Item 0 of each list files the layer under no group.
        ArrayList names = new ArrayList();
        // Because "" sits at position 0, group i of the cached list appears at position i + 1.
        names.add("");
        for (GroupSummary g : groups) names.add(g.groupName);
        ArrayList ytNames = new ArrayList();
        ytNames.add("");
        // The dialog is built through runOnUiThread because views may only be touched on the UI
        // thread.
        act.runOnUiThread(new UploadDialogTask(this, earlier, names, ytNames, false));
    }
}
