/*
 * Completion runnable that WearSender.connectAndSend uses when its client is already connected; it
 * disconnects if autoDisconnect is set.
 */
package com.selrovio.chizroid.wear;

final class DisconnectWhenDoneRunnable implements Runnable {

  final WearSender owner;

  DisconnectWhenDoneRunnable(WearSender owner) {
    this.owner = owner;
  }

  public void run() {
    if (owner.autoDisconnect) {
      owner.disconnect();
    }
  }
}
