/*
 * Shows a recorded track as a chart that the user steps through one page at a time. onCreate reads
 * the start time and track name from the intent extras and fills the static chartData through
 * prepareDraw, closing if there are no points. Otherwise it wires the buttons and touch listeners
 * and shows the first page. switchChart picks the next mode and x-axis and, when the mode changes,
 * inflates a fresh ChartView into the flipper with a slide. initAnimations must run before it to
 * build the slides and empty the flipper, and the settings screen returns through
 * onActivityResult, which rebuilds the data.
 */
package com.selrovio.chizroid;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.Toast;
import android.widget.ViewAnimator;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import app.ui.AppUtil;
import app.ui.BookmarkStorage;
import app.ui.ChartClickListener;
import app.ui.ChartFlingListener;
import app.ui.ChartUtil;
import app.ui.GeoUtil;
import app.ui.GpxUtil;
import app.ui.MultiTouchListener;
import app.ui.SettingsStore;
import app.ui.ViewUtil;
import app.ui.Waypoint;

public class ChartAct extends Activity {
    /**
     * Always true, so every configuration change rebuilds the chart pages.
     */
    public final boolean screenRedraw = true;
    /**
     * Set in onCreate from AppUtil.isDebuggable; it gates log here and is also read by
     * ChartSettingAct.
     */
    public static boolean debug;
    public Date startDate;
    public String trackName;
    /**
     * Counts pages added to the flipper since the last initAnimations; once it is above one,
     * switchChart removes the oldest child, so at most two pages stay attached.
     */
    public int pageCount;
    /**
     * True when the intent's start time is 0; the chart then starts with distance on the x-axis,
     * and the x and y buttons are hidden.
     */
    public boolean noTime;

    /**
     * Static so that ChartView reads the same arrays and scales; it is replaced in each onCreate.
     */
    public static ChartUtil chartData;

    public TranslateAnimation inAnimUp;
    public TranslateAnimation outAnimUp;
    public TranslateAnimation inAnimDown;
    public TranslateAnimation outAnimDown;
    public LayoutInflater inflater;
    public GestureDetector gestureDetector;

    public float density = 1.0F;
    public ChartView chartView;

    public static void log(String msg) {
        if (debug) Log.d("**chiz ChartAct", msg);
    }

    /**
     * Rebuilds four per-point arrays from the stored track file: seconds since the first point,
     * cumulative meters, a running mean of the last ten rank values, and a smoothed speed in
     * meters per hour. It then derives the top of the y-scale from the largest rank mean.
     */
    public final void prepareDraw() {
        log("prepareDraw start");
        ArrayList<Waypoint> posList = BookmarkStorage.readAllPosList(new File(GpxUtil.uploadTsvPath(this)));
        log("loaded " + posList.size() + " points from SD");

        chartData.times = new int[posList.size()];
        chartData.distances = new int[posList.size()];
        chartData.maxValues = new int[posList.size()];
        chartData.altitudes = new int[posList.size()];

        // An empty list leaves the arrays empty. All times are measured from the first point.
        long beginTime = posList.isEmpty() ? 0 : posList.get(0).time.getTime();
        float[] results = new float[3];
        int[] stepList = SettingsStore.atIntervals;
        // Takes the smoothing window size from settings, default 4; a value below 1 is rejected
        // because the ring buffer needs at least one slot.
        int smoothMaxCnt = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(chartData.context).getString("PKC_SPESM", "4"));
        if (smoothMaxCnt < 1) {
            throw new IllegalArgumentException("The buffer size must be positive.");
        }

        int maxIndex = 0;
        // Ring buffer of the last ten rank values; maxIndex is the next slot to write and
        // isMaxList marks the buffer as full.
        int[] maxDataList = new int[10];
        boolean isMaxList = false;
        int maxSpeed = 0;
        int maxAlt = 0;

        // スムージング用
        int index2 = 0;
        int[] smoothList = new int[smoothMaxCnt];
        int speedPrev = 0;
        boolean isSmList = false;

