/*
 * Each test drives DispSettingAct as a user would and checks where the choice ends up. A
 * long-press on the sample image opens a choice dialog, and the chosen index is written to the
 * "DSAT" preferences. Pausing the screen stores its zoom and grid controls. The end-to-end tests
 * open the screen from MainAct with menu command 39, hand its result back and compare rendered map
 * pixels. The statics DispSettingAct.cachedTrackEnabled and MapConfig.showArrows are shared with
 * app code, so a test that changes them either checks them or restores them.
 */
package com.selrovio.chizroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Display settings: a region of the sample screen opens its setting; values go to "DSAT". */
@RunWith(RobolectricTestRunner.class)
public class DispSettingActTest {

    /** Touches the sample screen at (x, y) in its dp units and long-presses there. */
    private static void longPress(DispSettingAct act, float x, float y) {
        View sample = act.findViewById(R.id.imgDSet);
        // MotionEvent coordinates are in pixels, so the dp point is scaled: at density 2 the point
        // (50, 10) is sent as (100, 20).
        float density = act.getResources().getDisplayMetrics().density;
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x * density, y * density, 0);
        sample.dispatchTouchEvent(down);
        // performLongClick carries no coordinates, so the down event has to come first; it gives
        // the view the spot where the long press is taken.
        sample.performLongClick();
    }

    @Test
    public void regionOfTheSampleScreenOpensItsSetting() throws Exception {
        DispSettingAct act = (DispSettingAct) Start.launch(Start.intentFor(".DispSettingAct", null, null));
        // A non-null value here lets the later assertNull show that confirming the dialog cleared
        // the cache, rather than the cache never being set.
        DispSettingAct.cachedTrackEnabled = true;
        // area 1 of the portrait table, {1, 25, 0, 150, 27}: the scale bar
        longPress(act, 50, 10);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(act.getString(R.string.sa_mapview_showscalebar_t), shadowOf(dialog).getTitle());
        // Index 2 is the third item; after OK it is stored as the string "2" under F1.
        shadowOf(dialog).clickOnItem(2);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted to the main looper, so the preference write and the cache reset are
        // done before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences dsat = act.getSharedPreferences("DSAT", 0);
        assertEquals("2", dsat.getString("F1", null));
        // the cached value is dropped so the map reads the new one
        assertNull(DispSettingAct.cachedTrackEnabled);
    }

    @Test
    public void pauseSavesTheZoomAndGridControls() throws Exception {
        // setup() brings the activity up to resumed, so the pause below goes through onPause in
        // the normal way.
        ActivityController<DispSettingAct> controller = Robolectric.buildActivity(DispSettingAct.class).setup();
        DispSettingAct act = controller.get();
        ((CheckBox) act.findViewById(R.id.chkDSetZoom)).setChecked(true);
        ((SeekBar) act.findViewById(R.id.seekDsetZoom)).setProgress(5);
        ((CheckBox) act.findViewById(R.id.chkDSetScaleGrid)).setChecked(true);
        // Nothing is read back before this call; the three values are checked only after onPause
        // has run.
        controller.pause();
        SharedPreferences dsat = act.getSharedPreferences("DSAT", 0);
        // Checked boxes read back as "1" and the seek bar's progress 5 as "5"; the typed getters
        // then give the same settings as 1.5 and true.
        assertEquals("1", dsat.getString("F100", null));
        assertEquals("5", dsat.getString("F106", null));
        assertEquals("1", dsat.getString("F101", null));
        assertEquals(1.5f, DispSettingAct.getZoomFactor(act), 0.001f);
        assertEquals(true, DispSettingAct.isScaleGridEnabled(act));
    }

    /** How many pixels of the two frames differ in rows top to bottom - 1. */
    private static int changedPixels(android.graphics.Bitmap a, android.graphics.Bitmap b, int top, int bottom) {
        int n = 0;
        for (int y = top; y < bottom; y++) {
            // The width comes from a, so b must be at least as wide and both must hold row bottom
            // - 1, or getPixel throws.
            for (int x = 0; x < a.getWidth(); x++) {
                if (a.getPixel(x, y) != b.getPixel(x, y)) n++;
            }
        }
        return n;
    }

    @Test
    public void mapIsDrawnWithoutTheScaleBarOnceItIsTurnedOff() throws Exception {
        MainAct main = (MainAct) Start.launch(Start.intentFor(null, null, null));
        Start.settle(main, 500);
        android.graphics.Bitmap before = Start.frame(main);
        // Two frames taken one after the other must match over rows 0 to 1919, so the map is
        // still; any later difference then comes from the setting, not from drawing still in
        // progress.
        assertEquals(0, changedPixels(before, Start.frame(main), 0, 1920));
        // Command 39 starts the settings screen for a result; the shadow only records the intent,
        // so the screen is launched by hand below.
        main.handleMenuCommand(39);
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        DispSettingAct act = (DispSettingAct) Start.launch(started.intent);
        // the scale bar: off
        longPress(act, 50, 10);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        act.finish();
        // The shadow does not deliver results by itself: finishing sets the result, and
        // receiveResult hands it to MainAct's onActivityResult.
        shadowOf(main).receiveResult(started.intent, shadowOf(act).getResultCode(), shadowOf(act).getResultIntent());
        Start.settle(main, 500);
        android.graphics.Bitmap after = Start.frame(main);
        // the bar at the top of the map is gone, nothing else changed
        assertTrue(changedPixels(before, after, 0, 60) > 0);
        assertEquals(0, changedPixels(before, after, 60, 1920));
    }

    /**
     * Native graphics mode draws real pixels, which trackPixels counts by colour.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theTrackStyleChosenIsHowTheMapDrawsTracks() throws Exception {
        DispSettingAct act = (DispSettingAct) Start.launch(Start.intentFor(".DispSettingAct", null, null));
        app.ui.TrackChart chart = app.ui.TrackChart.getInstance(1, false, act);
        // The chart reads the stored style here, so loadSettings is called again after the dialog
        // to see the change.
        chart.loadSettings(act);
        // by default the line and its points
        assertTrue(chart.isLineVisible() && chart.isPointsVisible());
        act.findViewById(R.id.btnDSetTrackSetting).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.RadioGroup) dialog.findViewById(R.id.trackdisp_gf)).check(R.id.trackdisp_gf1);
        // OK stores the radio choice; trackdisp_gf1 comes out as points without the line.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the points only, as the dialog's preview drew them, on the next track loaded
        chart.loadSettings(act);
        assertTrue(!chart.isLineVisible() && chart.isPointsVisible());

        // a track opened from the track screen, on the GSI map (type 0) and on the OpenStreetMap tile
        // map (type 10): "Points" draws its dots and no line, "Line" the line only (the arrows, dark
        // blue as the dots, left out)
        GpxManageAct list = GpxManageJobsTest.open(GpxManageJobsTest.write("walk.gpx", GpxManageJobsTest.GPX), null);
        // A tap on row 0 opens the stored track on the map; the MainAct it starts is launched by
        // hand.
        list.onItemClick(list.listView, null, 0, 0);
        Start.settle(list, 1500);
        MainAct main = (MainAct) Start.launch(shadowOf(list).getNextStartedActivity());
        // Waits until the map holds the track's coordinates, then lets 1100 ms of delayed
        // main-looper work run.
        LiveTrackTest.waitFor(() -> main.baseLats != null);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
        // Reset in the finally block, so a failing assert does not leave the static off for later
        // tests.
        MapConfig.showArrows = false;
        try {
            // Type 0 is checked first, on the view already shown; the switch to the tile view
            // happens once, before its two styles.
            for (int type : new int[] {0, 10}) {
                if (type == 10) {
                    // signed, but not by the maker: the tile map's licence check hands it no handler, and the test begins behind it
                    shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName()).signatures =
                            new android.content.pm.Signature[] {new android.content.pm.Signature("0000")};
                    main.handleMenuCommand(54);
                    java.lang.reflect.Field handler = TileMapView.class.getField("uiHandler");
                    handler.setAccessible(true);
                    // getField finds only public fields. The tile view gets a handler on the main
                    // looper, so what it posts runs when the test idles the looper.
                    handler.set(main.tileMapView, new android.os.Handler(Looper.getMainLooper()));
                }
                // Each style goes all the way round: settings screen, dialog, result back to
                // MainAct, then the render.
                for (int style : new int[] {R.id.trackdisp_gf1, R.id.trackdisp_gf2}) {
                    main.handleMenuCommand(39);
                    org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
                    DispSettingAct setting = (DispSettingAct) Start.launch(started.intent);
                    setting.findViewById(R.id.btnDSetTrackSetting).performClick();
                    AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
                    ((android.widget.RadioGroup) choice.findViewById(R.id.trackdisp_gf)).check(style);
                    choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                    shadowOf(Looper.getMainLooper()).idle();
                    setting.finish();
                    shadowOf(main).receiveResult(started.intent, shadowOf(setting).getResultCode(), shadowOf(setting).getResultIntent());
                    Start.settle(main, 500);
                    int[] drawn = trackPixels(type == 0 ? main.cyberJpMapView : main.tileMapView);
                    String seen = type + ": line " + drawn[0] + ", dots " + drawn[1];
                    // trackdisp_gf1 must leave no red pixels and some blue ones, trackdisp_gf2 the
                    // reverse; the message gives the type and both counts.
                    assertTrue(seen, style == R.id.trackdisp_gf1 ? drawn[0] == 0 && drawn[1] > 0 : drawn[0] > 0 && drawn[1] == 0);
                }
            }
        } finally {
            MapConfig.showArrows = true;
        }
    }

    /**
     * The map's pixels of the track's red line and of its dark blue dots above its centre, where the
     * track runs from there (the tile map's zoom level is red at the bottom).
     */
    private static int[] trackPixels(View map) {
        android.graphics.Bitmap b = MapViewsTest.render(map);
        int[] n = new int[2];
        // Only rows above the centre less a 30 dp margin are scanned: with height 1000 and
        // displayScale 2 that is rows 0 to 439.
        float box = 30 * app.ui.CommonGraphics.displayScale;
        for (int y = 0; y < b.getHeight() / 2 - box; y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                int p = b.getPixel(x, y);
                int r = android.graphics.Color.red(p), g = android.graphics.Color.green(p), bl = android.graphics.Color.blue(p);
                // Red must beat green and blue by more than 60, e.g. (200, 50, 50) counts. A pixel
                // with red above 60 can never also pass the blue test below, so no pixel is
                // counted twice.
                if (r > g + 60 && r > bl + 60) n[0]++;
                // e.g. (0, 0, 139) counts as a dot; blues with red or green at 60 or more do not.
                if (bl > 100 && r < 60 && g < 60) n[1]++;
            }
        }
        return n;
    }
}
