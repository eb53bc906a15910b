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
import com.selrovio.chizroid.DeployUtil;
import com.selrovio.chizroid.GeoUtil;
import com.selrovio.chizroid.MapLayerInfo;
import com.selrovio.chizroid.MapLayerSettings;
import com.selrovio.chizroid.MapOverlayStyle;
import com.selrovio.chizroid.R;
import com.selrovio.chizroid.Storage;
import com.selrovio.chizroid.SystemHelper;
import com.selrovio.chizroid.TileMapUtil;

/**
 * Marked for KitKat and later.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class VrMapAct extends GvrActivity {

    /**
     * Static, so every instance shares it. It is set from the build's debuggable flag in onCreate.
     */
    public static boolean debug;

    private static void logDebug(final String str) {
        if (debug) Log.d("**chiz VrMapAct", str);
    }

    public GeoJsonDrawer player;
    public boolean autoPlay;
    VrRenderer renderer;
    public LayerState params;
    public MapLayerInfo tileSet;
    public MapLayerSettings tileSource;
    public TrackPlayer transition;

    /**
     * Static display density. It is set in onCreate and passed to each GeoJsonDrawer in onStart.
     */
    public static float density;

    private TextView helpView;
    long lastTime;

    /**
     * The trigger hides the help text and then does one of two things. If a track is selected, it
     * starts or stops track playback. Otherwise it toggles auto play.
     */
    @Override public void onCardboardTrigger() {
        logDebug("onCardboardTrigger");
        SystemHelper.vibrateBriefly(this);
        if (helpView != null && helpView.getVisibility() == View.VISIBLE) {
            helpView.setVisibility(View.GONE);
        }
        if (params.trackIndex != -1) {
            final int idx = params.trackIndex;
            final NoOpRunnable noOp = new NoOpRunnable(this);
            final Runnable unlockUI = new ClearHolderRunnable(this);
            // While a TrackPlayer exists, the trigger stops it and unlocks the UI instead of
            // starting a second one.
            if (transition != null) {
                transition.stopPlayback();
                unlockUI.run();
                return;
            }
            // The layer is looked up with trackIndex minus one, so trackIndex 1 reads layer 0.
            final PaintState state = GeoJsonDrawer.getLayer(idx - 1);
            final Runnable redraw = new PairRunnable(this, unlockUI, noOp);
            final MapTouchHandler uih = new MapTouchHandler(this);
            transition = new TrackPlayer(this, renderer.renderer, state.xPoints, state.yPoints, uih, redraw);
            transition.start();
            return;
        }
        // With no track selected, the trigger only turns continuous rendering on or off.
        autoPlay = !autoPlay;
        renderer.setActive(autoPlay);
    }

    @Override public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        debug = DeployUtil.isDebuggable(this);
        logDebug("onCreate");

        density = DeployUtil.getDisplayMetrics(this).density;

        // This must run before setContentView, or the window feature request fails.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // These heading fields are static, so they outlive this activity. They are cleared so the
        // VR view starts from heading 0.
        MapOverlay.headingBase = 0;
        MapOverlay.headingSnapped = 0;
        // Read parameters
        Intent it = getIntent();
        params = GlIntentParser.parseIntent(it);
        // Map mode comes from the intent first, then from storage. If neither gives one, it is 8
        // when seamless photo activation succeeds (this also stores 0 through setGlesRa);
        // otherwise it is 0.
        if (params.mapMode == -1) {
            params.mapMode = Storage.getGlmm3(this);
            if (params.mapMode == -1) {
                if (TileMapUtil.activateSeamlessPhoto(this)) {
                    params.mapMode = 8;
                    Storage.setGlesRa(this, 0);
                } else {
                    params.mapMode = 0;
                }
            }
        }
        // Zoom is resolved only after the map mode is final.
        GlIntentParser.resolveZoom(this, params);

        // Modes 8 and 9 need a tile source. The zoom level must be one of the layer's zoom levels,
        // or the screen shows a toast and finishes.
        if (params.mapMode == 8 || params.mapMode == 9) {
            final MapLayerSettings tileSource;
            if (params.mapMode == 9)
                tileSource = TileMapUtil.createDefaultTileMapSettings(this);
            else {
                tileSource = TileMapUtil.resolveActiveTileMap(this);
            }
            final MapLayerInfo tileSet = tileSource.layer;
            final int idx = GeoUtil.indexOfInt(tileSet.zoomLevels, params.zoomLevel);
            if (idx < 0) {
                final String notLevels = getString(R.string.glma_wmt_notlevel, "12-16");
                Toast.makeText(VrMapAct.this, notLevels, Toast.LENGTH_LONG).show();
                finish();
                // Return before any view setup, because the activity is already finishing.
                return;
            }
            this.tileSource = tileSource;
            this.tileSet = tileSet;
        }
        // Initialize
        this.setContentView(R.layout.main_vr);
        final GvrView g = (GvrView) findViewById(R.id.gvr_view);
        // Eight bits each for red, green, blue and alpha, a 16-bit depth buffer and an 8-bit
        // stencil buffer.
        g.setEGLConfigChooser(8, 8, 8, 8, 16, 8);
        renderer = new VrRenderer(this, params.monoMode);
        g.setRenderer(renderer);
        g.setTransitionViewEnabled(true);
        // Mono mode turns off stereo rendering and shows the help text. Stereo mode hides it.
        g.setStereoModeEnabled(!params.monoMode);
        View close = findViewById(R.id.btnGvrClose);
        close.setOnClickListener(new FinishClickListener(this));
        helpView = (TextView) findViewById(R.id.txtGvrHelp);
        helpView.setVisibility(!params.monoMode ? View.GONE : View.VISIBLE);
        // Sustained performance mode is requested only when async reprojection was enabled.
        if (g.setAsyncReprojectionEnabled(true)) {
            AndroidCompat.setSustainedPerformanceMode(this, true);
        }
        setGvrView(g);

        final GvrEventPoster evn = new GvrEventPoster(this, g);
        renderer.renderer.touchListener = evn;
    }

    private int savedHeadingBase, savedHeadingSnapped;

    /**
     * Headings are saved and zeroed, then the activity always finishes, so pausing ends this VR
     * screen.
     */
    @Override public void onPause() {
        logDebug("onPause");
        savedHeadingBase = MapOverlay.headingBase;
        savedHeadingSnapped = MapOverlay.headingSnapped;
        MapOverlay.headingBase = 0;
        MapOverlay.headingSnapped = 0;

        finish();
        super.onPause();
    }

    @Override public void onResume() {
        super.onResume();
        logDebug("onResume");
        MapOverlay.headingBase = savedHeadingBase;
        MapOverlay.headingSnapped = savedHeadingSnapped;
    }

    /**
     * Any drawer left from an earlier start is flagged to stop before a new one is made. Touch
     * forwarding and pointData are wired after startAsync and before start.
     */
    @Override public void onStart() {
        super.onStart();
        logDebug("onStart");
        if (player != null) {
            player.stopped = true;
        }
        player = new GeoJsonDrawer(this, density);
        player.startAsync();
        renderer.renderer.touchForwarder = new TouchForwarder(this);
        player.pointData = renderer.renderer;
        player.start();
    }

    /**
     * This only sets the stop flag. The drawer reference is kept, and the next onStart handles it.
     */
    @Override public void onStop() {
        logDebug("onStop");
        if (player != null) {
            player.stopped = true;
        }
        super.onStop();
    }
}