        // Coordinates of the previous point, updated at the end of each iteration.
        double lat0 = 0;
        double lng0 = 0;

        for (int index = 0; index < posList.size(); index++) {
            Waypoint targetP = posList.get(index);

            chartData.times[index] = (int) ((targetP.time.getTime() - beginTime) / 1000);

            // 直近10点の平均
            if (maxIndex == 10) maxIndex = 0;
            maxDataList[maxIndex] = targetP.rank;
            if (++maxIndex == 10) isMaxList = true;
            int maxCnt = isMaxList ? 10 : maxIndex;
            int maxAvg;
            if (maxCnt == 0) {
                maxAvg = 0;
            } else {
                double sum = 0.0;
                for (int k = 0; k < maxCnt; k++) {
                    sum += maxDataList[k];
                }
                maxAvg = (int) (sum / maxCnt);
            }
            chartData.maxValues[index] = maxAvg;
            if (chartData.maxValues[index] > maxSpeed) maxSpeed = chartData.maxValues[index];

            if (index == 0) {
                chartData.distances[index] = 0;
                chartData.altitudes[index] = 0;
            } else {
                Location.distanceBetween(lat0, lng0, targetP.lat, targetP.lon, results);
                // Rounded to whole meters and added to the previous total, so distances never
                // decrease.
                int dist = (int) (results[0] + 0.5);
                chartData.distances[index] = chartData.distances[index - 1] + dist;
                // Speed is sampled only when at least one whole second has passed, which keeps the
                // division below from using zero.
                int interb = chartData.times[index] - chartData.times[index - 1];
                if (interb >= 1) {
                    // Gives meters per hour: 10 m over 2 s gives 18000, which the y-axis labels
                    // divide by 1000 to show 18.0.
                    int speedC = (int) (dist * 3600.0F / interb);

                    // The integer division runs before the float conversion, so the change per
                    // second is truncated.
                    float accel1 = Math.abs(speedPrev - speedC) / interb;
                    if (chartData.debug) {
                        Log.d("**hklog ChartUtil", "i=" + index + ",speed=" + speedC + ",accel=" + accel1);
                    }
                    // The sample at index 1 is always kept; later samples whose change from the
                    // last kept speed exceeds 70560 per second are dropped and do not update
                    // speedPrev.
                    if (index <= 1 || !(accel1 > 70560.0F)) {
                        //スムージング処理
                        if (index2 == smoothMaxCnt) index2 = 0;
                        smoothList[index2] = speedC;
                        if (++index2 == smoothMaxCnt) isSmList = true;
                        speedPrev = speedC;
                    }
                }
                // Every point after the first gets the current mean, even when its own sample was
                // skipped; until a sample is kept, the value is 0.
                int smCnt = isSmList ? smoothMaxCnt : index2;
                int smAvg;
                if (smCnt == 0) {
                    smAvg = 0;
                } else {
                    double sum = 0.0;
                    for (int k = 0; k < smCnt; k++) {
                        sum += smoothList[k];
                    }
                    smAvg = (int) (sum / smCnt);
                }
                chartData.altitudes[index] = smAvg;
                if (chartData.altitudes[index] > maxAlt) maxAlt = chartData.altitudes[index];
            }

            lng0 = targetP.lon;
            lat0 = targetP.lat;
        }

