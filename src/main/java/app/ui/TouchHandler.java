/*
 * A touch listener whose behavior depends on mode. In mode 0 the target is a MainAct: a press sets
 * autoTrackLocked when GPS is running and the touch lies left of the limit held in color, and
 * tints every jump history view to match; a release gives each view back the color stored in its
 * LabelIndex tag. In any other mode a press turns the TextView red and posts DispatchTask 18 on
 * the target Handler after 800 ms, and a release restores color. onTouch always returns false, so
 * the view still gets the event.
 */
package app.ui;

import android.graphics.Color;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.selrovio.chizroid.MainAct;

public final class TouchHandler implements View.OnTouchListener
{
    public final int mode;
    public final Object target;
    // in mode 0 this holds the long-tap limit x instead of a color
    public final int color;

    public TouchHandler(int color, int mode, Object target) {
        this.mode = mode;
        this.target = target;
        this.color = color;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        switch (mode) {
            case 0 -> {

                int action = event.getAction();
                int x = (int) event.getX();
                MainAct main = (MainAct) this.target;
                // Action 0 is ACTION_DOWN and 1 is ACTION_UP.
                if (action == 0) {
                    StringBuilder sb = androidx.fragment.app.StringBuildSteps.builderOf("curX=", x, ",longTapLimitX=");
                    MainAct.logDebug(sb.append(color).toString());
                    // Example with a limit of 200: a press at x 150 while gpsRunning locks auto
                    // tracking; a press at x 250, or any press with GPS off, unlocks it.
                    if (main.gpsRunning && x < color) {
                        main.autoTrackLocked = true;
                    } else {
                        main.autoTrackLocked = false;
                    }
                    for (int i2 = 0; i2 < main.jumpHistViews.length; ++i2) {
                        main.jumpHistViews[i2].setBackgroundColor(main.autoTrackLocked ? MainAct.colorGray : MainAct.colorCoral);
                    }

                } else if (action == 1) {
                    try {
                        for (int i = 0; i < main.jumpHistViews.length; ++i) {
                            TextView pairView = main.jumpHistViews[i];
                            // Each tag must be a LabelIndex whose index holds the view's color; an
                            // exception ends the loop and leaves the remaining views as they are.
                            LabelIndex index = (LabelIndex) pairView.getTag();
                            pairView.setBackgroundColor(index.index);
                        }
                    } catch (Exception e) {
                    }
                }
            }
            default -> {

                TextView txtView = (TextView) view;
                if (event.getAction() == 0) {
                    txtView.setTextColor(Color.RED);
                    Handler h = (Handler) this.target;
                    DispatchTask runnable = new DispatchTask(this, 18, txtView);
                    // Release does not remove this post, so the task runs 800 ms after every
                    // press.
                    h.postDelayed(runnable, 800L);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    txtView.setTextColor(color);
                }

            }
        }
        return false;
    }

}
