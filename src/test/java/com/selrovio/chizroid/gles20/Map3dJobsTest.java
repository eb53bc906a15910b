/*
 * Opens GlesMapAct the ways MainAct does, through menu 46 or a track's player menu, and checks
 * terrain, playback, live-track following, settings and the VR screen. Each test launches MainAct
 * with Start, polls for the activity intent it starts, and launches that. render plays the GL
 * thread's part by calling the view's surface and frame callbacks on the test thread, idling the
 * main looper between frames so that work posted back from other threads runs. Every test first
 * puts a StubServer's address into a system property.
 */
package com.selrovio.chizroid.gles20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;
import com.selrovio.chizroid.Start;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import com.google.vr.sdk.base.GvrView;
import org.robolectric.shadows.ShadowLooper;

import com.selrovio.ytlog_g.LoggerProvider;

import app.geojson.IndexedMeshData;
import app.ui.DeferredTask;
import app.ui.GpxUtil;
import app.ui.Waypoint;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.robolectric.shadows.ShadowAlertDialog;
import app.geojson.TileRenderer;

/**
 * The 3D map, opened from MainAct's menu 46 on the point shown. Robolectric's GLES20 does nothing
 * and its GL thread never calls the renderer: the tests call the renderer's callbacks themselves.
 */
@RunWith(RobolectricTestRunner.class)
public class Map3dJobsTest {

    @Before
    public void stubs() throws Exception {
        // The address goes into chizroid.stubs before the test launches any activity.
        System.setProperty("chizroid.stubs", stubs.server.StubServer.start(0).address());
    }

    /** MainAct on Mt Fuji, menu 46: saveGpxInBackground -> MapExportThread -> buildMapIntent -> GlesMapAct. */
    private GlesMapAct open3dMap() throws Exception {
        MainAct main = (MainAct) Start.launch(Start.intentFor(null, null, null));
        // Longitude, then latitude, in degrees; the first test expects the 3D map centred there,
        // as 138730000 and 35360000 millionths.
        main.getCurrentMapView().moveTo(138.73, 35.36, false);
        ShadowLooper.idleMainLooper();
        main.handleMenuCommand(46);
        return next3dMap(main);
    }

    /** The 3D map that MainAct starts once the export thread has written its files. */
    private static GlesMapAct next3dMap(MainAct main) throws Exception {
        Intent next = null;
        // Polls at most 100 x 50 ms, about 5 s, idling the main looper so the export thread's
        // posted start can run; getNextStartedActivity removes each intent it returns, so one
        // without a component is dropped and polling goes on.
        for (int i = 0; i < 100 && (next == null || next.getComponent() == null); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            next = shadowOf(main).getNextStartedActivity();
        }
        assertNotNull(next);
        assertEquals(GlesMapAct.class.getName(), next.getComponent().getClassName());
        return (GlesMapAct) Start.launch(next);
    }

