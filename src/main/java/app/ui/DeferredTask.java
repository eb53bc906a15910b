/*
 * A Runnable with two modes, chosen by which constructor is used. Mode 0 installs a
 * BookmarkRowAdapter over the given list in the shared track tab dialog, enables or disables three
 * buttons in the dialog view, and may switch the dialog to its first tab. Mode 1 starts a
 * TrackLoadTask for the given tracks. The owner and callback fields are untyped and are cast back
 * in run according to the mode.
 */
package app.ui;

import android.view.View;

import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;

import java.util.ArrayList;
import java.util.List;

public final class DeferredTask implements Runnable {

    /**
     * In mode 0 this holds the deleteItems argument; in mode 1 it holds the reloadFlag argument.
     */
    public final boolean reloadFlag;
    public final List list;
    public final Object owner;
    public final Object callback;
    public final int mode;

    public DeferredTask(TaskRunnable2 taskRunnable2, List list, boolean[] drawFooterVisible, boolean reloadFlag, boolean deleteItems) {
        this.mode = 0;
        this.owner = taskRunnable2;
        this.list = list;
        this.callback = drawFooterVisible;
        this.reloadFlag = deleteItems;
    }

    public DeferredTask(MainAct mainAct, List list, Runnable onComplete, boolean reloadFlag) {
        this.mode = 1;
        this.owner = mainAct;
        this.list = list;
        this.callback = onComplete;
        this.reloadFlag = reloadFlag;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // Nothing happens when the dialog state is gone or has no track list, so a run
                // after the dialog has closed has no effect.
                if (BookmarkEntry.dialogState != null && BookmarkEntry.dialogState.trackList != null) {
                    // A null is appended as a trailing item before the adapter is built over the
                    // list.
                    list.add(null);
                    TrackTabDialog tabState1 = BookmarkEntry.dialogState;
                    TaskRunnable2 taskRunnable2 = (TaskRunnable2) this.owner;
                    tabState1.trackAdapter = new BookmarkRowAdapter((MainAct) taskRunnable2.target, this.list, (boolean[]) this.callback);
                    TrackTabDialog tabState2 = BookmarkEntry.dialogState;
                    tabState2.trackList.setAdapter(tabState2.trackAdapter);
                    View view = (View) taskRunnable2.payload;
                    // When the flag is true, the reset, erase-all and third buttons are disabled.
                    view.findViewById(R.id.bmdispsetBtnReset).setEnabled(!this.reloadFlag);
                    view.findViewById(R.id.bmdispsetBtnEraseAll).setEnabled(!this.reloadFlag);
                    view.findViewById(R.id.bmdispsetBtn3).setEnabled(!this.reloadFlag);
                    // The dialog moves to tab 0 only when the owner task reports success.
                    if (taskRunnable2.succeeded) {
                        BookmarkEntry.dialogState.tabHost.setCurrentTab(0);
                    }
                }
                break;
            default:
                // one empty result list per requested track
                ArrayList resultLists = new ArrayList();
                for (int i = 0; i < list.size(); i++) {
                    resultLists.add(new ArrayList());
                }
                MainAct mainAct = (MainAct) owner;
                // The result list has the same length as the request list, so index i in one lines
                // up with index i in the other.
                new TrackLoadTask(mainAct, list, resultLists, (Runnable) callback, reloadFlag).execute(new Void[0]);
                break;
        }
    }
}
