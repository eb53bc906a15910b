/*
 * Reacts to a checkbox change with one of seven behaviours picked by mode: showing or hiding
 * related views, warning with a dialog, running a task, or adding and removing a name from a
 * selection set. The view and owner fields are untyped so each mode can cast them to what it
 * needs. The two constructors differ only in argument order.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.selrovio.chizroid.R;

public final class CheckVisibilityListener implements CompoundButton.OnCheckedChangeListener {
    public final int mode;
    public final Object view;
    public final Object owner;

    public CheckVisibilityListener(View view, Object object, int i) {
        this.mode = i;
        this.view = view;
        this.owner = object;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        switch (this.mode) {
            // Visibility 0 is VISIBLE and 8 is GONE: checking shows the resize title and its
            // input, and unchecking hides them.
            case 0:
                ((View) view).findViewById(R.id.bmex_resizetitle).setVisibility(z ? 0 : 8);
                ((EditText) owner).setVisibility(z ? 0 : 8);
                return;
            // This is the inverse of mode 0: checking hides both the radio group and the view.
            case 1:
                ((RadioGroup) owner).setVisibility(z ? 8 : 0);
                ((View) view).setVisibility(!z ? 0 : 8);
                return;
            case 2:
                // Only checking shows the warning dialog; unchecking does nothing.
                if (z) {
                    new AlertDialog.Builder(((BackupImportTask) owner).context).setTitle(R.string.gdi_load_dt).setMessage(R.string.gdi_ytdestalarm1).setPositiveButton(R.string.dialog_ok, new DialogClickListener(21, this)).show();
                    return;
                }
                return;
            // Checking hides the checkbox, but the task runs on every change, checked or not.
            case 3:
                ((CheckBox) view).setVisibility(z ? 8 : 0);
                ((TrackTaskRunnable) owner).run();
                return;
            case 4:
                int visibility = z ? 0 : 8;
                ((TextView) view).setVisibility(visibility);
                ((EditText) owner).setVisibility(visibility);
                return;
            case 5:
                // Here view holds a name string, which is added to or removed from the sync's
                // checkedNames as the box changes.
                ChizTask chizTask = (ChizTask) owner;
                String str = (String) view;
                app.bookmark.sync.BookmarkSync bookmarkSync = (app.bookmark.sync.BookmarkSync) chizTask.third;
                if (z) {
                    bookmarkSync.checkedNames.add(str);
                    return;
                } else {
                    bookmarkSync.checkedNames.remove(str);
                    return;
                }
            default:
                String str2 = (String) view;
                app.bookmark.sync.GroupLoadThread groupLoadThread = (app.bookmark.sync.GroupLoadThread) owner;
                if (z) {
                    groupLoadThread.loader.selectedNames.add(str2);
                    return;
                } else {
                    groupLoadThread.loader.selectedNames.remove(str2);
                    return;
                }
        }
    }

    /**
     * Takes owner before mode; view may be any object, which mode 5 and the default mode rely on
     * when they cast it to String.
     */
    public CheckVisibilityListener(Object object, int i, Object view) {
        this.mode = i;
        this.owner = object;
        this.view = view;
    }
}
