/*
 * Click handler for SdCopyKitkatAct: kind 0 asks the user to confirm a copy, and any other kind
 * closes the activity.
 */
package app.ui;

import android.view.View;

import com.selrovio.chizroid.R;
import com.selrovio.chizroid.SdCopyKitkatAct;

public final class SdCopyClickListener implements android.view.View.OnClickListener {
    public final int kind;
    public final SdCopyKitkatAct activity;

    public SdCopyClickListener(SdCopyKitkatAct activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        SdCopyKitkatAct activity = this.activity;
        switch (kind) {
            case 0:
                android.app.AlertDialog.Builder builder;
                (builder = new android.app.AlertDialog.Builder(activity)).setTitle(R.string.scma_copy1_dt);
                // The absolute paths of chizroidFile and dataFile fill the message's first and
                // second placeholders, in that order.
                builder.setMessage(activity.getString(R.string.scka_copy1_dm, new Object[] { activity.chizroidFile.getAbsolutePath(), activity.dataFile.getAbsolutePath()
                }));
                // Only OK continues, through MultiActionClickListener kind 11. Cancel goes to
                // SettingDialogClickListener kind 5.
                builder.setPositiveButton(R.string.dialog_ok, new MultiActionClickListener(11, activity));

                builder.setNegativeButton(R.string.dialog_cancel, new SettingDialogClickListener(5));

                builder.show();

                return;

            // Any kind other than 0 finishes the activity without a dialog.
            default:
                activity.finish();
                return;
        }
    }
}
