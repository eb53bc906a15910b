/*
 * VR map activity. onCreate reads layer and zoom parameters from the launching intent and falls
 * back to stored or derived layer types. It then checks that the tile set supports the requested
 * zoom and wires a GvrView to a VrRenderer. onStart creates a fresh GeoJsonDrawer bound to the
 * renderer, onStop asks the drawer to stop, and onPause saves the shared MapOverlay headings and
 * finishes the activity. The trigger either starts or stops playback of a selected track overlay,
 * or toggles the renderer's auto-play.
 */
package com.selrovio.chizroid.gles20;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.google.vr.sdk.base.AndroidCompat;
import com.google.vr.sdk.base.GvrActivity;
import com.google.vr.sdk.base.GvrView;
import app.ui.AppUtil;
import app.ui.GeoUtil;
import app.ui.CellSourceParser;
import app.ui.StatusInfo;
import app.ui.MapOverlay;
import com.selrovio.chizroid.R;
import com.selrovio.chizroid.Storage;
import app.ui.DispatchRunnable2;
import app.ui.TileMapUtil;

import app.geojson.GeoJsonDrawer;
import app.geojson.GlUtils;
import app.geojson.LayerState;
import app.geojson.MapHost;
import app.geojson.PolylinePaintHolder;
import app.geojson.TrackPlayer;
import view.ViewHolder;
import app.ui.BackgroundWorker;

