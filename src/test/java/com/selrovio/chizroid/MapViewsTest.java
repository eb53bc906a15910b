package com.selrovio.chizroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import app.ui.BookmarkEntry;
import app.ui.CommonGraphics;
import app.ui.ExternalMapUtil;
import app.ui.ImageCache;
import app.ui.SettingsStore;
import app.ui.YahooImageLoader;

/**
 * The other map views, reached from MainAct's map menu. The map views' drawing posts
 * through the handler AppUtil.verifyAppSignature hands out, which is null unless the app is signed
 * by its maker: the tests begin behind that check by giving the view a main-looper handler.
 * Positions are longitude first (MapViewCallback).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapViewsTest {

    static final double LON = 139.7671, LAT = 35.6812;
    MainAct act;

    @Before
    public void setUp() throws Exception {
        System.setProperty("chizroid.stubs", startStubs());
        // a signing certificate that is not the maker's: verifyAppSignature hands out no handler
        android.content.pm.PackageInfo self = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        self.signatures = new android.content.pm.Signature[]{new android.content.pm.Signature("0000")};
        act = (MainAct) Start.launch(Start.intentFor(null, null, null));
        idle();
        act.getCurrentMapView().moveTo(LON, LAT, false);
        idle();
    }

    /** Yahoo map (menu 34, type 4): tiles already in the disk cache are drawn. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w1080dp-h1920dp")
    public void yahooDrawsCachedTiles() throws Exception {
        // the tiles around the centre at the level the map opens with come into the disk cache
        // (green); the map drawn next shows them
        YahooMapView yahoo = openYahoo();
        int level = yahoo.zoomLevel;
        // the scale: 300 px per widthDegrees[zoom] degrees of longitude; at zoom 15, 2 km over about 258 px
        assertEquals(300 / YahooImageLoader.widthDegrees[level], act.mapScale.pixelsPerDegree, 30);
        assertEquals(2000, act.mapScale.scaleSpan);
        assertEquals(258, act.mapScale.scaleBarPixels, 3);
        int gridW = (int) YahooImageLoader.tileWidths[level], gridH = (int) YahooImageLoader.tileHeights[level];
        int cx = Math.floorDiv(yahoo.lonE6 + gridW / 2, gridW), cy = Math.floorDiv(yahoo.latE6 + gridH / 2, gridH);
        byte[] png = solidPng(Color.GREEN, 300, 600);
        for (int x = cx - 3; x <= cx + 3; x++) {
            for (int y = cy - 4; y <= cy + 4; y++) {
                ImageCache.saveCache(act, YahooImageLoader.buildTileKey(x, y, level, 0), x, png,
                        SettingsStore.isYahooCacheOnSd(act), false);
            }
        }
        act.handleMenuCommand(31);
        idle();
        YahooMapView reopened = openYahoo();
        Start.settleStable(act, () -> besideCentre(reopened) == Color.GREEN);
        assertEquals(Color.GREEN, besideCentre(reopened));
        assertOneCrossAtTheCentre(reopened);
    }

    /** External map (type 7): a BMP imported with its .hdr is offered for the centre, drawn, panned and zoomed. */
    @Test
    public void externalMapAfterABmpImport() throws Exception {
        File dir = act.getExternalFilesDir(null);
        File bmp = new File(dir, "area.bmp");
        writeBmp(bmp, 600, 300, 0x0000ff);
        File hdr = new File(dir, "area.hdr");
        try (FileOutputStream out = new FileOutputStream(hdr)) {
            // 600 x 300 pixels of 0.0001 degrees from (139.74, 35.70): the centre point lies inside
            out.write(("DATUM WGS84\nULXMAP 139.74\nULYMAP 35.70\nNCOLS 600\nNROWS 300\nXDIM 0.0001\nYDIM 0.0001\n").getBytes());
        }
        Intent intent = new Intent(act, ExternalImportService.class).putExtra("R", bmp.getPath() + "\t" + hdr.getPath());
        Robolectric.buildIntentService(ExternalImportService.class, intent).create().get().onHandleIntent(intent);
        assertNotNull(ExternalMapUtil.readMapInfo(act, "area"));

        act.handleMenuCommand(37);
        idle();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(chooser);
        shadowOf(chooser).clickOnItem(0);
        ExternalMapView ext = act.externalMapView;
        assertNotNull(ext);
        ext.handler = new Handler(Looper.getMainLooper());
        idle();
        int centre = Color.BLACK;
        for (int i = 0; i < 100 && centre != Color.BLUE; i++) {
            Thread.sleep(100);
            idle();
            Bitmap frame = render(ext);
            centre = frame.getPixel(frame.getWidth() / 2 + 40, frame.getHeight() / 2 + 40) | 0xff000000;
        }
        assertEquals(Color.BLUE, centre);
        assertOneCrossAtTheCentre(ext);

        // a drag to the left pans the map east
        double lon = ext.getCenter()[0];
        float x = ext.getWidth() / 2f, y = ext.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        ext.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            ext.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20 * i, android.view.MotionEvent.ACTION_MOVE, x - 20 * i, y, 0));
        }
        ext.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 220, android.view.MotionEvent.ACTION_UP, x - 200, y, 0));
        idle();
        render(ext);
        idle();
        assertTrue(ext.getCenter()[0] > lon);
        assertEquals(35.6812, ext.getCenter()[1], 1e-3);
        int scale = ext.zoomScale;
        ext.zoomOut();
        idle();
        assertTrue(ext.zoomScale < scale);
        ext.zoomIn();
        idle();
        assertEquals(scale, ext.zoomScale);
    }

    /** Google map (menu 32/33, types 2/3) opens over the stand-in map view; back on the GSI map its centre stays. */
    @Test
    public void googleMapKeepsTheCentreWhenSwitchingBack() {
        act.handleMenuCommand(32);
        idle();
        GoogleMapV2View google = act.googleMapView;
        assertNotNull(google);
        assertEquals(View.VISIBLE, google.getVisibility());
        assertEquals(LON, google.getCenter()[0], 1e-4);
        assertEquals(LAT, google.getCenter()[1], 1e-4);
        act.handleMenuCommand(33);
        idle();
        assertEquals(3, act.mapType);
        google.moveTo(135.5023, 34.6937, false);

        act.handleMenuCommand(31);
        idle();
        assertEquals(0, act.mapType);
        double[] c = act.cyberJpMapView.getCenter();
        assertEquals(135.5023, c[0], 1e-4);
        assertEquals(34.6937, c[1], 1e-4);
        // the camera's level comes back as the nearest GSI level (Google levels are one below)
        assertEquals(GoogleMapV2View.zoomMaxLevels[act.cyberJpMapView.zoomIndex] , google.getSelectedIds()[1]);
    }

    /** Google map: a one-finger drag of 100 px to the right moves the camera 100 px to the west. */
    @Test
    public void googleMapFollowsADrag() {
        act.handleMenuCommand(32);
        idle();
        GoogleMapV2View google = act.googleMapView;
        Start.frame(act);
        double lon = google.getCenter()[0];
        long t = android.os.SystemClock.uptimeMillis();
        google.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 400, 800, 0));
        google.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, 500, 800, 0));
        google.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 900, android.view.MotionEvent.ACTION_UP, 500, 800, 0));
        idle();
        double pxPerDegree = 256 * Math.pow(2, google.getSelectedIds()[1]) / 360;
        assertEquals(lon - 100 / pxPerDegree, google.getCenter()[0], 1 / pxPerDegree);
        assertEquals(LAT, google.getCenter()[1], 1e-4);
    }

    /** Google map: the zoom buttons and the volume keys step the camera a level; the scale menu (3) picks one; the centre stays. */
    @Test
    public void googleMapZoomsByButtonKeyAndScaleMenu() {
        act.handleMenuCommand(32);
        idle();
        GoogleMapV2View google = act.googleMapView;
        int level = google.getSelectedIds()[1];
        act.findViewById(R.id.zoomIn).performClick();
        assertEquals(level + 1, google.getSelectedIds()[1]);
        act.findViewById(R.id.zoomOut).performClick();
        act.findViewById(R.id.zoomOut).performClick();
        assertEquals(level - 1, google.getSelectedIds()[1]);
        google.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(level, google.getSelectedIds()[1]);

        act.handleMenuCommand(3);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(GoogleMapV2View.zoomLevels.length, dialog.getListView().getAdapter().getCount());
        shadowOf(dialog).clickOnItem(4);
        idle();
        assertEquals(GoogleMapV2View.zoomLevels[4], google.getSelectedIds()[1]);
        assertEquals(LON, google.getCenter()[0], 1e-4);
        assertEquals(LAT, google.getCenter()[1], 1e-4);
    }

    /** Yahoo map: a tap a few pixels beside a bookmark pin opens it (ui.MapState's tap slop and pin radius). */
    @Test
    public void yahooTapBesideABookmarkPinOpensIt() throws Exception {
        YahooMapView yahoo = openYahoo();
        ArrayList<String> marks = new ArrayList<>();
        marks.add(BookmarkEntry.createRecord(act, LON + 0.003, LAT + 0.002, "Pin", "", 0, 7L, 0, 0, (short) 0, false,
                (short) -1, false, 0, 0, 0, 0));
        BookmarkEntry.saveRawList(act, marks);
        act.bookmarkList = BookmarkEntry.loadRecords(act);
        act.rebuildArrays();
        act.refreshOverlay();
        Start.settle(act, 300);
        Integer[] pin = (Integer[]) act.extraMap.get(0);
        assertNotNull(pin);
        float x = pin[0] + 4, y = pin[1] + 3;
        long t = android.os.SystemClock.uptimeMillis();
        yahoo.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        yahoo.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x + 1, y, 0));
        idle();
        assertEquals("Pin", act.jumpHistTitles[0]);
    }

    /** Yahoo -> Google at Yahoo's widest level: the Google camera takes the level below Yahoo's. */
    @Test
    public void yahooToGoogleAtTheWidestLevel() {
        YahooMapView yahoo = openYahoo();
        for (int i = 0; i < 12; i++) {
            yahoo.zoomOut();
            idle();
        }
        assertEquals(YahooMapView.zoomLevels[9], yahoo.getSelectedIds()[2]);
        act.handleMenuCommand(32);
        idle();
        assertEquals(2, act.mapType);
        assertEquals(YahooMapView.zoomLevels[9] - 1, act.googleMapView.getSelectedIds()[1]);
    }

    /** Menu 34; the view posts through a handler of the test's, as the licence check hands out none. */
    YahooMapView openYahoo() {
        act.handleMenuCommand(34);
        assertEquals(4, act.mapType);
        act.yahooMapView.handler = new Handler(Looper.getMainLooper());
        idle();
        return act.yahooMapView;
    }

    /** The colour drawn 40 px right of and below the view's centre (the centre mark lies on it), in a 1080x1920 frame. */
    int besideCentre(View view) {
        int[] at = new int[2];
        Bitmap frame = Start.frame(act);
        view.getLocationInWindow(at);
        return frame.getPixel(at[0] + view.getWidth() / 2 + 40, at[1] + view.getHeight() / 2 + 40) | 0xff000000;
    }

    /** The centre cross is drawn at the view's centre, and no second one at 1.5 times the centre. */
    static void assertOneCrossAtTheCentre(View view) {
        Bitmap frame = render(view);
        int w = frame.getWidth(), h = frame.getHeight();
        assertEquals(CommonGraphics.crossColor, frame.getPixel(w / 2, h / 2));
        assertTrue(frame.getPixel(w * 3 / 4, h * 3 / 4) != CommonGraphics.crossColor);
    }

    static String startStubs() {
        try {
            return stubs.server.StubServer.start(0).address();
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Bitmap render(View view) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The rows 60 to 200 px below the view's centre that hold a pixel of the colour within 6 px of the centre's column. */
    static int rowsBelowCentre(View view, java.util.function.IntPredicate colour) {
        Bitmap frame = render(view);
        int rows = 0;
        for (int y = frame.getHeight() / 2 + 60; y < frame.getHeight() / 2 + 200; y++) {
            for (int x = frame.getWidth() / 2 - 6; x <= frame.getWidth() / 2 + 6; x++) {
                if (colour.test(frame.getPixel(x, y))) {
                    rows++;
                    break;
                }
            }
        }
        return rows;
    }

    static byte[] solidPng(int color, int width, int height) {
        Bitmap tile = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        tile.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        tile.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** A 24-bit bottom-up BMP of one colour (0xRRGGBB). */
    static void writeBmp(File file, int width, int height, int rgb) throws Exception {
        int row = (width * 3 + 3) & ~3;
        int size = 54 + row * height;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(size).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 'B').put((byte) 'M').putInt(size).putInt(0).putInt(54);
        b.putInt(40).putInt(width).putInt(height).putShort((short) 1).putShort((short) 24).putInt(0)
                .putInt(row * height).putInt(2835).putInt(2835).putInt(0).putInt(0);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                b.put((byte) rgb).put((byte) (rgb >> 8)).put((byte) (rgb >> 16));
            }
            for (int p = width * 3; p < row; p++) {
                b.put((byte) 0);
            }
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
    }
}
