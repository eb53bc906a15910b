/*
 * Asks before a cloud GeoJSON layer is deleted. The dialog's OK passes this listener and the
 * tapped row to the dispatcher, which reaches the task, layer and table through it.
 */
package androidx.appcompat.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import app.ui.ChizTask;
import app.ui.DialogClickDispatcher;

import com.selrovio.chizroid.R;

/**
 * The erase button of a GeoJSON layer in the cloud list (ChizTask job 4): after a confirmation,
 * DialogClickDispatcher 9 deletes the layer from the cloud (BackgroundTask, "cjdelete") and
 * app.bookmark.sync.DeferredAction 1 drops its row (the button's tag) from the table.
 */
public final class CloudLayerEraseListener implements View.OnClickListener {
    /** The ChizTask that built the list. */
    public final Object task;
    public final String title;
    /** The layer's SelectionState. */
    public final Object layer;
    /** The TableLayout of the list. */
    public final Object table;

    public CloudLayerEraseListener(Object task, String title, Object layer, Object table) {
        this.task = task;
        this.title = title;
        this.layer = layer;
        this.table = table;
    }

    @Override
    public final void onClick(View v) {
        // ChizTask.first holds the activity, which both builds the dialog and formats the message
        // around the layer's title.
        Activity act = (Activity) ((ChizTask) task).first;
        // The button's tag is the row to remove. Cancel has no listener, so it only closes the
        // dialog.
        new AlertDialog.Builder(act).setIcon(R.drawable.ic_erase).setTitle(R.string.dialog_confirm)
                .setMessage(act.getString(R.string.ku_delete_dm, title))
                .setPositiveButton(R.string.dialog_ok, new DialogClickDispatcher(this, 9, v.getTag()))
                .setNegativeButton(R.string.dialog_cancel, null).show();
    }
}
