/*
 * onResult logs "sent:" or "send failed:" followed by the payload through WearSender.log. It then
 * runs onComplete either way, so a failed send still moves the caller on. A null onComplete is
 * allowed.
 */
package com.selrovio.chizroid.wear;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;

/**
 * Logs the outcome of one data item sent to the wearable, then runs the completion step.
 */
class DataSendResultCallback implements ResultCallback<DataApi.DataItemResult> {
  final String payload;
  final Runnable onComplete;

  DataSendResultCallback(String payload, Runnable onComplete) {
    this.payload = payload;
    this.onComplete = onComplete;
  }

  @Override
  public void onResult(DataApi.DataItemResult result) {
    WearSender.log((result.getStatus().isSuccess() ? "sent:" : "send failed:") + payload);
    if (onComplete != null) onComplete.run();
  }
}
