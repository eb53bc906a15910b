/*
 * Connection callback that WearSender.connectAndSend registers on a new client. Once the client
 * connects, it sends the stored path and text through sendData, and AfterConnectDisconnectRunnable
 * may then disconnect. A suspension is ignored.
 */
package com.selrovio.chizroid.wear;

import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;

final class SendOnConnected implements GoogleApiClient.ConnectionCallbacks {

  final WearSender owner;
  final String path;
  final String payload;

  SendOnConnected(WearSender owner, String path, String payload) {
    this.owner = owner;
    this.path = path;
    this.payload = payload;
  }

  @Override
  public void onConnectionSuspended(int i) {
  }

  @Override
  public void onConnected(Bundle bundle) {
    WearSender.sendData(owner.apiClient, path, payload, new AfterConnectDisconnectRunnable(this));
  }
}
