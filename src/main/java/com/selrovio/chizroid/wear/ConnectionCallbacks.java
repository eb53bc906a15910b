/*
 * Registers for location updates once FusedGpsControler's newly built client connects, using the
 * controller's request and location callback. This is the path startUpdates relies on whenever no
 * connected client existed yet.
 */
package com.selrovio.chizroid.wear;

import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;

final class ConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {
  final FusedGpsControler owner;

  ConnectionCallbacks(FusedGpsControler owner) {
    this.owner = owner;
  }

  @Override
  public final void onConnectionSuspended(int i) {
    FusedGpsControler.log("onConnectionSuspended");
  }

  @Override
  public final void onConnected(Bundle bundle) {
    FusedGpsControler.log("connected");
    // An IllegalStateException from the registration is swallowed, so the client stays connected
    // without requesting updates.
    try {
      owner.fusedApi.requestLocationUpdates(owner.apiClient, owner.request, owner.locationCallback);
      FusedGpsControler.log("requestLocationUpdates");
    } catch (IllegalStateException ignored) {
    }
  }
}
