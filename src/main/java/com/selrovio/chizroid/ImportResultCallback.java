package com.selrovio.chizroid;

import android.content.Intent;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class ImportResultCallback implements SelectionCallback3 {

    final ExternalMapUtil owner;
    final List files;
    final Runnable callback;

    ImportResultCallback(ExternalMapUtil owner, List files, Runnable callback) {
        this.owner = owner;
        this.files = files;
        this.callback = callback;
    }

    /**
     * Maps each selected file back to its ValuePair by absolute path. The first match wins,
     * unmatched files are skipped, and a file selected twice adds its pair twice.
     */
    public final void onSelected(List selected, int index, String text) {
        List sl = new ArrayList();
        for (Iterator i = selected.iterator(); i.hasNext(); ) {
            File file = (File) i.next();
            for (Iterator j = files.iterator(); j.hasNext(); ) {
                ValuePair p = (ValuePair) j.next();
                if (((File) p.first).getAbsolutePath().equals(file.getAbsolutePath())) {
                    sl.add(p);
                    break;
                }
            }
        }

        // When nothing matched, an error toast is shown and no import service is started.
        if (sl.isEmpty()) {
            Toast.makeText(owner.activity, R.string.exmu_err1, Toast.LENGTH_SHORT).show();
        } else {
            Intent lservice = ExternalImportService.createImportIntent(owner.activity, sl);
            owner.activity.startService(lservice);
            Toast.makeText(owner.activity, R.string.exmu_started, Toast.LENGTH_LONG).show();
        }

        // The callback runs after every selection and also on close.
        callback.run();
    }

    public final void onClosed() {
        callback.run();
    }

}
