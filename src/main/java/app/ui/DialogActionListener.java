/*
 * Handles a dialog button by mode: mode 0 runs the owning BluetoothTransfer's error callback and
 * then closes its sockets, while any other mode hands a DispatchTask2 of kind 12 to
 * BookmarkStorage's background runner.
 */
package app.ui;

import android.content.DialogInterface;

public final class DialogActionListener implements DialogInterface.OnClickListener {

   public final DialogOrRouteTask host;
   public final int mode;

   public DialogActionListener(DialogOrRouteTask host, int mode) {
      this.mode = mode;
      this.host = host;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      switch(this.mode) {
         case 0:
            ((BluetoothTransfer)this.host.owner).errorCallback.run();
            ((BluetoothTransfer)this.host.owner).closeSockets();
            break;
         default:
            BookmarkStorage.runInBackground(new DispatchTask2(12, this));
      }
   }
}
