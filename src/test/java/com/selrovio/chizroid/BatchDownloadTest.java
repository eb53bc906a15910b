package com.selrovio.chizroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import app.ui.BatchLoadArea;
import app.ui.BatchLoader;
import app.ui.ImageLoader2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Batch download of a saved area: the service that MainAct's map-select dialog starts (through
 * TaskRunnable2 and BatchDownloaderService.createIntent) fetches the area's tiles from the GSI
 * stand-in into the tile cache, skipping cached ones unless forced, and saves its counts with the
 * area.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BatchDownloadTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void stubs() throws Exception {
        System.setProperty("chizroid.stubs", stubs.server.StubServer.start(0).address());
    }

    /** An area with its corners in micro-degrees (left and right are longitudes) at zooms 15 and 16. */
    private static BatchLoadArea area(long timestamp) {
        BatchLoadArea area = new BatchLoadArea();
        area.name = "Tokyo";
        area.left = 139760000;
        area.top = 35690000;
        area.right = 139770000;
        area.bottom = 35682000;
        area.typeIds = new ArrayList(Arrays.asList(15, 16));
        area.pendingType = -1;
        area.timestamp = timestamp;
        return area;
    }

    private List<String> keys(BatchLoadArea a) {
        List<String> keys = new ArrayList<>();
        for (Object l : ImageLoader2.buildAreaKeys(a.typeIds, a.left, a.top, a.right, a.bottom, 1, a.xs, a.ys).values()) {
            keys.addAll((List<String>) l);
        }
        return keys;
    }

    private BatchLoadArea download(BatchLoadArea area, boolean force) {
        Intent intent = BatchDownloaderService.createIntent(app, Collections.singletonList(area), force);
        BatchDownloaderService service = Robolectric.buildIntentService(BatchDownloaderService.class, intent).handleIntent().get();
        // progress ran as the service's foreground notification 101
        assertEquals(101, shadowOf(service).getLastForegroundNotificationId());
        return BatchLoader.loadAreas(app).get(0);
    }

    /**
     * Every tile of the box ends in the cache, with notification 101 and the counts saved with the
     * area; a second run skips them all, and a forced one fetches them again.
     */
    @Test
    public void boxTilesAreFetchedOnceThenSkipped() {
        BatchLoadArea area = area(1000);
        BatchLoader.saveArea(app, area, false);
        List<String> keys = keys(area);

        BatchLoadArea saved = download(area, false);
        assertEquals(keys.size(), saved.typeCode);
        // fetched now, or cached by an earlier test in this process
        assertEquals(keys.size(), saved.sizeCode + saved.styleCode);
        assertTrue(saved.visible);
        int[] p = new int[4];
        for (String key : keys) {
            ImageLoader2.parseKey(key, p);
            assertNotNull(key, ImageLoader2.getCachedMapImage(p[0], p[1], p[2], p[3], new Date(0)));
        }

        saved = download(saved, false);
        assertEquals("done " + saved.sizeCode + " failed " + saved.colorCode, keys.size(), saved.styleCode);
        assertEquals(0, saved.sizeCode);
        saved = download(saved, true);
        assertEquals(keys.size(), saved.sizeCode);
    }

    /** A triangle keeps only the tiles that its edges cross or that lie inside it. */
    @Test
    public void polygonFetchesFewerTilesThanItsBox() {
        BatchLoadArea box = area(2000);
        BatchLoadArea triangle = area(2000);
        triangle.xs = new ArrayList(Arrays.asList(139760000, 139770000, 139760000));
        triangle.ys = new ArrayList(Arrays.asList(35690000, 35690000, 35682000));
        BatchLoader.saveArea(app, triangle, false);
        BatchLoadArea saved = download(triangle, false);
        assertEquals(keys(triangle).size(), saved.typeCode);
        assertTrue(saved.typeCode < keys(box).size());
    }

    /** NotificationDisplay, opened from notification 101 while the download runs, stops it. */
    @Test
    public void notificationDisplayStopsTheDownload() {
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, BatchDownloaderService.class);
        BatchDownloaderService.stopRequested = false;

        ActivityController<NotificationDisplay> display = Robolectric.buildActivity(NotificationDisplay.class,
                new Intent(app, NotificationDisplay.class).putExtra("id", 101)).create();
        shadowOf((ActivityManager) display.get().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        display.start().resume();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(BatchDownloaderService.stopRequested);
    }

    /** The batch tab's sort button, by distance: the area at the map centre heads the list. */
    @Test
    public void areasSortedByDistanceFromTheMapCentre() throws Exception {
        BatchLoadArea wakkanai = area(3001);
        wakkanai.name = "Wakkanai";
        wakkanai.left = 141660000;
        wakkanai.right = 141700000;
        wakkanai.top = 45420000;
        wakkanai.bottom = 45400000;
        BatchLoader.saveArea(app, wakkanai, false);
        BatchLoader.saveArea(app, area(3000), false);
        MainAct act = (MainAct) com.selrovio.chizroid.Start.launch(com.selrovio.chizroid.Start.intentFor(null, null, null));
        act.cyberJpMapView.moveTo(139.765, 35.686, false);
        act.handleMenuCommand(4);
        AlertDialog mapSelect = (AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.TabHost) mapSelect.findViewById(R.id.tabhost)).setCurrentTab(1);
        mapSelect.findViewById(R.id.btnBottomSort).performClick();
        AlertDialog sort = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(sort).clickOnItem(3);
        sort.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList items = act.tileSourceSettings.items;
        assertEquals("Tokyo", ((BatchLoadArea) items.get(1)).name);
        assertEquals("Wakkanai", ((BatchLoadArea) items.get(items.size() - 1)).name);
    }

    /**
     * The user's way: menu 4 opens the map-select dialog, its batch tab's first row asks for the
     * levels, two points on the map make a box, and the area dialog's start button saves the area
     * and starts the download service for it.
     */
    @Test
    public void mapSelectDialogStartsTheDownloadOfANewBox() throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        MainAct act = (MainAct) com.selrovio.chizroid.Start.launch(com.selrovio.chizroid.Start.intentFor(null, null, null));
        act.handleMenuCommand(4);
        AlertDialog mapSelect = (AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.TabHost) mapSelect.findViewById(R.id.tabhost)).setCurrentTab(1);
        android.widget.ListView list = (android.widget.ListView) mapSelect.findViewById(R.id.bl_list);
        list.performItemClick(null, 0, 0);

        AlertDialog levels = (AlertDialog) ShadowDialog.getLatestDialog();
        android.view.ViewGroup cyberJp = (android.view.ViewGroup) levels.findViewById(R.id.bllc_llC);
        cyberJp.findViewWithTag(15).performClick();
        levels.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the centre and a corner of the box: the map is moved to each and the trackball pressed
        for (double[] p : new double[][]{{139.765, 35.686}, {139.770, 35.690}}) {
            act.cyberJpMapView.moveTo(p[0], p[1], false);
            if (act.tileSourceSettings.pointCount == 1) {
                // the GSI map draws the box around the centre point to the corner at the map
                // centre: its east side runs south from there, blue under yellow
                assertTrue(MapViewsTest.rowsBelowCentre(act.cyberJpMapView, c -> android.graphics.Color.blue(c) > 200
                        && android.graphics.Color.red(c) < 80) > 100);
            }
            long t = android.os.SystemClock.uptimeMillis();
            act.dispatchTrackballEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
        }

        AlertDialog conf = (AlertDialog) ShadowDialog.getLatestDialog();
        // 139.760-139.770 by 35.682-35.690: 2 x 2 tiles at level 15, and the row and column after them
        assertTrue(((android.widget.TextView) conf.findViewById(R.id.bloadc_scales)).getText().toString().contains(" - 15 9 tiles"));
        conf.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
            assertNotNull(started);
        } while (!BatchDownloaderService.class.getName().equals(started.getComponent().getClassName()));
        List<BatchLoadArea> areas = BatchLoader.loadAreas(app);
        BatchLoadArea saved = areas.get(areas.size() - 1);
        assertEquals(String.valueOf(saved.timestamp), started.getStringExtra("ip3"));
        assertEquals(Collections.singletonList(15), saved.typeIds);
        assertTrue(saved.left < saved.right && saved.bottom < saved.top);
    }
}
