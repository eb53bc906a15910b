/*
 * Runnable that refreshes the map's tile loader, if one exists, and then posts HideLabel to hide
 * the loading label on the UI thread.
 */
package com.selrovio.chizroid.gles20;

import android.widget.TextView;

final class FinishLoading implements Runnable {

    final TextView label;
    final GlesMapAct map;

    FinishLoading(final GlesMapAct self, final TextView label) {
        map = self;
        this.label = label;
    }

    @Override
    public final void run() {
        // The field is read once into a local, so a concurrent change cannot null it between the
        // check and the calls. When it is null, nothing happens and the label stays visible.
        TileLoadingThread tileLoadingThread = map.tileLoader;
        if (tileLoadingThread != null) {
            tileLoadingThread.refresh();
            map.runOnUiThread(new HideLabel(this));
        }
    }
}
