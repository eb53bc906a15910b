/*
 * Runnable bound to MainAct whose run picks an action by kind; kind 21 and every other kind open
 * the same settings screen.
 */
package core;

import android.content.Intent;

import com.selrovio.chizroid.GpxManageSettingAct;
import com.selrovio.chizroid.MainAct;

/**
 * Links of the main screen's common panel. Kind 21, the player's "Settings" link, opens the track
 * settings, where the play speed is set.
 */
public final class MainCallback implements Runnable {
    public final MainAct activity;
    public final int kind;

    public MainCallback(MainAct activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            // The default label shares this branch, so an unknown kind also opens the track
            // settings.
            case 21:
            default:
                activity.startActivity(new Intent(activity, GpxManageSettingAct.class));
                break;
        }
    }
}
