/*
 * Wraps a Play services fused location client. startUpdates builds a high-accuracy request with a
 * one-second interval and stores the listener and failure callback. It then either registers for
 * updates on an already connected client or builds and connects a new one, in which case
 * ConnectionCallbacks registers once the connection succeeds and ConnectionFailedListener handles
 * a failure. Fixes flow through FusedLocationCallback to the stored listener, and stopUpdates and
 * disconnect undo the registration and the connection. The three public methods synchronize on one
 * static lock.
 */
package com.selrovio.chizroid.wear;

import android.content.Context;
import android.location.LocationListener;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.selrovio.chizroid.MainAct;

public final class FusedGpsControler {

  /**
   * Static, so calls on different controller instances also run one at a time.
   */
  private static final Object lock = new Object();

  GoogleApiClient apiClient;
  FusedLocationProviderApi fusedApi;
  com.google.android.gms.location.LocationListener locationCallback = new FusedLocationCallback(this);
  LocationRequest request;
  LocationListener listener;

  private GoogleApiClient.ConnectionCallbacks connectionCallbacks = new ConnectionCallbacks(this);
  private GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new ConnectionFailedListener(this);
  Runnable failureCallback;

  /**
   * Set by ConnectionFailedListener and cleared by every new controller; one flag is shared by all
   * instances.
   */
  static boolean gmsUnavailable;

  static void log(String s) {
    if (GpsControlService.debugEnabled || MainAct.debugMode) {
      Log.d("**chiz FusedGpsC", s);
    }
  }

  public FusedGpsControler() {
    log("new FusedGpsControler");
    gmsUnavailable = false;
  }

  public final void stopUpdates() {
    synchronized (lock) {
      try {
        // Before the first startUpdates, or after a failed build, there is nothing to remove, and
        // any exception from the removal is only logged.
        if (fusedApi != null && apiClient != null) {
          FusedLocationProviderApi locFusedProv = fusedApi;
          GoogleApiClient googleApiClient = apiClient;
          com.google.android.gms.location.LocationListener locCallback = locationCallback;
          locFusedProv.removeLocationUpdates(googleApiClient, locCallback);
        }

        log("removeUpdates");
      } catch (Exception e) {
        log("removeUpdate:Failed");
      }
    }
  }

  final public void startUpdates(Context context, LocationListener listener, Runnable failureCallback) {
    synchronized (lock) {
      log("startLocationUpdates");
      // The request is created once per controller and reused on later calls; if the location
      // classes cannot be loaded, the failure callback runs and neither the listener nor the
      // callback is stored.
      if (request == null) {
        try {
          request = LocationRequest.create();
        }
        catch (Throwable e) {
          log("gms unavailable");
          if (GpsControlService.debugEnabled || MainAct.debugMode) {
            e.printStackTrace();
            failureCallback.run();
          } else {
            failureCallback.run();
          }
          return;
        }
      }

      request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
      request.setInterval(1000);
      request.setFastestInterval(1000);

      this.listener = listener;
      this.failureCallback = failureCallback;

      fusedApi = LocationServices.FusedLocationApi;

      // A connected client only needs the updates registered again; otherwise a new client is
      // built and connected, and registration waits for ConnectionCallbacks.onConnected.
      if (apiClient == null || !apiClient.isConnected()) {
        log("start connect");
        try {
          apiClient =
              (new GoogleApiClient.Builder(context))
                  .addApi(LocationServices.API)
                  .addConnectionCallbacks(connectionCallbacks)
                  .addOnConnectionFailedListener(connectionFailedListener)
                  .build();
        } catch (Throwable e) {
          log("gms unavailable");
          if (GpsControlService.debugEnabled || MainAct.debugMode) {
            e.printStackTrace();
            failureCallback.run();
          } else {
            failureCallback.run();
          }
          return;
        }

        apiClient.connect();
      } else {
        fusedApi.requestLocationUpdates(apiClient, request, locationCallback);
        log("requestLocationUpdates");
      }
    }
  }

  public final void disconnect() {
    synchronized (lock) {
      log("start disconnect");
      if (apiClient != null && apiClient.isConnected()) {
        // stopUpdates takes the same lock again, which Java monitors allow for the thread that
        // already holds it.
        stopUpdates();
        apiClient.disconnect();
        log("disconnect");
      }
    }
  }

}
