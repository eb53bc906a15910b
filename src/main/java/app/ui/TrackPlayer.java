/*
 * Plays back a stored track on its own thread by moving the map marker point by point, with waits
 * scaled from the recorded times and the play speed setting. create picks the arrays for a track
 * index, setIndex can choose a start point, and start runs run. run hides some display settings,
 * resumes from a paused position saved in the TPR preferences, and calls playTrack. Each marker
 * move is posted to the UI thread by updateMarker, which then polls uiPending. Playback ends when
 * the points run out, stopped is set or the activity finishes, and restoreSettings later puts back
 * the saved display settings.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import app.dispatch.UiTask;
import app.ui.StringUtil;
import com.selrovio.chizroid.DispSettingAct;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;

public final class TrackPlayer extends Thread {

    // 再生速度設定から求めた待ち時間の除数
    public static int stepDivisor;
    // UIスレッドでの描画完了を待つ間隔
    public static int pollDelay;
    public static int baseDelay;

    public MainAct activity;
    public final int[] latitudes;
    public final int[] longitudes;
    public final long[] times;
    public final boolean useTimeSpeed;
    public final boolean ignoreLongWait;
    public final boolean showSpeed;
    public final int trackIndex;
    public final boolean showArrow;
    /**
     * currentIndex is the start point for playTrack and lastIndex the last point drawn, from which
     * the first wait is measured; setIndex sets both to the same value.
     */
    public int currentIndex;
    public int lastIndex;
    /**
     * Volatile so a write from another thread ends the playback loop at its next point.
     */
    public volatile boolean stopped;
    public boolean running;
    /**
     * Set before each post and polled by updateMarker; volatile so a clear made on another thread
     * is seen here.
     */
    public volatile boolean uiPending;

    public TrackPlayer(MainAct activity, int[] lats, int[] lons, long[] tims, int trackIndex) {
        this.activity = activity;
        // The arrays are cloned so later changes to the activity's arrays don't alter a running
        // playback. times may be null, which turns off timed waits and the speed display.
        this.latitudes = lats.clone();
        this.longitudes = lons.clone();
        this.times = tims != null ? tims.clone() : null;

        // Each option defaults to true when not set.
        this.useTimeSpeed = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("PK_PLAY_TIMESPEED", true);
        this.ignoreLongWait = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("PK_PLAY_IGNL", true);
        this.showSpeed = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("PK_PLAY_SHOWSPEED", true);
        this.trackIndex = trackIndex;
        this.showArrow = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("PK_PLAYSARROW", true);
    }

    public static TrackPlayer create(MainAct activity, int trackIndex) {
        int[] lats;
        int[] lons;
        long[] tims;
        // Index 0 is the main track; an index n above 0 reads entry n - 1 of the cached lists.
        if (trackIndex == 0) {
            lats = activity.baseLats;
            lons = activity.baseLons;
            tims = activity.trackPointTime;
        } else {
            lats = (int[]) activity.cachedPageLists.get(trackIndex - 1);
            lons = (int[]) activity.cachedIndexLists.get(trackIndex - 1);
            tims = (long[]) activity.trackBkPointTime.get(trackIndex - 1);
        }
        // the player moves the map to (latitudes[i], longitudes[i]) as x, y: longitude first
        TrackPlayer player = new TrackPlayer(activity, lons, lats, tims, trackIndex);
        return player;
    }

    public static void debugLog(String msg) {
        if (MainAct.debugMode) Log.d("**chiz TrackPlayer", msg);
    }

    public static void restoreSettings(MainAct activity) {
        // The paused position is cleared first by storing -1 as the track index, which no track
        // matches when run checks it.
        TrackPlayer.savePosition(activity, -1, 0);
        SharedPreferences s = activity.getSharedPreferences("TPR", Context.MODE_PRIVATE);
        if (!s.getBoolean("s1", false)) return; //再生で変更していない
        // Each saved value is written back and its cached copy set to null so the next read
        // reloads it. The player panels are then hidden, and the common bar's padding is set from
        // the scale bar size and tmpRect.
        DispSettingAct.putStringSetting(3, activity, s.getString("F3A1", "1"));
        MapState.useMarkerIcon = "1".equals(DispSettingAct.getStringSetting(3, activity, "1"));
        DispSettingAct.putBooleanSetting(activity, 4, s.getBoolean("F" + 4, false), false);
        DispSettingAct.cachedGridFlag = null;
        DispSettingAct.putBooleanSetting(activity, 9, s.getBoolean("F" + 9, false), false);
        DispSettingAct.cachedTrackLabel = null;
        DispSettingAct.putStringSetting(7, activity, String.valueOf(s.getInt("F" + 7, 0)));
        DispSettingAct.cachedGridWidthSetting = null;
        DispSettingAct.putBooleanSetting(activity, 14, s.getBoolean("F" + 14, false), false);
        DispSettingAct.showTrackButtons = null;
        DispSettingAct.putBooleanSetting(activity, 65, s.getBoolean("F65", false), false);
        AppUtil.rebuildMenuStack(activity);
        activity.findViewById(R.id.llMainCommonPlayer).setVisibility(View.GONE);
        activity.findViewById(R.id.trackDesc5).setVisibility(View.GONE);
        View llMainCommon = activity.findViewById(R.id.llMainCommon);
        llMainCommon.setPadding(ScaleBar.computeBaseSize(activity, MainAct.densityScale) + MapState.tmpRect.left, MapState.tmpRect.top,
                (int) (5f * MainAct.densityScale) + MapState.tmpRect.right, MapState.tmpRect.bottom);
        // s1 is cleared with commit, so the next run saves fresh originals.
        SharedPreferences.Editor e = s.edit();
        e.putBoolean("s1", false);
        e.commit();
    }

    public static void savePosition(Context c, int trackIndex, int currentIndex) {
        SharedPreferences.Editor e = c.getSharedPreferences("TPR", Context.MODE_PRIVATE).edit();
        // s2 holds the track index and s3 the point index; run resumes only when s2 matches its
        // own track.
        e.putInt("s2", trackIndex);
        e.putInt("s3", currentIndex);
        e.commit();
    }

    public static void showPlaySpeed(MainAct activity, TextView tv) {
        int speed = SettingsStore.getPlaySpeed(activity);
        // The speed follows a colon, so speed 3 makes the text end in ":3"; the DispatchTask is
        // attached as the view's action.
        ViewUtil.setTextWithAction(tv, activity.getString(R.string.gmsa_playspeed_t) + ":" + speed, new DispatchTask(17, activity, tv));
    }

    public final void updateMarker(float lx, float ly) {
        //親スレッドで実行すべきものをUIスレッドで実行。親での処理が終了するまで待つ
        uiPending = true;
        activity.runOnUiThread(new DelayedMapUpdate(this, lx, ly));
        // The wait is at most 10 polls: 10 × 50 ms = 500 ms with time-based speed, or 10 ×
        // pollDelay otherwise (5000 ms at a pollDelay of 500). It ends early once uiPending is
        // false.
        for (int i = 0; i < 10; i++) {
            SystemClock.sleep(useTimeSpeed ? 50 : pollDelay);
            if (!uiPending) break;
        }
    }

    public final void playTrack() {
        TrackData td = activity.layerStack.segments[trackIndex];
        final TextView tv = (TextView) activity.findViewById(R.id.trackDesc5);

        // A UiTask for the text view and track data is posted before the loop starts.
        activity.runOnUiThread(new UiTask(this, tv, td, 15));

        int idx = currentIndex;
        long tim;
        float last_x = 0, last_y = 0;
        int last_idx = lastIndex;
        // Speed values keep the last two samples in a two-slot ring. The count index wraps to 0
        // before a write once it reaches 2, and the *_circular flags switch averaging from the
        // filled count to both slots.
        int speedCountX = 0, speedCountY = 0, speed2d_circular = 0, speed3d_circular = 0;
        float[] speed2d = new float[2];
        float[] speed3d = new float[2];
        while (idx >= 0 && idx <= latitudes.length - 1 && !stopped) {
            //speedRendering
            if (showSpeed && idx > 0 && times != null && td != null && td.pxs != null && !td.locked) {
                int[] bkpx = td.pxs;
                // tim is the time in ms between this point and the previous one; pairs with equal
                // or reversed times are skipped, so no division by zero happens.
                tim = (int) (times[idx] - times[idx - 1]);
                if (tim > 0) {
                    int dx = bkpx[idx] - bkpx[idx - 1];
                    if (speedCountX == 2) speedCountX = 0;
                    // The 2D value is 3600 times the pxs difference over tim: a difference of 50
                    // over 10000 ms gives 18.0. After a second value of 24.0, the shown value is
                    // their mean, 21.0.
                    speed2d[speedCountX] = 3600f * dx / tim;
                    speedCountX++;
                    if (speedCountX == 2) speed2d_circular = 1;
                    int count = speed2d_circular != 0 ? 2 : speedCountX;
                    float spd2 = 0;
                    if (count != 0) {
                        double sum = 0.0f;
                        for (int i = 0; i < count; i++) {
                            sum += speed2d[i];
                        }
                        spd2 = (float) (sum / count);
                    }
                    String s2;
                    // Values of 100 and up are rounded to whole numbers (123.6 shows 124); smaller
                    // ones get one decimal.
                    if (spd2 >= 100.0f) {
                        s2 = String.valueOf((int) (spd2 + 0.5f));
                    } else {
                        s2 = GpxUtil.formatOneDecimal(spd2);
                    }
                    String txt = activity.getString(R.string.tp_speed_2d, s2);
                    // The 3D value combines the pxs and pys differences as Math.sqrt(dx² + dy²),
                    // is averaged in its own ring, and is appended only when pys covers this
                    // index.
                    if (td.pys != null && td.pys.length > idx) {
                        int dy = td.pys[idx] - td.pys[idx - 1];
                        float speed3 = (float) (3600.0 * Math.sqrt(dx * (double) dx + dy * (double) dy) / tim);
                        if (speedCountY == 2) speedCountY = 0;
                        speed3d[speedCountY] = speed3;
                        speedCountY++;
                        if (speedCountY == 2) speed3d_circular = 1;
                        int countY = speed3d_circular != 0 ? 2 : speedCountY;
                        float spd3 = 0;
                        if (countY != 0) {
                            double sum = 0.0f;
                            for (int i = 0; i < countY; i++) {
                                sum += speed3d[i];
                            }
                            spd3 = (float) (sum / countY);
                        }
                        String s3;
                        if (spd3 >= 100.0f) {
                            s3 = String.valueOf((int) (spd3 + 0.5f));
                        } else {
                            s3 = GpxUtil.formatOneDecimal(spd3);
                        }
                        txt = StringUtil.newBuilder(txt).append(activity.getString(R.string.tp_speed_3d, s3)).toString();
                    }
                    activity.runOnUiThread(new UiTask(this, tv, txt, 16));
                }
            }

            // Both coordinates come back from integer millionths to degrees: 139700000 becomes
            // 139.7.
            int x = latitudes[idx];
            int y = longitudes[idx];
            float tx = x / 1000000f;
            float ty = y / 1000000f;

            int divCount = 0;
            double xstep = 0, ystep = 0;

            // The distance check runs only after a point has been drawn and the map scale is
            // known; a previous point at exactly (0, 0) counts as none.
            if ((last_x != 0 || last_y != 0) && activity.mapScale != null && activity.mapScale.pixelsPerDegree > 0) {
                float ppd = activity.mapScale.pixelsPerDegree;
                float dx = Math.abs(tx - last_x) * ppd;
                float dy = Math.abs(ty - last_y) * ppd;
                // The first and last points, and any move of more than 3 pixels on either axis,
                // are drawn; smaller moves take the skip branch.
                if (idx == 0 || idx == latitudes.length - 1 || dx > 3 || dy > 3) {
                    double distX = last_x - tx, distY = last_y - ty;
                    double rawDist = ppd * Math.sqrt(distX * (double) distX + distY * (double) distY);
                    // Moves longer than 15 pixels are split into steps of about 10 pixels: 47
                    // pixels gives (int)(4.7 + 0.5) = 5 steps of 9.4 pixels each. The step length
                    // in degrees is split into x and y along the direction from the last point.
                    if (rawDist > 15) {
                        int maxStep = (int) ((rawDist / 10) + 0.5);
                        double total = Math.sqrt(distX * (double) distX + distY * (double) distY);
                        double stepTotal = total / maxStep;
                        double stepAngle = Math.atan2(ty - last_y, tx - last_x);
                        xstep = stepTotal * Math.cos(stepAngle);
                        ystep = stepTotal * Math.sin(stepAngle);
                        divCount = maxStep;
                        if (MainAct.debugMode)
                            debugLog("divCount=" + maxStep + ",xstep=" + xstep + ",ystep=" + ystep);
                    }
                } else {
                    //ほとんど動かない点は描画せず、待ち時間だけ消化して次へ
                    if (useTimeSpeed) {
                        // A skipped point still uses up its share of time and last_idx moves to
                        // it, but last_x and last_y stay, so the next distance is measured from
                        // the last point drawn.
                        int skipWait = last_idx < 0 || times == null ? 0 : (int) (times[idx] - times[last_idx]);
                        if (ignoreLongWait) skipWait = Math.min(skipWait, 3600000);
                        SystemClock.sleep(skipWait / stepDivisor);
                    }
                    last_idx = idx;
                    idx++;
                    continue;
                }
            }

            // Stops when the activity is finishing, before any marker update is posted to it.
            if (activity == null || activity.isFinishing()) break;

            //待ち時間を決定
            tim = last_idx < 0 || times == null ? 0 : (int) (times[idx] - times[last_idx]);
            if (ignoreLongWait) tim = Math.min(tim, 3600000);
            tim /= stepDivisor;
            long glTime = System.currentTimeMillis() + tim;

            //中間点を画面反映
            if (divCount > 0) {
                double dx = last_x;
                double dy = last_y;
                // Each step gets an equal share, div, of the wait. If drawing falls behind, the
                // check against glTime drops the remaining steps so the point still lands on time.
                int div = (int) tim / divCount;
                for (int i = 0; i < divCount; i++) {
                    long sTime = System.currentTimeMillis() + div;
                    dx += xstep;
                    dy += ystep;
                    updateMarker((float) dx, (float) dy);
                    if (useTimeSpeed) { //UI更新時間も含めて止める
                        if (System.currentTimeMillis() >= glTime) break; //予定時刻を過ぎたので残りの中間点は飛ばす
                        long waitTime = sTime - System.currentTimeMillis();
                        if (waitTime > 0) SystemClock.sleep(waitTime);
                    }
                }
            }

            // The marker always ends on the exact point, so rounding in the steps doesn't build
            // up.
            updateMarker(tx, ty);

            //待つ
            if (useTimeSpeed) {
                // Without time-based speed no waiting happens here, and pacing comes only from
                // updateMarker's polling.
                long waitTime = glTime - System.currentTimeMillis();
                if (waitTime > 0) {
                    debugLog("wait=" + waitTime);
                    SystemClock.sleep(waitTime);
                }
            }

            // Only drawn points update last_x, last_y and lastIndex.
            last_x = tx;
            last_y = ty;
            last_idx = idx;
            lastIndex = idx;
            idx++;
        }
    }

    public final void setIndex(int index, boolean autoCheck) {
        // With autoCheck, a start point within 30 pixels of the final point on both axes restarts
        // from 0. At 100000 pixels per degree, a gap of 200 millionths is 20 pixels, so index
        // becomes 0.
        if (autoCheck && latitudes != null) {
            try {
                int dx = Math.abs(latitudes[index] - latitudes[latitudes.length - 1]);
                int dy = Math.abs(longitudes[index] - longitudes[latitudes.length - 1]);
                float ppd = activity.mapScale.pixelsPerDegree;
                float fx = ppd * dx / 1000000f, fy = ppd * dy / 1000000f;
                debugLog("dx=" + fx + ",dy=" + fy);
                if (fx < 30 && fy < 30) index = 0;
            } catch (Exception e) {
                if (MainAct.debugMode) e.printStackTrace();
            }
        }
        currentIndex = index;
        debugLog("sindex=" + currentIndex);
        lastIndex = currentIndex;
    }

    @Override
    public final void run() {
        debugLog("TrackPlayer started. len=" + latitudes.length);
        // PlayerSetupTask 0 is posted before any setting changes.
        activity.runOnUiThread(new PlayerSetupTask(this, 0));

        boolean ifAdHide = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("PK_PLAYSHIDEE", true); //再生中に非表示に
        SharedPreferences sp = activity.getSharedPreferences("TPR", Context.MODE_PRIVATE);
        try {
            if (ifAdHide) {
                // Originals are saved only when s1 is false. If a previous playback hid the
                // settings and restoreSettings hasn't run yet, saving again would record the
                // hidden values and lose the originals.
                if (!sp.getBoolean("s1", false)) {
                    SharedPreferences.Editor e = sp.edit();
                    e.putString("F3A1", DispSettingAct.getStringSetting(3, activity, "1"));
                    e.putBoolean("F" + 4, DispSettingAct.isGridEnabled(activity));
                    e.putBoolean("F" + 9, DispSettingAct.isCenterInfoOn(activity));
                    e.putInt("F" + 7, DispSettingAct.getTrackStep(activity));
                    Boolean cached14 = DispSettingAct.showTrackButtons;
                    boolean setting14;
                    if (cached14 != null) {
                        setting14 = cached14;
                    } else {
                        setting14 = DispSettingAct.getBooleanSetting(activity, 14, true);
                        DispSettingAct.showTrackButtons = setting14;
                    }
                    e.putBoolean("F" + 14, setting14);
                    e.putBoolean("F65", false);
                    e.putBoolean("s1", true);
                    // apply writes the originals in the background, unlike the commit used in
                    // restoreSettings and savePosition.
                    e.apply();
                    // Display settings 3, 9, 4, 14 and 65 are then switched off and setting 7 is
                    // set to 2, with each cache cleared so the new values are read.
                    DispSettingAct.putStringSetting(3, activity, "0");
                    MapState.useMarkerIcon = false;
                    DispSettingAct.putBooleanSetting(activity, 9, false, false);
                    DispSettingAct.cachedTrackLabel = null;
                    DispSettingAct.putBooleanSetting(activity, 4, false, false);
                    DispSettingAct.cachedGridFlag = null;
                    DispSettingAct.putStringSetting(7, activity, String.valueOf(2));
                    DispSettingAct.cachedGridWidthSetting = null;
                    DispSettingAct.putBooleanSetting(activity, 14, false, false);
                    DispSettingAct.showTrackButtons = null;
                    DispSettingAct.putBooleanSetting(activity, 65, false, false);
                }
                activity.runOnUiThread(new PlayerSetupTask(this, 1));
            }

            // Speed 4 gives a pollDelay of 500 ms and a stepDivisor of (int)(4 * 1.5) = 6; speed 1
            // gives 2000 ms and 1. Both are static, so they are shared by all players.
            pollDelay = 2000 / SettingsStore.getPlaySpeed(activity);
            int speed = SettingsStore.getPlaySpeed(activity);
            stepDivisor = (int) (speed * 1.5);
            // A saved track index equal to this track means a paused position exists, and playback
            // resumes at s3.
            if (sp.getInt("s2", -1) == trackIndex) {
                int mc = sp.getInt("s3", 0);
                setIndex(mc, false);
                debugLog("overide with paused:" + mc);
            }
            // The position is then saved as this track at index 0.
            TrackPlayer.savePosition(activity, trackIndex, 0);

            playTrack();
        } finally {
            // The finally block clears activeTrackPoint and posts a DispatchTask even when
            // playback throws.
            if (activity != null) {
                activity.activeTrackPoint = null;
                activity.runOnUiThread(new DispatchTask(this, 16, sp));
            }
            debugLog("TrackPlayer stopped");
        }
    }
}
