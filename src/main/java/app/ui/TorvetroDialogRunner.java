/*
 * Runs one of two UI steps on the TorvetroListAct stored in the holder's extra field. Mode 0 marks
 * the request complete and shows a no-data dialog. That dialog's positive button and its dismissal
 * both route back through kind-18 handlers that hold this runner. Any other mode hides the title
 * text view.
 */
package app.ui;

import android.app.AlertDialog;
import android.widget.TextView;

import com.selrovio.chizroid.R;
import com.selrovio.chizroid.TorvetroListAct;

public final class TorvetroDialogRunner implements Runnable {
    public final int mode;
    public final BackgroundTask2 holder;

    public TorvetroDialogRunner(BackgroundTask2 holder, int mode) {
        this.mode = mode;
        this.holder = holder;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                {
                    TorvetroListAct activity = (TorvetroListAct) this.holder.extra;
                    // The flag is set before the dialog is built, so it is already true when any
                    // dialog handler runs.
                    activity.requestCompleted = true;
                    new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_info)
                            .setTitle(R.string.bsa_bookmark_sdcard_dt).setMessage(R.string.ma_t_yrec_nodata_search)
                            .setPositiveButton(R.string.dialog_logout, new MultiActionClickListener(18, this))
                            .setNegativeButton(R.string.dialog_close, new DialogChoiceListener(3)).show()
                            .setOnDismissListener(new DismissHandler3(18, this));
                    return;
                }
            // 8 is View.GONE, so the title also gives up its layout space.
            default:
                ((TextView) ((TorvetroListAct) this.holder.extra).findViewById(R.id.txtKrTitle)).setVisibility(8);
                return;
        }
    }
}
