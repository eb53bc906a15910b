/*
 * Does the UI-thread follow-up of background work. One switch on kind casts target to the type
 * that kind expects and makes a single view or dialog change, so a kind paired with the wrong
 * target fails with ClassCastException.
 */
package app.dispatch;

import android.view.View;

import com.selrovio.chizroid.R;

import app.bookmark.sync.GroupLoadThread;
import app.geojson.MapExportThread;
import app.geojson.MenuActionTask;
import app.geojson.PlayButtonListener;
import app.geojson.RenderTask;
import app.ui.BookmarkStorage;

/**
 * UI-thread follow-ups of background work, picked by kind: 22 shows the 3D player's button again
 * after playback, 23 closes the 3D export's progress dialog, 24 resets the play button's icon,
 * 25 hides the 3D map's progress text once tiles are drawn, 26 and 27 repaint the 3D map after
 * GeoJSON lines (26, target RenderTask) or markers (27, target the UiTask that merged them) came
 * in, and 28 closes the group-sync progress dialog.
 */
public final class MapCallback implements Runnable {
    public final int kind;
    public final Object target;

    public MapCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 22:
                ((View) target).setVisibility(View.VISIBLE);
                break;
            case 23:
                // The progress dialog is the export thread's callback field.
                BookmarkStorage.dismissSafely(((MapExportThread) target).callback);
                break;
            case 24:
                ((PlayButtonListener) target).buttong.setBackgroundResource(R.drawable.play_start);
                break;
            case 25:
                ((MenuActionTask) target).view.setVisibility(View.GONE);
                break;
            case 26:
                ((RenderTask) target).owner.requestRepaint();
                break;
            // The UiTask's owner is the RenderTask, and that task's owner is asked to repaint.
            case 27:
                ((RenderTask) ((UiTask) target).owner).owner.requestRepaint();
                break;
            // The default covers kind 28 and any kind not listed above, and treats target as a
            // GroupLoadThread.
            default:
                BookmarkStorage.dismissSafely(((GroupLoadThread) target).settings);
                break;
        }
    }
}
