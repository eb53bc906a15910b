/*
 * Dialog button handler that stores a chosen name in one slot of the shared BookmarkAct.newNames
 * array and then runs the next BookmarkStepRunnable. Kind 0 only stores the name; any other kind
 * also sets BookmarkAct.silentRename.
 */
package app.ui;

import android.content.DialogInterface;

import com.selrovio.chizroid.BookmarkAct;

public final class BookmarkNameDialogListener implements DialogInterface.OnClickListener {
    public final int index;
    public final String value;
    public final BookmarkStepRunnable onDone;
    public final int kind;

    public BookmarkNameDialogListener(int index, String value, BookmarkStepRunnable onDone, int kind) {
        this.kind = kind;
        this.index = index;
        this.value = value;
        this.onDone = onDone;
    }

    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0:
                // index must lie inside newNames, or the store throws before onDone runs.
                BookmarkAct.newNames[this.index] = this.value;
                this.onDone.run();
                return;
            default:
                BookmarkAct.newNames[this.index] = this.value;
                // The flag is set before onDone.run, so the step that runs next already sees it.
                BookmarkAct.silentRename = true;
                this.onDone.run();
                return;
        }
    }
}
