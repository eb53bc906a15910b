/*
 * Touch listener for the main activity that resets view state and never consumes the event.
 */
package app.ui;

import android.view.MotionEvent;
import android.view.View;

import com.selrovio.chizroid.MainAct;

public final class TouchResetHandler implements View.OnTouchListener {
    public final int action;
    public final MainAct act;

    public TouchResetHandler(MainAct mainAct, int action) {
        this.action = action;
        this.act = mainAct;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        switch (this.action) {
            case 0:
                // On ACTION_UP only, clears actionButtonA's tag; action 1 does the same for
                // actionButtonB.
                if (motionEvent.getAction() == 1) {
                    this.act.actionButtonA.setTag(null);
                }
                return false;
            case 1:
                if (motionEvent.getAction() == 1) {
                    this.act.actionButtonB.setTag(null);
                }
                return false;
            // Any other action code repaints the title and both description views silver on every
            // touch event, whatever its type.
            default:
                View highlight = this.act.trackTitleView;
                int color = MainAct.colorSilver;
                highlight.setBackgroundColor(color);
                this.act.trackDescViews[0].setBackgroundColor(color);
                this.act.trackDescViews[1].setBackgroundColor(color);
                return false;
        }
    }
}
