/*
 * Shows a map drawn with OpenGL ES 2.0, set up from the extras of the launching intent. onCreate
 * parses those extras into a LayerState, optionally adds waypoints read from a track file,
 * resolves the layer type, and wires the zoom, compass and label controls. onResume starts a fresh
 * GeoJsonDrawer loader and the sensors, and restores the map center. onPause saves the center and
 * stops every worker it started. The static MapOverlay.heading and snappedHeading serve as the
 * shared map center, and returningFromChild carries state across child activities started through
 * launchChild. drawTrackLine turns the points in tileXs/tileYs into a polyline and invalidates the
 * tiles it crosses.
 */
package com.selrovio.chizroid.gles20;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.selrovio.chizroid.CyberJpMapView;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;
import com.selrovio.chizroid.ZoomControls;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import app.ui.BackgroundWorker;
import app.ui.CellSourceParser;
import app.ui.StatusInfo;
import app.ui.TileMapUtil;
import app.ui.ClickHandler;
import app.ui.AppUtil;
import app.ui.DetachSafeProgressDialog;
import app.ui.CompassController;
import app.ui.BookmarkStorage;
import app.ui.MapOverlay;
import app.ui.SettingsStore;
import app.ui.Waypoint;
import app.ui.SunTimes;
import app.ui.ExternalMapUtil;
import app.ui.RouteApi;
import app.ui.GeoUtil;
import app.ui.TileImageLoader;
import app.ui.ViewUtil;

import app.geojson.LayerState;
import app.geojson.PolylinePaintHolder;
import app.geojson.GeoJsonDrawer;
import app.geojson.MenuActionTask;
import app.geojson.TrackPlayer;
import app.geojson.YtlogObserver;
import app.geojson.MapAction;
import app.geojson.TileRenderer;
import app.geojson.MapHost;
import app.geojson.GlUtils;
import app.geojson.MapExportThread;
import app.geojson.ButtonClickListener;
import app.geojson.ZoomListener;
import app.geojson.PlayButtonListener;

@TargetApi(14)
public class GlesMapAct extends Activity {

    /**
     * Set in onPause from MapOverlay.showDirection, and read back in onResume only when
     * returningFromChild is true.
     */
    public static boolean savedTrackFlag;
    /**
     * Set by launchChild and cleared by the next onResume. While it is true, finish() leaves the
     * shared GeoJsonDrawer buffers alone and onResume restores the direction flag.
     */
    public static boolean returningFromChild;
    /**
     * savedCenterX and savedCenterY keep the map center across a pause, because onPause zeroes
     * MapOverlay.heading and snappedHeading and onResume writes these values back.
     */
    public int savedCenterX;
    public int savedCenterY;
    /**
     * Read from the "GLYLOBS" preferences under the current zoom level as a string, with -1
     * meaning no entry. A value of 0 or more makes onCreate load LX0/LY0 touch offsets and makes
     * onResume start a YtlogObserver.
     */
    public int savedLevelOffset;

    public static float screenDensity;

    /**
     * Built from the intent in onCreate; when it is null the activity finishes at once.
     */
    public LayerState mapConfig;
    public GlesMapView mapView;
    /**
     * Replaced on every onResume; the old instance is only flagged stopRequested, not waited for.
     */
    public GeoJsonDrawer mapLoader;

    public CellSourceParser wmtLayer;

    public StatusInfo layerInfo;
    public YtlogObserver playSpeedTask;
    public boolean pendingFlag;
    public int pendingRequest;
    public TrackPlayer playback;

    /**
     * True when the layer also supports the next zoom level and the GLES_UWH preference (default
     * true) is on.
     */
    public boolean useWmtHireso;

    /**
     * True only when the intent's dirty flag is set and a compass sensor exists; returned to the
     * caller as extra p13.
     */
    public boolean compassEnabled;
    public CompassController compassSensor;

    public static final int[] zoomControlIds = new int[]{
            R.id.zoomControl, R.id.txtGLPref, R.id.imgGLmap_minimapOpen,
            R.id.btnGLmapLayer, R.id.btnGLVR, R.id.btnGLcompass, R.id.txtGLmap_zoomlevel, R.id.txtGLmapLinkPlaySpeed
    };

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before the first logDebug call, since logDebug prints only when this flag is
        // true.
        debugLog = AppUtil.isDebuggable(this);
        logDebug("onCreate");

