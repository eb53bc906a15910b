package com.selrovio.chizroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import app.ui.MapViewCallback;
import app.ui.SettingsStore;

import static org.robolectric.Shadows.shadowOf;

/**
 * DRAFT (start helper): move to src/test/java/com/selrovio/chizroid/ once MainAct and its circle are
 * in the build, and check each expectation against the code then. Start with -Dstubs=on semantics:
 * the GSI tiles come from the mapdisplay helper's GsiStub through the chizroid.stubs setting.
 *
 * Map types (MainAct.changeMapMode / menu commands): 0 GSI (CyberJpMapView, menu 31), 4 Yahoo
 * (menu 34), 7 external (37), 8 custom tiles (TileMapView, 43). Positions are longitude first
 * (MapViewCallback.getCenter, moveTo, postTrackPosition).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActTest {

    MainAct act;

    @Before
    public void setUp() throws Exception {
        System.setProperty("chizroid.stubs", stubs.server.StubServer.start(0).address());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainAct.class);
        act = Robolectric.buildActivity(MainAct.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }


    @Test
    public void panMovesTheCentreAndZoomStepsTheLevel() {
        MapViewCallback map = act.getCurrentMapView();
        // Mt Fuji, longitude first
        map.moveTo(138.7274, 35.3606, false);
        shadowOf(Looper.getMainLooper()).idle();
        double[] c = map.getCenter();
        assertEquals(138.7274, c[0], 1e-4);
        assertEquals(35.3606, c[1], 1e-4);

        CyberJpMapView view = act.cyberJpMapView;
        int before = view.zoomIndex;
        // index 0 is the most detailed level (zoomLevels[0] == 19); zoomIn steps one index down
        assertTrue(before > 0);
        view.zoomIn();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before - 1, view.zoomIndex);
        assertEquals(CyberJpMapView.zoomLevels[before - 1], view.zoomLevel);
        view.zoomOut();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, view.zoomIndex);
        // zooming keeps the centre
        assertEquals(138.7274, map.getCenter()[0], 1e-4);
    }


}
