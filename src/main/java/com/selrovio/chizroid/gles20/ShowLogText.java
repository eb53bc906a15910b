/*
 * UI-thread step of TextLogSink that makes the sink's label visible and replaces its text with one
 * progress message.
 */
package com.selrovio.chizroid.gles20;

import android.view.View;
import android.widget.TextView;

final class ShowLogText implements Runnable {

    final TextLogSink owner;
    final String text;

    ShowLogText(final TextLogSink outer, final String logText) {
        owner = outer;
        text = logText;
    }

    @Override public final void run() {
        final TextView lbl = owner.label;
        lbl.setVisibility(View.VISIBLE);
        lbl.setText(text);
    }
}
