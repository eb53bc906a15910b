/*
 * Runs one UI step for a TrackPlayer against its MainAct, so it must run on the UI thread: mode 0
 * keeps the screen on, and any other mode resets the main screen into its player layout.
 */
package app.ui;

import android.graphics.Rect;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;

public final class PlayerSetupTask implements Runnable
{
    public final int mode;
    public final TrackPlayer target;

    public PlayerSetupTask(TrackPlayer p, int m)
    {
        mode = m;
        target = p;
    }

    @Override
    public final void run()
    {
        switch(mode)
        {
            case 0:
                target.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;

            default:
                TrackPlayer t = target;
                t.activity.clearTrackNames();
                t.activity.clearPhotoBitmapCache();
                t.activity.refreshOverlay();
                t.activity.findViewById(R.id.btnCommon_playerStartPause).setBackgroundResource(R.drawable.play_pause);
                t.activity.findViewById(R.id.llMainCommonPlayer).setVisibility(View.VISIBLE);
                t.activity.findViewById(R.id.txtCommonLinkPlaySpeed).setVisibility(View.INVISIBLE);
                // The speed description line shows only when the player's showSpeed is set; GONE
                // also frees its space.
                t.activity.findViewById(R.id.trackDesc5).setVisibility(t.showSpeed ? View.VISIBLE : View.GONE);
                t.activity.findViewById(R.id.txtCommonLinkPlayPref).setVisibility(View.INVISIBLE);
                MainAct ac = t.activity;
                RelativeLayout rl = (RelativeLayout)(ac.findViewById(R.id.rlMainStack));
                ac.autoTrackIcon = null;

                // Removes views with ids 1 to 32 from the main stack; ids with no view are
                // skipped.
                for (int cx = 0; cx < 32; cx++) {
                    View v = rl.findViewById(cx + 1);
                    if (v != null) rl.removeView(v);
                }

                ac.findViewById(R.id.btnMainMenu).setVisibility(View.GONE);
                View vv = t.activity.findViewById(R.id.llMainCommon);
                int ipadd = (int)(5.f * MainAct.densityScale);
                Rect rc = MapOverlay.tmpRect;
                // Left padding is 5 dp plus the inset in MapOverlay.tmpRect, e.g. density 2 and a
                // left inset of 20 gives 30; top, right and bottom take the inset alone.
                vv.setPadding(ipadd + rc.left, rc.top, rc.right, rc.bottom);
                break;
        }
    }
}
