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
                    // The merged record starts as a copy of the first track. The points of each
                    // later track are appended in list order.
                    merged = new InfoRecord((InfoRecord) traces.get(0));

                    merged.points = ((InfoRecord) traces.get(0)).points;

                    int idx = 1;
                    while (idx < traces.size()) {
                        InfoRecord prev = merged;
                        InfoRecord next = (InfoRecord) traces.get(idx);

                        // For example, 3 points plus 5 points give an 8-entry array, with the
                        // earlier points first.
                        int newSize = prev.points.length + next.points.length;
                        DateTime[] joined = new DateTime[newSize];
                        System.arraycopy(prev.points, 0, joined, 0, prev.points.length);
                        System.arraycopy(next.points, 0, joined, prev.points.length, next.points.length);
                        merged.points = joined;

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
