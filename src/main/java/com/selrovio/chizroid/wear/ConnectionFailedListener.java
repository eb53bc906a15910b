/*
 * Handles a failed connection of FusedGpsControler's client by setting the shared gmsUnavailable
 * flag. It then runs the failure callback that startUpdates stored, skipping it while that
 * callback is still null.
 */
package com.selrovio.chizroid.wear;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

final class ConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener {
  final FusedGpsControler owner;

  ConnectionFailedListener(FusedGpsControler owner) {
    this.owner = owner;
  }

  @Override
  public final void onConnectionFailed(ConnectionResult connectionResult) {
    FusedGpsControler.gmsUnavailable = true;
    FusedGpsControler.log("connectionFailed");

    if (owner.failureCallback != null) {
      owner.failureCallback.run();
    }
  }
}
