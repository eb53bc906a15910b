/*
 * Holds an owner, a payload and an index so one of several actions can run later as a Runnable.
 * Kind 0 passes bookmark dialog values to its callback. Kind 1 replaces a track segment. Kind 2
 * swaps a folder list's items. Kind 3 starts a repeat action. Any other kind exports GPX. Each
 * branch casts owner and payload to the types it needs, so a mismatched kind makes run throw
 * ClassCastException.
 */
package app.ui;

import android.app.Activity;
import android.widget.Button;

import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.TorvetroListAct;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

import torvetro.Plan;

// kind の値で実行する処理を切り替える Runnable
public final class DeferredAction implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object payload;
    public final int index;

    public DeferredAction(int index, int kind, Object owner, Object payload) {
        this.kind = kind; this.owner = owner; this.index = index; this.payload = payload;
    }

    @Override public void run() {
        switch (kind) {
        case 0: {
            BookmarkDismissListener2 v = (BookmarkDismissListener2) owner;
            // The group color is looked up at run time from the zoom level, then passed along with
            // the payload string as the name.
            short c = BookmarkAct.getGroupColor(v.activity, v.zoomLevel);
            v.callback.accept(v.latitude, v.longitude, (String) payload, index, v.time, c, v.editing, v.saveOnDismiss, "", v.bookmark.iconId, BookmarkAct.oldIndex, v.zoomLevel);
            return;
        }
        case 1: {
            MapSaveClickListener l = (MapSaveClickListener) owner;
            // The segment at index + 1 takes the listener's kind before the track at index is
            // removed.
            l.act.layerStack.segments[(int) index + 1].kind = l.kind;
            // Hiding the track point description and removing the track both happen while
            // MainAct.lock is held. Registering the new track happens after the lock is released.
            synchronized (MainAct.lock) {
                ((MapSaveClickListener) owner).act.showTrackPointDesc(-1);
                TrackChart.removeTrack(((MapSaveClickListener) owner).act, (int) index);
            }
            MapSaveClickListener l2 = (MapSaveClickListener) owner;
            TrackStore.registerLatestTrack(l2.act, (String) payload, l2.view, l2.doneTask, l2.dialog);
            return;
        }
        case 2: {
            BackgroundTask bt = (BackgroundTask) owner;
            // The folder list gets its own copy, so later changes to the payload list do not reach
            // it.
            ArrayList a = new ArrayList((ArrayList) payload);
            FolderListCommon flc = (FolderListCommon) bt.target;
            flc.folderItems = a;
            flc.itemCount = (int) index;
            // Refresh happens only once an adapter exists. Without one, the new items are simply
            // stored.
            if (flc.adapter != null) flc.refresh();
            return;
        }
        case 3: {
            Button b = (Button) payload;
            MainAct c = (MainAct) owner;
            MainAct.startRepeatAction((int) index, b, c);
            return;
        }
        // The default branch handles every kind outside 0 to 3.
        default: {
            ChizTask a = (ChizTask) owner;
            Activity act = (Activity) a.first;
            Plan p = (Plan) a.third;
            TorvetroListAct.exportGpx(act, p.place, p.pageUrl, (int) index, (File) payload);
            return;
        }
        }
    }

    /**
     * This constructor differs from the first only in argument order, and it takes a Serializable
     * payload.
     */
    public DeferredAction(Object owner, Serializable payload, int index, int kind) {
        this.kind = kind; this.owner = owner; this.payload = payload; this.index = index;
    }
}
