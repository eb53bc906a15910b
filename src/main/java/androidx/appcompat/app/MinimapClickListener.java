/*
 * Forwards a button click to the GlesMapView in target when kind is 6.
 */
package androidx.appcompat.app;

import android.view.View;

import com.selrovio.chizroid.gles20.GlesMapView;

/**
 * The app's click listener chosen by kind: 6 opens the 3D map's minimap.
 */
public final class MinimapClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public MinimapClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        // Other kinds ignore the click, and target is cast only for kind 6.
        if (kind == 6) {
            ((GlesMapView) target).toggleMinimap();
        }
    }
}
