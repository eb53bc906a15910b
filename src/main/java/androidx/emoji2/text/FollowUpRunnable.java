/*
 * Clears a static cached setting or shows a toast, with the action picked by the kind fixed at
 * construction. Run keeps no state of its own, so the same instance can run any number of times
 * with the same effect. Clearing a cache sets its static field to null, which makes the next
 * reader load the value again.
 */
package androidx.emoji2.text;

import android.widget.Toast;

import com.selrovio.chizroid.DispSettingAct;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;

/**
 * The app's runnable that several screens share, chosen by kind. Kinds 5 to 23 run after a choice
 * of the display settings screen is saved in "DSAT": each drops the cached value of its setting,
 * so the map reads the new one. Settings that nothing caches need no step. Every kind is the step
 * that follows a choice, a job or a change; kinds with no case here have nothing to do.
 */
public final class FollowUpRunnable implements Runnable {
    /**
     * Fixed once at construction. A value with no case reaches the default branch, so run does
     * nothing for it.
     */
    public final int kind;

    public FollowUpRunnable(int kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 5: // F1
                // Kind 5 is the only kind here that resets more than one field. It clears both
                // track values at once.
                DispSettingAct.cachedTrackEnabled = null;
                DispSettingAct.cachedTrackMode = null;
                break;
            case 6: // F39
                DispSettingAct.cachedGridWidth = null;
                break;
            case 7: // F50
                DispSettingAct.trackDescMode = null;
                break;
            case 8: // F4
                DispSettingAct.cachedGridFlag = null;
                break;
            case 9: // F22
                DispSettingAct.cachedDistanceOn = null;
                break;
            case 10: // F49
                DispSettingAct.cachedUnit = null;
                break;
            case 11: // F23
                DispSettingAct.cachedDescShown = null;
                break;
            case 12: // F35
                DispSettingAct.cachedAbsTime = null;
                break;
            case 13: // F59
                DispSettingAct.showJumpHistIcons = null;
                break;
            case 15: // F17
                DispSettingAct.cachedCrossSize = null;
                break;
            case 17: // F7
                DispSettingAct.cachedGridWidthSetting = null;
                break;
            case 18: // F8
                DispSettingAct.cachedMapBorder = null;
                break;
            case 19: // F9
                DispSettingAct.cachedTrackLabel = null;
                break;
            case 21: // F14
                DispSettingAct.showTrackButtons = null;
                break;
            case 22: // F56
                DispSettingAct.cachedCrossNorth = null;
                break;
            case 27: // ImageCache: the SD card cache folder works again
                // Shown through MainAct.appContext rather than an activity. Toast.makeText needs
                // to run on a thread with a Looper.
                Toast.makeText(MainAct.appContext, R.string.icu_t_sdcache_back, Toast.LENGTH_SHORT).show();
                break;
            case 28: // ImageCache: the SD card cache folder can't be made, the app cache is used
                // The failure toast uses LENGTH_LONG, so it stays longer than the kind 27 toast.
                Toast.makeText(MainAct.appContext, R.string.icu_t_sdcache_fail, Toast.LENGTH_LONG).show();
                break;
            case 29: // the GSI map's cache expiry (PK_CAEXP_C) was chosen in the map-select dialog
                // Unlike the other resets, this cache lives in Storage, not in DispSettingAct.
                com.selrovio.chizroid.Storage.cacheExpiryC = null;
                break;
            default:
                break;
        }
    }
}
