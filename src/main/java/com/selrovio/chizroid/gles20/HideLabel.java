/*
 * UI-thread step of FinishLoading that hides the loading label and then has the map update its
 * play state.
 */
package com.selrovio.chizroid.gles20;

import android.view.View;

final class HideLabel implements Runnable {

    final FinishLoading owner;

    HideLabel(final FinishLoading outer) {
        owner = outer;
    }

    @Override public final void run() {
        owner.label.setVisibility(View.GONE);
        owner.map.updatePlayState();
    }
}
