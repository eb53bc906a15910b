package app.ui;

import android.widget.Toast;

import com.selrovio.chizroid.BookmarkAct;

/**
 * Kind 0 marks the alarm groups, and any other kind shows the alarm title. Both require
 * owner.holder.owner to be a BookmarkAct.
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
                DialogClickListener3 outer = this.owner.holder;
                BookmarkAct act = (BookmarkAct) outer.owner;
                act.markGroups(BookmarkAct.alarmGroups);
                break;
            }
            default: {
                DialogClickListener3 outer = this.owner.holder;
                BookmarkAct act = (BookmarkAct) outer.owner;
                Toast.makeText(act, BookmarkAct.alarmTitle, Toast.LENGTH_LONG).show();
            }
        }
    }
}
