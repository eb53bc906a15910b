/*
 * A LinearLayout that inflates zoom_controls holding two ZoomButtons and exposes setters for their
 * enabled state and click listeners. It reports the platform ZoomControls class name for
 * accessibility, counts as focused when either button is, and consumes every touch on itself. When
 * hosted in a Marker context, onMeasure resizes both buttons from MainAct.layoutCompass using the
 * screen width, density and its own measured width.
 */
package com.selrovio.chizroid;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import app.ui.AppUtil;
import app.ui.Marker;

public class ZoomControls extends LinearLayout {
    public final ZoomButton zoomInButton;
    public final ZoomButton zoomOutButton;

    public ZoomControls(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(false);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as the attached root lets findViewById on this view find both
        // buttons right after.
        inflater.inflate(R.layout.zoom_controls, this, true);

        zoomInButton = (ZoomButton) findViewById(R.id.zoomIn);
        zoomOutButton = (ZoomButton) findViewById(R.id.zoomOut);
    }

    public final void setZoomInEnabled(boolean isEnabled) {
        zoomInButton.setEnabled(isEnabled);
    }

    public final void setZoomOutEnabled(boolean isEnabled) {
        zoomOutButton.setEnabled(isEnabled);
    }

    public final void setZoomInListener(OnClickListener listener) {
        zoomInButton.setOnClickListener(listener);
    }

    public final void setZoomOutListener(OnClickListener listener) {
        zoomOutButton.setOnClickListener(listener);
    }

    @Override
    public CharSequence getAccessibilityClassName() {
        return android.widget.ZoomControls.class.getName();
    }

    @Override
    public boolean hasFocus() {
        return zoomInButton.hasFocus() || zoomOutButton.hasFocus();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	int vWidthSpec= widthMeasureSpec;
    	int vHeightSpec= heightMeasureSpec;
        super.onMeasure(vWidthSpec, vHeightSpec);

        // The cast below requires the Marker context to also be a MainAct.
        if(this.getContext() instanceof Marker){
        	Marker ma= (Marker)getContext();
        	int widthClient= getMeasuredWidth();
        	DisplayMetrics dm= AppUtil.getDisplayMetrics((MainAct)ma);
	        int live= dm.widthPixels;
			int lw= MainAct.layoutCompass(dm.density, live, widthClient);
			// The width is split evenly, so lw 300 gives 150 per button; a result of zero or less
			// leaves the existing widths.
			if(lw>0){
				zoomInButton.getLayoutParams().width= lw/2;
				zoomOutButton.getLayoutParams().width= lw/2;
			}
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true consumes touches on the bar's background, so they are not passed up to
        // the parent.
        return true;
    }
}
