/*
 * Carries a point and either a bookmark link or a geocoding context into a Runnable. For the link
 * kinds, run copies the link's layer fields and flags into MainAct.jumpToBookmark; for the
 * geocoding kind, it looks up an address for the point, substitutes an error string when none is
 * found, and posts the text back through a DispatchTask of kind 9 on the activity's UI thread.
 */
package app.ui;

import android.app.Activity;
import android.os.SystemClock;

import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;

import java.io.IOException;

// Kinds 0 and 1 jump the map to a linked bookmark; kind 2 reverse-geocodes a point with up to two tries.
public final class ReverseGeocodeRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final double lat;
    public final double lon;
    public final Object arg;

    /**
     * For kinds 0 and 1: target is a PickListener for kind 0 and a MainAct for kind 1; arg holds the link.
     */
    public ReverseGeocodeRunnable(Object target, double lat, double lon, YamareLink yamareLink, int kind) {
        this.kind = kind;
        this.target = target;
        this.lat = lat;
        this.lon = lon;
        this.arg = yamareLink;
    }

    /**
     * Fixes kind 2, so run takes the geocoding branch; arg holds the Activity and target the
     * RouteApi.
     */
    public ReverseGeocodeRunnable(Activity activity, double lat, double lon, RouteApi routeApi) {
        this.kind = 2;
        this.arg = activity;
        this.lat = lat;
        this.lon = lon;
        this.target = routeApi;
    }

    @Override
    public final void run() {
        int i;
        String result = null;
        String result2;
        switch (kind) {
            case 0:
                // For kind 0 the MainAct is read from the PickListener's d field.
                MainAct mainAct = (MainAct) ((androidx.appcompat.app.PickListener) target).d;
                YamareLink link = (YamareLink) arg;
                String finalName = link.layer.name;
                String finalComment = link.layer.comment;
                int finalType = link.layer.category;
                long finalGetTime = link.layer.time.getTime();
                short finalColor = link.flags;
                short finalIconIndex = link.layer.iconId;
                int finalMode = link.layer.mode;
                int finalGroupId = link.layer.groupId;
                // Both link kinds pass 0 and false for the same two arguments and use the link's
                // flags as the color value.
                mainAct.jumpToBookmark(lat, lon, finalName, finalComment, finalType, finalGetTime, 0, finalColor, false, finalIconIndex, finalMode, finalGroupId);
                return;
            case 1:
                long f_getTime = ((YamareLink) arg).layer.time.getTime();
                short f_color = ((YamareLink) arg).flags;
                short iconIdx = ((YamareLink) arg).layer.iconId;
                int mode = ((YamareLink) arg).layer.mode;
                int id = ((YamareLink) arg).layer.groupId;
                ((MainAct) target).jumpToBookmark(lat, lon, ((YamareLink) arg).layer.name, ((YamareLink) arg).layer.comment, ((YamareLink) arg).layer.category, f_getTime, 0, f_color, false, iconIdx, mode, id);
                return;
            default:
                // Reached by kind 2 and any kind other than 0 or 1. Each IOException sleeps one
                // second, blocking the running thread, before the next try; the sleep also follows
                // the second failure, so two failures cost two attempts plus about two seconds
                // before the fallback.
                for (i = 0; i < 2; i++) {
                    try {
                        MyLocDialog.debugLog("start revgeo");
                        result2 = LocationSearcher.reverseGeocode((Activity) arg, lat, lon);
                        MyLocDialog.debugLog("revgeo result:" + result2);
                        result = result2;
                        break;
                    } catch (IOException e2) {
                        MyLocDialog.debugLog("retry revgeo");
                        SystemClock.sleep(1000);
                    }
                }
                MyLocDialog.debugLog("address=" + result);
                // A null result, from two failures or from a lookup that returns null, becomes the
                // load error string, so the DispatchTask always gets text.
                if (result == null) {
                    result = ((Activity) arg).getString(R.string.gu_imgshere_loaderror);
                }
                ((Activity) arg).runOnUiThread(new DispatchTask(this, 9, result));
                return;
        }
    }
}
