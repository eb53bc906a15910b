/*
 * Drives MainAct under Robolectric the way the track logger and the track screen start it, then
 * checks the loaded track, how live fixes append to it, and the map, panel, measure, figure,
 * bookmark and route-alarm features built on it. setUp installs the logger's package and its
 * LoggerProvider before any launch, and startFromLogger writes a TSV track into the logger's
 * directory and starts MainAct on it. Tests then push fixes through logger.record and poll with
 * waitFor, because loading and appending happen off the test's call path. stopObserver ends the
 * background thread after each test so it does not outlive its activity.
 */
package com.selrovio.chizroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.ui.BookmarkStorage;
import app.ui.Pair;
import app.ui.ProviderQuery;
import app.ui.StringPair;
import app.ui.Waypoint;
import app.ui.YtlogObserver;

import com.selrovio.ytlog_g.LoggerProvider;

/**
 * Tracks handed to MainAct by an intent, as it is started: by the track logger (its track so far
 * in bkfile, then its live fixes through its provider stand-in LoggerProvider) and by the track
 * screen's GpxExportHandler (a track file of GpxManageAct's list).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveTrackTest {
    /**
     * Static, so the stub server is started once and its address is reused by every later test in
     * the same JVM.
     */
    static String stubsAddress;
    /**
     * Provider that the launched activity reads when use_cp is set; tests feed live fixes through
     * it.
     */
    LoggerProvider logger;
    /**
     * Set by startFromLogger or a test's own launch; read by stopObserver to stop the activity's
     * thread.
     */
    MainAct act;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server pick a free port; the resulting address is handed to the app
        // through a system property.
        if (stubsAddress == null) {
            stubsAddress = stubs.server.StubServer.start(0).address();
        }
        System.setProperty("chizroid.stubs", stubsAddress);
        // These static paths survive from earlier tests, so they are cleared to make each launch
        // resolve its storage again.
        SdCardManageAct.chizroidPath = SdCardManageAct.trackPath = SdCardManageAct.cachePath = null;
        PackageInfo info = new PackageInfo();
        info.packageName = "com.selrovio.ytlog_g";
        info.versionCode = 9100;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        // Makes the logger's package visible to the package manager, so MainAct sees it installed
        // before launch.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        logger = Robolectric.setupContentProvider(LoggerProvider.class, LoggerProvider.AUTHORITY);
    }

    @After
    public void stopObserver() throws InterruptedException {
        // The thread is only created once loading has begun, so a test that failed early may leave
        // it null.
        if (act != null && act.forwardGeocoder != null) {
            act.forwardGeocoder.stopRequested = true;
            // The join waits at most 5 s, so a thread that ignores stopRequested cannot stall the
            // whole run.
            act.forwardGeocoder.join(5000);
        }
    }

    /**
     * Polls the condition every 50 ms for at most 600 rounds, about 30 s, then asserts it, so a
     * condition that never holds fails the test instead of hanging it.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Start.settle(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The logger starts MainAct on the track it has logged so far (lat, lon pairs), reading its provider (use_cp). */
    MainAct startFromLogger(double... latLon) throws Exception {
        // One TSV line per pair; the Waypoint constructor takes longitude before latitude, so each
        // pair is swapped here.
        StringBuilder tsv = new StringBuilder();
        for (int i = 0; i < latLon.length; i += 2) {
            Waypoint wp = new Waypoint("", latLon[i + 1], latLon[i]);
            // Points are 5 s apart per array index, so pair k gets 10·k s: two pairs give 0 s and
            // 10 s, and the fix at 1_700_000_020_000 recorded later lands after them.
            wp.time = new Date(1_700_000_000_000L + i * 5000L);
            tsv.append(wp.toTsv());
        }
        File track = new File(YtlogObserver.getYtlogDir(RuntimeEnvironment.getApplication()), "track.tsv");
        track.getParentFile().mkdirs();
        BookmarkStorage.writeStringToFile(track, tsv.toString(), false, false);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0"), RuntimeEnvironment.getApplication(), MainAct.class)
                .putExtra("bkfile", track.getAbsolutePath()).putExtra("ytver", 201).putExtra("autoup", true)
                .putExtra("use_cp", true);
        // The thread field is set only once loading has started, so waiting on it marks the end of
        // the launch.
        act = (MainAct) Start.launch(intent);
        waitFor(() -> act.forwardGeocoder != null);
        return act;
    }

    @Test
    public void loggerIntentLoadsItsTrackAndLaterFixesAppend() throws Exception {
        startFromLogger(35.6812, 139.7671, 35.6820, 139.7680);
        // Latitudes are kept as integer micro-degrees: 35.6820 becomes 35682000.
        assertEquals(2, act.baseLats.length);
        assertEquals(35682000, act.baseLats[1]);
        // past the load's move to the track's start
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        // Its accuracy argument, 4, is what mapScale.accuracy must show once the fix is taken in.
        logger.record(35.6830, 139.7690, 45, 4, 1_700_000_020_000L, 0);
        waitFor(() -> act.baseLats.length == 3);
        assertEquals(139769000, act.baseLons[2]);
        // The fix arrives on another thread, so the test waits for the third point before reading
        // it.
        assertEquals(4.0f, act.mapScale.accuracy, 0f);
        // the map follows the live track to the new fix
        Start.settle(act, 500);
        double[] centre = act.cyberJpMapView.getCenter();
        // getCenter returns longitude first, then latitude.
        assertEquals(139.769, centre[0], 1e-4);
        assertEquals(35.683, centre[1], 1e-4);
    }

    @Test
    public void skippedTrackUpdateBringsTheMapBackToTheLastFix() throws Exception {
        startFromLogger(35.6812, 139.7671, 35.6820, 139.7680);
        // past the load's move to the track's start
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        // Moves away from the track, so only the tap on the skip note can bring the centre back.
        act.cyberJpMapView.moveTo(139.0, 35.0, false);
        // the "track updates skipped" note: a tap follows the live track again
        act.trackSkipUpdateView.performClick();
        Start.settle(act, 1000);
        double[] centre = act.cyberJpMapView.getCenter();
        // The last fix is the second loaded pair, 139.7680 E, 35.6820 N.
        assertEquals(139.768, centre[0], 1e-4);
        assertEquals(35.682, centre[1], 1e-4);
    }

    @Test
    public void trackPointPanelMenuMovesToThePointToMarkIt() throws Exception {
        startFromLogger(35.6812, 139.7671, 35.6820, 139.7680);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        // A centre within about a metre of the second point is what should make it the selected
        // index 1.
        act.cyberJpMapView.moveTo(139.76801, 35.68201, false);
        Start.settleStable(act, () -> act.layerStack.selectedIndex == 1);
        assertEquals(1, act.layerStack.selectedIndex);
        // the point panel's menu: "register as bookmark" centres the map on the point
        act.trackDescViews[1].performClick();
        android.app.AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        String mark = act.getString(R.string.ma_trackdesc_regbookmark);
        // Finds the menu entry by its text, not by a fixed position, so reordering the menu does
        // not break the test.
        int item = 0;
        while (!menu.getListView().getAdapter().getItem(item).toString().startsWith(mark)) item++;
        // Moved away before the click, so a centre back on the point shows the menu item did the
        // move.
        act.cyberJpMapView.moveTo(139.0, 35.0, false);
        shadowOf(menu).clickOnItem(item);
        Start.settle(act, 1000);
        double[] centre = act.cyberJpMapView.getCenter();
        assertEquals(139.768, centre[0], 1e-4);
        assertEquals(35.682, centre[1], 1e-4);
        // the register dialog's OK keeps the point (a mark record is longitude first)
        ((android.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Start.settle(act, 500);
        String[] saved = app.ui.BookmarkEntry.loadRawList(act);
        // The message prints the whole saved list when the check fails.
        assertTrue(java.util.Arrays.toString(saved), saved.length == 1 && saved[0].startsWith("139768"));
    }

    @Test
    public void measureTakesOverTheTrackBetweenTwoTapsOnTheYahooMap() throws Exception {
        // Three points, so the taps on the first and the third leave the middle one, 139.7680, to
        // be taken over.
        startFromLogger(35.6812, 139.7671, 35.6820, 139.7680, 35.6830, 139.7690);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        // A zero confirm time is set before the measure starts, so the second tap is taken at
        // once.
        android.preference.PreferenceManager.getDefaultSharedPreferences(act).edit()
                .putString("PK_MEASURE_CONFTIME", "0").commit();
        // menu 34: the Yahoo map, signed not by its maker and posting through a handler of the
        // test's (as MapViewsTest)
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
                act.getPackageName()).signatures = new android.content.pm.Signature[]{new android.content.pm.Signature("0000")};
        // The replaced signatures are set before the menu command runs, so that command sees them
        // when it opens the map view.
        act.handleMenuCommand(34);
        YahooMapView yahoo = act.yahooMapView;
        // The view's handler is swapped for one on the main looper, so the settle calls below run
        // what it posts.
        yahoo.handler = new android.os.Handler(Looper.getMainLooper());
        act.handleMenuCommand(30);
        app.ui.GeoMeasure m = act.geoMeasure;
        for (double[] p : new double[][]{{139.7671, 35.6812}, {139.7690, 35.6830}}) {
            yahoo.moveTo(p[0], p[1], false);
            Start.settle(act, 300);
            m.onTap(yahoo.getCenter());
        }
        // the second tap on the track takes over its points up to there (the measure keeps x first)
        assertTrue(m.pointCount > 2);
        // With taps on the first and last points, the point before the last is the middle track
        // point.
        assertEquals(139.7680, (Float) m.longitudes.get(m.pointCount - 2), 1e-4);
        assertEquals(35.6820, (Float) m.latitudes.get(m.pointCount - 2), 1e-4);
        // once the heights are in (the progress closes), the chart marks the point nearest the centre
        android.app.Dialog progress = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The progress dialog is captured before waiting; its closing marks that the heights are
        // loaded.
        waitFor(() -> !progress.isShowing());
        yahoo.moveTo(139.7680, 35.6820, false);
        // Drawing a frame makes the chart work out its selection; the bitmap itself is not needed,
        // so it is recycled.
        Start.frame(act).recycle();
        shadowOf(Looper.getMainLooper()).idle();
        // With the centre on the middle point, the chart selects that point's index, pointCount −
        // 2.
        assertEquals(m.pointCount - 2, m.track.selectedIndex);
    }

    @Test
    public void figureEditorTakesTheTrackInAsALine() throws Exception {
        // a spinner tells its listener only of a changed selection, as on a device (MapToolsTest)
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        startFromLogger(35.6812, 139.7671, 35.6820, 139.7680);
        // menu 50, the editor's mode "tracks" (modeOrder 4), then its style dialog's OK
        act.handleMenuCommand(50);
        app.ui.GeoJsonFigureEditor editor = app.ui.MapOverlay.navState;
        // Index 4 is the spinner position of the "tracks" mode; the frame and idle let the
        // selection reach the listener.
        editor.fitSpinner.setSelection(4);
        Start.frame(act).recycle();
        shadowOf(Looper.getMainLooper()).idle();
        ((android.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The line is built off the test's thread, so the test waits until the layer's list
        // exists.
        waitFor(() -> editor.figureStore.linesById.get(editor.layerId) != null);
        app.ui.MapMarker line = (app.ui.MapMarker) ((List) editor.figureStore.linesById.get(editor.layerId)).get(0);
        // Micro-degrees again: 139.7671 becomes 139767100, with room for 10 units of rounding.
        assertEquals(139767100, line.lons[0], 10);
        assertEquals(35681200, line.lats[0], 10);
    }

    @Test
    public void pointPanelShowsTheDistanceAlongTheTrack() throws Exception {
        // 0.01 degrees east at 35.68 N: 904 m a leg
        startFromLogger(35.6812, 139.7671, 35.6812, 139.7771);
        // A third point 0.01 degrees further east comes in as a live fix, not from the file.
        logger.record(35.6812, 139.7871, 45, 4, 1_700_000_020_000L, 0);
        waitFor(() -> act.baseLats.length == 3);
        // the distances the point panel and the chart show: loaded points, then the live fix
        assertEquals(904, act.layerArray[1].distanceMeters, 2);
        assertEquals(904, act.layerStack.segments[0].pxs[1], 2);
        // Two legs sum to about 1808 m, so the tolerance doubles to 4.
        assertEquals(1808, act.layerArray[2].distanceMeters, 4);
    }

    @Test
    public void bookmarkOnTheTrackIsReachedAlongIt() throws Exception {
        startFromLogger(35.6812, 139.7671, 35.6812, 139.7721, 35.6812, 139.7771);
        // the jump list's rule (GeoUtil.buildJumpList): a bookmark near the track, seen from a
        // track point, is reached along the track from there
        app.ui.BookmarkEntry goal = new app.ui.BookmarkEntry();
        // The goal sits on the third track point; the 21-slot array receives the parsed fields.
        goal.parseInto(app.ui.BookmarkEntry.createRecord(act, 139.7771, 35.6812, "Goal", "", 0, 7L, 0, 0, (short) 0,
                false, (short) -1, false, 0, 0, 0, 0), new String[21]);
        // The route is looked up from the first track point in micro-degrees, 139.7671 and
        // 35.6812.
        app.ui.RouteState route = app.ui.GeoUtil.findRouteForPoint(act, goal, 139767100, 35681200);
        assertNotNull(route);
        assertEquals(0, route.flags);
    }

    /**
     * Walks the view tree depth first and returns the first ImageButton whose tag is a Pair
     * holding a StringPair first; null if there is none.
     */
    static ImageButton routeAlarmButton(View view) {
        if (view instanceof ImageButton && view.getTag() instanceof Pair
                && ((Pair) view.getTag()).first instanceof StringPair) {
            return (ImageButton) view;
        }
        // The instanceof test sits in the loop condition, so a view that is not a group ends the
        // search with no cast.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ImageButton found = routeAlarmButton(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void routeAlarmOnTheLiveTrackReachesTheLogger() throws Exception {
        startFromLogger(35.6812, 139.7671, 35.6820, 139.7680, 35.6830, 139.7690);
        // menu 28: the track dialog; the live track's row has the route alarm button (route "0")
        act.handleMenuCommand(28);
        // The search starts at the dialog window's decor view, so buttons inside any row of the
        // list are found.
        ImageButton alarm = routeAlarmButton(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
        assertNotNull(alarm);
        alarm.performClick();
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The broadcast is sent asynchronously; waiting on the list before the stricter check
        // keeps a slow send from failing it.
        waitFor(() -> sent.stream().anyMatch(i -> "com.selrovio.chizroid.RARM_UPD".equals(i.getAction())));
        assertTrue(sent.stream().anyMatch(i -> "com.selrovio.chizroid.RARM_UPD".equals(i.getAction())
                && "com.selrovio.ytlog_g".equals(i.getPackage())));
        // the logger then reads the route through YtlogProvider: its three points and its title
        Robolectric.setupContentProvider(YtlogProvider.class, "com.selrovio.chizroid.ytlog");
        byte[] points = read("armr1");
        // The point data must be whole three-byte records and not empty.
        assertEquals(0, points.length % 3);
        assertTrue(points.length > 0);
        assertTrue(new String(read("armr3")).startsWith("0\t"));
    }

    static byte[] read(String path) throws Exception {
        // Each request carries ProviderQuery.params() as its query; try-with-resources closes the
        // stream once all bytes are read.
        Uri uri = Uri.parse("content://com.selrovio.chizroid.ytlog/" + path + "?" + ProviderQuery.params());
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void trackOpenedFromTheTrackScreenIsDrawn() throws Exception {
        // the track screen started on its own (not from MainAct): a tap on a track opens it on the map
        GpxManageAct list = GpxManageJobsTest.open(GpxManageJobsTest.write("walk.gpx", GpxManageJobsTest.GPX), null);
        list.onItemClick(list.listView, null, 0, 0);
        Start.settle(list, 1500);
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(MainAct.class.getName(), opened.getComponent().getClassName());
        act = (MainAct) Start.launch(opened);
        // The track file holds three points; baseLats is null until the load is done.
        waitFor(() -> act.baseLats != null && act.baseLats.length == 3);
        // the map moves to the track's start a second after the load
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
        Start.settle(act, 500);
        // the map moved to the track's start, and the track's line is on the screen
        double[] centre = act.cyberJpMapView.getCenter();
        assertEquals(139.5, centre[0], 1e-4);
        assertEquals(35.5, centre[1], 1e-4);
        // the track's translucent red line: the only reddish pixels of the screen
        Bitmap frame = Start.frame(act);
        int lined = 0;
        // Every second pixel in both directions is sampled, so the count is roughly a quarter of
        // the red pixels on screen.
        for (int y = 0; y < frame.getHeight(); y += 2) {
            for (int x = 0; x < frame.getWidth(); x += 2) {
                int p = frame.getPixel(x, y);
                // A pixel counts as red when red is over 60 above both green and blue, which tells
                // the red track line apart from the rest of the screen.
                if (Color.red(p) > Color.green(p) + 60 && Color.red(p) > Color.blue(p) + 60) {
                    lined++;
                }
            }
        }
        assertTrue("track pixels: " + lined, lined > 300);
        // the point at the centre, the start, is selected, ringed in red (seen below right of the
        // centre cross) and described with its height
        assertEquals(0, act.layerStack.selectedIndex);
        // Offsets are taken from the map view's place in the window, since the frame is the whole
        // window.
        int[] at = new int[2];
        act.cyberJpMapView.getLocationInWindow(at);
        float s = app.ui.CommonGraphics.displayScale;
        int ringed = 0;
        // Searches a square from 3 to 12 dp right of and below the centre, scaled by displayScale,
        // for strongly red pixels.
        for (int y = (int) (3 * s); y < 12 * s; y++) {
            for (int x = (int) (3 * s); x < 12 * s; x++) {
                int p = frame.getPixel(at[0] + act.cyberJpMapView.getWidth() / 2 + x, at[1] + act.cyberJpMapView.getHeight() / 2 + y);
                if (Color.red(p) > 200 && Color.green(p) < 60 && Color.blue(p) < 60) ringed++;
            }
        }
        assertTrue("ring pixels: " + ringed, ringed > 0);
        // The height text of the selected point is shown in the fourth description view.
        assertEquals(View.VISIBLE, act.trackDescViews[3].getVisibility());
        assertTrue(act.trackDescViews[3].getText().toString().startsWith("120"));
    }
}
