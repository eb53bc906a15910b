/*
 * Opens the system document picker for one of two kinds of pick, chosen by which constructor built
 * the listener. Both paths first clear the "TMUIMP" preference, then delete and recreate the
 * "SafV19ChoiceFile" folder in the cache, and then start OPEN_DOCUMENT for a result. Mode 0 closes
 * the dialog first, shows a toast, and asks for several octet-stream files under request code 28.
 * Mode 1 asks for a single text document under request code 17 and closes the dialog only after
 * launching.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.selrovio.chizroid.R;

import java.io.File;

public final class FileChoiceClickListener implements View.OnClickListener {
    /**
     * The activity-first argument order sets mode 1, the single text-document pick.
     */
    public FileChoiceClickListener(Activity act, AlertDialog ad) {
        mode = 1;
        activity = act;
        dialog = ad;
    }

    /**
     * The dialog-first argument order sets mode 0, the multiple-file pick.
     */
    public FileChoiceClickListener(AlertDialog alertdialog, Activity activity1) {
        mode = 0;
        dialog = alertdialog;
        activity = activity1;
    }

    public final AlertDialog dialog;
    public final Activity activity;
    public final int mode;

    @Override
    public void onClick(View view) {
        switch (mode) {
            case 0:
                dialog.dismiss();
                SettingsStore.putPrefString(activity, "TMUIMP", "");
                Toast.makeText(activity, R.string.mbtu_t_multiple_choice, Toast.LENGTH_LONG).show();

                String[] supportedTypes = new String[]{"application/octet-stream"};
                File file = new File(activity.getCacheDir(), "SafV19ChoiceFile");
                // Deleting and then recreating the folder means each pick starts with an empty
                // cache directory.
                BookmarkStorage.deleteRecursively(file);
                file.mkdirs();
                Intent i = new Intent("android.intent.action.OPEN_DOCUMENT");
                // The intent type is a wildcard, so the actual filter comes from the MIME_TYPES
                // extra.
                i.setType("*/*");
                i.putExtra("android.intent.extra.MIME_TYPES", supportedTypes);
                i.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
                activity.startActivityForResult(i, 28);
                break;

            default:
                SettingsStore.putPrefString(activity, "TMUIMP", "");
                String[] supportedTypes1 = new String[]{"text/*"};
                File file1 = new File(activity.getCacheDir(), "SafV19ChoiceFile");
                BookmarkStorage.deleteRecursively(file1);
                file1.mkdirs();
                Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
                intent.setType("*/*");
                intent.putExtra("android.intent.extra.MIME_TYPES", supportedTypes1);
                intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", false);
                activity.startActivityForResult(intent, 17);
                dialog.dismiss();
                break;
        }
    }
}
