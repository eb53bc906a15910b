/*
 * Click handler for a track play button. It toggles playback of its track index on the map and
 * switches the button image between pause and start according to the returned state.
 */
package com.selrovio.chizroid.gles20;

import android.view.View;
import android.widget.Button;

import com.selrovio.chizroid.R;

final class PlayToggleListener implements View.OnClickListener {

    final GlesMapAct map;
    final int index;
    final Button button;

    PlayToggleListener(final GlesMapAct outer, final int idx, final Button pref) {
        map = outer;
        index = idx;
        button = pref;
    }

    @Override public final void onClick(final View v) {
        // The ResetPlayButton callback lets the map switch the image back to start later without
        // going through this click.
        final boolean nowPlaying = map.togglePlayback(index, new ResetPlayButton(this));
        button.setBackgroundResource(nowPlaying ? R.drawable.play_pause : R.drawable.play_start);
    }
}
