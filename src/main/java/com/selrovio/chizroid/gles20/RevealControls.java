/*
 * Resets the map's controls, then makes visible every hideable view except those whose ids are in
 * the map's hidden set.
 */
package com.selrovio.chizroid.gles20;

import android.view.View;

final class RevealControls implements Runnable {

    final GlesMapAct map;

    RevealControls(final GlesMapAct self) {
        map = self;
    }

    @Override
    public final void run() {
        map.resetControls();
        for (int id : GlesMapAct.hideableViewIds) {
            // Ids in hiddenViewIds keep whatever visibility they already had; only the other views
            // are shown.
            if (map.hiddenViewIds.contains(id)) continue;
            map.findViewById(id).setVisibility(View.VISIBLE);
        }
    }
}
