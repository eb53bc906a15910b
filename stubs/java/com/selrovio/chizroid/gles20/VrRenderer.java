package com.selrovio.chizroid.gles20;

import com.google.vr.sdk.base.GvrView;

import app.geojson.TileRenderer;

/**
 * Stand-in for the VR screen's stereo renderer (the GVR SDK that draws both eyes is not served):
 * it draws nothing. It holds the 3D map's renderer state for the VR screen's loader
 * and player, and whether frames are drawn continuously.
 */
final class VrRenderer implements GvrView.StereoRenderer {

    final TileRenderer renderer;
    boolean active;

    VrRenderer(final VrMapAct activity, final boolean monoMode) {
        renderer = new TileRenderer(activity, activity.params);
    }

    void setActive(final boolean active) {
        this.active = active;
    }
}
