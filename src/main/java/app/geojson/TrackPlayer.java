/*
 * Plays a recorded track on the map from its own thread, moving the camera along it. prepareTrack
 * first adds points so that neighbours lie a few screen pixels apart at the current zoom. It
 * builds matching lists of microdegree positions, times and cumulative metres, fits splines
 * through sampled key points and works out smoothed headings for each point. run then moves a
 * fractional position through those lists. On each frame it steers the map to the spline point,
 * eases heading and zoom through averaged histories and refreshes the crosshair label, timing
 * frames from the renderer's recent render times. Static resume fields pass the stop position and
 * a hold window to the next player, and settings 38, 57 and 58 set speed, camera altitude and
 * heading mode.
 */
package app.geojson;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.RecentValueRing;

import com.selrovio.chizroid.DispSettingAct;
import com.selrovio.chizroid.GpxManageSettingAct;
import com.selrovio.chizroid.R;
import com.selrovio.chizroid.gles20.GlesMapAct;

import app.dispatch.MapCallback;
import app.ui.DispatchTask3;
import app.ui.GeoUtil;
import app.ui.GpxUtil;
import app.ui.MapOverlay;
import app.ui.UiTask;
import app.ui.ViewUtil;

import app.math.AngleAverager;
import torvetro.SplineBatchMover;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Started as a Thread; run calls prepareTrack itself, so the prepared lists and splines are built
 * and read on this thread.
 */
public final class TrackPlayer extends Thread {
    public static final String[] speedLabels = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10"};
    /** Index in GpxManageSettingAct.playSpeeds of 40, the play speed while F38 is unset (showPlaySpeedLabel). */
    public static final int defaultPlaySpeed = 6;
    /**
     * Setting 57 (default 2), read in prepareTrack; in non-VR playback the camera aims at an
     * altitude of this value times 1000.
     */
    public static int cameraWorkValue;
    /**
     * Setting 58 (default 0), read in prepareTrack; it picks how run adds a progressive rotation
     * to the heading.
     */
    public static int headingMode;
    /**
     * Point index where the next player starts, set when a stopped player had keepPosition;
     * prepareTrack uses it only if it lies strictly between the first and last points, then resets
     * it to 0.
     */
    public static int resumeIndex;
    /**
     * Set at the end of run when the stop came during a hold; the next run then starts a new hold
     * of about 12 seconds.
     */
    public static boolean resumeRequested;
    public Activity activity;
    public final DispatchTask3 mapController;
    /**
     * Raw microdegree longitude, latitude and time arrays; prepareTrack sets them to null once the
     * densified lists are built.
     */
    public int[] rawX;
    public int[] rawY;
    public int[] rawTimes;
    public final MapHost glRenderer;
    public final TileRenderer playerState;
    /**
     * Densified longitude and latitude lists in microdegrees, one entry per playback point.
     */
    public ArrayList pathX;
    public ArrayList pathY;
    /**
     * Per-point times in seconds, interpolated for inserted points; empty when no raw times were
     * given.
     */
    public ArrayList timesSec;
    /**
     * Integer part of the playback position; run reads it after the loop to store resumeIndex.
     */
    public int currentIndex;
    /**
     * Milliseconds of playback per point: 3000 divided by setting 38, so the default 40 gives 75.
     */
    public int frameDelayMs;
    /**
     * Time after which run next sets MapOverlay.showTracking and posts onTouchTask, pushed 5
     * seconds ahead each time.
     */
    public long lastLabelTime;
    public boolean limitTimeLapse;
    /**
     * True when the densified track has fewer than 200 points; it picks the key spacing, heading
     * windows and zoom easing.
     */
    public boolean shortTrack;
    public boolean showTimeStamp;
    public boolean showSpeedLabel;
    public boolean showTimeTicks;
    /**
     * Checked at the top of each loop pass in run; setting it ends playback at the current point.
     */
    public boolean stopRequested;
    /**
     * When set, run stores the stop index and hold state in the static resume fields.
     */
    public boolean keepPosition;
    /**
     * True when the activity is not a GlesMapAct; it selects finer densifying, wider key spacing
     * and larger smoothing windows.
     */
    public final boolean isVr;
    /**
     * Wall-clock millisecond time before which run skips frame work and only advances the
     * position.
     */
    public long nextFrameTime;
    /**
     * Splines through the key points' longitudes and latitudes; spline parameter k is treated as
     * the k-th entry of keyIndices.
     */
    public SplineBatchMover xSpline;
    public SplineBatchMover ySpline;
    /**
     * Smoothed heading in degrees for each densified point, as a bearing computed with atan2(dx,
     * dy).
     */
    public int[] headingDeg;
    /**
     * Ring of recent target zoom values that run averages before applying zoom; it holds 30 values
     * for VR and 5 otherwise.
     */
    public RecentValueRing speedHistory;
    public final int[] scratchXY = new int[2];
    public int startIndex;
    /**
     * Cumulative distance in whole metres from the first point to each densified point; run copies
     * it to flatSlots for the distance label.
     */
    public ArrayList cumulativeIndex;
    /**
     * 30-sample average of the per-frame target heading in radians; run clears it before playback.
     */
    public final AngleAverager headingAverager = new AngleAverager(30);
    /**
     * Ascending point indices chosen as spline knots, always ending with the last point.
     */
    public ArrayList keyIndices;

