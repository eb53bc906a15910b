/*
 * Runnable that sets its listener's button back to the play-start image. PlayToggleListener hands
 * it to the map.
 */
package com.selrovio.chizroid.gles20;

import com.selrovio.chizroid.R;

final class ResetPlayButton implements Runnable {

    final PlayToggleListener owner;

    ResetPlayButton(final PlayToggleListener outer) {
        owner = outer;
    }

    @Override public final void run() {
        owner.button.setBackgroundResource(R.drawable.play_start);
    }
}
