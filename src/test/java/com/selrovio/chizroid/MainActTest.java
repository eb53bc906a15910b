/*
 * Runs MainAct under Robolectric against a local tile server and checks the map's main jobs:
 * filling the first screen with tiles, dragging, the zoom buttons and scale dialog, switching map
 * type without losing the centre, and following a GPS fix. setUp starts the server once for the
 * whole run and passes its address to the app through a system property. It then launches the
 * activity and draws one frame so tile loading begins. Each test drives touches, menu commands or
 * simulated locations, then waits through idle or drawUntil. Tests share statics such as
 * MapOverlay.lastTrailTime, so a test may reset what another left behind.
 */
package com.selrovio.chizroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.ui.GeoUtil;
import app.ui.ImageLoader2;
import app.ui.MapOverlay;
import app.ui.MapViewCallback;

/**
 * The main map jobs, started as the start command starts the app (launcher intent, GSI map
 * type 0) on a 1080x1920 screen, with the GSI stand-in behind the chizroid.stubs setting.
 * Positions are longitude first (MapViewCallback.getCenter, moveTo).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1080dp-h1920dp")
public class MainActTest {

    /**
     * Kept static so the tile server is started only once per test run and reused by every test;
     * port 0 lets it take any free port.
     */
    static String stubsAddress;
    MainAct act;
    CyberJpMapView map;

    @Before
    public void setUp() throws Exception {
        if (stubsAddress == null) {
            stubsAddress = stubs.server.StubServer.start(0).address();
        }
        // Set before every launch, so the activity started on the next line is given the server
        // address.
        System.setProperty("chizroid.stubs", stubsAddress);
        act = (MainAct) Start.launch(Start.intentFor(null, null, null));
        map = act.cyberJpMapView;
        // Drawing one frame makes the map ask for the tiles of the screen; the bitmap itself is
        // not needed, so it is recycled at once.
        Start.frame(act).recycle();
        idle();
    }

    static void idle() {
        // Runs every task queued on the main looper, such as posted layout and redraw work, before
        // the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws the screen as the display would until the condition holds (30 s at most). */
    void drawUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 300 rounds of 100 ms each give the 30 s limit; the assert after the loop fails the
        // test if the condition still does not hold.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Start.settle(act, 100);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Whether the loader holds the GSI tile under the map centre at the map's tile level. */
    boolean centreTileLoaded() {
        // The tile key is looked up at level 18 at most, so a deeper map zoom still checks for the
        // level-18 tile.
        int z = Math.min(map.zoomLevel, 18);
        int[] px = new int[2];
        // Turns the centre into world pixels at level z; dividing each by 256, the tile size,
        // gives the tile column and row, e.g. pixel x 1000 is column 3.
        GeoUtil.microDegToPixel((int) map.centerX, (int) map.centerY, z, px);
        return map.tileLoader.imageCache.containsKey(ImageLoader2.makeTileKey(px[0] / 256, px[1] / 256, z, 1));
    }

    @Test
    public void startShowsTheTilesOfTheWholeScreen() throws Exception {
        // every tile of the screen comes from the stand-in: no square stays plain
        drawUntil(() -> {
            Bitmap frame = Start.frame(act);
            int plain = map.emptyPaint.getColor();
            // Samples every 128 px from 40, half a 256-px tile, so every tile on screen has a
            // sample: columns 40 to 1064 and rows 40 to 1896, 135 points, any of which still in
            // the empty colour counts as not loaded.
            for (int y = 40; y < 1900; y += 128) {
                for (int x = 40; x < 1080; x += 128) {
                    if (frame.getPixel(x, y) == plain) {
                        return false;
                    }
                }
            }
            return true;
        });
    }

    @Test
    public void dragButtonsAndScaleDialogPanAndZoom() throws Exception {
        double[] before = map.getCenter();
        long t = SystemClock.uptimeMillis();
        // One drag of 256 px to the right: down at the screen centre (540, 960), a move at x 700,
        // then a move and up at x 796.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 540, 960, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 700, 960, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 796, 960, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 796, 960, 0));
        idle();
        // dragging east by one tile (256 px) brings the map a tile's width of longitude west
        double tileDegrees = 360.0 / (1 << map.zoomLevel);
        assertEquals(before[0] - tileDegrees, map.getCenter()[0], tileDegrees / 50);
        assertEquals(before[1], map.getCenter()[1], 1e-4);

        int index = map.zoomIndex;
        // zoomIn lowers zoomIndex by one, and zoomLevel follows the zoomLevels table at the new
        // index.
        act.findViewById(R.id.zoomIn).performClick();
        idle();
        assertEquals(index - 1, map.zoomIndex);
        assertEquals(CyberJpMapView.zoomLevels[index - 1], map.zoomLevel);
        act.findViewById(R.id.zoomOut).performClick();
        // Two zoom-out presses from index - 1 end one step past the start, at index + 1.
        act.findViewById(R.id.zoomOut).performClick();
        idle();
        assertEquals(index + 1, map.zoomIndex);

        // menu 3: the scale dialog; picking level 17 (index 2) shows it
        act.handleMenuCommand(3);
        // The scale dialog is the newest alert dialog shown, so ShadowAlertDialog returns it.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(2);
        idle();
        assertEquals(17, map.zoomLevel);
        // the tiles of the new view come from the stand-in
        drawUntil(this::centreTileLoaded);
    }

    @Test
    public void switchingTheMapTypeKeepsTheCentre() {
        // a signing certificate that is not the maker's: the Yahoo view gets no handler from the licence check
        shadowOf(act.getPackageManager()).getInternalMutablePackageInfo(act.getPackageName()).signatures =
                new Signature[] {new Signature("0000")};
        // Sets a known centre through the current view, longitude first, for the switch below to
        // carry over.
        act.getCurrentMapView().moveTo(135.5023, 34.6937, false);
        idle();
        act.handleMenuCommand(34);
        assertEquals(4, act.mapType);
        // With no handler from the check, the test gives the view one on the main looper before
        // idle lays it out and applies the centre.
        act.yahooMapView.handler = new Handler(Looper.getMainLooper());
        idle();
        MapViewCallback yahoo = act.getCurrentMapView();
        assertTrue(yahoo == act.yahooMapView);
        assertEquals(135.5023, yahoo.getCenter()[0], 1e-3);
        assertEquals(34.6937, yahoo.getCenter()[1], 1e-3);

        // Menu 31 goes back to map type 0, the view in cyberJpMapView, which must take the same
        // centre from the other view.
        act.handleMenuCommand(31);
        idle();
        assertEquals(0, act.mapType);
        assertTrue(act.getCurrentMapView() == act.cyberJpMapView);
        assertEquals(135.5023, act.getCurrentMapView().getCenter()[0], 1e-3);
        assertEquals(34.6937, act.getCurrentMapView().getCenter()[1], 1e-3);
    }

    @Test
    public void aFixWhileFollowingRecentresTheMapAndDrawsTheAccuracyCircle() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) act.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // the location service's own providers (the fused provider needs Play services)
        PreferenceManager.getDefaultSharedPreferences(act).edit().putBoolean("PK_LOCATION_USE_FUSED", false).commit();
        // no hand move within the move-centre timeout (another test's drag shares the static)
        MapOverlay.lastTrailTime = 0L;
        // menu 18: follow my position with the stored settings
        act.handleMenuCommand(18);
        assertEquals(2, act.gpsController.detectMode);
        // readings a second apart: once three in a row keep the altitude, the reading is the fix
        for (int i = 0; i < 4; i++) {
            // Moving the clock 1100 ms before each reading keeps the readings more than a second
            // apart; four readings leave at least three in a row with the same altitude.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLongitude(135.5023);
            fix.setLatitude(34.6937);
            fix.setAltitude(12.0);
            fix.setAccuracy(20.0F);
            fix.setTime(System.currentTimeMillis());
            // Both time stamps come from the clocks just advanced, so each reading is newer than
            // the one before.
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).simulateLocation(fix);
        }
        idle();
        // Drawing a frame lets the overlays take in the new fix before the centre and the scale
        // are read.
        Start.frame(act).recycle();
        double[] c = act.getCurrentMapView().getCenter();
        assertEquals(135.5023, c[0], 1e-4);
        assertEquals(34.6937, c[1], 1e-4);
        // the accuracy circle of the fix
        assertEquals(135502300, act.mapScale.centerX);
        assertEquals(20.0F, act.mapScale.accuracy, 0.0F);
        assertNotNull(map);
    }
}
