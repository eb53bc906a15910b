/*
 * Holds one step of a pass over a bookmark list. When run, it either asks
 * BookmarkAct.moveWithUniqueName to handle the next index or, once the list is exhausted, calls
 * BookmarkAct.applyNewNames; all other values are passed on unchanged.
 */
package app.ui;

import com.selrovio.chizroid.BookmarkAct;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class BookmarkStepRunnable implements Runnable {
    public final int index;
    public final ArrayList list;
    public final BookmarkAct activity;
    public final int sortMode;
    public final int groupMode;
    public final boolean ascending;
    public final Runnable onFinish;
    public final LinkedHashMap indexMap;

    public BookmarkStepRunnable(int index, int sortMode, int groupMode, BookmarkAct activity, Runnable onFinish, ArrayList list, LinkedHashMap indexMap, boolean ascending) {
        this.index = index;
        this.list = list;
        this.activity = activity;
        this.sortMode = sortMode;
        this.groupMode = groupMode;
        this.ascending = ascending;
        this.onFinish = onFinish;
        this.indexMap = indexMap;
    }

    @Override
    public final void run() {
        int next = this.index + 1;
        ArrayList list = this.list;
        Runnable onFinish = this.onFinish;
        // With three items, a step at index 1 moves on to index 2; a step at index 2 gives 3,
        // which is past the end, so the new names are applied.
        if (next < list.size()) {
            BookmarkAct.moveWithUniqueName(next, this.sortMode, this.groupMode, this.activity, this.onFinish, list, this.indexMap, this.ascending);
        } else {
            BookmarkAct.applyNewNames(this.activity, list, this.sortMode, this.groupMode, this.ascending, onFinish, this.indexMap);
        }
    }
}
