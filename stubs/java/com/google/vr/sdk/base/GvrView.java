package com.google.vr.sdk.base;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the Google VR SDK's GvrView (the SDK is not served): a plain view that keeps its
 * renderer. It draws nothing and never calls the renderer: there is no VR device here.
 */
public class GvrView extends FrameLayout {

    /** Stand-in for GvrView.StereoRenderer: the VR renderer's type. */
    public interface StereoRenderer {
    }

    public StereoRenderer renderer;

    public GvrView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Empty, as are the two setters below; the SDK's GvrView applies each setting.
     */
    public void setEGLConfigChooser(int red, int green, int blue, int alpha, int depth, int stencil) {
    }

    public void setRenderer(StereoRenderer renderer) {
        this.renderer = renderer;
    }

    public void setTransitionViewEnabled(boolean enabled) {
    }

    public void setStereoModeEnabled(boolean enabled) {
    }

    /** There is no VR device here, so async reprojection is never turned on. */
    public boolean setAsyncReprojectionEnabled(boolean enabled) {
        return false;
    }
}
