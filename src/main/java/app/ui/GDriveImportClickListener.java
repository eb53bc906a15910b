/*
 * Handles the two buttons of the import options dialog. Action 0 runs the stored exit runnable.
 * Otherwise the eight check boxes held by the AlarmDialogClickListener are copied into the
 * BackupImportTask's options, and if any of them is set, a DriveImportCleanupThread with mode 1 is
 * started.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.CheckBox;

import com.selrovio.chizroid.GDriveImporter;
import com.selrovio.chizroid.R;

public final class GDriveImportClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final AlarmDialogClickListener state;

    public GDriveImportClickListener(AlarmDialogClickListener bVar, int i) {
        this.action = i;
        this.state = bVar;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        if (this.action == 0) {
            ((ExitAfterToastRunnable) this.state.pattern).run();
            return;
        }
        AlarmDialogClickListener bVar = this.state;
        // owner must be the BackupImportTask and each slot read below must hold a CheckBox, or
        // these casts throw ClassCastException.
        final BackupImportTask gVar = (BackupImportTask) bVar.owner;
        BackupImportTask gVar2 = gVar;
        gVar2.progressMessage = gVar2.context.getString(R.string.gdi_prog_3);
        gVar.previewMode = false;
        gVar.applyBookmarks = ((CheckBox) bVar.first).isChecked();
        gVar.copyBookmarkFiles = ((CheckBox) bVar.second).isChecked();
        gVar.copyTrackFiles = ((CheckBox) bVar.third).isChecked();
        gVar.updateBaList = ((CheckBox) bVar.editA).isChecked();
        gVar.copyTmShortcuts = ((CheckBox) bVar.editB).isChecked();
        gVar.copyGjFiles = ((CheckBox) bVar.button).isChecked();
        gVar.autoRegisterAlarms = ((CheckBox) bVar.radio).isChecked();
        gVar.copyVtSet = ((CheckBox) bVar.host).isChecked();
        if (gVar.applyBookmarks || gVar.copyBookmarkFiles || gVar.copyTrackFiles || gVar.updateBaList || gVar.copyTmShortcuts || gVar.autoRegisterAlarms || gVar.copyGjFiles || gVar.copyVtSet) {
            GDriveImporter.logDebug("start load process");
            new DriveImportCleanupThread(this, 1).start();
            return;
        }
        // nothing selected: clean up and leave
        new DriveImportCleanupThread(this, 0).start();
        // The dialog is dismissed and the activity finished right after the thread starts, without
        // waiting for the thread.
        BookmarkStorage.dismissSafely(gVar.progressDialog);
        gVar.context.finish();
    }
}
