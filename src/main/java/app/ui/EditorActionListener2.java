/*
 * Runs a stored task when the keyboard's search action is chosen, casting the task to the type
 * that kind selects.
 */
package app.ui;

import android.view.KeyEvent;
import android.widget.TextView;

public final class EditorActionListener2 implements TextView.OnEditorActionListener {
    public final Runnable action;
    public final int kind;

    public EditorActionListener2(Runnable action, int kind) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // Action id 3 is the search action, and other actions do nothing; true is still returned
        // for every action, so each one counts as handled.
        switch (this.kind) {
            case 0:
                if (actionId == 3) ((BookmarkTask2) this.action).run();
                break;
            case 1:
                if (actionId == 3) ((GpxManageTask)this.action).run();
                break;
            default:
                if (actionId == 3) ((DispatchTask)this.action).run();
        }
        return true;
    }
}
