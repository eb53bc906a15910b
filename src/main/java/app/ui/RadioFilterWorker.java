/*
 * Counts on its own thread, then hands the loading flag and the observers back through
 * runOnUiThread, so those change only on the UI thread. run reads only position and owner, and
 * owner must be a BookmarkGroupAdapter.
 */
package app.ui;

import android.database.DataSetObserver;

/**
 * Background worker picked by kind. Kind 1 counts the tracks of the group at position for the
 * group list (BookmarkGroupAdapter) when its cached count is unknown, stores the count, clears the
 * adapter's loading flag and redraws the list. modeListener is the CheckedModeListener whose input
 * a result is written to (DispatchTask 11).
 */
public final class RadioFilterWorker extends Thread {
    public final int position;
    public final int kind;
    public final Object owner;
    public Object modeListener;

    public RadioFilterWorker(int position, int kind, Object owner) {
        this.position = position;
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void run() {
        final BookmarkGroupAdapter adapter = (BookmarkGroupAdapter) owner;
        try {
            // The count is stored under the list position, not under the group id.
            int groupId = ((Integer) adapter.activity.positionToId.get(position)).intValue();
            adapter.countCache.put(position, TrackStore.readKukanList(adapter.context, groupId).size());
        } finally {
            // This is in finally so that the flag clears and the list redraws even when reading
            // the group throws. That exception still ends this thread.
            adapter.context.runOnUiThread(() -> {
                adapter.loading = false;
                for (Object o : adapter.observers) ((DataSetObserver) o).onChanged();
            });
        }
    }
}
