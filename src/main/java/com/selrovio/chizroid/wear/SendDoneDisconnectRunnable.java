/*
 * Completion runnable that sendMapTile uses on an already connected client; it disconnects if
 * autoDisconnect is set.
 */
package com.selrovio.chizroid.wear;

final class SendDoneDisconnectRunnable implements Runnable {

  final WearSender owner;

  SendDoneDisconnectRunnable(WearSender owner) {
    this.owner = owner;
  }

  public void run() {
    if (owner.autoDisconnect) {
      owner.disconnect();
    }
  }

}
