/*
 * Touch listener for GpxManageAct in which kind selects one of two behaviours.
 */
package app.ui;

import android.view.MotionEvent;
import android.view.View;

import com.selrovio.chizroid.GpxManageAct;

public final class GpxTouchListener implements View.OnTouchListener {
    public final GpxManageAct activity;
    public final int kind;

    public GpxTouchListener(GpxManageAct act, int kind) {
        this.kind = kind;
        this.activity = act;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        switch (this.kind) {
            case 0:
                // Returning batchMode consumes touches while batch mode is on, so the view's own
                // handling is skipped; otherwise touches pass through.
                return this.activity.batchMode;
            default:
                int actType = event.getAction();
                int px = (int) event.getX();
                // Action 0 is ACTION_DOWN, so only the point where a press starts sets
                // longClickMenu; moves and releases leave it unchanged.
                if (actType == 0) {
                    // A press that starts right of listWidth sets longClickMenu, and one at or
                    // left of it clears the flag. Returning false lets the view still handle the
                    // touch.
                    if (px > this.activity.listWidth)
                        this.activity.longClickMenu = true;
                    else
                        this.activity.longClickMenu = false;
                }
                return false;
        }
    }
}
