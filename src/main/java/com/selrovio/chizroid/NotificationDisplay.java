/*
 * Screen opened from a notification, showing a progress dialog with stop and close buttons for a
 * running batch download (id 101) or external import (id 102).
 */
package com.selrovio.chizroid;

import app.ui.DismissHandler3;
import app.ui.BookmarkStorage;
import app.ui.ChoiceClickListener;
import app.ui.DispatchRunnable2;
import app.ui.MultiActionClickListener;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;

//{JP}
//ノーティフィケーションを選択した時に表示されるActivity。
//{EN}
//Activity shown when the notification is selected.
public class NotificationDisplay extends Activity {

    public int notificationId;

    @Override
    protected void onCreate(Bundle savedInst) {

        super.onCreate(savedInst);
        // A missing id reads as 0; that matches neither service check, so it always gets a dialog
        // titled as the import.
        notificationId = getIntent().getIntExtra("id", 0);
    }

    //{JP}
    //対応するサービスが動いていない時は、ダイアログを出さずに1秒後に終了する
    //{EN}
    //When the related service is not running, finishes after 1 second without showing the dialog.
    @Override
    protected void onResume() {

        super.onResume();

        boolean doFinish = false;
        // The running check happens on every resume, so coming back after the service has stopped
        // schedules the delayed runnable instead of a dialog.
        if (notificationId == 101) {
            if (!BatchDownloaderService.isRunning(this) ) {
                new Handler().postDelayed(new DispatchRunnable2(12, this), 1000);
                doFinish = true;
            }
        }
        else if (notificationId == 102) {
            if (!ExternalImportService.isServiceRunning(this) ) {
                new Handler().postDelayed(new DispatchRunnable2(12, this), 1000);
                doFinish = true;
            }
        }
        if (!doFinish) {

            // A new dialog is built on each resume without a running service; the title is the
            // download one only for id 101.
            ProgressDialog dialog = BookmarkStorage.createProgressDialog(this, getString(
                    (notificationId == 101) ? R.string.bl_prog_dm : R.string.eia_title )
            );

            dialog.setButton(getString(R.string.dialog_stop), new MultiActionClickListener(9, this));
            dialog.setButton2(getString(R.string.dialog_close), new ChoiceClickListener(16));

            dialog.setOnDismissListener(new DismissHandler3(15, this));

            dialog.show();
        }
    }
}
