/*
 * Dialog button listener for a text input. Mode 0 treats the text as a GPX title, shows a progress
 * dialog and hands the title and dialog to BackgroundTask2. Any other mode stores the text in the
 * static GeoMeasure.name and launches the platform speech recognizer with the free-form model, so
 * the spoken result comes back to the activity under request code 9.
 */
package app.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class SaveGpxDialogListener implements DialogInterface.OnClickListener {
    public final EditText input;
    public final int mode;
    public final MainAct activity;

    public SaveGpxDialogListener(
            EditText input, MainAct activity, int mode) {
        this.mode = mode;
        this.input = input;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.mode) {
            case 0:
                String title = ((EditText) this.input).getText().toString();

                // An empty title is replaced by the current time, formatted as year-month-day
                // hours:minutes:seconds in the default locale.
                if ((title.equals(""))) {
                    title = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                }
                // Newlines are stripped after the empty check, so input consisting only of "\n"
                // becomes an empty title rather than a timestamp.
                title = title.replace("\n", "");

                Dialog progressDlg = BookmarkStorage.createProgressDialog(this.activity,
                        this.activity.
                                getString(
                                        R.string.yrrx_savegpx1));
                progressDlg.show();
                new BackgroundTask2(this, title, progressDlg, 2).start();
                break;
            default:
                GeoMeasure.name = this.input.getText().toString();
                Intent svi = new Intent("android.speech.action.RECOGNIZE_SPEECH");
                svi.putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form");
                svi.putExtra("android.speech.extra.PROMPT",
                        this.activity.getString(R.string.ba_prompt_speaksave));
                this.activity.startActivityForResult(svi, 9);
                break;
        }
    }
}