    public TrackPlayer(Activity act, TileRenderer creator, int[] rawXs, int[] rawYs, int[] rawTimes, MapHost glr, DispatchTask3 md) {
        this.activity = act;
        this.rawX = rawXs;
        this.rawY = rawYs;
        this.rawTimes = rawTimes;
        this.mapController = md;
        this.glRenderer = glr;
        this.playerState = creator;
        // Any Activity other than GlesMapAct counts as VR.
        this.isVr = !(act instanceof GlesMapAct);
    }

    public static void logDebug(String msg) {
        if (GlesMapAct.debugLog) {
            Log.d("**chiz GlTrackPlayer", msg);
        }
    }

    /**
     * Picks the values at each key index into an int array and builds a spline from them, so the
     * spline has one value per key.
     */
    public static SplineBatchMover pickValues(ArrayList list, ArrayList keyIndices) {
        int n = keyIndices.size();
        int[] values = new int[n];
        for (int i = 0; i < n; i++) {
            values[i] = ((Integer) list.get(((Integer) keyIndices.get(i)).intValue())).intValue();
        }
        return new SplineBatchMover(values);
    }

    /**
     * Evaluates the spline at every point index and writes the rounded results to out, which needs
     * at least last-key-plus-one slots. Index i between keys start and end maps to parameter
     * (k-1)+(i-start)/(end-start). For example, with keys 0, 20, 40, index 30 maps to 1.5. Keys
     * must be ascending and distinct or the division is by zero; prepareTrack builds them that
     * way.
     */
    public static void interpolateIndices(SplineBatchMover spline, ArrayList keyIndices, int[] out) {
        out[0] = (int) (spline.interpolate(0.0d) + 0.5d);
        for (int k = 1; k < keyIndices.size(); k++) {
            int start = ((Integer) keyIndices.get(k - 1)).intValue();
            int end = ((Integer) keyIndices.get(k)).intValue();
            for (int i = start + 1; i <= end; i++) {
                double t = (double) (i - start) / (end - start);
                double splineIndex = (k - 1) + t;
                out[i] = (int) (spline.interpolate(splineIndex) + 0.5d);
            }
        }
    }