        // Fills the shared MainAct context when it is still null, for example when this activity
        // is the first one created in the process.
        if (MainAct.appContext == null) {
            MainAct.appContext = getApplicationContext();
            MainAct.debugMode = AppUtil.isDebuggable(MainAct.appContext);
        }

        // screenDensity is static and is used later by moveMapTo and the loader, so it must be set
        // before any of them run.
        screenDensity = AppUtil.getDisplayMetrics(this).density;

        Intent iInit = getIntent();

        // Android requires window features to be requested before setContentView, which comes
        // later in this method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // センサーの初期化
        CompassController.initDisplayMetrics(this);
        // The compass controller exists only when showCompass is on; every later sensor call
        // checks compassSensor for null.
        if (CompassController.showCompass) {
            CompassController.compassAlpha = 100;

            compassSensor = new CompassController(this);
            compassSensor.sensorHelper = new MapHost(this);
        } else {
            compassSensor = null;
        }

        // MapOverlay初期化
        MapOverlay.heading = 0;
        MapOverlay.snappedHeading = 0;

        // 変数初期化
        LayerState param = null;
        // Parsing happens only when the float extra "p2" is non-zero. Otherwise param stays null
        // and the null check below finishes the activity.
        if (iInit.getFloatExtra("p2", 0) != 0) {
            param = GlUtils.parseIntent(iInit);

            // Each line of the file in "p6" is tab-separated: latitude and longitude as integer
            // millionths of a degree, name, icon id, photo, tag. A line with fewer than six fields
            // or a non-numeric value throws and is skipped, and subType counts only the accepted
            // points.
            String trackfn = iInit.getStringExtra("p6");
            if ( !TextUtils.isEmpty(trackfn) ) {
                String slogData = BookmarkStorage.readFileString( new File(trackfn) );

                String[] aData = TextUtils.split(slogData, "\n");
                int ordinalTrackPoint = 0;
                for (String rec : aData) {
                    String[] f = TextUtils.split(rec, "\t");
                    try {
                        int lat = Integer.parseInt(f[0]);
                        int lon = Integer.parseInt(f[1]);
                        String name = f[2];
                        short pic = Short.parseShort(f[3]);

                        Waypoint wp = new Waypoint();
                        // Converts millionths to degrees, for example 35681236 becomes about
                        // 35.681236f.
                        wp.lat = lat / 1E06F;
                        wp.lon = lon / 1E06F;
                        wp.name = name;

                        wp.iconId = pic;
                        wp.photo = f[4];
                        wp.tag = f[5];
                        wp.subType = ordinalTrackPoint;

                        ordinalTrackPoint++;
                        param.layers.add(wp);
                    } catch (Exception e) {
                        continue;
                    }
                }
            }
        }
        mapConfig = param;
        if (mapConfig == null) {
            finish();
            return;
        }

        // === レイヤーが未設定の場合   ====================================

        // 前回の地図種別を使う
        if (mapConfig.layerType == -1) {
            // -1 means unset, so the type saved by onPause under STRT/GLMM3 is used; this can
            // still be -1 if nothing was ever saved.
            mapConfig.layerType = getSharedPreferences("STRT", MODE_PRIVATE).getInt("GLMM3", -1);
        }

        // 外部地図が無くなっていれば未設定扱い
        if (mapConfig.layerType == 7 && ExternalMapUtil.readMapInfo(this, mapConfig.layerKey) == null) {
            mapConfig.layerType = -1;
        }

