package app.ui;

import android.content.DialogInterface;

import java.util.Collections;
import java.util.List;

/**
 * Kind 0 opens the tracks unchanged. Any other kind first merges all tracks into one and then
 * opens the result.
 */
public final class TrackMergeClickListener implements DialogInterface.OnClickListener {
    public final GpxSaveTask owner;
    public final int kind;

    public TrackMergeClickListener(GpxSaveTask owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        GpxSaveTask task = this.owner;

        switch (this.kind) {
            case 0:
                new Thread(task.openRunner).start();
                return;
            default:
                List traces = task.tracks;
                // static read of GpxUtil, the value itself is not used
                byte[] bytes = GpxUtil.creatorPrefix;

                InfoRecord merged;
                // A single track is used as it is, not copied, and its name is not trimmed. An
                // empty list fails on get(0).
                if (traces.size() == 1) {
                    merged = (InfoRecord) traces.get(0);
                } else {
                    // The merged record starts as a copy of the first track. The tiles of each
                    // later track are appended in list order.
                    merged = new InfoRecord((InfoRecord) traces.get(0));

                    merged.tiles = ((InfoRecord) traces.get(0)).tiles;

                    int idx = 1;
                    while (idx < traces.size()) {
                        InfoRecord prev = merged;
                        InfoRecord next = (InfoRecord) traces.get(idx);

                        // For example, 3 tiles plus 5 tiles give an 8-entry array, with the
                        // earlier tiles first.
                        int newSize = prev.tiles.length + next.tiles.length;
                        DateTime[] joined = new DateTime[newSize];
                        System.arraycopy(prev.tiles, 0, joined, 0, prev.tiles.length);
                        System.arraycopy(next.tiles, 0, joined, prev.tiles.length, next.tiles.length);
                        merged.tiles = joined;

                        idx++;
                    }

                    // Strips a trailing "(1)" from the merged name, so "walk(1)" becomes "walk".
                    if (merged.memo.endsWith("(1)")) {
                        GpxUtil.logDebug("name:" + merged.memo);
                        merged.memo = merged.memo.substring(0, merged.memo.length() - 3);
                        GpxUtil.logDebug(" ->:" + merged.memo);
                    }
                }
                // The merged record replaces the list before the runner starts, so the runner sees
                // only one track. The singleton list cannot be modified.
                task.tracks = Collections.singletonList(merged);

                new Thread(task.openRunner).start();
        }
    }
}
