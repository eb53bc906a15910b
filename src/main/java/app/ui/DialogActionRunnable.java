/*
 * Runs one of five dialog follow-up actions on MainAct, chosen by mode; the two-argument
 * constructor fixes mode 0. Modes 0, 1 and 3 dismiss the dialog and pass a command number to
 * handleMenuCommand. Mode 2 instead prepares a file and requests permissions for a
 * TrackTaskRunnable, and mode 4 opens the tile map list. Any mode above 4 acts only when mapType
 * is 9.
 */
package app.ui;

import android.app.AlertDialog;

import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.SdCardManageAct;

import java.io.File;

public final class DialogActionRunnable implements Runnable {
   public final int mode;
   public final AlertDialog dialog;
   public final MainAct main;

   public DialogActionRunnable(AlertDialog dialog, MainAct main) {
      super();
      this.mode = 0;
      this.dialog = dialog;
      this.main = main;
   }

   public DialogActionRunnable(MainAct main, AlertDialog dialog, int mode) {
      super();
      this.mode = mode;
      this.main = main;
      this.dialog = dialog;
   }

   @Override
   public final void run() {
      MainAct main;
      AlertDialog dialog;
      switch(this.mode) {
      default:
         main = this.main;
         // For any other map type, the dialog stays open and nothing happens.
         if(main.mapType == 9) {
            this.dialog.dismiss();
            main.setMessageAndRefresh("R", 51);
         }
         break;
      case 0:
         this.dialog.dismiss();
         this.main.handleMenuCommand(38);
         break;
      case 1:
         main = this.main;
         // The color cache is reloaded after the preferences are cleared, so it reads the emptied
         // store before the overlay redraws.
         main.getSharedPreferences("DTDUDO", 0).edit().clear().apply();
         TrackStore.loadColorCache(main);
         main.refreshOverlay();
         this.dialog.dismiss();
         main.handleMenuCommand(28);
         break;
      case 2:
         main = this.main;
         String sdPath = SdCardManageAct.getChizroidSdPath(main);
         File zipFile = new File(sdPath, "gj.zip");
         // An existing gj.zip is deleted first. The task receives this File, and the task is both
         // stored as pendingTask and passed with request code 106.
         zipFile.delete();
         dialog = this.dialog;
         dialog.dismiss();
         String[] permissions = RuntimePermissions.nearbyPermissions;
         TrackTaskRunnable task = new TrackTaskRunnable(this, 16, zipFile);
         main.pendingTask = task;
         RuntimePermissions.requestIfNeeded(main, permissions, 106, task);
         break;
      case 3:
         this.main.handleMenuCommand(22);
         this.dialog.dismiss();
         break;
      case 4:
         dialog = this.dialog;
         dialog.dismiss();
         MainAct owner = this.main;
         DispatchRunnable2 callback = new DispatchRunnable2(8, this);
         TileMapUtil.showTileMapListDialog(owner, false, callback);
      }

   }
}
