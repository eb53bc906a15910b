package compat;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Stand-in for AppCompat's recreation lifecycle callbacks that app.dispatch.DispatchTask kinds 5
 * and 6 (library code, started by nothing in the app) use: it holds the activity being recreated.
 */
public class ActivityCallbacks implements Application.ActivityLifecycleCallbacks {
    public Object activity;

    public void onActivityCreated(Activity a, Bundle b) {}
    public void onActivityStarted(Activity a) {}
    public void onActivityResumed(Activity a) {}
    public void onActivityPaused(Activity a) {}
    public void onActivityStopped(Activity a) {}
    public void onActivitySaveInstanceState(Activity a, Bundle b) {}
    /**
     * Only destruction clears anything here; AppCompat's callbacks also track other lifecycle
     * events.
     */
    public void onActivityDestroyed(Activity a) {
        if (activity == a) {
            activity = null;
        }
    }
}
