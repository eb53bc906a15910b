package app.ui;

import android.widget.Toast;

import com.selrovio.chizroid.BookmarkAct;

/**
 * Kind 0 marks the alarm groups, and any other kind shows the alarm title. Both require
 * owner.task.activity to be a BookmarkAct.
 */
public final class BookmarkRunnable implements Runnable {
    public final int kind;
    public final BookmarkCallback owner;

    public BookmarkRunnable(BookmarkCallback callback, int type) {
        this.kind = type;
        this.owner = callback;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                BookmarkTaskRunnable outer = this.owner.task;
                BookmarkAct act = (BookmarkAct) outer.activity;
                act.markGroups(BookmarkAct.alarmGroups);
                break;
            }
            default: {
                BookmarkTaskRunnable outer = this.owner.task;
                BookmarkAct act = (BookmarkAct) outer.activity;
                Toast.makeText(act, BookmarkAct.alarmTitle, Toast.LENGTH_LONG).show();
            }
        }
    }
}