        if (mapConfig.layerType == -1) {
            // With no usable layer, a tile map whose path contains the seamless photo path is
            // looked for. If one is found, its id is stored as the selected setting and type 8 is
            // used; otherwise type 0 is used.
            CellSourceParser m = TileMapUtil.findTileMapByPath(this, "/cyberjapandata.gsi.go.jp/xyz/seamlessphoto/");
            int selSeamless = -1;
            if(m != null) selSeamless = m.id;

            if (selSeamless >= 0) {
                TileMapUtil.logDebug("active seamless:" + selSeamless);
                // wmt layer
                StatusInfo si = TileMapUtil.loadSettings(this);
                si.count = selSeamless;
                TileMapUtil.saveSettings(this, si);

                mapConfig.layerType = 8;
            } else {
                mapConfig.layerType = 0;
            }
        }

        // The center coordinates go into these statics and are copied as ints into savedCenterX/Y,
        // so that onResume can restore them.
        MapOverlay.heading = mapConfig.centerLat;
        MapOverlay.snappedHeading = mapConfig.centerLon;

        savedCenterX = (int)MapOverlay.heading;
        savedCenterY = (int)MapOverlay.snappedHeading;


        // WMTレイヤーは対応しているズームレベルからのみ選ぶ (-1 when the layer offers none of EGL_ATTRIBS)
        GlUtils.resolveZoom(this, mapConfig);

