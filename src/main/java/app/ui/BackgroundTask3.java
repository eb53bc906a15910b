/*
 * Runs worker-thread jobs whose results are posted back to the UI thread with runOnUiThread. In
 * the default mode the activity's apiClient loads the record at index from file. The record is
 * passed to a DispatchTask only while the progress dialog is still showing, and a type-1
 * TorvetroDismissRunnable is posted from finally in every case. Mode 0 fills the per-segment
 * distance and time lists of a GeoMeasure from index onward and adds to its total. If enabled, it
 * then refreshes heights, and finally posts ActionRunnable2 16 when an activity is attached.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.location.Location;
import android.view.InflateException;

import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.TorvetroListAct;

import java.io.File;
import java.util.ArrayList;

import torvetro.TorvetroItem;

/**
 * Worker thread. Mode 0 recomputes segments of a GeoMeasure line from index; any other mode loads
 * a Torvetro record.
 */
public final class BackgroundTask3 extends Thread {
    public final int mode;
    public final Object owner;
    public final int index;
    /**
     * In the default mode this is cast to File; mode 0 does not read it.
     */
    public final Object file;

    public BackgroundTask3(int index, int mode, Object owner, Object file) {
        super();
        this.mode = mode;
        this.owner = owner;
        this.index = index;
        this.file = file;
    }

    @Override
    public final void run() {
        switch (mode) {
            // loads a Torvetro record
            default:
                TorvetroListAct act = (TorvetroListAct) owner;
                try {
                    TorvetroItem item;
                    try {
                        item = act.apiClient.loadRec(index, (File)file);
                        Dialog dialog = act.progressDialog;
                        // If the dialog is gone or hidden, the loaded record is dropped. The
                        // return still passes through finally, so a dismiss runnable is posted.
                        if (dialog == null || !dialog.isShowing() ) return;
                        Runnable toast = new DispatchTask(this, 23, item);
                        act.runOnUiThread(toast);
                    } catch (Exception e) {
                        TorvetroListAct.log(e.getMessage());
                        Runnable ldDialogDismisser = new TorvetroDismissRunnable(this, 0);
                        act.runOnUiThread(ldDialogDismisser);
                        return;
                    }
                } finally {
                    Runnable ldDialogDismisser = new TorvetroDismissRunnable(this, 1);
                    act.runOnUiThread(ldDialogDismisser);
                }
                return;
            // recomputes distances and times of the line's segments
            case 0:
                int i = index;
                GeoMeasure act2 = (GeoMeasure) owner;
                // ie is the last point index, and segment k joins points k and k+1. For example,
                // index 2 with 5 points recomputes segments 2 and 3.
                int ie = act2.pointCount - 1;
                ArrayList dl = act2.segmentDistances;
                int distance;
                GeoMeasure.debugLog("singleLine:is=" + i + ",ie=" + ie);
                float[] fArr = new float[3];
                for (int i2 = i; i2 < ie; i2++) {
                    int i3 = i2 + 1;
                    if (MainAct.debugMode) GeoMeasure.debugLog("i0=" + i2 + ",i1=" + i3);
                    float lat1 = ((Float) act2.latitudes.get(i2)).floatValue();
                    float lng1 = ((Float) act2.longitudes.get(i2)).floatValue();
                    float lat2 = ((Float) act2.latitudes.get(i3)).floatValue();
                    float lng2 = ((Float) act2.longitudes.get(i3)).floatValue();
                    Location.distanceBetween(lat1, lng1, lat2, lng2, fArr);
                    float f = fArr[0];
                    // Converts to yards when useYard is 1, then rounds half up. For example, 100 m
                    // / 0.9144 = 109.36, which gives 109.
                    double d = act2.useYard == 1 ? (double) (f / 0.9144f) : (double) f;
                    Double.isNaN(d);
                    try {
                        distance = (int) (d + 0.5d);
                        // The segment list must already have a slot at i2. A short list is
                        // reported as IllegalStateException with its size and the index.
                        dl.set(i2, distance);
                    } catch (IndexOutOfBoundsException e2) {
                        throw new IllegalStateException("IndexOutOfBoundsException:DL:" + dl.size() + ":" + i2);
                    }
                    // Each recomputed segment is added onto whatever totalDistance already holds;
                    // the total is not reset here.
                    act2.totalDistance += distance;
                    if (MainAct.debugMode) {
                        GeoMeasure.debugLog("distance=" + distance);
                        GeoMeasure.debugLog("totalDistance=" + act2.totalDistance);
                    }
                    ArrayList tsl = act2.pointTimes;
                    ArrayList sl = act2.segmentMinutes;
                    int diffesec;
                    // When either end lacks a positive timestamp, the time is estimated from the
                    // walking speed. For example, a distance of 1000 at 4000 per hour gives 3600 *
                    // 1000 / 4000 = 900 seconds.
                    if (tsl.get(i2) == null || ((Integer) tsl.get(i2)).intValue() <= 0 || tsl.get(i3) == null || ((Integer) tsl.get(i3)).intValue() <= 0) {
                        int guessSec = (int) (3600.0f * ((float) distance) / act2.walkSpeedMetersPerHour);
                        try {
                            sl.set(i2, guessSec);
                            GeoMeasure.debugLog("guessSec=" + guessSec);
                        } catch (IndexOutOfBoundsException e23) {
                            throw new InflateException("IndexOutOfBoundsException:TSL2:" + sl.size() + ":" + i2);
                        }
                    } else {
                        diffesec = Math.abs(((Integer) tsl.get(i2)).intValue() - ((Integer) tsl.get(i3)).intValue());
                        try {
                            sl.set(i2, diffesec);
                            GeoMeasure.debugLog("diffsec=" + diffesec);
                            // fitted becomes true as soon as any segment uses recorded timestamps
                            // instead of an estimate.
                            act2.fitted = true;
                        } catch (IndexOutOfBoundsException e22) {
                            throw new IllegalArgumentException("IndexOutOfBoundsException:TSL1:" + sl.size() + ":" + i2);
                        }
                    }
                }
                act2 = (GeoMeasure) owner;
                if (act2.useSrtm) {
                    // The altitudes list is locked while heights for points index..ie are fetched,
                    // before the height range and track are refreshed.
                    synchronized (act2.altitudes) {
                        act2.fetchHeights(i, ie);
                    }
                    ((GeoMeasure) owner).updateHeightRangeSync();
                    ((GeoMeasure) owner).syncUpdateTrack();
                }
                Activity a = ((GeoMeasure) owner).activity;
                // The UI update is posted only while an activity is attached.
                if (a != null) {
                    a.runOnUiThread(new ActionRunnable2(16, this));
                }
        }
    }
}
