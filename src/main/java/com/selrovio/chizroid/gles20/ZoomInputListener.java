/*
 * OK handler for a dialog that edits the GL zoom factor. It parses the entered text and, if the
 * value differs from the current one, stores it and restarts the map activity with the same
 * intent, so that setViewport reads the new factor.
 */
package com.selrovio.chizroid.gles20;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.selrovio.chizroid.Storage;

final class ZoomInputListener implements DialogInterface.OnClickListener {

    final GlesMapAct map;
    final EditText input;
    final float originalValue;

    ZoomInputListener(final GlesMapAct self, final EditText text, final float zf) {
        map = self;
        input = text;
        originalValue = zf;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Text that cannot be parsed as a float is caught below and leaves the setting unchanged.
        String sv = input.getText().toString();
        try {
            float nv = Float.parseFloat(sv);
            // An equal value, for example 1.5 entered when the current factor is 1.5, changes
            // nothing and does not restart the activity.
            if (nv != originalValue) {
                Storage.setGlesZf(map, nv);
                final Intent intent = map.getIntent();
                map.launchActivity(intent, 103);
                map.finish();
            }
        } catch (NumberFormatException e) {
        }
    }
}
