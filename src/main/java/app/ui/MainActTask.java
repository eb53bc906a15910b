/*
 * Runs deferred work on the MainAct that owns the listener: kind 0 calls updateMapMode(false), and
 * any other kind reloads bookmarkList from storage, calls refreshSafely and then
 * updateMapMode(true).
 */
package app.ui;

import com.selrovio.chizroid.MainAct;

public final class MainActTask implements Runnable {
    public final int kind;
    public final MainActClickListener listener;

    public MainActTask(MainActClickListener listener, int kind) {
        this.kind = kind;
        this.listener = listener;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                listener.owner.updateMapMode(false);
                break;
            }
            default: {
                MainAct act = listener.owner;
                // The bookmark list is replaced before refreshSafely and updateMapMode(true) run.
                act.bookmarkList = BookmarkEntry.loadRecords(act);
                act.refreshSafely();
                act.updateMapMode(true);
                break;
            }
        }
    }
}
