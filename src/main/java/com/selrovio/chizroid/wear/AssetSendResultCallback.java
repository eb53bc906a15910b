/*
 * Adds nothing to DataSendResultCallback; the constructor passes the payload and completion step
 * straight through.
 */
package com.selrovio.chizroid.wear;

/**
 * The same outcome step for a data item that carries the map image.
 */
final class AssetSendResultCallback extends DataSendResultCallback {
  AssetSendResultCallback(String payload, Runnable onComplete) {
    super(payload, onComplete);
  }
}
