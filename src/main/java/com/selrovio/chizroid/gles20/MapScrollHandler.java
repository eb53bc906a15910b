/*
 * Callback interface for scrolling the map by an offset or recentering it.
 */
package com.selrovio.chizroid.gles20;

public interface MapScrollHandler {
    void scrollBy(int x, int y);

    void recenter();
}
