package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Toast;

import androidx.appcompat.widget.x_2;

import com.selrovio.chizroid.R;

/**
 * kind 0 shows a long toast on the holder's activity. Any other value dismisses the holder's
 * progress dialog if it is showing, then clears the reference.
 */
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
         Activity activity = (Activity)((x_2)this.owner.payload).c;
         Toast.makeText(activity, R.string.ma_t_yrec_nodata, Toast.LENGTH_LONG).show();
         break;
      default:
         x_2 holder = (x_2)this.owner.payload;
         Dialog dlg = (DetachSafeProgressDialog)holder.e_3;
         if (dlg != null && dlg.isShowing()) {
            ((DetachSafeProgressDialog)holder.e_3).dismiss();
            holder.e_3 = null;
         }
      }
   }
}
