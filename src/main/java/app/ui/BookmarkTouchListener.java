package app.ui;

import android.view.MotionEvent;
import android.view.View;

import com.selrovio.chizroid.BookmarkAct;

/**
 * One listener serving two touch behaviours, chosen by kind. Kind 0 blocks touches while the list
 * is in batch mode. Other kinds only record where a press began.
 */
public final class BookmarkTouchListener implements View.OnTouchListener {
    public final int kind;
    public final BookmarkAct bookmarkAct;

    public BookmarkTouchListener(BookmarkAct bookmarkAct, int fieldCount) {
        this.kind = fieldCount;
        this.bookmarkAct = bookmarkAct;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        switch (this.kind) {
            case 0:
                // Returning true consumes the event, so the view gets no touch input while
                // batchMode is set.
                return this.bookmarkAct.batchMode;
            default:
                // Remember whether the press started right of the handle area
                int action = motionEvent.getAction();
                int x = (int) motionEvent.getX();
                // Action 0 is ACTION_DOWN. Only the initial press sets the flag, and later moves
                // never change it.
                if (action == 0) {
                    int i = x;
                    BookmarkAct bookmarkAct = this.bookmarkAct;
                    if (i > bookmarkAct.listWidth) {
                        bookmarkAct.longClickEnabled = true;
                    } else {
                        bookmarkAct.longClickEnabled = false;
                    }
                }
                // Returning false lets the view still handle the press itself.
                return false;
        }
    }
}