/**
 * TargetApi only silences lint API checks for KitKat-level calls; it does not guard them at run
 * time.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class VrMapAct extends GvrActivity {

    /**
     * Set in onCreate from the app's debuggable flag; it controls logDebug.
     */
    public static boolean debug;

    private static void logDebug(final String str) {
        if (debug) Log.d("**chiz VrMapAct", str);
    }

    /**
     * Drawer thread recreated on each onStart; the previous drawer is asked to stop first.
     */
    public GeoJsonDrawer player;
    /**
     * Flipped by the trigger when no track is selected, then passed to renderer.setActive.
     */
    public boolean autoPlay;
    VrRenderer renderer;
    public LayerState params;
    /**
     * onCreate sets these two fields only for layer types 8 and 9, after the zoom check passes.
     */
    public CellSourceParser tileSet;
    public StatusInfo tileSource;
    /**
     * Track player started by the trigger. While it is non-null, a trigger with a track selected
     * requests a stop instead of starting another player.
     */
    public TrackPlayer transition;

    /**
     * Display density read in onCreate and passed to each new GeoJsonDrawer.
     */
    public static float density;

    private TextView helpView;
    long lastTime;

    @Override public void onCardboardTrigger() {
        logDebug("onCardboardTrigger");
        new DispatchRunnable2(17, this).run();
        // A trigger also hides the help text, which is shown in mono mode.
        if (helpView != null && helpView.getVisibility() == View.VISIBLE) {
            helpView.setVisibility(View.GONE);
        }
        // An index of -1 means no track is selected, so the trigger toggles auto-play instead.
        if (params.index != -1) {
            final int idx = params.index;
            final NoOpRunnable noOp = new NoOpRunnable(this);
            final Runnable unlockUI = new ClearHolderRunnable(this);
            // If a player already exists, the trigger requests its stop and releases the UI rather
            // than starting a second player.
            if (transition != null) {
                transition.stopRequested = true;
                unlockUI.run();
                return;
            }
            // params.index counts from 1, so index 1 reads overlay entry 0.
            final PolylinePaintHolder state = (PolylinePaintHolder) GeoJsonDrawer.trackOverlays.get(idx - 1);
            final Runnable redraw = new SequentialRunnable(this, unlockUI, noOp);
            final MapHost uih = new MapHost(null);
            transition = new TrackPlayer(this, renderer.renderer, state.ringStarts, state.ringEnds, state.vertexColors, uih, null);
            transition.start();
            return;
        }
        autoPlay = !autoPlay;
        renderer.setActive(autoPlay);
    }

    @Override public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        debug = AppUtil.isDebuggable(this);
        logDebug("onCreate");

        density = AppUtil.getDisplayMetrics(this).density;

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Shared heading state is cleared before the VR view is built.
        MapOverlay.heading = 0;
        MapOverlay.snappedHeading = 0;
        // Read parameters
        Intent it = getIntent();
        params = GlUtils.parseIntent(it);
        // A layer type of -1 means the intent gave none. The stored value is tried first, then
        // type 8 if seamless photo activation succeeds (which also stores an alpha of 0), and
        // otherwise type 0.
        if (params.layerType == -1) {
            params.layerType = Storage.getGlmmValue(this);
            if (params.layerType == -1) {
                if (TileMapUtil.activateSeamlessPhoto(this)) {
                    params.layerType = 8;
                    Storage.saveGlesAlpha(this, 0);
                } else {
                    params.layerType = 0;
                }
            }
        }
        GlUtils.resolveZoom(this, params);

        // Types 8 and 9 use tile sources with a limited list of zoom levels: type 9 reads
        // gsiVectorSettings, and type 8 reads the selected settings.
        if (params.layerType == 8 || params.layerType == 9) {
            final StatusInfo tileSource;
            if (params.layerType == 9)
                tileSource = TileMapUtil.gsiVectorSettings(this);
            else {
                tileSource = TileMapUtil.loadSelectedSettings(this);
            }
            final CellSourceParser tileSet = tileSource.current;
            final int idx = GeoUtil.indexOfInt(tileSet.zoomLevels, params.layerZoom);
            // If the requested layer zoom is not among the tile set's levels, a toast is shown and
            // the activity finishes before any view is set up.
            if (idx < 0) {
                final String notLevels = getString(R.string.glma_wmt_notlevel, "12-16");
                Toast.makeText(VrMapAct.this, notLevels, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            this.tileSource = tileSource;
            this.tileSet = tileSet;
        }
        // Initialize
        this.setContentView(R.layout.main_vr);
        final GvrView g = (GvrView) findViewById(R.id.gvr_view);
        // 8 bits each for red, green, blue and alpha, a 16-bit depth buffer and an 8-bit stencil
        // buffer.
        g.setEGLConfigChooser(8, 8, 8, 8, 16, 8);
        renderer = new VrRenderer(this, params.monoMode);
        g.setRenderer(renderer);
        g.setTransitionViewEnabled(true);
        // Mono mode turns stereo off and shows the help text; stereo mode hides the help text.
        g.setStereoModeEnabled(!params.monoMode);
        View close = findViewById(R.id.btnGvrClose);
        close.setOnClickListener(new FinishClickListener(this));
        helpView = (TextView) findViewById(R.id.txtGvrHelp);
        helpView.setVisibility(!params.monoMode ? View.GONE : View.VISIBLE);
        // Sustained performance mode is enabled only when async reprojection could be turned on.
        if (g.setAsyncReprojectionEnabled(true)) {
            AndroidCompat.setSustainedPerformanceMode(this, true);
        }
        setGvrView(g);

        final ViewHolder evn = new ViewHolder(g);
        renderer.renderer.viewHolder = evn;
    }

    /**
     * Headings saved in onPause and restored in onResume.
     */
    private float savedHeadingBase, savedHeadingSnapped;

    @Override public void onPause() {
        logDebug("onPause");
        savedHeadingBase = MapOverlay.heading;
        savedHeadingSnapped = MapOverlay.snappedHeading;
        MapOverlay.heading = 0;
        MapOverlay.snappedHeading = 0;

        // Pausing finishes the activity, so this screen does not outlive a pause.
        finish();
        super.onPause();
    }

    @Override public void onResume() {
        super.onResume();
        logDebug("onResume");
        MapOverlay.heading = savedHeadingBase;
        MapOverlay.snappedHeading = savedHeadingSnapped;
    }

    @Override public void onStart() {
        super.onStart();
        logDebug("onStart");
        // A drawer left over from an earlier start is told to stop before it is replaced.
        if (player != null) {
            player.stopRequested = true;
        }
        player = new GeoJsonDrawer(this, density);
        new BackgroundWorker(6, player).start();
        renderer.renderer.forwardListener = new TouchForwarder(this);
        // Assigned before start(), so the new thread sees the renderer.
        player.mapOverlay = renderer.renderer;
        player.start();
    }

    @Override public void onStop() {
        logDebug("onStop");
        if (player != null) {
            player.stopRequested = true;
        }
        super.onStop();
    }
}