        int maxHStep = ChartUtil.niceStep(maxSpeed);
        // Rounds past the largest mean up to the next multiple of the step: with a step of 500,
        // 1234 becomes 1500, and exactly 1000 also becomes 1500.
        chartData.maxHeight = (maxSpeed / maxHStep + 1) * maxHStep;
        // Holds the largest smoothed speed, not a height.
        chartData.maxAltitude = maxAlt;
        log("prepareDraw finish");
    }

    /**
     * Chooses the next mode from 0, 1 and 2 in the given direction: positive moves forward,
     * negative moves back and zero stays. When ignoreRevChart is set, it toggles the x-axis
     * between time and distance. Mode 0 is skipped while the x-axis is distance: moving forward
     * lands on 1 and moving back lands on 2. Example: forward from mode 2 gives mode 0 with time,
     * or 1 with distance.
     */
    public final void switchChart(int direction, boolean ignoreRevChart) {
        int curMode, centerIndex = 1;
        boolean curMinute;

        // Without a current view, the defaults come from noTime: a time axis with mode 0, or a
        // distance axis with mode 2.
        if (chartView == null) {
            curMinute = !noTime;
            curMode = noTime ? 2 : 0;
        } else {
            curMinute = chartView.inMinutes;
            curMode = chartView.mode;
        }

        if (ignoreRevChart) curMinute = !curMinute;

        int[] graphMode2 = new int[] {0, 1, 2};
        int modeIndex = GeoUtil.indexOfInt(graphMode2, curMode);

        if (direction > 0) {
            if (++modeIndex >= graphMode2.length) modeIndex = 0;
            if (graphMode2[modeIndex] == 0 && !curMinute) modeIndex = centerIndex;
        } else if (direction < 0) {
            if (--modeIndex < 0) modeIndex = graphMode2.length - 1;
            if (graphMode2[modeIndex] == 0 && !curMinute) modeIndex = graphMode2.length - 1;
        } else if (ignoreRevChart) {
            // X軸が距離のときはモード0を使わない
            if (graphMode2[modeIndex] == 0 && !curMinute) modeIndex = centerIndex;
        }

        int newMode = graphMode2[modeIndex];

        // A new mode, or no view yet, gets a freshly inflated page; otherwise only the x-axis
        // changed, and the current view is redrawn in place.
        if (curMode != newMode || chartView == null) {
            View newRoot;
            newRoot = inflater.inflate(R.layout.chart, null);
            chartView = newRoot.findViewById(R.id.chart_view);
            chartView.inMinutes = curMinute;
            chartView.mode = newMode;
            chartView.invalidate();
            ViewAnimator animator = (ViewAnimator) findViewById(R.id.flipper_chart);
            // Keeps only the outgoing page, to which the new one is then added.
            if (pageCount > 1) {
                log("remove old child view");
                animator.removeViewAt(0);
            }
            animator.addView(newRoot);
            pageCount++;
            // Forward and zero directions slide the new page in from below; backward slides it in
            // from above.
            if (direction >= 0) {
                animator.setInAnimation(inAnimUp);
                animator.setOutAnimation(outAnimUp);
            } else {
                animator.setInAnimation(inAnimDown);
                animator.setOutAnimation(outAnimDown);
            }
            // Moves to the page just added as the last child.
            animator.showNext();
            log("getDisplayedChild=" + animator.getDisplayedChild());
        } else {
            chartView.inMinutes = curMinute;
            chartView.invalidate();
            log("redraw current CV");
        }
    }

    /**
     * Builds the four 400 ms slides over the full display height and empties the flipper. It
     * resets pageCount and chartView so that the next switchChart inflates a new page, so it must
     * run before switchChart whenever the display size may have changed.
     */
    public final void initAnimations() {
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        log("width=" + width + ",height=" + height);
        inAnimUp = new TranslateAnimation(0, 0, height, 0);
        inAnimUp.setDuration(400);
        outAnimUp = new TranslateAnimation(0, 0, 0, -height);
        outAnimUp.setDuration(400);
        inAnimDown = new TranslateAnimation(0, 0, -height, 0);
        inAnimDown.setDuration(400);
        outAnimDown = new TranslateAnimation(0, 0, 0, height);
        outAnimDown.setDuration(400);
        ViewAnimator viewAnimator = findViewById(R.id.flipper_chart);
        viewAnimator.removeAllViews();
        pageCount = 0;
        chartView = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 10 is the settings screen started from the menu; the arrays are rebuilt so
        // that changed settings, such as the smoothing window, take effect.
        if (requestCode == 10) prepareDraw();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        log("onConfigurationChanged");
        // Rebuilding returns to the starting mode and x-axis, because initAnimations clears
        // chartView.
        if (screenRedraw) {
            log("start redraw screen");
            initAnimations();
            switchChart(0, false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        debug = AppUtil.isDebuggable(this);

        log("onCreate");

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        density = dm.density;
        log("density=" + density);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Start time in milliseconds; 0 means the track has no time information.
        startDate = new Date(extras.getLong("SD"));
        trackName = extras.getString("KN");
        noTime = startDate.getTime() == 0;

        chartData = new ChartUtil(getApplicationContext());
        chartData.initPaints();

        // Margins are given in density-independent units and scaled; for example, 15 becomes 45 px
        // at density 3.
        int padSize = (int)(15 * density);
        chartData.topPad = padSize;
        chartData.xOffset = (int)(120 * density);
        chartData.rightPad = (int)(24 * density);
        chartData.extraPad = padSize;
        chartData.density = density;
        chartData.debug = MainAct.debugMode;
        chartData.labelPaint.setTextSize(density * 12.0F);
        chartData.showGrid = true;
        chartData.showLabels = true;
        chartData.drawLabels = true;
        Toast.makeText(this, noTime ? R.string.cha_t_startmes_notime : R.string.cha_t_startmes, Toast.LENGTH_SHORT).show();

        setTitle(trackName + " | " + getString(R.string.app_name));
        inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        setContentView(R.layout.chart_main);
        View topLay = findViewById(R.id.flMain);
        ViewUtil.applyTopInset(topLay);

        // Must run after chartData is created and before any page is shown, because ChartView
        // reads its arrays.
        prepareDraw();
        // With no points there is nothing to chart; the chart's scales need at least one point.
        if (chartData.times.length == 0) {
            finish();
            return;
        }
        gestureDetector = new GestureDetector(new ChartFlingListener(this));

        {
            ViewAnimator va = (ViewAnimator) findViewById(R.id.flipper_chart);
            MultiTouchListener multiTouchListener = new MultiTouchListener(3, this);
            va.setOnTouchListener(multiTouchListener);
        }
        {
            // Codes 0, 1 and 2 tell each ChartClickListener which button it serves; the x and y
            // buttons are hidden for tracks without time.
            Button btn = (Button) findViewById(R.id.cv_button_x1);
            ChartClickListener clickListener = new ChartClickListener(this, 0);
            btn.setOnClickListener(clickListener);
            btn.setVisibility(noTime ? View.INVISIBLE : View.VISIBLE);
        }
        {
            Button btn = (Button) findViewById(R.id.cv_button_y1);
            ChartClickListener clickListener = new ChartClickListener(this, 1);
            btn.setOnClickListener(clickListener);
            btn.setVisibility(noTime ? View.INVISIBLE : View.VISIBLE);
        }
        {
            Button btn = (Button) findViewById(R.id.cv_button_func);
            ChartClickListener clickListener = new ChartClickListener(this, 2);
            btn.setOnClickListener(clickListener);
        }

        {
            ViewAnimator flipper = (ViewAnimator) findViewById(R.id.flipper_chart);
            flipper.setFocusable(true);
            flipper.setFocusableInTouchMode(true);
            flipper.requestFocus();
            // Clears the flipper, then shows the first page.
            initAnimations();
            switchChart(0, false);
        }
    }

    public final static int MENU_SETTINGS = 1;
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, R.string.menu_etc).setIcon(android.R.drawable.ic_menu_preferences);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_SETTINGS: {
                Intent intent = new Intent(this, ChartSettingAct.class);
                // The result comes back through onActivityResult with the same code 10.
                startActivityForResult(intent, 10);
                break;
            }
        }
        return true;
    }

    @Override
    public void onPause() {
        log("onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        log("onResume");
    }
}