        // Layer types 8 and 9 read their settings from the GSI vector settings (type 9) or the
        // user-selected settings (type 8). The requested zoom must be one of that layer's
        // zoomLevels, otherwise a toast is shown and the activity finishes.
        if (mapConfig.layerType == 8 || mapConfig.layerType == 9)
        {
            StatusInfo dest;
            if (mapConfig.layerType == 9) {
                dest = TileMapUtil.gsiVectorSettings(this);
            }
            else{
                dest = TileMapUtil.loadSelectedSettings(this);
            }

            int iTo = GeoUtil.indexOfInt(dest.current.zoomLevels, mapConfig.layerZoom);
            if (iTo < 0) {
                Toast.makeText(this,
                        getString(R.string.glma_wmt_notlevel, "12-16"), Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            layerInfo = dest;
            wmtLayer = dest.current;

            if (GeoUtil.indexOfInt(dest.current.zoomLevels, mapConfig.layerZoom + 1) >= 0) {
                boolean GLES_UWH = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("GLES_UWH", true);
                if (GLES_UWH) {
                    useWmtHireso = true;
                    logDebug("useWmtHireso");
                }
            }
            // レガシーマップの場合はアルファを無効
            if(wmtLayer != null && !TextUtils.isEmpty(wmtLayer.urlTemplate)) {
                String[] aLegacy = TileMapUtil.legacyDirNames;
                for (int i = 0; i < 3; i++) {
                    String legacyDir = aLegacy[i];
                    if (wmtLayer.urlTemplate.contains(legacyDir)) {
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                        editor.putString("GLES_RA", String.valueOf(0));
                        editor.apply();
                        break;
                    }
                }
            }
        }

        // =======================================================

        setContentView(R.layout.main_gles);

        // Window insets対応
        View rootView = findViewById(R.id.rlMain);
        ViewUtil.applyWindowInsets(rootView);

        // GlesMapView is its own renderer. The client version must be set before setRenderer,
        // RENDERMODE_WHEN_DIRTY draws only on request, and the EGL context is asked to survive
        // pauses.
        mapView = (GlesMapView) findViewById(R.id.glmap);
        mapView.setEGLContextClientVersion(2);
        mapView.setRenderer(mapView);
        mapView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        mapView.setPreserveEGLContextOnPause(true);

        // 著作権
        updateCopyrightText();

        //地図種別を変更
        findViewById(R.id.btnGLmapLayer).setOnClickListener(new ButtonClickListener(this, 0));

        findViewById(R.id.btnGLVR).setOnClickListener(new ButtonClickListener(this, 1));

        // ズームボタン
        final ZoomControls zcPanel = (ZoomControls) findViewById(R.id.zoomControl);

        // For types 8/9, zoom in or out is enabled only if some EGL_ATTRIBS level beyond the
        // current index in that direction is in the layer's zoomLevels. For example, at index 2
        // with a layer offering only the levels at indices 0 to 2, zoom in is off and zoom out is
        // on. If mapZoom is not in EGL_ATTRIBS, the index is -1 and zoom out stays off. Other
        // types only disable one direction at index 0 or 4.
        int mapZoom = mapConfig.layerZoom;
        if(mapConfig.layerType == 7) {  // 外部レイヤー
            // 拡大縮小禁止
            zcPanel.setZoomOutEnabled(false);
            zcPanel.setZoomInEnabled(false);
        }
        else if (mapConfig.layerType == 8 ||
                mapConfig.layerType == 9) {

            int index = GeoUtil.indexOfInt(GlUtils.EGL_ATTRIBS, mapZoom);

            // レイヤーが対応するレベルがある方向のみ有効
            zcPanel.setZoomInEnabled(false);
            for (int i = index + 1; i < 5; ++i) {
                int level = GlUtils.EGL_ATTRIBS[i];
                if (GeoUtil.indexOfInt(wmtLayer.zoomLevels, level) >= 0) {
                    zcPanel.setZoomInEnabled(true);
                    break;
                }
            }
            zcPanel.setZoomOutEnabled(false);
            for (int i = index - 1; i >= 0; --i) {
                int level = GlUtils.EGL_ATTRIBS[i];
                if (GeoUtil.indexOfInt(wmtLayer.zoomLevels, level) >= 0) {
                    zcPanel.setZoomOutEnabled(true);
                    break;
                }
            }
        } else {
            if (mapZoom == GlUtils.EGL_ATTRIBS[0]) {
                zcPanel.setZoomOutEnabled(false);
                zcPanel.setZoomInEnabled(true);
            } else if (mapZoom == GlUtils.EGL_ATTRIBS[4]) {
                zcPanel.setZoomInEnabled(false);
                zcPanel.setZoomOutEnabled(true);
            }
        }


        // Each listener gets the current zoom and a direction code: 0 for in, 1 for out.
        zcPanel.setZoomInListener(new ZoomListener(this, mapZoom, 0));
        zcPanel.setZoomOutListener(new ZoomListener(this, mapZoom, 1));

        TextView msgBox = (TextView)findViewById(R.id.txtGLmap_zoomlevel);
        msgBox.setText(String.valueOf(mapZoom));

        // センサーボタン
        final Button btnSensor = (Button)findViewById(R.id.btnGLcompass);
        if (compassSensor != null) {
            btnSensor.setVisibility(View.VISIBLE);
        } else {
            btnSensor.setVisibility(View.INVISIBLE);
        }
        compassEnabled = mapConfig.dirty && (compassSensor != null);

        btnSensor.setBackgroundResource( compassEnabled ? R.drawable.cpbtn_3 : R.drawable.cpbtn_3b );
        btnSensor.setOnClickListener(new ClickHandler(this, btnSensor, 17, false));

        // ズーム単位に保存された補正パラメーターがあれば読み込む
        // -1の場合はデータが無い
        SharedPreferences prefAll = getSharedPreferences("GLYLOBS", MODE_PRIVATE);
        // The same preferences are opened again below. The LX0/LY0 offsets replace touchX/touchY
        // only when at least one of them is non-zero.
        savedLevelOffset = prefAll.getInt(String.valueOf(mapZoom), -1);
        if(savedLevelOffset >= 0) {
            int[] oldOffet = new int[2];
            {
                SharedPreferences load = getSharedPreferences("GLYLOBS", MODE_PRIVATE);

                oldOffet[0] = load.getInt("LX0", 0);
                oldOffet[1] = load.getInt("LY0", 0);
                int diffXto = oldOffet[0];
                int diffYto = oldOffet[1];
                if(diffXto != 0 || diffYto != 0) {
                    mapView.mapState.touchX = diffXto;
                    mapView.mapState.touchY = diffYto;
                }
            }
        }

        if( compassSensor != null ){
            // With a compass present, the view starts with heading 0 so that sensor readings drive
            // it.
            mapView.mapState.heading = 0F;
        }
        // とりあえず描画
        mapView.mapState.hasPendingDraw = true;

        // [詳細設定]ラベル
        TextView tvPref = (TextView) findViewById(R.id.txtGLPref);
        ViewUtil.setTextAction(tvPref, getString(R.string.dialog_pref), new MapAction(this, 2));

        // [描画補正]ラベル
        float glDrawCorrectVal = SettingsStore.getGlesZoom(this);
        TextView tvZfactor = (TextView) findViewById(R.id.txtGLmapLinkZfactor);
        ViewUtil.setTextAction(tvZfactor, getString(R.string.gma_zfactor, Float.valueOf(glDrawCorrectVal)), new MapAction(this, 3));

        TextView tvSpeedLabel = (TextView)findViewById(R.id.txtGLmapLinkPlaySpeed);
        TextView tvCameraLabel = (TextView) findViewById(R.id.txtGLmapLinkPlayCameraWork);
        // An index other than -1 means the map was opened for a track. In that case the speed and
        // camera labels and the play button are shown.
        if (mapConfig.index != -1) {

            TrackPlayer.showPlaySpeedLabel(this, tvSpeedLabel);
            tvSpeedLabel.setVisibility(View.VISIBLE);

            TrackPlayer.showCameraWorkLabel(this, tvCameraLabel);
            tvCameraLabel.setVisibility(View.VISIBLE);

            // the play button plays the track the map was opened for
            Button playButton = (Button) findViewById(R.id.btnGLmap_player);
            playButton.setVisibility(View.VISIBLE);
            playButton.setOnClickListener(new PlayButtonListener(this, mapConfig.index, playButton));

        } else {
            tvSpeedLabel.setVisibility(View.INVISIBLE);
            tvCameraLabel.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        logDebug("onStart");
    }

    @Override
    public final void onResume() {
        super.onResume();
        logDebug("onResume");

        // The previous loader is flagged to stop before a new one replaces it. The new one gets
        // its progress and done callbacks and a BackgroundWorker before it is started.
        if (mapLoader != null) {
            mapLoader.stopRequested = true;
        }
        TextView tvProgress = (TextView) findViewById(R.id.txtGLmap_progress);
        mapLoader = new GeoJsonDrawer(this, screenDensity);
        mapLoader.progressListener = new RouteApi( this, tvProgress, 16, false);
        mapLoader.doneCallback = new MenuActionTask(this, tvProgress, 3);
        new BackgroundWorker(6, mapLoader).start();

        mapView.mapState.forwardListener = new MapHost(this);

        mapLoader.postDrawTask = new MapAction(this, 1);

        // Mapオーバーレイ設定
        mapLoader.mapOverlay = mapView.mapState;

        mapLoader.start();

        // Matches onPause, which stops this task and clears it.
        if(savedLevelOffset >= 0) {
            playSpeedTask = new YtlogObserver(this, mapConfig.layerZoom);
            playSpeedTask.start();
        }

        // センサー動作開始
        if (compassSensor != null) {
            compassSensor.registerSensors();
        }

        // 地図の中心
        MapOverlay.heading = savedCenterX;
        MapOverlay.snappedHeading = savedCenterY;
        if( returningFromChild ) {
            MapOverlay.showDirection = savedTrackFlag;
            returningFromChild = false;
        } else {
            MapOverlay.showDirection = false;
        }

        View vrButton = findViewById(R.id.btnGLVR);
        // The VR button is visible only when the version name ends in "VR" and the GLES_VSBT
        // preference (default true) is on.
        vrButton.setVisibility( ( !AppUtil.getVersionName(this).endsWith("VR")
                || (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("GLES_VSBT", true)) ) ?
                View.INVISIBLE : View.VISIBLE
        );

        // GLSurfaceView needs onResume so that its render thread resumes.
        mapView.onResume();
        MapOverlay.showTracking = true;

        // Posts the renderer's touch task after one second. A failure is rethrown only when
        // debugLog is on and is otherwise ignored.
        try {
            TileRenderer renderer = mapView.mapState;
            renderer.handler.postDelayed(renderer.onTouchTask, 1000L);
        } catch (Exception e) {
            if (debugLog) throw e;
        }
    }

    @Override
    public final void onPause() {
        logDebug("onPause");

        // The center must be saved before the statics are zeroed, and savedTrackFlag before
        // redrawLastTrackPoint, which clears showDirection.
        savedCenterX = (int)MapOverlay.heading;
        savedCenterY = (int)MapOverlay.snappedHeading;

        MapOverlay.heading = 0;
        MapOverlay.snappedHeading = 0;

        savedTrackFlag = MapOverlay.showDirection;
        // Pans straight to the last track point, with no animation.
        redrawLastTrackPoint( false );

        if (playSpeedTask != null) {
            playSpeedTask.stopRequested = true;
            playSpeedTask = null;
        }


        // センサー機能
        if (compassSensor != null) {
            compassSensor.stop();
        }

        // Resets the shared TrackPlayer resume state and stops any playback that is running.
        TrackPlayer.resumeIndex = 0;
        TrackPlayer.resumeRequested = false;
        if(playback != null) {
            playback.stopRequested = true;
        }
        playback = null;

        if(mapLoader != null) {
            mapLoader.stopRequested = true;
            mapLoader = null;
        }

        // Stores the layer type so that the next onCreate can reuse it when the intent leaves it
        // at -1.
        int root =  mapConfig.layerType;
        SharedPreferences.Editor prefEditor = getSharedPreferences("STRT", MODE_PRIVATE).edit();
        prefEditor.putInt("GLMM3", root);
        prefEditor.apply();

        mapView.onPause();

        super.onPause();
    }

    @Override
    public final void onStop() {
        logDebug("onStop");
        super.onStop();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data)  {
        logDebug("onActivityResult:" + requestCode);

        // Request codes 101 and 103 bump iconSizeReq whatever the resultCode is.
        if((requestCode == 101) || (requestCode == 103)) {
            if((mapView != null) && (mapView.mapState != null)) {
                mapView.mapState.iconSizeReq++;
            }
        }
    }

    public final void updateCopyrightText() {
        TextView copyBox = (TextView)findViewById(R.id.txtGLmap_copyright);
        TextView wmtName = (TextView)findViewById(R.id.txtGLmap_wmtname);

        boolean exMap = (mapConfig.layerType == 7);

        if (exMap) {
            // The preference is read once and cached in SettingsStore.exMapShowNameCache; later
            // calls use the cache.
            Boolean toBn = SettingsStore.exMapShowNameCache;
            boolean readMapName;
            if (toBn != null) {
                readMapName = toBn;
            } else {
                readMapName = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("PK_EXMAP_SN", true);
                SettingsStore.exMapShowNameCache = readMapName;
            }

            if(readMapName) {
                wmtName.setText(ExternalMapUtil.readMapInfo(this, mapConfig.layerKey).name);
            } else {
                wmtName.setVisibility(View.GONE);
            }
            copyBox.setVisibility(View.GONE);

        } else {
            // コピーライトメッセージ初期化
            StringBuilder sb = new StringBuilder();

            if(wmtLayer != null) {
                sb.append(wmtLayer.copyright);

                wmtName.setText(wmtLayer.name);
                wmtName.setVisibility(View.VISIBLE);
            } else if (mapConfig.layerType == 10) {
                sb.append(this.getString(R.string.msxml_2gr));
                wmtName.setVisibility(View.GONE);
            } else {
                sb.append(this.getString(R.string.txtCymap_copyright_1a));
                wmtName.setVisibility(View.GONE);
            }

            if( SettingsStore.getGlesAlpha(this) > 0) {
                sb.append("\n");

                boolean GRUHS = getSharedPreferences("STRT", MODE_PRIVATE)
                        .getBoolean("GRUHS", true);

                int resId = (GRUHS) ? R.string.txtCymap_copyright_3 : R.string.txtCymap_copyright_2;
                sb.append(this.getString(resId));
            }

            copyBox.setText(sb.toString());
        }
    }

    /**
     * Writes into the caller's own launching intent rather than a copy. p2 and p3 are the center
     * from the E6 fields (centerYE6 35681236 gives 35.681236f), p9 is pos, and p11 to p14 carry
     * the overlay center, the compass state and the minimap flag.
     */
    public static Intent buildResultIntent( GlesMapAct caller, int pos ){

        Intent intent = caller.getIntent();
        intent.putExtra( "p9", pos );

        // 移動位置
        intent.putExtra("p2", caller.mapView.mapState.centerYE6 / 1E06F);
        intent.putExtra("p3", caller.mapView.mapState.centerXE6 / 1E06F);

        intent.putExtra("p11", (float) MapOverlay.heading);
        intent.putExtra("p12", (float) MapOverlay.snappedHeading);

        intent.putExtra("p13", caller.compassEnabled);
        intent.putExtra("p14", caller.mapView.minimapVisible);


        return intent;
    }

    /**
     * Unless a child activity was just launched, the static track overlays and the pixel buffer
     * are released, the buffer under fileLock. This happens only while mapLoader is non-null, that
     * is between onResume and onPause.
     */
    @Override
    public final void finish() {

        logDebug("finish:SFR=" + returningFromChild);
        if(!returningFromChild) {
            if( mapLoader != null ){
                GeoJsonDrawer.trackOverlays = null;

                synchronized(GeoJsonDrawer.fileLock) {
                    if (GeoJsonDrawer.pixelBuffer != null) {
                        GeoJsonDrawer.pixelBuffer.clear();
                        GeoJsonDrawer.pixelBuffer = null;
                    }
                }

                GeoJsonDrawer.log("DeleteParser");
            }
        }
        super.finish();
    }

    public final void launchChild(Intent forward, int requestCode){

        // Set before starting the child, so that finish() and the next onResume treat this as
        // leaving for a child.
        returningFromChild = true;

        // requestCodeが0なら結果を受け取らない
        if(requestCode == 0) {
            startActivity(forward);
        } else {
            startActivityForResult( forward, requestCode );
        }
    }

    /**
     * Works on a clone, so the caller's intent is left unchanged. Adds the current center as p2/p3
     * and the autostart flag p15, then targets VrMapAct. returningFromChild is already true when
     * ActivityNotFoundException is ignored.
     */
    public static void startPlaybackActivity(GlesMapAct calledFrom, Intent forward, boolean startImmediately) {

        forward = (Intent) forward.clone();
        // 引き継ぎ情報を付加する
        forward.putExtra("p2", calledFrom.mapView.mapState.centerYE6 / 1E06F);
        forward.putExtra("p3", calledFrom.mapView.mapState.centerXE6 / 1E06F);
        forward.putExtra("p15", startImmediately);

        forward.setClass(calledFrom, VrMapAct.class);

        try{
            calledFrom.launchChild(forward, 0);
        }catch(ActivityNotFoundException er){
            return;
        }
    }

    /**
     * Shows the progress dialog first, then hands it to the export thread. Note that the thread's
     * constructor takes the longitude before the latitude.
     */
    public static void saveGpxInBackground(final MainAct context, float latitude, float longitude, int zoomLevel) {

        DetachSafeProgressDialog progressDialog = BookmarkStorage.createProgressDialog(context, context.getString(R.string.yrrx_savegpx1));
        progressDialog.show();

        MapExportThread exporter = new MapExportThread(context,longitude, latitude, zoomLevel,progressDialog);
        exporter.start();
    }

    public static void logDebug(String msg){
        if (debugLog) Log.d("**chiz GlesMapAct", msg);
    }
    public static boolean debugLog;

    // トラックの点
    public final ArrayList tileXs = new ArrayList();
    public final ArrayList tileYs = new ArrayList();
    public final HashSet tileKeys = new HashSet();

    // トラックの最後の点へ地図を移動する
    public final void redrawLastTrackPoint(boolean animate) {
        int lastX = 0;
        MapOverlay.showDirection = false;
        int lastY;
        synchronized (tileXs) {
            int last = tileXs.size() - 1;
            if (last >= 0) {
                lastX = (Integer) tileXs.get(last);
                lastY = (Integer) tileYs.get(last);
            } else {
                lastY = 0;
            }
        }
        if (lastX == 0 && lastY == 0) {
            return;
        }
        moveMapTo(lastX, lastY, animate);
    }

    // 近い場合のみアニメーションで移動する
    public final void moveMapTo(int x, int y, boolean animate) {
        GlesMapView view = this.mapView;
        int limit = (int) (screenDensity * 1000.0F);
        TileRenderer renderer = view.mapState;
        int centerX = (int) renderer.centerX;
        int centerY = (int) renderer.centerY;
        int[] pixel = new int[2];
        GeoUtil.latLonToPixel(x, y, renderer.zoomLevel, pixel);
        int targetX = pixel[0];
        int targetY = pixel[1];
        float scale = renderer.zoomRatio;
        int dx = (int) ((targetX - centerX) * scale);
        int dy = (int) ((targetY - centerY) * scale);
        if (animate && Math.abs(dx) < limit && Math.abs(dy) < limit) {
            view.scrollMap(centerX, centerY, dx, dy, 10, targetX, targetY, CyberJpMapView.scrollInterpolator);
            return;
        }
        view.panMap(dx, dy, true);
    }

    /**
     * Needs a loader whose trackLine already exists, and at least two points. lastLimit is
     * 1-based, and 0 is treated as 1. The line is first published with only the tail so that
     * collectTrackTiles gathers the tiles that tail crosses. It is then switched to all points,
     * those tiles are deleted so they get redrawn, and the loader is woken.
     */
    public final void drawTrackLine(int lastLimit, Paint paint1){

        if(mapLoader == null || mapLoader.trackLine == null) return;

        // 2点未満は不可
        if(tileXs.size() <= 1) return;

        if(lastLimit == 0) lastLimit = 1;
        // 全点
        int [] allXs, allYs;
        // lastLimit番目以降の点
        int [] lastXs, lastYs;

        PolylinePaintHolder ptLine = new PolylinePaintHolder();
        {
            {
                synchronized(tileXs) {

                    allXs = new int[tileXs.size()];
                    allYs = new int[tileXs.size()];

                    // The tail holds the points from index lastLimit-1 on. For example, with 5
                    // points and lastLimit 3, it is 3 long and holds indices 2, 3 and 4.
                    lastXs = new int[tileXs.size() - lastLimit + 1];
                    lastYs = new int[tileXs.size() - lastLimit + 1];

                    for(int i=0; i < tileXs.size(); i++) {
                        allXs[i] = (Integer)tileXs.get(i);
                        allYs[i] = (Integer)tileYs.get(i);

                        if(i >= lastLimit-1) {

                            lastXs[i - lastLimit + 1] = (Integer) tileXs.get(i);
                            lastYs[i - lastLimit + 1] = (Integer) tileYs.get(i);
                        }
                    }
                }
            }

            ptLine.ringStarts = lastXs;
            ptLine.ringEnds = lastYs;

            // The viewport stays built from the tail arrays; only ringStarts and ringEnds are
            // switched to all points later.
            ptLine.viewport = new SunTimes(0, lastXs, lastYs);

            ptLine.basePaint = paint1;
            ptLine.initStrokePaint();

            synchronized(mapLoader.trackLock) {
                mapLoader.trackLine = ptLine;
            }

            if(debugLog) logDebug("ytTrkLine points(last,all)=" + lastXs.length + "," + allXs.length);
        }

        // 末尾部分の線が掛かるタイルを集める
        HashSet xAr1 = new HashSet();

        {
            mapLoader.collectTrackTiles(xAr1);

            if(debugLog) logDebug("tileCount:" + xAr1.size()+".start replace");
        }


        // 全点に差し替える
        {

            synchronized ( mapLoader.trackLock ) {
                ptLine.ringStarts = allXs;
                ptLine.ringEnds = allYs;
            }
        }

        {
            Iterator it = xAr1.iterator();
            while(it.hasNext()) {
                String tkey = (String)it.next();

                // Each tile key parses to zoom, x, y; keys that do not parse are skipped.
                int[] mk = LayerState.parseKey(tkey);
                if(mk == null) continue;
                int iz = mk[0];
                int ix = mk[1];
                int iy = mk[2];

                mapView.mapState.deleteTile(ix, iy, iz);
            }
        }

        {

            // Resetting nextTrackTime and releasing drawPermit makes the loader redraw the deleted
            // tiles right away.
            if(!xAr1.isEmpty()) {
                mapLoader.nextTrackTime = 0;
                mapLoader.drawPermit.release();
            }
        }
    }
}
