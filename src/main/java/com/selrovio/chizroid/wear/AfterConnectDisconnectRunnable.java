/*
 * Passed by SendOnConnected to WearSender.sendData as its completion runnable; when run, it
 * disconnects the owning sender's client if that sender's autoDisconnect flag is set.
 */
package com.selrovio.chizroid.wear;

final class AfterConnectDisconnectRunnable implements Runnable {

  final SendOnConnected owner;

  AfterConnectDisconnectRunnable(SendOnConnected owner) {
    this.owner = owner;
  }

  public void run() {
    if (owner.owner.autoDisconnect) {
      owner.owner.disconnect();
    }
  }
}
