/*
 * Runs the last steps of a Drive backup import off the UI thread. Mode 0 only removes the owner's
 * work directory. Any other mode first runs the import and records success in checkPassed. It then
 * posts a success or failure text to the UI thread, removes the work directory and posts a closing
 * runnable.
 */
package app.ui;

import com.selrovio.chizroid.GDriveImporter;
import com.selrovio.chizroid.R;

import java.io.File;
import java.io.IOException;

/**
 * Googleドライブからのインポートの後処理（作業ディレクトリの削除）を、バックグラウンドで行う。
 */
public final class DriveImportCleanupThread extends Thread {

    public final int mode;
    public final GDriveImportClickListener task;

    public DriveImportCleanupThread(GDriveImportClickListener task, int mode) {
        this.mode = mode;
        this.task = task;
    }

    @Override
    public void run() {
        AlarmDialogClickListener in = task.state;
        switch (mode) {
            case 0:
                BookmarkStorage.deleteRecursively(new File(((BackupImportTask)in.owner).workDir));
                GDriveImporter.logDebug("delR:" + ((BackupImportTask)in.owner).workDir);
                break;
            default:
                try {
                    BackupImportTask owner = (BackupImportTask)in.owner;
                    int state = BackupImportTask.STATE_IDLE;
                    // Only a true result sets checkPassed; a false result or an IOException leaves
                    // it unchanged.
                    if(owner.importBackup()) {
                        ((BackupImportTask)in.owner).checkPassed = true;
                    }
                } catch (IOException e) {
                    // a failed import leaves checkPassed unset
                }

                BackupImportTask owner = (BackupImportTask)in.owner;
                String resultStatus = owner.checkPassed ? owner.context.getString(R.string.gdi_t_success) : owner.context.getString(R.string.gdi_t_failed);
                ((BackupImportTask)in.owner).context.runOnUiThread(new TrackTaskRunnable(this, 11, resultStatus));
                // The work directory is removed after the status is posted and before the closing
                // runnable, on success and on failure alike.
                BookmarkStorage.deleteRecursively(new File(((BackupImportTask)in.owner).workDir));
                GDriveImporter.logDebug("delR:" + ((BackupImportTask)in.owner).workDir);
                ((BackupImportTask)in.owner).context.runOnUiThread(new ActionRunnable2(0, this));
                break;
        }
    }

}
