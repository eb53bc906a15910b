/*
 * UI-thread step for a BackgroundTask3 whose owner is a TorvetroListAct: kind 0 shows a long
 * no-data toast, and any other kind closes the progress dialog.
 */
package app.ui;

import android.widget.Toast;

import com.selrovio.chizroid.R;
import com.selrovio.chizroid.TorvetroListAct;

public final class TorvetroDismissRunnable implements Runnable {
    public final BackgroundTask3 owner;
    public final int kind;

    public TorvetroDismissRunnable(BackgroundTask3 task, int kind) {
        this.kind = kind;
        this.owner = task;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                Toast.makeText((TorvetroListAct) this.owner.owner, R.string.ma_t_yrec_nodata, 1).show();
                return;
            default:
                TorvetroListAct act = (TorvetroListAct) this.owner.owner;
                // The field is cleared only when the dialog was showing; after that, a later call
                // finds null and does nothing.
                if (act.progressDialog != null && act.progressDialog.isShowing()) {
                    act.progressDialog.dismiss();
                    act.progressDialog = null;
                }
        }
    }
}