    /**
     * Reads the display preferences, densifies the raw track, then builds splines, headings,
     * smoothing rings and the start index. It must run before the playback loop, which reads every
     * list it fills, and it needs rawX to hold at least one point.
     */
    public final void prepareTrack() {
        boolean isShort = true;
        this.showTimeStamp = PreferenceManager.getDefaultSharedPreferences(this.activity).getBoolean("GLES_TPST", true);
        this.showSpeedLabel = PreferenceManager.getDefaultSharedPreferences(this.activity).getBoolean("GLES_TPSPL", true);
        this.showTimeTicks = PreferenceManager.getDefaultSharedPreferences(this.activity).getBoolean("GLES_TPTS", true);
        this.limitTimeLapse = PreferenceManager.getDefaultSharedPreferences(this.activity).getBoolean("GLES_TPNLT", true);
        this.pathX = new ArrayList(this.rawX.length);
        this.pathY = new ArrayList(this.rawY.length);
        this.pathX.add(Integer.valueOf(this.rawX[0]));
        this.pathY.add(Integer.valueOf(this.rawY[0]));
        this.timesSec = new ArrayList();
        if (this.rawTimes != null) {
            this.timesSec.add(Integer.valueOf(this.rawTimes[0]));
            logDebug("trackPointTimeSec:" + this.rawTimes.length);
        } else {
            logDebug("trackPointTimeSec=null");
        }
        this.cumulativeIndex = new ArrayList();
        this.cumulativeIndex.add(0);
        // The pixel pitch is 2 for VR and 5 otherwise; a gap is split once it exceeds 1.5 pitches,
        // which is 3 or 7 pixels after truncation.
        boolean useHighDetail = this.isVr;
        int pitchPx = useHighDetail ? 2 : 5;
        int cumulativePitch = (int) (pitchPx * 1.5f);
        int accum = 0;
        int i = 1;
        while (true) {
            int[] xs = this.rawX;
            if (i < xs.length) {
                int prevLon = xs[i - 1];
                int prevLat = this.rawY[i - 1];
                int currLon = this.rawX[i];
                int currLat = this.rawY[i];
                int[] px = this.scratchXY;
                // Pixel distance at the current zoom decides how many points to insert, while the
                // metre distance below drives the distance list.
                GeoUtil.latLonToPixel(prevLon, prevLat, this.playerState.zoomLevel, px);
                int prevPx = px[0];
                int prevPy = px[1];
                GeoUtil.latLonToPixel(currLon, currLat, this.playerState.zoomLevel, px);
                int currPx = px[0];
                int currPy = px[1];
                double dx = prevPx - currPx;
                Double.isNaN(dx);
                Double.isNaN(dx);
                double dy = prevPy - currPy;
                Double.isNaN(dy);
                Double.isNaN(dy);
                double pixelDist = Math.sqrt((dx * dx) + (dy * dy));
                // Coordinates are microdegrees, so dividing by 1e6 gives the degrees that
                // GpxUtil.distanceMeters takes.
                double prevLatDeg = prevLat / 1000000.0d;
                Double.isNaN(prevLatDeg);
                double prevLonDeg = prevLon / 1000000.0d;
                Double.isNaN(prevLonDeg);
                double currLatDeg = currLat / 1000000.0d;
                Double.isNaN(currLatDeg);
                double currLonDeg = currLon / 1000000.0d;
                Double.isNaN(currLonDeg);
                int meterDelta = (int) (GpxUtil.distanceMeters(prevLatDeg, prevLonDeg, currLatDeg, currLonDeg) + 0.5d);
                double pitchLimit = cumulativePitch;
                Double.isNaN(pitchLimit);
                // Because the gap is over 1.5 pitches, divCount rounds to at least 2, so at least
                // one point is inserted.
                if (pixelDist > pitchLimit) {
                    double pitch = pitchPx;
                    Double.isNaN(pitch);
                    // Example: a 23-pixel gap with a 5-pixel pitch gives round(4.6) = 5 divisions,
                    // so 4 points are inserted.
                    int divCount = (int) ((pixelDist / pitch) + 0.5d);
                    if (GlesMapAct.debugLog) {
                        logDebug("[" + i + "] divCount=" + divCount);
                    }
                    double ddx1 = prevLon - currLon;
                    Double.isNaN(ddx1);
                    Double.isNaN(ddx1);
                    double ddy1 = prevLat - currLat;
                    Double.isNaN(ddy1);
                    Double.isNaN(ddy1);
                    double maxLen = Math.sqrt((ddx1 * ddx1) + (ddy1 * ddy1));
                    logDebug(" maxLen=" + maxLen);
                    double divisions = divCount;
                    Double.isNaN(divisions);
                    // segLen is the straight microdegree length over divCount; the cos and sin of
                    // the heading turn it back into per-step longitude and latitude deltas equal
                    // to the coordinate difference divided by divCount.
                    double segLen = maxLen / divisions;
                    double ddx2 = currLon - prevLon;
                    double ddy2 = currLat - prevLat;
                    double ang = Math.atan2(ddy2, ddx2);
                    double dx2 = Math.cos(ang) * segLen;
                    double dy2 = Math.sin(ang) * segLen;
                    double segLen2 = meterDelta;
                    Double.isNaN(segLen2);
                    Double.isNaN(divisions);
                    double meterSeg = segLen2 / divisions;
                    double timeSeg = 0.0d;
                    if (this.rawTimes != null) {
                        // Time is split into equal shares like position, so inserted points get
                        // linearly interpolated seconds.
                        double timeSpan = this.rawTimes[i] - this.rawTimes[i - 1];
                        Double.isNaN(timeSpan);
                        Double.isNaN(divisions);
                        timeSeg = timeSpan / divisions;
                    }
                    // Fill the gap between the two track points with evenly spaced intermediate points
                    for (int m = 1; m < divCount; m++) {
                        double m2 = m;
                        Double.isNaN(m2);
                        Double.isNaN(prevLon);
                        Double.isNaN(m2);
                        Double.isNaN(prevLat);
                        this.pathX.add(Integer.valueOf((int) ((m2 * dx2) + prevLon)));
                        this.pathY.add(Integer.valueOf((int) ((m2 * dy2) + prevLat)));
                        if (this.rawTimes != null) {
                            ArrayList timeList = this.timesSec;
                            double prevTime = this.rawTimes[i - 1];
                            Double.isNaN(m2);
                            Double.isNaN(prevTime);
                            timeList.add(Integer.valueOf((int) ((m2 * timeSeg) + prevTime)));
                        }
                        ArrayList distanceList = this.cumulativeIndex;
                        Double.isNaN(m2);
                        // An inserted point's distance is the metres up to the previous raw point
                        // plus m shares of this segment, rounded; e.g. 100 m in 5 divisions puts
                        // the second inserted point 40 m past accum.
                        distanceList.add(Integer.valueOf(((int) ((m2 * meterSeg) + 0.5d)) + accum));
                    }
                }
                this.pathX.add(Integer.valueOf(currLon));
                this.pathY.add(Integer.valueOf(currLat));
                if (this.rawTimes != null) {
                    this.timesSec.add(Integer.valueOf(this.rawTimes[i]));
                }
                // accum is updated only after the inserted points, so they measure from the
                // previous raw point.
                accum += meterDelta;
                this.cumulativeIndex.add(Integer.valueOf(accum));
                i++;
            } else {
                // The raw arrays are released here, which is why run logs rawX.length before
                // calling this method.
                this.rawX = null;
                this.rawY = null;
                this.rawTimes = null;
                int[] results = new int[this.pathX.size()];
                int[] resultsY = new int[this.pathX.size()];
                if (this.pathX.size() >= 200) {
                    isShort = false;
                }
                this.shortTrack = isShort;
                // Keys are every 30 (VR short), 120 (VR long), 20 (short) or 80 (long) points, so
                // longer tracks get smoother splines.
                int sampleStep = this.isVr ? this.shortTrack ? 30 : 120 : this.shortTrack ? 20 : 80;
                int totalPoints = this.pathX.size();
                this.keyIndices = new ArrayList(results.length / sampleStep);
                for (int k = 0; k < totalPoints; k += sampleStep) {
                    this.keyIndices.add(Integer.valueOf(k));
                }
                ArrayList keys = this.keyIndices;
                // Adds the last point as a key unless the step already landed on it. For example,
                // 250 points with step 80 give keys 0, 80, 160 and 240, and 249 is then added.
                // With 161 points the keys 0, 80, 160 already end on the last point, so no
                // zero-length segment is added.
                if (((Integer) keys.get(keys.size() - 1)).intValue() != totalPoints - 1) {
                    this.keyIndices.add(Integer.valueOf(totalPoints - 1));
                }
                this.xSpline = pickValues(this.pathX, this.keyIndices);
                this.ySpline = pickValues(this.pathY, this.keyIndices);
                // Headings come from the spline-smoothed positions rather than the raw ones, so
                // GPS jitter does not turn the camera.
                interpolateIndices(this.xSpline, this.keyIndices, results);
                interpolateIndices(this.ySpline, this.keyIndices, resultsY);
                // Window and split: VR uses one pass over all points with window 80, or 10 if
                // short. Otherwise the first pass covers half the track with window 30, or 5 if
                // short, and the second pass covers the rest.
                int headingWindow = 80;
                int headingEnd = totalPoints;
                if (this.isVr) {
                    if (this.shortTrack) {
                        headingWindow = 10;
                    }
                } else {
                    if (!this.shortTrack) {
                        headingEnd = totalPoints / 2;
                        headingWindow = 30;
                    } else {
                        headingEnd = totalPoints / 2;
                        headingWindow = 5;
                    }
                }
                AngleAverager angleAvg = new AngleAverager(headingWindow);
                this.headingDeg = new int[totalPoints];
                int h = 1;
                // The first pass looks ahead: the average of the window steps ending at h is
                // stored at h minus the window. For example, with window 5 the steps 1 to 5 give
                // headingDeg[0].
                for (int headingEnd2 = headingEnd; h < headingEnd2; headingEnd2 = headingEnd) {
                    int x = results[h];
                    int y = resultsY[h];
                    int prevX = results[h - 1];
                    int prevY = resultsY[h - 1];
                    // atan2 of the east delta over the north delta gives a bearing clockwise from
                    // north, in radians.
                    double angle = Math.atan2(x - prevX, y - prevY);
                    angleAvg.add(angle);
                    if (h >= headingWindow) {
                        int averageDeg = (int) Math.toDegrees(angleAvg.average());
                        this.headingDeg[h - headingWindow] = averageDeg;
                    }
                    h++;
                }
                // Sets the averager's write index and flags back to their starting values, so the
                // second pass begins without first-pass angles.
                angleAvg.index = 0;
                angleAvg.filled = false;
                angleAvg.dirty = true;
                // The second pass averages trailing steps and starts a window before the split,
                // overwriting that overlap. For example, 50 non-VR short points split at 25 with
                // window 5: the first pass fills 0 to 19 and this pass fills 20 to 49.
                for (int j = headingEnd - headingWindow; j < totalPoints; j++) {
                    // Index 0 has no previous point, and a negative start comes from a window
                    // wider than the first pass.
                    if (j > 0) {
                        int x2 = results[j];
                        int y2 = resultsY[j];
                        int prevX2 = results[j - 1];
                        int prevY2 = resultsY[j - 1];
                        double angle2 = Math.atan2(x2 - prevX2, y2 - prevY2);
                        angleAvg.add(angle2);
                        int averageDeg2 = (int) Math.toDegrees(angleAvg.average());
                        this.headingDeg[j] = averageDeg2;
                    }
                }
                this.speedHistory = new RecentValueRing(this.isVr ? 30 : 5);
                // Example: the default setting of 40 gives 3000 / 40 = 75 ms per point.
                this.frameDelayMs = 3000 / DispSettingAct.getIntSetting(this.activity, 38, 40);
                cameraWorkValue = DispSettingAct.getIntSetting(this.activity, 57, 2);
                headingMode = DispSettingAct.getIntSetting(this.activity, 58, 0);
                this.lastLabelTime = 0L;
                this.startIndex = 0;
                int savedIndex = resumeIndex;
                // A saved index of 0 or the last point is ignored, so playback starts from the
                // beginning.
                if (savedIndex > 0 && savedIndex < this.pathX.size() - 1) {
                    this.startIndex = resumeIndex;
                }
                resumeIndex = 0;
                this.currentIndex = this.startIndex;
                return;
            }
        }
    }

