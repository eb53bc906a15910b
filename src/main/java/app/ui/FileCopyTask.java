/*
 * Copies a directory tree to a target, or deletes it, on a background thread while a progress
 * dialog is shown. onPreExecute opens the dialog. doInBackground counts the files and walks the
 * tree through copyOrDeleteDir. onPostExecute closes the dialog and reports either success or the
 * last file reached. The walk checks the dialog on entering each directory, so closing the dialog
 * stops the work.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;
import com.selrovio.chizroid.SdCopyKitkatAct;

import java.io.File;

import app.ui.StringUtil;

public final class FileCopyTask extends AsyncTask<Void, Void, Void> {
    public final Activity activity;
    public final File source;
    public final File target;
    public final boolean delete;
    public DetachSafeProgressDialog progressDialog;
    public int totalCount;
    public File lastFile;
    public boolean finished;
    public long lastUpdateTime;
    public int doneCount;

    public FileCopyTask(Activity activity, File source, File target, boolean delete) {
        this.activity = activity;
        this.source = source;
        this.target = target;
        this.delete = delete;

        // Delete mode requires a null target; otherwise the constructor throws.
        if (delete && target != null) throw new IllegalArgumentException();
    }

    public final void copyOrDeleteDir(File src, File target) throws java.io.IOException {
        // A missing or no-longer-showing dialog throws IllegalStateException, which doInBackground
        // catches like any other failure, so the job ends with finished left false.
        if (progressDialog == null || !progressDialog.isShowing()) throw new IllegalStateException("BREAK");

        if (src.exists() && src.isDirectory()) {
            File[] all = BookmarkStorage.listFilesSafe(src, null);

            // In delete mode target equals src, so no folder is created and the walk only removes
            // files.
            if (!delete) target.mkdirs();
            for (int k = 0; k < all.length; k++) {
                if (all[k].isDirectory()) {
                    File newdir1 = new File(src.toString(), all[k].getName());
                    File target2 = new File(target.toString(), all[k].getName());
                    // recursive call
                    copyOrDeleteDir(newdir1, target2);
                } else {
                    if (delete) {
                        File ofile = new File(src.toString(), all[k].getName());
                        boolean ret = ofile.delete();
                        if (MainAct.debugMode || SdCopyKitkatAct.sdCopyNeeded) {
                            BookmarkStorage.logFileDebug("delFile:" + ofile.getAbsolutePath() + ":" + ret);
                        }
                        lastFile = ofile;

                    } else {
                        File ifile = new File(src.toString(), all[k].getName());
                        File ofile = new File(target.toString(), all[k].getName());
                        if (MainAct.debugMode || SdCopyKitkatAct.sdCopyNeeded) {
                            BookmarkStorage.logFileDebug("copyFile:" + ifile.getAbsolutePath() + " -> " + ofile.getAbsolutePath());
                        }
                        lastFile = ifile;

                        BookmarkStorage.copyFile(ifile, ofile);
                        // The copy keeps the source file's modification time.
                        ofile.setLastModified(ifile.lastModified());
                    }

                    doneCount++;

                    long curtime = System.currentTimeMillis();
                    // lastUpdateTime starts at 0, so the first file posts progress at once; after
                    // that it holds now + 500 ms, which limits progress posts to about one every
                    // 500 ms.
                    if (curtime > lastUpdateTime) {
                        int a = doneCount;
                        ((Activity) activity).runOnUiThread(new androidx.emoji2.text.JobUiRunnable(a, 6, this));
                        lastUpdateTime = curtime + 500L;
                    }
                }
            }
        }
    }



    @Override
    public final Void doInBackground(Void... params) {
        File ifile = this.source;
        // totalCount is computed before any work starts; the walk then counts doneCount up toward
        // it.
        totalCount = BookmarkStorage.countFilesRecursive(0, ifile);
        doneCount = 0;
        BookmarkStorage.logFileDebug((delete ? "Del" : "Copy") + " start allCnt=" + totalCount);

        try {
            if (delete) {
                // copyOrDeleteDir removes files one at a time, counting each, and
                // deleteRecursively then clears whatever remains, such as the emptied folders.
                copyOrDeleteDir(ifile,  ifile);
                BookmarkStorage.deleteRecursively(ifile);
            } else {
                copyOrDeleteDir(ifile, this.target);
            }
            BookmarkStorage.logFileDebug("->finished.");
            finished = true;
        } catch (Exception e) {
            BookmarkStorage.logFileDebug(" failed: " + (lastFile != null ? lastFile.getAbsolutePath() : null));
            BookmarkStorage.logFileDebug(e.toString());
        }
        return null;
    }

    @Override
    public final void onPostExecute(Void result) {
        BookmarkStorage.dismissSafely(progressDialog);

        if (finished) {
            new AlertDialog.Builder(activity)
                .setMessage(activity.getString(delete ? R.string.gma_t_deleted : R.string.fu_copyfinish))
                .setPositiveButton(
                        R.string.dialog_ok,
                        new DialogClickListener9(16)
                )
                .show();
        } else {
            String msg = activity.getString(delete ? R.string.fu_deleteerror : R.string.fu_copyerror);
            // On failure the toast adds the path of the last file reached, if there is one.
            if (this.lastFile != null) msg = StringUtil.beginBuilder(msg, "\n").append(lastFile.getAbsolutePath()).toString();
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final void onPreExecute() {
        super.onPreExecute();
        progressDialog = BookmarkStorage.createProgressDialog(
                activity, activity.getString(delete ? R.string.fu_deletestart : R.string.fu_copystart)
        );
        progressDialog.show();
    }
}
