/*
 * Runs one of two UI steps for a background worker whose payload holds an activity and a progress
 * dialog: kind 0 shows a long toast, any other kind closes the progress dialog.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Toast;

import androidx.appcompat.widget.CommentLoadOrTrackSave;

import com.selrovio.chizroid.R;

public final class DialogDismissTask implements Runnable {
   public final int kind;

   public final BackgroundWorker owner;

   public DialogDismissTask(BackgroundWorker w, int i5) {
      this.kind = i5;
      this.owner = w;
   }

   @Override
   public final void run() {
      switch(this.kind) {
      case 0:
         Activity activity = (Activity)((CommentLoadOrTrackSave)this.owner.payload).activity;
         Toast.makeText(activity, R.string.ma_t_yrec_nodata, Toast.LENGTH_LONG).show();
         break;
      default:
         CommentLoadOrTrackSave holder = (CommentLoadOrTrackSave)this.owner.payload;
         Dialog dlg = (DetachSafeProgressDialog)holder.progressDialog;
         // The reference is cleared only after a showing dialog is dismissed, so a dialog that is
         // not showing stays referenced.
         if (dlg != null && dlg.isShowing()) {
            ((DetachSafeProgressDialog)holder.progressDialog).dismiss();
            holder.progressDialog = null;
         }
      }
   }
}
