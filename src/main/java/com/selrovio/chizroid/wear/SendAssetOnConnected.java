/*
 * Connection callback that WearSender.sendMapTile registers on a new client. When the client
 * connects, it sends the stored path, text and image bytes as a data item with an asset, and then
 * AssetDoneDisconnectRunnable may disconnect the sender. A suspension is ignored.
 */
package com.selrovio.chizroid.wear;

import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;

final class SendAssetOnConnected implements GoogleApiClient.ConnectionCallbacks {

  final WearSender owner;
  final String path;
  final String payload;
  final byte[] assetBytes;

  SendAssetOnConnected(WearSender owner, String path, String payload, byte[] assetBytes) {
    this.owner = owner;
    this.path = path;
    this.payload = payload;
    this.assetBytes = assetBytes;
  }

  @Override
  public void onConnectionSuspended(int i) {
  }

  @Override
  public void onConnected(Bundle bundle) {
    WearSender.sendDataWithAsset(owner.apiClient, path, payload, assetBytes,
        new AssetDoneDisconnectRunnable(this));
  }
}
