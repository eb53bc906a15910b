/*
 * Turns a multi-select result into an import request. The selected StorageFile entries are matched
 * by path against the candidate Pairs, the matches go to ExternalImportService through an intent,
 * and a toast reports either an error or the start. The supplied callback runs after either
 * outcome, and onFinished runs it as well.
 */
package com.selrovio.chizroid;

import android.content.Intent;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.ui.ExternalMapUtil;
import app.ui.ResultCallback3;
import app.ui.StorageFile;
import app.ui.Pair;

public final class ImportResultCallback implements ResultCallback3 {

    final ExternalMapUtil owner;
    final List files;
    final Runnable callback;

    public ImportResultCallback(ExternalMapUtil owner, List files, Runnable callback) {
        this.owner = owner;
        this.files = files;
        this.callback = callback;
    }

    /**
     * Maps each selected file back to its Pair by path. The first match wins,
     * unmatched files are skipped, and a file selected twice adds its pair twice.
     */
    public final void onResult(int index, String text, ArrayList selected) {
        List sl = new ArrayList();
        for (Iterator i = selected.iterator(); i.hasNext(); ) {
            StorageFile file = (StorageFile) i.next();
            for (Iterator j = files.iterator(); j.hasNext(); ) {
                Pair p = (Pair) j.next();
                // Paths are compared with equals, so two different strings naming the same file do
                // not match.
                if (((StorageFile) p.first).path.equals(file.path)) {
                    sl.add(p);
                    break;
                }
            }
        }

        // The list is empty when nothing was selected or no path matched, and then no service is
        // started.
        if (sl.isEmpty()) {
            Toast.makeText(owner.activity, R.string.exmu_err1, Toast.LENGTH_SHORT).show();
        } else {
            // The service receives the matched Pair objects, not the bare StorageFile entries from
            // the selection.
            Intent lservice = ExternalImportService.createImportIntent(owner.activity, sl);
            owner.activity.startService(lservice);
            Toast.makeText(owner.activity, R.string.exmu_started, Toast.LENGTH_LONG).show();
        }

        callback.run();
    }

    public final void onFinished() {
        callback.run();
    }

}
