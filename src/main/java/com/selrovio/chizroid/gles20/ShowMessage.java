/*
 * Runnable that sets an export task's progress dialog message to the prepared text through a
 * helper.
 */
package com.selrovio.chizroid.gles20;

import app.ui.BookmarkStorage;

final class ShowMessage implements Runnable {

    final ExportResultSink owner;
    final String text;

    ShowMessage(final ExportResultSink outer, final String msg) {
        owner = outer;
        text = msg;
    }

    @Override public final void run() {
        BookmarkStorage.setProgressMessage(owner.task.activity, owner.task.progress, text);
    }
}
