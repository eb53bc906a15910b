/*
 * Progress listener that shows each message in a text label, posting the change to the map
 * activity's UI thread so that the label is only touched there.
 */
package com.selrovio.chizroid.gles20;

import android.widget.TextView;

final class TextLogSink implements ProgressListener {

    final GlesMapAct map;
    final TextView label;

    TextLogSink(final GlesMapAct parentMap, final TextView textView) {
        map = parentMap;
        label = textView;
    }

    @Override
    public final void onProgress(final String text) {
        map.runOnUiThread(new ShowLogText(this, text));
    }
}
