/*
 * The button is its own long-click listener. A long press sets longPressing and posts repeater.
 * Every release path clears the flag: touch up or cancel, key up, and disabling the button.
 */
package com.selrovio.chizroid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import app.ui.TaskRunnable;

/**
 * The zoom in and out buttons of ZoomControls. A long press repeats the click every repeatDelay ms
 * (TaskRunnable's default kind reposts itself) until the button is released or disabled.
 */
public class ZoomButton extends ImageButton implements View.OnLongClickListener {
    /**
     * Public, so the owner can change the repeat interval; it is 1000 ms unless changed.
     */
    public long repeatDelay = 1000L;
    public boolean longPressing;
    public final Runnable repeater = new TaskRunnable(-1, this);

    public ZoomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnLongClickListener(this);
    }

    @Override
    public boolean onLongClick(View v) {
        longPressing = true;
        post(repeater);
        // Returning true consumes the long press, so the normal click does not also fire when the
        // finger lifts.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            longPressing = false;
        }
        // The flag is cleared before the event reaches ImageButton, which still handles the
        // pressed state and clicks.
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        longPressing = false;
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (!enabled) {
            longPressing = false;
        }
        super.setEnabled(enabled);
    }
}
