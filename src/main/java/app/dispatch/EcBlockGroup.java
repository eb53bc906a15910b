/*
 * Receives the chooser's selected names and ids and builds one dialog titled with the names joined
 * by commas. How many of the existing groups were picked decides whether it offers a confirmed
 * delete or only reports an error.
 */
package app.dispatch;

import android.app.AlertDialog;
import android.text.TextUtils;

import app.ui.BookmarkDialogClick;
import app.ui.DialogClickListener3;
import app.ui.PairCallback;

import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.R;

import java.util.ArrayList;

/**
 * Group menu entry 12 of BookmarkAct: the groups chosen in the group chooser are deleted with their
 * bookmarks, after a confirmation (DialogClickListener3 kind 6 runs app.dispatch.DispatchTask 12,
 * which calls BookmarkAct.deleteGroup for each id; DispatchTask2 21 rebuilds the pages; DispatchTask2
 * imported it as tasks.FileHolder). As with menu entry 2, at least one group stays.
 */
public final class EcBlockGroup implements PairCallback {
    public final BookmarkAct activity;
    /** The group whose menu was opened; DispatchTask2 21 drops its cached page. */
    public final int index;

    public EcBlockGroup(BookmarkAct activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public void accept(ArrayList names, ArrayList groupIds) {
        // Nothing selected: no dialog at all.
        if (groupIds.isEmpty()) return;
        AlertDialog.Builder dlg = new AlertDialog.Builder(activity).setTitle(TextUtils.join(",", names));
        // Picking every group would leave none, so the count is compared with groupMap. For
        // example, with 3 groups, choosing 3 gives the error with only an OK button, while
        // choosing 2 gives the prompt with OK and Cancel.
        if (groupIds.size() >= activity.groupMap.size()) {
            dlg.setMessage(R.string.ba_group_delete_err).setPositiveButton(R.string.dialog_ok, new BookmarkDialogClick(27));
        } else {
            dlg.setMessage(R.string.ba_group_delete_prompt)
                    .setPositiveButton(R.string.dialog_ok, new DialogClickListener3(this, 6, groupIds))
                    .setNegativeButton(R.string.dialog_cancel, new BookmarkDialogClick(28));
        }
        dlg.show();
    }
}
