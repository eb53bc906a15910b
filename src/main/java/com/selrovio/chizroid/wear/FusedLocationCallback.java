/*
 * Receives fused fixes and forwards them to FusedGpsControler's stored listener, dropping every
 * fix whose altitude is exactly zero.
 */
package com.selrovio.chizroid.wear;

import android.location.Location;

final class FusedLocationCallback implements com.google.android.gms.location.LocationListener {
  final FusedGpsControler owner;

  FusedLocationCallback(FusedGpsControler owner) {
    this.owner = owner;
  }

  @Override
  public final void onLocationChanged(Location location) {
    FusedGpsControler.log("onLocationChanged");
    if (owner.listener != null) {
      // Android reports 0 for a fix without altitude, so such fixes are dropped as well.
      if (location.getAltitude()!=0) {
        owner.listener.onLocationChanged(location);
      } else {
        FusedGpsControler.log("NetSkip:alt=0");
        return;
      }
    }
  }
}