    @Override
    public final void run() {
        // Logged before prepareTrack because that method sets rawX to null.
        logDebug("TrackPlayer started. len=" + this.rawX.length);
        // For VR the thread only prepares the track and returns, with no playback loop.
        if (this.isVr) {
            prepareTrack();
            logDebug("TrackPlayer stopped");
            return;
        }
        Activity act = this.activity;
        // KeepScreenOnTask is posted with 0 before playback and with 1 after the loop, both on the
        // UI thread.
        act.runOnUiThread(new KeepScreenOnTask(this, 0));
        prepareTrack();
        if (this.isVr && GlesMapAct.debugLog) {
            throw new IllegalStateException("IsVR");
        }
        TileRenderer tileRenderer = this.playerState;
        tileRenderer.isLoading = true;
        this.headingAverager.index = 0;
        this.headingAverager.filled = false;
        this.headingAverager.dirty = true;
        View loadingView = this.isVr ? null : ((GlesMapAct) this.activity).findViewById(R.id.btnGLmap_player);
        int loadingShown = 0;
        // Resuming starts a hold: holdUntil is now plus 6 seconds and inHold tests it with 6 more,
        // so the map stays still for about 12 seconds.
        if (resumeRequested) {
            resumeRequested = false;
            // During a hold the map is only redrawn in place, and heading and zoom are not
            // changed.
            this.playerState.holdUntil = System.currentTimeMillis() + 6000;
        } else {
            MapOverlay.lastTrailTime = 0L;
            this.playerState.holdUntil = 0L;
        }
        float position = this.currentIndex;
        // Last five renderer frame times; slot 0 starts at 60 ms and writing starts at slot 1, so
        // early averages include that seed.
        int[] recentTileTimesMs = new int[5];
        recentTileTimesMs[0] = 60;
        int timingSlot = 1;
        boolean normalLoadingShown = true;
        // Position is fractional, so a point stays current over several passes; the loop ends past
        // the last point, on stopRequested or when the activity is finishing.
        while (position >= 0.0f && ((int) position) <= this.pathX.size() - 1) {
            this.currentIndex = (int) position;
            if (this.stopRequested) {
                break;
            }
            long nowMs = System.currentTimeMillis();
            // Frame work runs only once nextFrameTime has passed, while the position keeps
            // advancing below each pass.
            if (nowMs > this.nextFrameTime) {
                int currentLon = ((Integer) this.pathX.get((int) position)).intValue();
                int currentLat = ((Integer) this.pathY.get((int) position)).intValue();
                int currentHeadingDeg = this.headingDeg[(int) position];
                Activity currentActivity = this.activity;
                if (currentActivity == null || currentActivity.isFinishing()) {
                    break;
                }
                long now2 = System.currentTimeMillis();
                TileRenderer stateRef = this.playerState;
                // With holdUntil at 0 this is false, so holds happen only after a resume.
                boolean inHold = !this.isVr && stateRef != null && now2 < stateRef.holdUntil + 6000;
                // Headings under 10 degrees are halved before negating, e.g. 8 gives -4 and 25
                // gives -25.
                stateRef.heading = -(float) (Math.abs(currentHeadingDeg) < 10 ? currentHeadingDeg / 2 : currentHeadingDeg);
                if (!this.isVr) {
                    // Rotate the camera progressively along the track according to the selected mode
                    int positionIndex = (int) position;
                    float headingAdjust;
                    int mode = headingMode;
                    if (mode == 0) {
                        // Example for mode 0: at point 500 of 1000 the added turn is 90 degrees,
                        // growing from 0 at the start to nearly 180 at the end.
                        headingAdjust = positionIndex * 180.0f / this.pathX.size();
                    } else if (mode == 1) {
                        headingAdjust = positionIndex * (-180.0f) / this.pathX.size();
                    } else if (mode == 2) {
                        headingAdjust = positionIndex * 180.0f / this.pathX.size() + 180.0f;
                    } else if (mode == 3) {
                        headingAdjust = 180.0f - positionIndex * 180.0f / this.pathX.size();
                    } else if (mode == 4) {
                        headingAdjust = 0.0f;
                    } else {
                        headingAdjust = 180.0f;
                    }
                    currentHeadingDeg = (int) (currentHeadingDeg + headingAdjust);
                }
                // The added rotation is averaged in radians together with the track heading, so
                // sudden changes spread over 30 frames.
                this.headingAverager.add(Math.toRadians(currentHeadingDeg));
                float targetSnappedHeading = (float) Math.toDegrees(this.headingAverager.average());
                float currentSnappedHeading = MapOverlay.snappedHeading;
                float targetSnappedHeading2 = targetSnappedHeading;
                // Moves the current heading by 360 so the difference takes the short way round.
                // For example, a target of 355 and a current of 10 become a current of 370 and a
                // difference of -15. The shifted value is kept as is.
                if (targetSnappedHeading2 - currentSnappedHeading > 180.0f) {
                    currentSnappedHeading += 360.0f;
                } else if (currentSnappedHeading - targetSnappedHeading2 > 180.0f) {
                    currentSnappedHeading -= 360.0f;
                }
                float headingDiff = targetSnappedHeading2 - currentSnappedHeading;
                float headingDiffAbs = Math.abs(headingDiff);
                if (!this.isVr && !(headingDiffAbs < 1.0f)) {
                    if (headingDiffAbs < 90.0f) {
                        // The step depends on the difference: a sixth of it under 3 degrees, 1
                        // under 20, 1.5 under 40 and 2 under 90. Differences under 1 degree make
                        // no change.
                        float step = headingDiffAbs < 3.0f ? headingDiffAbs / 6.0f : headingDiffAbs < 20.0f ? 1.0f : headingDiffAbs < 40.0f ? 1.5f : 2.0f;
                        currentSnappedHeading += Math.signum(headingDiff) * step;
                        if (!inHold) {
                            MapOverlay.snappedHeading = currentSnappedHeading;
                            MapOverlay.heading = currentSnappedHeading;
                        }
                    } else if (!inHold) {
                        // Large turn: rotate in 2-degree steps, redrawing after each one
                        float gradualIterations = Math.abs(headingDiff) / 2.0f;
                        int headingStep = (int) (Math.signum(headingDiff) * 2.0f);
                        float gradualHeading = currentSnappedHeading;
                        for (int gi = 0; gi < gradualIterations; gi++) {
                            MapOverlay.snappedHeading = gradualHeading;
                            MapOverlay.heading = gradualHeading;
                            try {
                                this.glRenderer.activity.mapView.panMap(0, 0, true);
                            } catch (Exception ignored) {
                            }
                            SystemClock.sleep(this.frameDelayMs / 2);
                            gradualHeading += (float) headingStep;
                        }
                    }
                }
                this.playerState.touchX = currentLon;
                this.playerState.touchY = currentLat;
                MapCamera zoomStateRef = this.playerState.zoomState;
                if (this.showSpeedLabel) {
                    TileRenderer renderer = this.playerState;
                    if (renderer.timeFormat == null) {
                        // The formatter is created once and kept on the renderer.
                        renderer.timeFormat = new SimpleDateFormat(renderer.mapAct.getString(R.string.dtdu_hm));
                    }
                    int[] pixelXY = new int[2];
                    GeoUtil.latLonToPixel(renderer.touchX, renderer.touchY, renderer.zoomLevel, pixelXY);
                    int appliedCount = pixelXY[0];
                    TileMarker marker = renderer.crosshairMarker;
                    marker.pixelX = appliedCount;
                    marker.pixelY = pixelXY[1];
                    marker.altitude = renderer.altitudeSource.getAltitudeAt(marker.pixelX, marker.pixelY);
                    // The label altitude is the renderer's maximum at the marker along the current
                    // heading; Integer.MIN_VALUE is treated as 0.
                    int altitude = renderer.maxAltitudeAt((float) Math.sin(Math.toRadians(MapOverlay.snappedHeading)), (float) Math.cos(Math.toRadians(MapOverlay.snappedHeading)), marker.pixelX, marker.pixelY);
                    int elapsed = altitude;
                    if (altitude == Integer.MIN_VALUE) {
                        elapsed = 0;
                    }
                    // When navigating, the altitude is raised to at least the midpoint with the
                    // zoom's minimum altitude, e.g. 100 and 500 give 300.
                    if (renderer.isNavigating) {
                        float minAltForZoom = renderer.zoomToAltitude(zoomStateRef.zoom, true);
                        elapsed = (int) Math.max(elapsed, (minAltForZoom + elapsed) / 2.0f);
                    }
                    // Append to the ring buffer and average its filled part
                    RecentValueRing summaryBuffer = renderer.animator;
                    int[] buffer = (int[]) summaryBuffer.values;
                    // next may equal the length after the last write, so it is wrapped before
                    // writing; wrapped marks the ring full so the whole array is averaged.
                    if (summaryBuffer.next == buffer.length) {
                        summaryBuffer.next = 0;
                    }
                    int slot = summaryBuffer.next;
                    buffer[slot] = elapsed;
                    summaryBuffer.next = slot + 1;
                    if (summaryBuffer.next == buffer.length) {
                        summaryBuffer.wrapped = true;
                    }
                    int count = summaryBuffer.wrapped ? buffer.length : summaryBuffer.next;
                    double total = 0.0d;
                    for (int t = 0; t < count; t++) {
                        double value = buffer[t];
                        Double.isNaN(value);
                        total += value;
                    }
                    int averageAltitude = 0;
                    if (count != 0) {
                        double divisor = count;
                        Double.isNaN(divisor);
                        averageAltitude = (int) (total / divisor);
                    }
                    marker.altitudeDraw = averageAltitude;
                    long nowMs2 = System.currentTimeMillis();
                    // The label bitmap is rebuilt at most every 500 ms.
                    if (nowMs2 > renderer.lastDrawMillis) {
                        renderer.lastDrawMillis = nowMs2 + 500;
                        // There are three lines with the time stamp (time, distance, altitude) and
                        // two without it; the label shows flatSlots and lastTextureTime from the
                        // previous frame, because they are set later in this pass.
                        int lineCount = renderer.tpstEnabled ? 3 : 2;
                        String[] lines = new String[lineCount];
                        int lineOffset = 0;
                        if (renderer.tpstEnabled) {
                            lines[0] = renderer.lastTextureTime == null ? "" : renderer.timeFormat.format(new Date(renderer.lastTextureTime.longValue()));
                            lineOffset = 1;
                        }
                        lines[lineOffset] = GeoUtil.formatDistance(renderer.flatSlots);
                        lines[lineOffset + 1] = "\u25b2" + marker.altitude + "m";
                        if (renderer.fillPaint == null || renderer.strokePaint == null) {
                            renderer.initPaints();
                        }
                        float textWidth = renderer.fillPaint.measureText("888\u664288\u5206");
                        // The texture side is the next power of two above the sample text width,
                        // e.g. 150 px gives floor(log2 150) = 7, so 2^8 = 256.
                        int textureSize = (int) Math.pow(2.0d, ((int) (Math.log(textWidth) / Math.log(2.0d))) + 1);
                        Bitmap textureBitmap = Bitmap.createBitmap(textureSize, textureSize, Bitmap.Config.ARGB_4444);
                        Canvas textCanvas = new Canvas(textureBitmap);
                        renderer.fillPaint.setColor(-1);
                        renderer.strokePaint.setColor(-65536);
                        for (int s = 0; s < lineCount; s++) {
                            textCanvas.drawText(lines[s], 0.0f, renderer.labelTextSize * (s + 1), renderer.fillPaint);
                            textCanvas.drawText(lines[s], 0.0f, renderer.labelTextSize * (s + 1), renderer.strokePaint);
                        }
                        marker.bitmap = textureBitmap;
                        float labelWidthPx = textWidth + renderer.labelGap;
                        float labelHeightPx = (renderer.labelTextSize + renderer.labelGap) + (renderer.density * 1.2f);
                        // Texture coordinates and vertices are built only once per marker, from
                        // the first label's size and line count.
                        if (marker.texCoordBuffer == null && marker.altitudeB == null) {
                            marker.texCoordBuffer = GlUtils.toFloatBuffer(new float[]{0.0f, 0.0f, 0.0f, (labelHeightPx / textureSize) * lineCount, labelWidthPx / textureSize, 0.0f, (labelWidthPx / textureSize) * 1.0f, (labelHeightPx / textureSize) * lineCount});
                        }
                        // A landscape view scales the label by its aspect ratio; portrait uses 1.
                        float aspectRatio = renderer.viewWidth > renderer.viewHeight ? (float) renderer.viewWidth / renderer.viewHeight : 1.0f;
                        // Label size is divided by the camera's height scale, so the label keeps a
                        // steady screen size as the camera height changes.
                        float zoomAltRatio = zoomStateRef.heightScale / 1.5f / 6.0f;
                        float safeBaseScale = renderer.iconSize * renderer.density / 4.0f / zoomAltRatio;
                        float textScale = 1.0f;
                        if (renderer.isLargeScreen) {
                            textScale = 2.5f;
                        } else if (renderer.isNavigating) {
                            textScale = 2.0f;
                        }
                        float baseScale = safeBaseScale * textScale * aspectRatio;
                        float labelScale = baseScale / 1.5f;
                        float labelHalfWidth = zoomAltRatio * labelScale / labelHeightPx * labelWidthPx / 2.0f;
                        marker.labelOffset = 0.0f + (1.6f * baseScale);
                        if (marker.vertexBuffer == null && marker.altitudeA == null) {
                            float left = -labelHalfWidth;
                            float top = labelScale * lineCount;
                            marker.vertexBuffer = GlUtils.toFloatBuffer(new float[]{left, -0.0f, 0.0f + top, left, -0.0f, 0.0f, labelHalfWidth, 0.0f, 0.0f + top, labelHalfWidth, 0.0f, 0.0f});
                        }
                    }
                }
                if (!this.showTimeStamp || this.timesSec.isEmpty()) {
                    this.playerState.lastTextureTime = null;
                } else {
                    // Stored in milliseconds for the Date used by the label.
                    this.playerState.lastTextureTime = Long.valueOf(((Integer) this.timesSec.get((int) position)).intValue() * 1000L);
                }
                this.playerState.flatSlots = ((Integer) this.cumulativeIndex.get((int) position)).intValue();
                // A hold ends early once the renderer reports the point out of the viewport.
                if (inHold && !this.playerState.inViewport) {
                    this.playerState.holdUntil = 0L;
                }
                // Maps the fractional position to a spline parameter. For example, keys 0, 80, 160
                // and position 100.5 give 1 + 20.5 / 80, about 1.256. If no key lies past the
                // position, the last key's parameter is used.
                double splineIndex = this.keyIndices.size() - 1;
                for (int ki = 1; ki < this.keyIndices.size(); ki++) {
                    if (((Integer) this.keyIndices.get(ki)).intValue() > position) {
                        int segmentStart = ((Integer) this.keyIndices.get(ki - 1)).intValue();
                        int segmentEnd = ((Integer) this.keyIndices.get(ki)).intValue();
                        splineIndex = (ki - 1) + ((position - segmentStart) / (segmentEnd - segmentStart));
                        break;
                    }
                }
                int mapX = (int) (this.xSpline.interpolate(splineIndex) + 0.5d);
                // The camera follows the spline rather than the densified point; the VR branch
                // also shifts latitude by 12000 microdegrees.
                int mapY = (int) (this.ySpline.interpolate(splineIndex) + 0.5d + (this.isVr ? -12000.0d : 0.0d));
                try {
                    if (inHold) {
                        this.glRenderer.activity.mapView.panMap(0, 0, true);
                    } else {
                        this.glRenderer.activity.moveMapTo(mapX, mapY, false);
                    }
                } catch (Exception ignored) {
                }
                // Every 5 seconds the tracking overlay is set again and onTouchTask is posted 100
                // ms later.
                if (now2 > this.lastLabelTime) {
                    MapOverlay.showTracking = true;
                    this.playerState.handler.postDelayed(this.playerState.onTouchTask, 100L);
                    this.lastLabelTime = now2 + 5000;
                }
                if (!inHold && this.playerState.centerAltitude != null) {
                    float zoomBoost;
                    if (this.isVr) {
                        zoomBoost = (cameraWorkValue - 5) * 300;
                    } else {
                        // Adding cameraWorkValue*1000 minus the centre altitude makes the target
                        // equal cameraWorkValue*1000, e.g. 2000 m for the default 2.
                        zoomBoost = cameraWorkValue * 1000 + (-this.playerState.centerAltitude.intValue());
                    }
                    // Ease the zoom in at the start and out at the end of a long track
                    if (!this.isVr && !this.shortTrack && ((int) position) < 60 && zoomBoost > 0.0f) {
                        // Example: a boost of 3000 at point 30 becomes 1500; it rises linearly
                        // over the first 60 points and falls over the last 30.
                        zoomBoost = zoomBoost / 60.0f * ((int) position);
                    } else if (!this.isVr && !this.shortTrack && ((int) position) >= this.pathX.size() - 30 && zoomBoost > 0.0f) {
                        zoomBoost = zoomBoost / 30.0f * (this.pathX.size() - ((int) position));
                    }
                    float targetZoom = this.playerState.altitudeToZoom(this.playerState.centerAltitude.intValue() + zoomBoost, this.isVr);
                    RecentValueRing zoomHistory = this.speedHistory;
                    // The target zoom goes into the ring and the average of its filled slots is
                    // applied, so zoom changes spread over five frames.
                    float[] zoomValues = (float[]) zoomHistory.values;
                    if (zoomHistory.next == zoomValues.length) {
                        zoomHistory.next = 0;
                    }
                    int zoomSlot = zoomHistory.next;
                    zoomValues[zoomSlot] = targetZoom;
                    int zoomCount = zoomSlot + 1;
                    zoomHistory.next = zoomCount;
                    if (zoomCount == zoomValues.length) {
                        zoomHistory.wrapped = true;
                    }
                    if (zoomHistory.wrapped) {
                        zoomCount = zoomValues.length;
                    }
                    float smoothedZoom;
                    if (zoomCount == 0) {
                        smoothedZoom = 0.0f;
                    } else {
                        double zoomTotal = 0.0d;
                        for (int zi = 0; zi < zoomCount; zi++) {
                            double zoomValue = zoomValues[zi];
                            Double.isNaN(zoomValue);
                            zoomTotal += zoomValue;
                        }
                        double zoomDivisor = zoomCount;
                        Double.isNaN(zoomDivisor);
                        smoothedZoom = (float) (zoomTotal / zoomDivisor);
                    }
                    zoomStateRef.applyZoom(smoothedZoom);
                }
                // The next frame waits for the average of the recent render times plus 10 ms. For
                // example, a 40 ms sample with the 60 ms seed averages 50, so the next frame comes
                // 60 ms later.
                int incomingFrameMs = this.playerState.renderTimeMs;
                if (timingSlot == 5) {
                    timingSlot = 0;
                }
                recentTileTimesMs[timingSlot] = incomingFrameMs;
                timingSlot++;
                // Once the fifth slot is written, all five samples are averaged from then on.
                if (timingSlot == 5) {
                    loadingShown = 1;
                }
                int count2 = loadingShown != 0 ? 5 : timingSlot;
                double tileTimesTotal = 0.0d;
                for (int ts = 0; ts < count2; ts++) {
                    double tileTime = recentTileTimesMs[ts];
                    Double.isNaN(tileTime);
                    tileTimesTotal += tileTime;
                }
                int summaryTileMs = 0;
                if (count2 != 0) {
                    double tileDivisor = count2;
                    Double.isNaN(tileDivisor);
                    summaryTileMs = (int) (tileTimesTotal / tileDivisor);
                }
                this.nextFrameTime = nowMs + summaryTileMs + 10;
            }
            if (loadingView != null) {
                // The loading indicator shows while MapOverlay.lastTrailTime is within the last 3
                // seconds; a UiTask is posted only when that changes.
                boolean showLoading = MapOverlay.lastTrailTime > System.currentTimeMillis() - 3000;
                if (showLoading != normalLoadingShown) {
                    this.activity.runOnUiThread(new UiTask(loadingView, showLoading, 9));
                    normalLoadingShown = showLoading;
                }
            }
            // Without usable times, each pass sleeps 20 ms and advances by 20/frameDelayMs, about
            // 0.27 points at 75 ms, so about 13 points per second of sleep.
            if (!this.showTimeTicks || this.timesSec.isEmpty() || this.currentIndex >= this.timesSec.size() - 1) {
                position += 20.0f / this.frameDelayMs;
                SystemClock.sleep(20L);
            } else {
                // The seconds between the current and next points are used as the sleep in
                // milliseconds; limitTimeLapse caps it at 1800, and the position then advances by
                // half the plain step.
                int secondsDelta = ((Integer) this.timesSec.get(this.currentIndex + 1)).intValue() - ((Integer) this.timesSec.get(this.currentIndex)).intValue();
                if (this.limitTimeLapse) {
                    secondsDelta = Math.min(secondsDelta, 1800);
                }
                SystemClock.sleep(secondsDelta);
                position += 10.0f / this.frameDelayMs;
            }
        }
        if (this.keepPosition) {
            resumeIndex = this.currentIndex;
            // A hold still running at stop is carried over so the next player resumes with a new
            // hold.
            resumeRequested = !this.isVr && this.playerState != null && System.currentTimeMillis() < this.playerState.holdUntil + 6000;
        }
        if (loadingView != null) {
            this.activity.runOnUiThread(new MapCallback(22, loadingView));
        }
        // isLoading is cleared after the loop however it ended, except when an exception escapes.
        this.playerState.isLoading = false;
        Activity act2 = this.activity;
        if (act2 != null) {
            act2.runOnUiThread(new KeepScreenOnTask(this, 1));
        }
        logDebug("TrackPlayer stopped");
    }

