/*
 * On the UI thread, kind 0 shows the receive-error toast over the owner's activity, and any other
 * kind dismisses the owner's progress dialog through BookmarkStorage.dismissSafely.
 */
package app.ui;

import android.widget.Toast;

import com.selrovio.chizroid.R;

public final class ReceiveErrorTask implements Runnable {

    public final int kind;
    public final FinishTarget owner;

    public ReceiveErrorTask(FinishTarget owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0:
                // A duration of 0 is Toast.LENGTH_SHORT.
                Toast.makeText(this.owner.activity, R.string.gma_bt_recv_err, 0).show();
                return;
            default:
                BookmarkStorage.dismissSafely(this.owner.progress);
        }
    }
}
