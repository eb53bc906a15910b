/*
 * Sends text, and optionally an image asset, to the watch as Wearable data items. Each public send
 * reuses the instance's client if it is connected; otherwise it drops the old client, builds a new
 * one, and lets SendOnConnected or SendAssetOnConnected send once the connection is up. Every item
 * carries the text under p1 and the current time under pt, so each put differs from the previous
 * one, plus the image under p2 when one is given. Completion runnables disconnect afterwards while
 * autoDisconnect is true.
 */
package com.selrovio.chizroid.wear;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.selrovio.chizroid.AppInstallChecker;

public final class WearSender {

  /**
   * Static, so the most recently constructed sender decides logging for all senders.
   */
  private static boolean debugEnabled;
  private Context context;
  GoogleApiClient apiClient;
  /**
   * Read by the completion runnables to decide whether to disconnect after a send.
   */
  boolean autoDisconnect;

  public WearSender(Context context) {
    this.context = context;
    this.autoDisconnect = true;
    debugEnabled = AppInstallChecker.isDebuggable(context);
  }

  static void log(String s) {
    if (debugEnabled) {
      Log.d("**chiz WearIF", s);
    }
  }

  /**
   * bArray must be non-null, because its length is logged after the asset is built.
   */
  static void sendDataWithAsset(GoogleApiClient apiClient, String s, String s2, byte[] bArray, Runnable runnable) {
    PutDataMapRequest putSource = PutDataMapRequest.create(s);
    putSource.getDataMap().putString("p1", s2);
    Asset fromBArray = Asset.createFromBytes(bArray);
    putSource.getDataMap().putAsset("p2", fromBArray);
    putSource.getDataMap().putLong("pt", System.currentTimeMillis());

    PutDataRequest putRequest = putSource.asPutDataRequest();

    log("start send:"+s2);
    log(" ;baSize="+bArray.length);
    Wearable.DataApi.putDataItem(apiClient, putRequest).setResultCallback(new AssetSendResultCallback(s2, runnable));
  }

  static void sendData(final GoogleApiClient api, final String pth, final String data, final Runnable onComplete) {

    PutDataMapRequest putSource = PutDataMapRequest.create(pth);
    putSource.getDataMap().putString("p1", data);
    putSource.getDataMap().putLong("pt", System.currentTimeMillis());

    PutDataRequest putRequest = putSource.asPutDataRequest();

    log("start send:"+data);
    Wearable.DataApi.putDataItem(api, putRequest).setResultCallback(new DataSendResultCallback(data, onComplete));
  }

  /**
   * Clearing the field makes the next send build a fresh client, and a second call does nothing.
   */
  public final void disconnect() {
    if (apiClient != null) {
      apiClient.disconnect();
      apiClient = null;
    }
  }

  private void connectAndSend(String path, String data) {
    if (apiClient != null && apiClient.isConnected()) {
      sendData(apiClient, path, data, new DisconnectWhenDoneRunnable(this));
    } else {
      // A client that exists but is not connected is dropped first, so each sender holds at most
      // one client.
      disconnect();
      apiClient = new GoogleApiClient.Builder(context).addApi(Wearable.API)
          .addConnectionCallbacks(new SendOnConnected(this, path, data))
          .build();
      apiClient.connect();
      log("start connect");
    }
  }

  public final void sendBkDistInfo(String msg) {
    connectAndSend("/com.selrovio.ytlog_wear.p114", msg);
  }

  public final void sendMapTile(boolean tma, String msg, byte[] baByteArray) {
    // buildAndSendMapData passes its picker flag as tma, choosing p107 over p106.
    String pth = tma ? "/com.selrovio.ytlog_wear.p107" : "/com.selrovio.ytlog_wear.p106";

    // Uses the same connected-or-connect choice as connectAndSend, but with the asset send.
    if (apiClient != null && apiClient.isConnected()) {
      sendDataWithAsset(apiClient, pth, msg, baByteArray, new SendDoneDisconnectRunnable(this));
    } else {
      disconnect();
      apiClient = new GoogleApiClient.Builder(context).addApi(Wearable.API)
          .addConnectionCallbacks(new SendAssetOnConnected(this, pth, msg, baByteArray))
          .build();
      apiClient.connect();
      log("start connect");
    }
  }

  public final void sendMapParams(String s) {
    connectAndSend("/com.selrovio.ytlog_wear.p110", s);
  }
}
