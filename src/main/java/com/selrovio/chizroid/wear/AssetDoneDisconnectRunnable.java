/*
 * Passed by SendAssetOnConnected to WearSender.sendDataWithAsset as its completion runnable; when
 * run, it disconnects the sender's client if autoDisconnect is set.
 */
package com.selrovio.chizroid.wear;

final class AssetDoneDisconnectRunnable implements Runnable {
  final SendAssetOnConnected owner;

  AssetDoneDisconnectRunnable(SendAssetOnConnected owner) {
    this.owner = owner;
  }

  public void run() {
    if (owner.owner.autoDisconnect) {
      owner.owner.disconnect();
    }
  }
}
