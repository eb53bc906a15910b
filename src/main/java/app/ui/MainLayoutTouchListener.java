/*
 * Touch handler that, on each ACTION_DOWN, records in a shared static flag chosen by mode whether
 * the touch lies right of a threshold. Mode 0 compares with the dialog state's selectedTab, mode 1
 * with 50 dp from the view's right edge, and mode 2 with 240 dp from its left edge. Every mode
 * returns false, so the event still reaches the view's other handlers.
 */
package app.ui;

import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.selrovio.chizroid.MainAct;

public final class MainLayoutTouchListener implements View.OnTouchListener {

    public final int mode;

    public MainLayoutTouchListener(int mode) { this.mode = mode; }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        switch(this.mode)
        {
            case 0:
if(event.getAction() == MotionEvent.ACTION_DOWN) {
                                                        int curX = (int)event.getX();
                                                        if(curX > BookmarkEntry.dialogState.selectedTab) {
                                                            BookmarkEntry.dialogState.isVisible_ = true;
                                                        } else {
                                                            BookmarkEntry.dialogState.isVisible_ = false;
                                                        }
                                                    }
                                                    return false;

            case 1:
if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    int curX = (int) event.getX();
                    // Example: a 1080-pixel-wide view at density 3 gives 1080 - 150 = 930, so x =
                    // 1000 sets isRunning and x = 900 clears it.
                    if (curX > v.getMeasuredWidth() - (int) (50f * MainAct.densityScale))
                        AppUtil.isRunning = true;
                    else
                        AppUtil.isRunning = false;
                }
                return false;

            default: // 2
                // At density 2 the threshold is 480 pixels, so a touch at x = 500 sets activeFlag.
                int left = (int) (240f * MainAct.densityScale);

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    int curX = (int) event.getX();

                    String sb = DialogUtil.concat("curX=", curX);
                    if (MainAct.debugMode)
                        Log.d("**chiz MainLayoutUtil", sb);

                    if (curX > left) {
                        AppUtil.activeFlag = true;
                    } else {
                        AppUtil.activeFlag = false;
                        // The view's tag must hold an Integer here, or the cast and unboxing
                        // throw.
                        int idx = (Integer)v.getTag();
                        // Any tag other than 29 gets a translucent red background, and
                        // UiUpdateTask mode 3 is posted 300 ms later on the current thread's
                        // looper.
                        if(idx != 29) {
                            v.setBackgroundColor(Color.parseColor("#80d06060"));
                            Handler han = new Handler();
                            han.postDelayed(new UiUpdateTask(v, 3), 300L);
                        }
                    }

                    sb = "tapAtCloseClickX=" + AppUtil.activeFlag;
                    if (MainAct.debugMode)
                        Log.d("**chiz MainLayoutUtil", sb);
                }
                return false;
        }
    }
}
