package app.ui;

import android.app.AlertDialog;
import android.view.View;

/**
 * Closes the dialog and then runs the action on every click; both modes take the same two steps in
 * the same order.
 */
public final class DismissAndRunListener implements View.OnClickListener {
   public final int mode;
   public final AlertDialog dialog;
   public final Runnable action;

   public DismissAndRunListener(AlertDialog ad, Runnable run, int i5) {
      this.mode = i5;
      this.dialog = ad;
      this.action = run;
   }

   @Override
   public final void onClick(View view) {
      switch(this.mode) {
      case 0:
         this.dialog.dismiss();
         this.action.run();
         break;
      default:
         this.dialog.dismiss();
         this.action.run();
      }
   }
}
