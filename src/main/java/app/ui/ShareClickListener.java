/*
 * Click handler for a folder chooser's buttons. Mode 0 sets the shared pendingLaunch flag, then
 * either passes null to the input in dialog mode or finishes the activity. Any other mode uses the
 * current basePath: in dialog mode its absolute path goes to the input. Otherwise the path is
 * saved as a preference under extraHint, and then the same steps as mode 0 run.
 */
package app.ui;

import android.view.View;

public final class ShareClickListener implements View.OnClickListener {
    public final int mode;
    public final FolderListCommon folder;

    public ShareClickListener(FolderListCommon f, int mode) {
        this.mode = mode;
        this.folder = f;
    }

    @Override
    public final void onClick(View v) {
        switch(this.mode) {
            case 0:
                FolderListCommon.pendingLaunch = true;
                if (this.folder.dialogMode) {
                    this.folder.appendPathToInput((String)null);
                } else {
                    this.folder.activity.finish();
                }

                return;
            default:
                // Outside dialog mode the preference is written before the activity finishes, so
                // the saved path is already stored when it closes.
                FolderListCommon.log("FIX:" + this.folder.basePath.getAbsolutePath());
                if (this.folder.dialogMode) {
                    this.folder.appendPathToInput(this.folder.basePath.getAbsolutePath());
                } else {
                    SettingsStore.putPrefString(this.folder.activity, this.folder.extraHint, this.folder.basePath.getAbsolutePath());
                    FolderListCommon.pendingLaunch = true;
                    if (this.folder.dialogMode) {
                        this.folder.appendPathToInput((String)null);
                    } else {
                        this.folder.activity.finish();
                    }
                }
                return;
        }
    }
}
