/*
 * Runs one of two UI reactions for a BackgroundTask2 owner: kind 0 shows the exmu_err6 toast and
 * finishes the GpxManageAct held in owner.extra, and any other kind dismisses the progress dialog
 * held in owner.payload. Each cast requires that field to hold that type.
 */
package app.ui;

import android.widget.Toast;

import com.selrovio.chizroid.GpxManageAct;
import com.selrovio.chizroid.R;

public final class GpxManageFailRunnable implements Runnable
{
    public final int kind;
    public final BackgroundTask2 owner;

    public GpxManageFailRunnable(BackgroundTask2 owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                Toast.makeText(((GpxManageAct) owner.extra), R.string.exmu_err6, Toast.LENGTH_SHORT).show();
                ((GpxManageAct) owner.extra).finish();
                break;
            }
            default: {
                BookmarkStorage.dismissSafely((DetachSafeProgressDialog) owner.payload);
                break;
            }
        }
    }
}
