/*
 * Writes a progress percentage into a backup task's progress dialog. Kind 0 expects a
 * BackupExportTask and prefixes a string resource; any other kind expects a BackupImportTask and
 * prefixes its progressMessage. A task of the wrong type fails with ClassCastException.
 */
package app.ui;

import android.os.AsyncTask;

import com.selrovio.chizroid.R;

public final class ProgressMessageTask implements Runnable {
    public final int kind;
    public final AsyncTask task;
    public final float progress;

    public ProgressMessageTask(AsyncTask task, float progress, int kind) {
        this.kind = kind;
        this.task = task;
        this.progress = progress;
    }

    @Override
    public final void run() {
        StringBuilder sb;
        switch (kind) {
            case 0: {
                BackupExportTask bet = (BackupExportTask) task;

                sb = new StringBuilder();
                sb.append(bet.activity.getString(R.string.fu_prog_2));
                // progress is a fraction and the cast truncates, so 0.457 becomes 45 and the
                // message ends in "45%".
                sb.append((int) (progress * 100f));
                sb.append("%");
                bet.progressDialog.setMessage(sb.toString());
                break;
            }
            default: {
                BackupImportTask bit = (BackupImportTask) task;

                sb = new StringBuilder();
                sb.append(bit.progressMessage);
                sb.append((int) (progress * 100f));
                sb.append("%");
                bit.progressDialog.setMessage(sb.toString());
                break;
            }
        }
    }
}
