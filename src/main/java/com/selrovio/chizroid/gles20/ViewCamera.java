/*
 * Holds zoom and projection state for the GL map. setViewport derives the zoom speed, pixel scale
 * and a perspective frustum from the surface size and preferences. zoomByDistance turns a gesture
 * distance into a clamped zoom and rebuilds the view matrix through setZoomLevel.
 */
package com.selrovio.chizroid.gles20;

import android.content.Context;
import android.opengl.Matrix;

import com.selrovio.chizroid.Storage;

public final class ViewCamera {
    /**
     * zoomByDistance applies these bounds; setZoomLevel itself does not clamp.
     */
    public float minZoom = 1f, maxZoom = 30f;
    private float zoomSpeed;
    /**
     * Boxed so that setViewport can detect an unset zoom (null) and default it to 15. setViewport
     * must therefore run before zoomByDistance, which unboxes the value.
     */
    public Float zoomLevel;
    public float pixelScale, densityScale = 1f;
    private boolean landscape;
    public final ViewMatrix projectionMatrix = new ViewMatrix(), viewMatrix = new ViewMatrix();

    public final void zoomByDistance(final double distance) {
        // The square root damps large distances but keeps the sign. For example, distance 400 with
        // zoomSpeed 40 adds 20/40 = 0.5 to the zoom.
        double half = Math.sqrt(Math.abs(distance)) * Math.signum(distance);
        float newZoom = (float) (zoomLevel + half / zoomSpeed);
        if (newZoom < minZoom) newZoom = minZoom;
        if (newZoom > maxZoom) newZoom = maxZoom;
        setZoomLevel(newZoom);
    }

    public final void setZoomLevel(final float zoom) {
        zoomLevel = zoom;
        final ViewMatrix temp = new ViewMatrix();
        temp.setLookAt(-8, zoomLevel, 0);
        temp.copyTo(viewMatrix);
    }

    public final void setViewport(final Context context, final int y, final int x) {
        // Landscape here means the first size argument is larger than the second; it doubles the
        // zoom speed below.
        landscape = y > x;
        pixelScale = Storage.getGlesZf(context) * densityScale;

        final String chkStr = Storage.getGlesZss(context);
        if (chkStr.equals("1")) {
            zoomSpeed = 1f;
        } else if (chkStr.equals("2")) {
            zoomSpeed = 2f;
        } else {
            zoomSpeed = 4f;
        }
        // Preference values "1", "2" or anything else give a base of 1, 2 or 4. The base is
        // multiplied by 10, and by 2 again in landscape, so "2" in landscape yields 40.
        zoomSpeed *= 10f;
        if (landscape) {
            zoomSpeed *= 2f;
        }

        if (zoomLevel == null) {
            zoomLevel = 15f;
        }

        // The horizontal half-width of the frustum is 0.3 times y/x, the vertical half-height is
        // 0.3, the near plane is 3 and the far plane is 1e8.
        final float aspect = (float) y / (float) x;
        final ViewMatrix m = new ViewMatrix();
        Matrix.frustumM(m.matrix, 0, -0.3f * aspect, 0.3f * aspect, -0.3f, 0.3f, 3f, 1e8f);
        m.copyTo(projectionMatrix);
    }
}
