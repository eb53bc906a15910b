/*
 * Robolectric tests that start MainAct as a user would, point the app at a StubServer through the
 * chizroid.stubs system property, and drive the GSI map view and the custom tile map with draws,
 * menu commands, dialog clicks and synthetic touches. Tiles come from a loader thread and are
 * posted back to the main looper, so the helpers idle that looper, draw into a bitmap, and keep
 * drawing until a condition holds. centreTile and centreKey turn the map centre into the tile
 * index and cache key that several tests poll for. Some tests change static fields (headings,
 * cached settings, label texts) that outlive a single test, so they reset them before ending.
 */
package com.selrovio.chizroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import app.ui.CacheCapacityHelper;
import app.ui.CellSourceParser;
import app.ui.CommonGraphics;
import app.ui.GeoUtil;
import app.ui.ImageLoader2;
import app.ui.MapOverlay;
import app.ui.MapViewTask4;
import app.ui.SettingsStore;
import app.ui.StatusInfo;
import app.ui.TileMapUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.function.BooleanSupplier;

import stubs.server.GsiStub;
import stubs.server.StubServer;

/**
 * The map display jobs on the GSI map (map type 0, CyberJpMapView) and the custom tile map (type 8),
 * started the way a user starts the app, with the GSI stand-in behind the chizroid.stubs setting.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapDisplayTest {

    /**
     * Static, so the server starts once per test JVM; the property it sets stays for every later
     * test, and start() skips the launch once this is non-null.
     */
    static StubServer stubs;
    ActivityController<MainAct> controller;
    MainAct act;
    CyberJpMapView map;

    @Before
    public void start() throws Exception {
        if (stubs == null) {
            stubs = StubServer.start(0);
            System.setProperty("chizroid.stubs", stubs.address());
        }
        // setup() takes the activity through create, start and resume so its views exist; the
        // idle() after it runs what those steps posted before the map view is read.
        controller = Robolectric.buildActivity(MainAct.class, new Intent(RuntimeEnvironment.getApplication(), MainAct.class)).setup();
        act = controller.get();
        idle();
        map = act.cyberJpMapView;
        // Only when the activity left the map unmeasured is it laid out by hand at 480x640, so
        // draw() never gets a zero bitmap size; the turned-map test expects the activity's own
        // 1080 px width.
        if (map.getWidth() == 0) {
            map.layout(0, 0, 480, 640);
        }
        // Mt Fuji, longitude first
        map.moveTo(138.7274, 35.3606, false);
        idle();
    }

    @After
    public void offlineOff() {
        // Offline is a stored setting that outlives the activity, so it is switched off after
        // every test, whichever test turned it on.
        SettingsStore.setMapViewOffline(act, false);
        // the map's loader ends with the activity, so the next test's loader alone takes the tiles asked for
        controller.pause().stop().destroy();
    }

    /**
     * Runs everything queued on the main looper now, including results the loader thread posted
     * back.
     */
    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Draws the whole view into a fresh ARGB_8888 bitmap of the view's size; tests draw repeatedly
     * so missing tiles get asked for and then painted.
     */
    Bitmap draw() {
        Bitmap b = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(b));
        return b;
    }

    /** Draws and lets the loader thread and the main looper work until the condition holds (30 s at most). */
    void drawUntil(BooleanSupplier done) throws InterruptedException {
        // 300 rounds of 100 ms give the 30 s limit; the condition is checked before each round, so
        // one already true costs no draw, and the last assert fails the test if time ran out.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            draw();
            Thread.sleep(100);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Returns {tileX, tileY, zoom} for the tile under the centre: the centre is cast to int and
     * turned into world pixels at the zoom capped to 18, and a 256 px tile index is that pixel
     * divided by 256, e.g. pixel 29,696,100 gives tile 116,000.
     */
    int[] centreTile() {
        int[] px = new int[2];
        GeoUtil.microDegToPixel((int) map.centerX, (int) map.centerY, Math.min(map.zoomLevel, 18), px);
        return new int[] {px[0] / 256, px[1] / 256, Math.min(map.zoomLevel, 18)};
    }

    /**
     * Key of the centre's standard tile, type 1; the relief tests build type 2 keys from the same
     * tile index.
     */
    String centreKey() {
        int[] t = centreTile();
        return ImageLoader2.makeTileKey(t[0], t[1], t[2], 1);
    }



    @Test
    public void tilesLoadAreCachedReloadOfflineAndTheRecacheButtonFetchesAgain() throws Exception {
        String key = centreKey();
        // Waits until the centre tile reaches the memory cache; the disk copy must then exist too.
        drawUntil(() -> map.tileLoader.imageCache.containsKey(key));
        int[] t = centreTile();
        assertNotNull("written to the disk cache", ImageLoader2.getCachedMapImage(t[0], t[1], t[2], 1, new Date(0L)));

        // offline (menu 15): nothing is downloaded, the same view draws from the cache
        SettingsStore.setMapViewOffline(act, true);
        // The memory cache is emptied so the tile can only come back from disk, since offline mode
        // downloads nothing.
        map.tileLoader.imageCache.clear();
        drawUntil(() -> map.tileLoader.imageCache.containsKey(key));

        // back online, a tile older than a day is fetched again by the recache button
        SettingsStore.setMapViewOffline(act, false);
        // The current bitmap is kept to compare by identity: a new download puts a new object
        // under the same key.
        Object before = map.tileLoader.imageCache.get(key);
        // A cache time of 0, the epoch, makes the tile older than a day whatever the clock says,
        // so the recache button has to fetch it again.
        map.tileLoader.cacheTimes.put(key, 0L);
        act.findViewById(R.id.recacheBtn).performClick();
        drawUntil(() -> map.tileLoader.imageCache.get(key) != before);
        // The new cache time must fall within the last 60 s, showing this download set it.
        assertTrue((Long) map.tileLoader.cacheTimes.get(key) > System.currentTimeMillis() - 60000L);
    }

    @Test
    public void expiredTilesAreFetchedAgain() throws Exception {
        String key = centreKey();
        drawUntil(() -> map.tileLoader.imageCache.containsKey(key));
        Storage.getCacheExpiryC(act); // read once and kept until the setting changes
        // menu 4, cache tab: the GSI map's expiry set to one week
        act.handleMenuCommand(4);
        android.app.AlertDialog mapSelect = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.TabHost) mapSelect.findViewById(R.id.tabhost)).setCurrentTab(3);
        mapSelect.findViewById(R.id.mapmode_set_expire_c).performClick();
        android.app.AlertDialog expiry = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // List item 1 is the entry the assert below reads as one week: 7 × 86,400,000 =
        // 604,800,000 ms.
        shadowOf(expiry.getListView()).performItemClick(1);
        expiry.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(7 * 86400000L, Storage.getCacheExpiryC(act));
        // a tile cached eight days ago is fetched again
        map.tileLoader.cacheTimes.put(key, System.currentTimeMillis() - 8 * 86400000L);
        // Eight days exceed the one-week expiry, so the next draws fetch the tile again and its
        // cache time jumps to within the last minute.
        drawUntil(() -> (Long) map.tileLoader.cacheTimes.get(key) > System.currentTimeMillis() - 60000L);
    }

    /**
     * Menu 4: the relief slider's level, an alpha, draws the stand-in's elevation-colour tiles
     * (ImageLoader2 type 2, GSI serves them up to level 15) over the standard ones, that opaque.
     */
    @Test
    public void theReliefLevelOfTheMapDialogDrawsTheReliefTilesOverTheMap() throws Exception {
        act.handleMenuCommand(4);
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.SeekBar) dialog.findViewById(R.id.mapmode_relief_seek)).setProgress(128);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        int[] t = centreTile();
        // Relief tiles stop at level 15, so the tile index is shifted right by the zoom
        // difference: at zoom 17 the shift is 2 and tile x 116,000 becomes 29,000; at zoom 15 or
        // below the shift is 0.
        int zoom = Math.min(t[2], 15);
        String key = ImageLoader2.makeTileKey(t[0] >> (t[2] - zoom), t[1] >> (t[2] - zoom), zoom, 2);
        drawUntil(() -> map.tileLoader.imageCache.containsKey(key));
        assertNotNull("fetched and cached", ImageLoader2.getCachedMapImage(t[0] >> (t[2] - zoom), t[1] >> (t[2] - zoom), zoom, 2, new Date(0L)));
        Object relief = map.tileLoader.imageCache.get(key);
        // Starts at -1, so the assert fails when the relief bitmap is never drawn at all.
        int[] alpha = {-1};
        // This Canvas overrides the Rect-to-Rect drawBitmap, records the paint's alpha whenever
        // the cached relief object itself is drawn, then draws as usual.
        map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, android.graphics.Rect src, android.graphics.Rect dst, android.graphics.Paint paint) {
                if (bitmap == relief) {
                    alpha[0] = paint.getAlpha();
                }
                super.drawBitmap(bitmap, src, dst, paint);
            }
        });
        assertEquals(128, alpha[0]);
    }

    /** Menu 4 with relief on: moving the slider relabels it and previews the centre's relief tile at that level. */
    @Test
    public void theReliefSliderPreviewsTheCentreReliefTileAtItsLevel() throws Exception {
        // Both the stored preference and SettingsStore's cached copy are set to 64, so the dialog
        // opens with relief already on at that level.
        PreferenceManager.getDefaultSharedPreferences(act).edit().putInt("RELIEFF", 64).apply();
        SettingsStore.cachedReliefF = 64;
        int[] t = centreTile();
        int zoom = Math.min(t[2], 15);
        String key = ImageLoader2.makeTileKey(t[0] >> (t[2] - zoom), t[1] >> (t[2] - zoom), zoom, 2);
        // The relief tile must be in memory before the dialog opens, so the preview has a tile to
        // show.
        drawUntil(() -> map.tileLoader.imageCache.containsKey(key));
        act.handleMenuCommand(4);
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.ImageView preview = dialog.findViewById(R.id.imgRelief_preview);
        assertEquals(android.view.View.VISIBLE, preview.getVisibility());
        Bitmap shown = ((android.graphics.drawable.BitmapDrawable) preview.getDrawable()).getBitmap();
        // The centre pixel at level 64 is kept to show that the preview changes with the slider.
        int faint = shown.getPixel(128, 128);
        ((android.widget.SeekBar) dialog.findViewById(R.id.mapmode_relief_seek)).setProgress(255);
        assertEquals("Relief: 255", ((android.widget.TextView) dialog.findViewById(R.id.txtRelief_seek)).getText().toString());
        // fully opaque, the preview is the relief tile itself
        assertEquals(((Bitmap) map.tileLoader.imageCache.get(key)).getPixel(128, 128), shown.getPixel(128, 128));
        assertTrue(faint != shown.getPixel(128, 128));
    }

    @Test
    public void aSourceLineOfTheUsersIsDrawnAsMapTypeEight() throws Exception {
        // a source line of the tile map list, chosen in its dialog (tmutil p1)
        java.util.ArrayList<CellSourceParser> list = TileMapUtil.loadTileMapList(act, false);
        // The line gives id 101, a name, an attribution, the numbers "12 14" and a tile URL
        // template with {z}, {x} and {y}; it is put first in the list.
        list.add(0, CellSourceParser.parse(act,
                "101,Trails,(c) trails,12 14,https://tiles.example/tileProxy/getTile.php?map=t&z={z}&x={x}&y={y}", null, true));
        TileMapUtil.saveTileMapList(act, list);
        StatusInfo chosen = TileMapUtil.loadSettings(act);
        // count carries the chosen source's id, which the assert on currentTileSource.id checks
        // after the switch.
        chosen.count = 101;
        TileMapUtil.saveSettings(act, chosen);

        // signed, but not by the maker
        shadowOf(act.getPackageManager()).getInternalMutablePackageInfo(act.getPackageName()).signatures =
                new android.content.pm.Signature[] {new android.content.pm.Signature("0000")};
        // Menu command 43 switches to map type 8, the tile map view.
        act.handleMenuCommand(43);
        assertEquals(8, act.mapType);
        TileMapView tiles = act.tileMapView;
        assertEquals(101, tiles.currentTileSource.id);
        // the licence check hands a build not signed by the maker no handler: the test begins behind it
        java.lang.reflect.Field handler = TileMapView.class.getField("uiHandler");
        handler.setAccessible(true);
        handler.set(tiles, new android.os.Handler(Looper.getMainLooper()));
        // Up to 100 settles of 100 ms, about 10 s, for the map layer to appear, then as long again
        // for its first cached bitmap.
        for (int i = 0; i < 100 && tiles.mapLayer == null; i++) {
            com.selrovio.chizroid.Start.settle(act, 100);
        }
        // the source's tiles come from the tiles.example stand-in
        for (int i = 0; i < 100 && tiles.mapLayer.bitmapCache.isEmpty(); i++) {
            com.selrovio.chizroid.Start.settle(act, 100);
        }
        assertFalse(tiles.mapLayer.bitmapCache.isEmpty());

        // menu 30: a press on the measure pin (it stands on the centre) fixes the centre, twice 0.01 degrees apart
        act.handleMenuCommand(30);
        for (double lon : new double[] {138.7274, 138.7374}) {
            tiles.moveTo(lon, 35.3606, false);
            com.selrovio.chizroid.Start.settle(act, 200);
            long t = SystemClock.uptimeMillis();
            // The tap point lies 20 px above the centre, on the pin standing there; DOWN and UP 50
            // ms apart at the same point make a tap.
            tiles.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, tiles.getWidth() / 2, tiles.getHeight() / 2 - 20, 0));
            tiles.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, tiles.getWidth() / 2, tiles.getHeight() / 2 - 20, 0));
        }
        // the distance shows once the heights along the line are in
        drawUntil(() -> act.measureDescView.getText().toString().contains("908 m"));

        // the tiles cached on 2020/5/17, read again from the cache as the map moves: their date is shown
        long may17 = new java.text.SimpleDateFormat("yyyy/M/d").parse("2020/5/17").getTime();
        // Every path under the SD cache gets that day as its modified time; with the bitmap cache
        // then emptied, the next tiles must be read from disk.
        try (java.util.stream.Stream<java.nio.file.Path> cached = java.nio.file.Files.walk(new File(SdCardManageAct.getSdCachePath(act)).toPath())) {
            cached.forEach(p -> p.toFile().setLastModified(may17));
        }
        tiles.mapLayer.bitmapCache.clear();
        for (int i = 0; i < 40 && !act.cachedDateView.getText().toString().endsWith("2020/5/17"); i++) {
            // Each step moves 1e-5 degrees east so the view redraws and reloads; 40 steps of 100
            // ms bound the wait.
            tiles.moveTo(138.7374 + i * 1e-5, 35.3606, false);
            com.selrovio.chizroid.Start.settle(act, 100);
        }
        assertTrue(act.cachedDateView.getText().toString().endsWith("2020/5/17"));
    }

    /**
     * Menu 4, cache tab, cache by area of the GSI map, viewed on the map: its zoom-10 area boxes are
     * drawn, a tap in one selects it, and the delete button deletes the selected area's tiles.
     */
    @Test
    public void theCacheSummaryByAreaAndDeletingTheChosenArea() throws Exception {
        // path-style GSI cache (type 1, folders D00..D99) as ImageCache lays it out: zoom-16 tiles
        // east of Japan, two in the zoom-10 area (932, 403), one in the area (934, 403)
        File root = new File(CacheCapacityHelper.getStoragePath(act));
        File inArea = new File(root, "D07/V-E900-64CB-10");
        File inArea2 = new File(root, "D08/V-E901-64CB-10");
        File outside = new File(root, "D12/V-E980-64CB-10");
        // Each file is created empty, after mkdirs has made its D folder.
        for (File f : new File[] {inArea, inArea2, outside}) {
            f.getParentFile().mkdirs();
            new FileOutputStream(f).close();
        }
        act.handleMenuCommand(4);
        android.app.AlertDialog mapSelect = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.TabHost) mapSelect.findViewById(R.id.tabhost)).setCurrentTab(3);
        mapSelect.findViewById(R.id.mapmode_managestorage).performClick();
        android.app.Dialog capacity = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.RadioGroup) capacity.findViewById(R.id.managemapmode_group)).check(1);
        capacity.findViewById(R.id.btnmanagestorage_viewmap).performClick();
        // Waits up to 30 s for the overlay, then idles once more so what it posted runs before the
        // map moves.
        for (int i = 0; i < 300 && ui.MapState.areaOverlay == null; i++) {
            Thread.sleep(100);
            idle();
        }
        idle();
        // the area in the middle of the map
        map.moveTo(147.8320, 35.6037, false);
        draw();
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, map.getWidth() / 2 + 40, map.getHeight() / 2 + 40, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, map.getWidth() / 2 + 40, map.getHeight() / 2 + 40, 0));
        idle();
        // Delete, then OK in the confirmation; the files go away later, so the test polls up to 30
        // s for the first to vanish.
        act.findViewById(R.id.btnDeleteCacheByCapacityArea).performClick();
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 300 && inArea.exists(); i++) {
            Thread.sleep(100);
            idle();
        }
        assertFalse(inArea.exists());
        assertFalse(inArea2.exists());
        // The file in the neighbouring area is left alone.
        assertTrue(outside.exists());
        // its back button closes the area view
        act.findViewById(R.id.measureBackBtn).performClick();
    }

    /** A tap beside a mark's pin on the GSI map opens it: it heads the jump history. */
    @Test
    public void aTapBesideAPinOpensItsBookmark() {
        java.util.ArrayList<String> marks = new java.util.ArrayList<>();
        // The mark lies 0.003 degrees east and 0.002 north of the centre, so it is drawn on
        // screen.
        marks.add(app.ui.BookmarkEntry.createRecord(act, 138.7304, 35.3626, "Pin", "", 0, 7L, 0, 0, (short) 0, false,
                (short) -1, false, 0, 0, 0, 0));
        app.ui.BookmarkEntry.saveRawList(act, marks);
        // The records are reloaded and the arrays rebuilt so the next draw shows the new mark.
        act.bookmarkList = app.ui.BookmarkEntry.loadRecords(act);
        act.rebuildArrays();
        draw();
        // draw() came first, so extraMap holds the pin's drawn screen point under key 0; the tap
        // lands 4 to 5 px right of it and 3 px below, beside the pin rather than on it.
        Integer[] pin = (Integer[]) act.extraMap.get(0);
        assertNotNull(pin);
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pin[0] + 4, pin[1] + 3, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, pin[0] + 5, pin[1] + 3, 0));
        idle();
        assertEquals("Pin", act.jumpHistTitles[0]);
    }

    @Test
    public void pinchStepsTheZoomTwoFingersTurnTheMapAndDoubleTapZoomsIn() {
        int index = map.zoomIndex;
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        pp[0].id = 0;
        pp[1].id = 1;
        // The first finger goes down at (140, 320), the very point where twoFingers with half 100
        // at 0 degrees puts pointer 0, so the pair starts without a jump.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 140, 320, 0));
        map.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), pp, 100, 0));
        // Half 200 doubles the span from 200 to 400 px, a scale of 2.
        map.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_MOVE, pp, 200, 0));
        map.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), pp, 200, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 140, 320, 0));
        idle();
        // twice the finger distance: one level more detailed
        assertEquals(index - 1, map.zoomIndex);

        // commit() writes at once, so the taps below already see the double-tap command "10".
        PreferenceManager.getDefaultSharedPreferences(act).edit().putString("PK_DOUBLETAP_COMMAND", "10").commit();
        // The taps' times lie a second past the pinch's, so the two gestures' events do not share
        // times.
        long u = SystemClock.uptimeMillis() + 1000;
        // Two taps 150 ms apart on one point form a double tap; the assert expects one more level
        // in.
        for (long dt : new long[] {0, 150}) {
            map.dispatchTouchEvent(MotionEvent.obtain(u + dt, u + dt, MotionEvent.ACTION_DOWN, 240, 320, 0));
            map.dispatchTouchEvent(MotionEvent.obtain(u + dt, u + dt + 50, MotionEvent.ACTION_UP, 240, 320, 0));
        }
        idle();
        assertEquals(index - 2, map.zoomIndex);

        // two fingers turned by 30 degrees at the same distance turn the map (setting PK_PIN_ROT, on by default)
        turnTwoFingersBy30(SystemClock.uptimeMillis() + 2000);
        float turned = MapOverlay.snappedHeading % 360.0F;
        assertEquals(30.0F, Math.min(Math.abs(turned), 360.0F - Math.abs(turned)), 3.0F);
        assertEquals(index - 2, map.zoomIndex);
        // The heading fields are static and outlive the test, so they go back to north here.
        MapOverlay.heading = MapOverlay.snappedHeading = 0.0F;
    }

    /** Turned by two fingers, the whole 1080x1920 screen fills with tiles: none stays blank. */
    @Test
    public void aTurnedMapFillsTheScreenWithTiles() throws Exception {
        turnTwoFingersBy30(SystemClock.uptimeMillis());
        assertTrue(MapOverlay.snappedHeading != 0.0F);
        assertEquals(1080, map.getWidth());
        // a square still waiting for its tile is drawn in the map's empty colour
        drawUntil(() -> {
            Bitmap b = draw();
            // One check reads all 1080 × 1920 = 2,073,600 pixels.
            int[] px = new int[b.getWidth() * b.getHeight()];
            b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
            return java.util.Arrays.stream(px).noneMatch(c -> c == map.emptyPaint.getColor());
        });
        // Reset because the headings are static and would turn the map in later tests.
        MapOverlay.heading = MapOverlay.snappedHeading = 0.0F;
    }

    /** Two fingers 200 px apart about (240, 320), turned from 0 to 30 degrees and lifted. */
    void turnTwoFingersBy30(long t) {
        MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        pp[1].id = 1;
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 140, 320, 0));
        map.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), pp, 100, 0));
        // The pair turns through 15 to 30 degrees at half 100, so the span stays 200 px and, as
        // the pinch test asserts, the zoom does not step.
        map.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_MOVE, pp, 100, 15));
        map.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_MOVE, pp, 100, 30));
        map.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), pp, 100, 30));
        idle();
    }

    /** Two fingers half px either side of (240, 320), on a line turned by deg degrees. */
    static MotionEvent twoFingers(long t, int action, MotionEvent.PointerProperties[] pp, int half, double deg) {
        MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        // For deg 30 and half 100, dx = 86.6 and dy = 50, so the pointers sit at (153.4, 270) and
        // (326.6, 370).
        float dx = (float) (half * Math.cos(Math.toRadians(deg)));
        float dy = (float) (half * Math.sin(Math.toRadians(deg)));
        pc[0].x = 240 - dx;
        pc[0].y = 320 - dy;
        pc[1].x = 240 + dx;
        pc[1].y = 320 + dy;
        // Every event gets down time t and event time t + 100, so events of one gesture share
        // those times.
        return MotionEvent.obtain(t, t + 100, action, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void theScaleBarGridAndRingsFollowTheZoom() {
        // offline with nothing cached the map draws no tiles: what differs is the overlays
        SettingsStore.setMapViewOffline(act, true);
        int cx = map.getWidth() / 2;
        int cy = map.getHeight() / 2;
        String[] firstRing = new String[2];
        int[] span = new int[2];
        for (int i = 0; i < 2; i++) {
            Bitmap plain = drawWithGridAndRings(false);
            Bitmap overlays = drawWithGridAndRings(true);
            span[i] = act.mapScale.scaleSpan;
            // the scale grid and rings draw one step apart (setting 104 = 0 follows the bar)
            assertEquals(span[i], act.mapScale.userSpan);
            int step = act.mapScale.gridSpacing;
            // a grid line one step right of the centre, and the first ring around the centre
            assertTrue(differsNear(plain, overlays, cx + step, cy - step / 2));
            // 0.7071 is cos 45°, so this point is one step from the centre on the diagonal, on the
            // ring, and about 0.7 steps from the grid lines.
            assertTrue(differsNear(plain, overlays, cx + (int) (step * 0.7071), cy + (int) (step * 0.7071)));
            firstRing[i] = act.mapScale.labels[0];
            // Two zoom-outs per round take the view to a quarter of the detail.
            map.zoomOut();
            map.zoomOut();
        }
        // a quarter of the detail: the bar, grid and rings stand for about four times the distance
        assertTrue(span[1] >= 2 * span[0]);
        // The first ring's label has to change with the zoom.
        assertFalse(firstRing[0].equals(firstRing[1]));
    }

    /**
     * Settings 101 and 105 are switched together, and their cached copies nulled so the next draw
     * reads the new values.
     */
    Bitmap drawWithGridAndRings(boolean on) {
        DispSettingAct.putBooleanSetting(act, 101, on, true);
        DispSettingAct.putBooleanSetting(act, 105, on, true);
        DispSettingAct.cachedGridEnabled = DispSettingAct.cachedCircleEnabled = null;
        return draw();
    }

    /**
     * Compares a 5x5 window, 25 pixel pairs, so a line landing a pixel or two off still counts;
     * callers keep points at least 2 px inside both bitmaps.
     */
    static boolean differsNear(Bitmap a, Bitmap b, int x, int y) {
        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                if (a.getPixel(x + dx, y + dy) != b.getPixel(x + dx, y + dy)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void theAltitudeAtTheCentreComesFromTheElevationTiles() throws Exception {
        // GsiStub.elevation gives the height the server's DEM tiles hold at the point; both checks
        // allow 5 m either way.
        double expected = GsiStub.elevation(35.3606, 138.7274);
        // the position box shows the altitude of the DEM tiles (setting 39 on by default) once they are in
        drawUntil(() -> CommonGraphics.extraLabel != null && CommonGraphics.extraLabel.matches(".*[0-9].*"));
        // All but digits and dots are stripped before parsing, so units and spaces around the
        // number drop out.
        assertEquals(expected, Double.parseDouble(CommonGraphics.extraLabel.replaceAll("[^0-9.]", "")), 5.0);

        // precise altitude (setting 39 = 2): asked once the map stands still
        DispSettingAct.putStringSetting(39, act, "2");
        // forceStable makes the map count as standing still, and labelText is nulled so its return
        // marks the new answer; MapViewTask4 then runs directly on the test thread and the label
        // is polled for up to 10 s.
        MapOverlay.forceStable = true;
        CommonGraphics.labelText = null;
        new MapViewTask4(map, 1).run();
        for (int i = 0; i < 100 && CommonGraphics.labelText == null; i++) {
            Thread.sleep(100);
            idle();
        }
        assertNotNull(CommonGraphics.labelText);
        assertEquals(expected, Double.parseDouble(CommonGraphics.labelText.replaceAll("[^0-9.]", "")), 5.0);
    }

    @Test
    public void theLoggersTrackPointsTakeTheAltitudeOfTheElevationTiles() throws Exception {
        // the track logger (its provider stand-in) feeds the live track on Mt Fuji; with PK_YTLOG_GSIALT
        // (on by default) the observer asks for the point's elevation tile, then fills the points from it
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = "com.selrovio.ytlog_g";
        info.versionCode = 9100;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        // Installing this package info lets the app find the logger package.
        shadowOf(act.getPackageManager()).installPackage(info);
        com.selrovio.ytlog_g.LoggerProvider logger =
                Robolectric.setupContentProvider(com.selrovio.ytlog_g.LoggerProvider.class, com.selrovio.ytlog_g.LoggerProvider.AUTHORITY);
        // YTLUC in the STRT preferences is set true before the observer starts.
        act.getSharedPreferences("STRT", android.content.Context.MODE_PRIVATE).edit().putBoolean("YTLUC", true).commit();
        // the chart of the logger's track, as the logger's start leaves it (TrackLoadTask), still empty
        act.layerStack = app.ui.TrackChart.getInstance(MainAct.densityScale, false, act);
        // Segment 0 of the chart starts with an empty list, the state the assertions then watch
        // fill.
        act.layerStack.resetSegment(0, new java.util.ArrayList());
        // Points are 10 s apart; the first two let the altitude loader ask for the elevation tile.
        logger.record(35.3606, 138.7274, 0, 5, 1_700_000_000_000L, 0);
        logger.record(35.3607, 138.7275, 0, 5, 1_700_000_010_000L, 0);
        app.ui.YtlogObserver observer = new app.ui.YtlogObserver(act);
        observer.start();
        // Up to 300 × 20 ms = 6 s for the loader's memory cache to get the tile.
        for (int i = 0; i < 300 && act.altitudeLoader.memCache.isEmpty(); i++) {
            Thread.sleep(20);
        }
        // A third point arrives after the tile is in memory.
        logger.record(35.3608, 138.7276, 0, 5, 1_700_000_020_000L, 0);
        for (int i = 0; i < 300 && !act.layerStack.segments[0].selected[0]; i++) {
            Thread.sleep(20);
        }
        // The observer is told to stop and joined for up to 5 s so its thread ends before the
        // asserts.
        observer.stopRequested = true;
        observer.join(5000);
        assertTrue(act.layerStack.segments[0].selected[0]);
        // The first point's height must match the DEM value within 10 m.
        assertEquals(GsiStub.elevation(35.3606, 138.7274), act.layerStack.segments[0].pys[0], 10.0);
    }
}
