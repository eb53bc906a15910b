/*
 * Progress listener for an export task that prefixes each reported message with a localized
 * heading and passes the result to the UI thread as a ShowMessage.
 */
package com.selrovio.chizroid.gles20;

import com.selrovio.chizroid.R;

final class ExportResultSink implements ProgressListener {

    final ExportTask task;

    ExportResultSink(final ExportTask outer) {
        task = outer;
    }

    @Override public final void onProgress(final String content) {
        final String msg = task.activity.getString(R.string.yrrx_savegpx1) + "\n" + content;
        task.activity.runOnUiThread(new ShowMessage(this, msg));
    }
}