    public static void showPlaySpeedLabel(GlesMapAct act, TextView view) {
        // Shows the raw value of setting 38 (default 40) and binds MenuActionTask with 0 to the
        // label.
        int speedIndex = DispSettingAct.getIntSetting(act, 38, 40);
        ViewUtil.setLabel(view, act.getString(R.string.gmsa_playspeed_t) + ":" + speedIndex, new MenuActionTask(act, view, 0));
    }

    public static void showCameraWorkLabel(GlesMapAct act, TextView view) {
        String title = act.getString(R.string.gtp_camerawork);
        int workValue = DispSettingAct.getIntSetting(act, 57, 2);
        byte[] directionBytes = new byte[1];
        // Mode 0 is shown as the letter A and each higher mode as the next letter.
        directionBytes[0] = (byte) (DispSettingAct.getIntSetting(act, 58, 0) + 65);
        String directionLabel = new String(directionBytes);
        String display = title + ":" + workValue + directionLabel;
        ViewUtil.setLabel(view, display, new MenuActionTask(act, view, 2));
    }

    /**
     * Index of the string "40" in GpxManageSettingAct.playSpeeds, found once when the class loads.
     */
    public static final int defaultSpeedIndex = GeoUtil.indexOfString(String.valueOf(40), GpxManageSettingAct.playSpeeds);
}
