/*
 * Callback of the file picker in the bookmark import flow. It takes the activity, the dialog and
 * the per-file checkbox from the OptionClickListener that created it, closes the import dialog and
 * passes the files, format and target group to BookmarkImporter. onFinished does nothing.
 */
package callbacks;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import app.ui.BookmarkImporter;
import app.ui.OptionClickListener;
import app.ui.ResultCallback3;

import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.R;

import java.util.ArrayList;

/**
 * Receives the files ticked in the import file list of the bookmark import dialog and starts the
 * import of that format into the chosen group (100000 = a new group named after each file).
 */
public final class ImportStarter implements ResultCallback3 {
    public final OptionClickListener owner;
    public final int format;
    public final int groupId;
    public final String groupName;

    public ImportStarter(OptionClickListener owner, int format, int groupId, String groupName) {
        this.owner = owner;
        this.format = format;
        this.groupId = groupId;
        this.groupName = groupName;
    }

    @Override
    public void onResult(int index, String name, ArrayList files) {
        BookmarkAct act = (BookmarkAct) owner.fourth;
        if (files.isEmpty()) {
            // An empty selection shows an error toast and leaves the import dialog open, so the
            // user can pick files again.
            Toast.makeText(act, R.string.exmu_err1, Toast.LENGTH_SHORT).show();
            return;
        }
        ((AlertDialog) owner.dialog).dismiss();
        // One group per file only applies when the box is offered, that is for a new group.
        CheckBox byFile = (CheckBox) owner.act;
        // A hidden box counts as unticked, whatever its checked state.
        boolean combine = byFile.getVisibility() == View.VISIBLE && byFile.isChecked();
        BookmarkImporter.importFiles(act, format, files, groupId, combine);
    }

    @Override
    public void onFinished() {
    }
}
