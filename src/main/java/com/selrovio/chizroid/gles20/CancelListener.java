/*
 * Dialog button listener that keeps a reference to the map activity but does nothing when clicked.
 */
package com.selrovio.chizroid.gles20;

import android.content.DialogInterface;

final class CancelListener implements DialogInterface.OnClickListener {

    final GlesMapAct map;

    CancelListener(final GlesMapAct self) {
        map = self;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
    }
}
