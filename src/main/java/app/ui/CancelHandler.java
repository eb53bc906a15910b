/*
 * Runs a cleanup when a dialog is cancelled, chosen by the mode and applied to the target given at
 * construction. The cleanup can abort a batch load, delete a file, end an import, run a follow-up
 * task, finish an activity, or abort tile settings and unregister the import receiver. Each mode
 * casts target to its own type, so a constructor call with a mismatched mode and target throws
 * ClassCastException only when the cancel happens.
 */
package app.ui;

import android.content.DialogInterface;

import app.dispatch.MultiRoleHolder;
import com.selrovio.chizroid.GpxManageAct;
import com.selrovio.chizroid.MainAct;

import java.io.File;

public final class CancelHandler implements android.content.DialogInterface.OnCancelListener {
    public CancelHandler(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    public final int mode;
    public final Object target;

    @Override
    public final void onCancel(DialogInterface dialog) {
        switch (this.mode){
            case 0:
                BatchLoader.logDebug("canceled");
                ((BatchLoader) this.target).abort();
                break;
            case 1:
                ((File)this.target).delete();
                break;
            case 2:
                // The import checkboxes are cleared on every cancel, but onFinished runs only if
                // the import was not confirmed.
                GeoJsonUtil.importCheckBoxes = null;
                if (!GeoJsonUtil.importConfirmed) {
                    ((ResultCallback3) this.target).onFinished();
                    break;
                }
                break;
            case 3:
                // The task comes from the holder's second slot; if it is null, cancel does
                // nothing.
                ClickTask task = (ClickTask)((MultiRoleHolder)this.target).second;
                if (task != null) {
                    task.run();
                    break;
                }
                break;
            case 4:
                ((ExitAfterToastRunnable) ((AlarmDialogClickListener) this.target).pattern).run();
                break;
            case 5:
                ((ExitAfterToastRunnable)this.target).run();
                break;
            case 6:
                ((MapViewTask3)this.target).run();
                break;
            case 7:
                ((GpxManageAct)this.target).finish();
                break;
            case 8:
                if (((MainAct)this.target).tileSourceSettings != null) {
                    ((MainAct) this.target).tileSourceSettings.abort();
                }
                // The field is nulled after unregistering, so a later cancel does not unregister
                // the same receiver again.
                if (((MainAct)this.target).importReceiver != null) {
                    ((MainAct) this.target).unregisterReceiver(((MainAct) this.target).importReceiver);
                    ((MainAct)this.target).importReceiver = null;
                    MainAct.logDebug("unreg:importReceiver");
                    break;
                }
                break;
            // Any other mode treats target as a DispatchTask and runs it.
            default:
                ((DispatchTask)this.target).run();
                break;
        }
    }
}