    /** Draws frames the way the GL thread would. */
    private static void render(GlesMapView view, int frames) throws Exception {
        // The surface, 480 x 800, is created again before every batch of frames; the height-factor
        // test relies on this to pick up its new setting.
        view.onSurfaceCreated(null, null);
        view.onSurfaceChanged(null, 480, 800);
        for (int i = 0; i < frames; i++) {
            view.onDrawFrame(null);
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Menu 46: the terrain mesh is built from the DEM stand-in, map tiles are draped, the controls show. */
    @Test
    public void opens3dMapAndBuildsTerrainFromDemTiles() throws Exception {
        GlesMapAct act = open3dMap();
        for (int id : new int[]{R.id.zoomControl, R.id.btnGLcompass, R.id.imgGLmap_minimapOpen}) {
            assertEquals(View.VISIBLE, act.findViewById(id).getVisibility());
        }
        // the GL thread's frames; a terrain mesh keeps its vertices until its first draw uploads them
        float maxHeight = 0;
        act.mapView.onSurfaceCreated(null, null);
        act.mapView.onSurfaceChanged(null, 480, 800);
        for (int i = 0; i < 30; i++) {
            act.mapView.onDrawFrame(null);
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            // All meshes are rescanned after every frame because tiles arrive over several frames.
            for (Object o : act.mapView.mapState.tileDataMap.values()) {
                IndexedMeshData mesh = (IndexedMeshData) o;
                // five floats per vertex, the fifth the height in metres ("*": the flat stand-in of a tile not loaded)
                for (int v = 4; mesh.vertices != null && !"*".equals(mesh.name) && v < mesh.vertices.limit(); v += 5) {
                    maxHeight = Math.max(maxHeight, mesh.vertices.get(v));
                }
            }
        }
        // the DEM stand-in's surface lies at 500 +- 300 m
        assertTrue(String.valueOf(maxHeight), maxHeight >= 200 && maxHeight <= 800);
        TileRenderer r = act.mapView.mapState;
        // on the point MainAct showed
        assertEquals(138730000, r.centerXE6, 10);
        assertEquals(35360000, r.centerYE6, 10);
        // the GSI stand-in's map tiles became textures over the mesh
        assertTrue(r.textureMap.size() > 0);
        // the minimap opens from its button
        act.findViewById(R.id.imgGLmap_minimapOpen).performClick();
        assertEquals(View.VISIBLE, act.findViewById(R.id.imgGLmap_minimap).getVisibility());
    }

    /**
     * A track on the map, its description's "player" menu, "3D": the 3D map opens on the track with
     * the play button, which plays it with the camera following (controls hidden meanwhile).
     */
    @Test
    public void playsATrackIn3d() throws Exception {
        GlesMapAct act = playerIn3d();
        assertEquals(0, act.getIntent().getIntExtra("p16", -1));
        View play = act.findViewById(R.id.btnGLmap_player);
        assertEquals(View.VISIBLE, play.getVisibility());
        // speed and camera-work labels beside it
        assertEquals(View.VISIBLE, act.findViewById(R.id.txtGLmapLinkPlaySpeed).getVisibility());
        assertEquals(View.VISIBLE, act.findViewById(R.id.txtGLmapLinkPlayCameraWork).getVisibility());
        render(act.mapView, 5);
        // the view wanders off the track (east of it), then playback brings the camera onto it
        act.moveMapTo(139000000, 35500000, false);
        render(act.mapView, 1);
        assertTrue(act.mapView.mapState.centerXE6 > 138900000);
        play.performClick();
        app.geojson.TrackPlayer player = act.playback;
        assertNotNull(player);
        assertEquals(View.INVISIBLE, act.findViewById(R.id.zoomControl).getVisibility());
        // Robolectric's SystemClock.sleep does not wait, so the player runs through at once
        player.join(10000);
        for (int i = 0; i < 20 && act.playback != null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // the path was filled in between the 20 points and played to its end
        assertTrue(player.pathX.size() > 20);
        assertEquals(player.pathX.size() - 1, player.currentIndex);
        int x = act.mapView.mapState.centerXE6, y = act.mapView.mapState.centerYE6;
        // The box, 138.699 to 138.739 by 35.349 to 35.370, holds the whole track (last point
        // 138.738, 35.369), so the camera ended on it, not at 139.0, 35.5.
        assertTrue(x + "," + y, x >= 138699000 && x <= 138739000 && y >= 35349000 && y <= 35370000);
        // at the end the controls come back
        assertEquals(null, act.playback);
        assertEquals(View.VISIBLE, act.findViewById(R.id.zoomControl).getVisibility());
    }

    /** A track of 20 points on MainAct, its description's "player" menu, "3D": the 3D map on it. */
    private static GlesMapAct playerIn3d() throws Exception {
        // Tapping the track title opens its description menu; the player entry then opens the mode
        // list, whose entry at index 1 is the 3D mode.
        MainAct main = loadTrack(20);
        main.trackTitleView.performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        clickItem(menu, main.getString(R.string.ma_trackdesc_player));
        clickItem(ShadowAlertDialog.getLatestAlertDialog(), main.getResources().getStringArray(R.array.player_mode)[1]);
        return next3dMap(main);
    }

    /** The player's camera-work label opens its dialog; OK keeps the chosen camera work for playback. */
    @Test
    public void cameraWorkDialogKeepsTheChosenCameraWork() throws Exception {
        GlesMapAct act = playerIn3d();
        TextView label = act.findViewById(R.id.txtGLmapLinkPlayCameraWork);
        label.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.Spinner) dialog.findViewById(R.id.spiTrackPlay_camerawork)).setSelection(3);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // OK both stores index 3 as display setting 58 and sets TrackPlayer's static headingMode.
        assertEquals(3, com.selrovio.chizroid.DispSettingAct.getIntSetting(act, 58, 0));
        assertEquals(3, app.geojson.TrackPlayer.headingMode);
        // the label shows camera work 3 as its letter D
        assertTrue(label.getText().toString().endsWith("D"));
    }

    /**
     * MainAct follows the logger's live track (its observer, as TrackLoadTask starts it); menu 46
     * hands the last fix on, and the 3D map's own observer adds the logger's next fix and moves there.
     */
    @Test(timeout = 120000)
    public void followsTheLiveTrackFromTheLogger() throws Exception {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = "com.selrovio.ytlog_g";
        info.versionCode = 9100;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        LoggerProvider logger = org.robolectric.Robolectric.setupContentProvider(LoggerProvider.class, LoggerProvider.AUTHORITY);
        // A one-point track, so the observer has a live track to append to.
        MainAct main = loadTrack(1);
        // the logger is read through its provider (a loaded track's intent sets YTLUC)
        app.getSharedPreferences("STRT", android.content.Context.MODE_PRIVATE).edit().putBoolean("YTLUC", true).commit();
        logger.record(35.3600, 138.7300, 2000, 5, 1_700_000_000_000L, 0);
        logger.record(35.3610, 138.7310, 2050, 5, 1_700_000_010_000L, 0);
        // the live track's observer, as TrackLoadTask starts it for a logger's track
        main.forwardGeocoder = new app.ui.YtlogObserver(main);
        main.forwardGeocoder.start();
        // One loaded point plus two recorded fixes gives length 3; polls up to 300 x 20 ms.
        for (int i = 0; i < 300 && main.baseLats.length != 3; i++) Thread.sleep(20);
        // Robolectric's SystemClock.sleep does not wait: the observer would poll without pause
        main.forwardGeocoder.stopRequested = true;
        main.forwardGeocoder.join(5000);
        ShadowLooper.idleMainLooper();
        assertEquals(3, main.baseLats.length);
        // On the second fix, 138.731 and 35.361, so menu 46 opens the 3D map there.
        main.getCurrentMapView().moveTo(138.731, 35.361, false);
        main.handleMenuCommand(46);
        GlesMapAct act = next3dMap(main);
        // playSpeedTask is the 3D map's own observer; the finally block stops it even if the wait
        // below times out.
        assertNotNull(act.playSpeedTask);
        render(act.mapView, 1);
        logger.record(35.3650, 138.7400, 2100, 5, 1_700_000_020_000L, 0);
        try {
            for (int i = 0; i < 100 && act.tileXs.isEmpty(); i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
        } finally {
            act.playSpeedTask.stopRequested = true;
        }
        assertEquals(1, act.tileXs.size());
        // The new fix in millionths: 138.7400 becomes 138740000 and 35.3650 becomes 35365000.
        assertEquals(138740000, (int) (Integer) act.tileXs.get(0));
        assertEquals(35365000, (int) (Integer) act.tileYs.get(0));
        assertEquals(3, act.savedLevelOffset);
        // the position mark is on the new fix, and the map moves toward it (north-east)
        assertEquals(138740000, act.mapView.mapState.touchX);
        assertEquals(35365000, act.mapView.mapState.touchY);
        render(act.mapView, 3);
        // From 138.731, 35.361 toward 138740000, 35365000, these thresholds sit about halfway, so
        // three frames must move the centre at least that far.
        assertTrue(act.mapView.mapState.centerXE6 > 138735000);
        assertTrue(act.mapView.mapState.centerYE6 > 35363000);
    }

    /** MainAct with a track of n points going east-north-east from 138.70, 35.35 (as a saved track loads). */
    private static MainAct loadTrack(int n) throws Exception {
        MainAct main = (MainAct) Start.launch(Start.intentFor(null, null, null));
        StringBuilder points = new StringBuilder();
        // Point i lies at 138.70 + 0.002 i and 35.35 + 0.001 i, so 20 points end at 138.738,
        // 35.369.
        for (int i = 0; i < n; i++) {
            points.append(new Waypoint("p" + i, 138.70 + i * 0.002, 35.35 + i * 0.001).toTsv());
        }
        File walk = new File(main.getCacheDir(), "walk.tsv");
        Files.write(walk.toPath(), points.toString().getBytes());
        main.runOnUiThread(new DeferredTask(main, Collections.singletonList(
                GpxUtil.createBookmarkIntent(main, walk, "walk", "walk", 0, 0xffff0000, 4)), null, true));
        // Returns after at most 5 s even if the track never loaded; callers then fail on baseLats.
        for (int i = 0; i < 100 && main.baseLats == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return main;
    }

    private static void clickItem(AlertDialog dialog, String text) {
        android.widget.ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items match by their string form; the first match is clicked and the looper idled so
            // that the next dialog opens.
            if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                shadowOf(dialog).clickOnItem(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no item " + text);
    }

    /** The 3D map's settings label opens GlesSettingAct; a new height factor is used when the surface comes back. */
    @Test
    public void heightFactorSetInGlesSettingsIsUsedByTheNextRender() throws Exception {
        GlesMapAct act = open3dMap();
        render(act.mapView, 1);
        assertEquals(1.5f, act.mapView.mapState.zoomState.heightScale, 1e-4f);
        act.findViewById(R.id.txtGLPref).performClick();
        Intent next = shadowOf(act).getNextStartedActivity();
        assertEquals(GlesSettingAct.class.getName(), next.getComponent().getClassName());
        GlesSettingAct settings = (GlesSettingAct) Start.launch(next);
        PreferenceFragmentCompat page = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.setting_main);
        EditTextPreference zf = page.findPreference("GLES_ZF");
        // what the preference's dialog does on OK
        assertTrue(zf.callChangeListener("3"));
        zf.setText("3");
        settings.finish();
        // back on the 3D map the GL thread creates the surface again and draws
        render(act.mapView, 1);
        // The new surface reads the stored factor, so heightScale goes from 1.5 to 3.
        assertEquals(3f, act.mapView.mapState.zoomState.heightScale, 1e-4f);
    }
    /** On a "VR" build the 3D map shows the VR button; it opens VrMapAct on the map's centre with the VR view. */
    @Test
    public void vrButtonOpensTheVrScreenOnAVrBuild() throws Exception {
        // Set before the 3D map opens, so that it starts as on a VR build.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "1.0VR";
        GlesMapAct act = open3dMap();
        View vrButton = act.findViewById(R.id.btnGLVR);
        assertEquals(View.VISIBLE, vrButton.getVisibility());
        vrButton.performClick();
        Intent next = shadowOf(act).getNextStartedActivity();
        assertEquals(VrMapAct.class.getName(), next.getComponent().getClassName());
        VrMapAct vr = (VrMapAct) Start.launch(next);
        assertFalse(vr.isFinishing());
        assertSame(vr.renderer, ((GvrView) vr.findViewById(R.id.gvr_view)).renderer);
        // minZoom and maxZoom are expected to carry the map centre, latitude 35.36 and longitude
        // 138.73, within 0.01.
        assertEquals(35.36f, vr.params.minZoom, 0.01f);
        assertEquals(138.73f, vr.params.maxZoom, 0.01f);
        assertSame(vr.renderer.renderer, vr.player.mapOverlay);
    }
}
