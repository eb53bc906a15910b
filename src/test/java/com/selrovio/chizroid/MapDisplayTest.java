package com.selrovio.chizroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import app.ui.AreaItem;
import app.ui.CacheCapacityHelper;
import app.ui.CommonGraphics;
import app.ui.GeoUtil;
import app.ui.ImageLoader2;
import app.ui.MapOverlay;
import app.ui.MapViewTask4;
import app.ui.SettingsStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.function.BooleanSupplier;

import stubs.server.GsiStub;
import stubs.server.StubServer;

/**
 * DRAFT (mapdisplay helper): the jobs of issue 6 on the GSI map (map type 0, CyberJpMapView), started
 * the way a user starts the app, with the GSI stand-in behind the chizroid.stubs setting. Move to
 * src/test/java/com/selrovio/chizroid/ once MainAct's circle is in the build and check each value then.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapDisplayTest {

    static StubServer stubs;
    MainAct act;
    CyberJpMapView map;

    @Before
    public void start() throws Exception {
        if (stubs == null) {
            stubs = StubServer.start(0);
            System.setProperty("chizroid.stubs", stubs.address());
        }
        act = Robolectric.buildActivity(MainAct.class, new Intent(RuntimeEnvironment.getApplication(), MainAct.class)).setup().get();
        idle();
        map = act.cyberJpMapView;
        if (map.getWidth() == 0) {
            map.layout(0, 0, 480, 640);
        }
        // Mt Fuji, longitude first
        map.moveTo(138.7274, 35.3606, false);
        idle();
    }

    @After
    public void offlineOff() {
        SettingsStore.setMapViewOffline(act, false);
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void draw() {
        Bitmap b = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(b));
    }

    /** Draws and lets the loader thread and the main looper work until the condition holds (10 s at most). */
    void drawUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            draw();
            Thread.sleep(100);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    int[] centreTile() {
        int[] px = new int[2];
        GeoUtil.microDegToPixel((int) map.centerX, (int) map.centerY, Math.min(map.zoomLevel, 18), px);
        return new int[] {px[0] / 256, px[1] / 256, Math.min(map.zoomLevel, 18)};
    }

    String centreKey() {
        int[] t = centreTile();
        return ImageLoader2.makeTileKey(t[0], t[1], t[2], 1);
    }



    @Test
    public void theCacheOfTheChosenAreasIsDeleted() throws Exception {
        // path-style GSI cache (type 1, folders D00..D99) as ImageCache lays it out
        File root = new File(CacheCapacityHelper.getStoragePath(act));
        File inArea = new File(root, "D07/V-E362-64CB-10");
        File outside = new File(root, "D12/V-E380-64CB-10");
        for (File f : new File[] {inArea, outside}) {
            f.getParentFile().mkdirs();
            new FileOutputStream(f).close();
        }
        CacheCapacityHelper helper = new CacheCapacityHelper(1.0F);
        helper.state.x = 1;
        helper.state.y = 10;
        AreaItem area = new AreaItem(0xE362 >> 6, 0x64CB >> 6, 1);
        area.selected = true;
        helper.areas = new AreaItem[] {area, new AreaItem(0xE380 >> 6, 0x64CB >> 6, 1)};
        CacheCapacityHelper.deleteCacheByCapacity(helper, act);
        assertFalse(inArea.exists());
        assertTrue(outside.exists());
    }

    @Test
    public void pinchStepsTheZoomAndDoubleTapZoomsInOnTheSpot() {
        int index = map.zoomIndex;
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        pp[0].id = 0;
        pp[1].id = 1;
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 140, 320, 0));
        map.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), pp, 100));
        map.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_MOVE, pp, 200));
        map.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), pp, 200));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 140, 320, 0));
        idle();
        // twice the finger distance: one level more detailed
        assertEquals(index - 1, map.zoomIndex);

        PreferenceManager.getDefaultSharedPreferences(act).edit().putString("PK_DOUBLETAP_COMMAND", "10").commit();
        long u = SystemClock.uptimeMillis() + 1000;
        for (long dt : new long[] {0, 150}) {
            map.dispatchTouchEvent(MotionEvent.obtain(u + dt, u + dt, MotionEvent.ACTION_DOWN, 240, 320, 0));
            map.dispatchTouchEvent(MotionEvent.obtain(u + dt, u + dt + 50, MotionEvent.ACTION_UP, 240, 320, 0));
        }
        idle();
        assertEquals(index - 2, map.zoomIndex);
    }

    static MotionEvent twoFingers(long t, int action, MotionEvent.PointerProperties[] pp, int half) {
        MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        pc[0].x = 240 - half;
        pc[0].y = 320;
        pc[1].x = 240 + half;
        pc[1].y = 320;
        return MotionEvent.obtain(t, t + 100, action, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void theScaleBarFollowsTheZoom() {
        draw();
        int span = act.mapScale.scaleSpan;
        assertTrue(span > 0);
        map.zoomOut();
        map.zoomOut();
        draw();
        // a quarter of the detail: the bar stands for about four times the distance
        assertTrue(act.mapScale.scaleSpan >= 2 * span);
        // the scale grid and rings draw one step apart (setting 104 = 0 follows the bar)
        assertEquals(act.mapScale.scaleSpan, act.mapScale.userSpan);
    }

}
