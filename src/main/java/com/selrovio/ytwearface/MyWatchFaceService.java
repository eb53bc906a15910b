/*
 * Runs a map-based watch face: creating the engine builds a renderer, a map tile loader and a
 * broadcast receiver, and position, distance and preference updates then arrive as comma-separated
 * intent extras. The inner engine starts a session when it becomes visible outside ambient mode
 * and stops it when hidden or entering ambient mode. A session reloads stored params, starts the
 * loader, schedules a MapUpdater two seconds later, requests map display and takes a timed wake
 * lock. Service and engine share the MapData state, the screen size, the map mode, level and
 * center fields, and the mapActive, mapRequested and activityLaunched flags. createEngine must run
 * before any update handler, since those use engine and renderer.
 */
package com.selrovio.ytwearface;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.service.wallpaper.WallpaperService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.support.wearable.watchface.c;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;

import com.selrovio.draw.MapDrawer;
import com.selrovio.bk.BkParser;
import com.selrovio.chizwear.MainAct;
import com.selrovio.ytlog_wear.AppUtil;
import com.selrovio.ytlog_wear.MapCallbacks;
import com.selrovio.ytlog_wear.MapData;
import com.selrovio.ytlog_wear.MapRenderer;
import com.selrovio.ytlog_wear.MapUpdater;
import com.selrovio.ytlog_wear.ParamStore;
import com.selrovio.ytlog_wear.UpdateReceiver;
import com.selrovio.ytlog_wear.data.MapDataLoader;

import java.util.Iterator;

public class MyWatchFaceService extends android.support.wearable.watchface.a {
    /**
     * Set from AppUtil.isDebugMode in createEngine; log() writes only while it is true, and
     * several blocks skip building their log strings when it is false.
     */
    public static boolean debugLog;

    private Context context;

    public MapRenderer renderer;
    private MapCallbacks mapLoader;
    private UpdateReceiver updateReceiver;
    private MapUpdater mapUpdater;

    //Params
    private boolean ambientMode;
    /**
     * Read from the properties bundle in the engine's a(Bundle); here they are only logged.
     */
    private boolean lowBitAmbient;
    private boolean burnInProtection;

    /**
     * Set when a launcher activity is started; the next visibility gain clears it, releases the
     * wake lock and skips startSession, and updateFromPrefs restarts the session while it is set
     * even if the face is hidden.
     */
    private boolean activityLaunched;
    /**
     * mapRequested becomes true in startMapDisplay and false when a non-zero position arrives, and
     * stopMapDisplay acts only while it is true; mapActive selects the full drawing path instead
     * of the black fallback.
     */
    private boolean mapRequested, mapActive;

    //画面サイズ
    private int width, height;

    /**
     * Last accepted p4 string, so a repeated identical preferences broadcast returns early.
     */
    private String lastPrefs;

    private PowerManager.WakeLock wakeLock;

    /**
     * Filled by loadParams; xe6 and ye6 are the map center as integers scaled by 1e6, divided by
     * 1e6 wherever they are passed on as floats.
     */
    private int mapMode, mapLevel, xe6, ye6;
    /**
     * Toggled by setAltitudeVisible; when true and an altitude is known, drawing shows the
     * altitude layer instead of the default overlay.
     */
    private boolean showAltitude;
    /**
     * Per-session state shared by the update handlers, the renderer and the draw method.
     */
    private final MapData state = new MapData();

    private WatchFaceEngine engine;

    private final Handler altitudeHandler = new Handler();
    
    /**
     * Loads map data around the latest GPS position within the given radius.
     */
    private void loadMapData(int mapRadius) {
        MapDataLoader mapDataLoader = new MapDataLoader(context, true);
        mapDataLoader.load(this, state.gpsX, state.gpsY, mapRadius);
    }

    /**
     * Fallback drawing used whenever no session is active: a black background with the default
     * MapDrawer overlay.
     */
    private void drawMap(Canvas canvas) {
        canvas.drawColor(Color.BLACK);

        MapDrawer.draw(context, canvas, MapData.density, width, height, false);
    }

    /**
     * Starts a 2-second toggle chain: each timer flips showAltitude and re-posts itself, so called
     * with false the altitude appears after 2 s and hides 2 s later. Removing pending callbacks
     * first keeps only one chain alive, and the chain ends once a timer fires while the engine is
     * not visible.
     */
    private void setAltitudeVisible(boolean tf) {
        final boolean visible = tf;
        showAltitude = visible;
        altitudeHandler.removeCallbacksAndMessages(null);
        altitudeHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (engine.isVisible()) {
                    setAltitudeVisible(!visible);
                    engine.a();
                }
            }
        }, 2000);
    }

    private static void log(String x) {
        if(debugLog) Log.d("**MyWatchFaceService",x);
    }

    /**
     * This override, b() and onCreateEngine all go through createEngine, so each call builds a new
     * renderer, loader, receiver and engine and replaces the stored ones.
     */
    @Override
    public android.support.wearable.watchface.a.a_2 a() { return createEngine(); }

    /**
     * Any earlier receiver is unregistered first, so only one instance listens for the four
     * actions.
     */
    private void registerUpdateReceiver() {
        if(updateReceiver!=null) {
            unregisterUpdateReceiver();
        }

        updateReceiver=new UpdateReceiver();

        IntentFilter intentFilter=new IntentFilter();
        intentFilter.addAction("com.selrovio.ytlog_wear.MAPUPDATE");
        intentFilter.addAction("com.selrovio.ytlog_wear.BKDUPDATE");
        intentFilter.addAction("com.selrovio.ytlog_wear.BKDALTUPDATE");
        intentFilter.addAction("com.selrovio.ytlog_wear.WF_PREFUPDATE");

        registerReceiver(updateReceiver,intentFilter);
        log("registerMyReceiver.");
    }

    /**
     * Nulling the field makes a second call only log.
     */
    private void unregisterUpdateReceiver() {
        if(updateReceiver!=null) {
            unregisterReceiver(updateReceiver);
            updateReceiver=null;
        }
        log("unregisterMyReceiver.");
    }

    @Override
    public c.a b() { return createEngine(); }
    
    /**
     * While the engine is hidden or c() returns true, every broadcast is dropped, but a MAPUPDATE
     * still releases state.lock and stops a requested map display.
     */
    public void updateFromMobile(Intent intent) {
        if (!engine.isVisible() || engine.c()) {
            if ("com.selrovio.ytlog_wear.MAPUPDATE".equals(intent.getAction())) {
                state.lock.release();
                stopMapDisplay();
            }
            return;
        }

        log("updateFromMobile:");
        String s;

        if ("com.selrovio.ytlog_wear.MAPUPDATE".equals(intent.getAction())) {
            //位置情報とかを受信

            s=intent.getStringExtra("p1");
            log(s);
            if (TextUtils.isEmpty(s)) {
                return;
            }
            // p1 needs at least 19 fields: [6] and [7] are the scaled position, [15] options, [16]
            // altitude, [17] altitude mode and [18] an optional heading. A short or non-numeric
            // record returns before any state changes; for example [6]="139767000" becomes 139.767
            // when passed to setGps.
            String[] sa= TextUtils.split(s,",");
            if (sa.length < 19) {
                log("p1 has too few fields:" + sa.length);
                return;
            }
            int newGpsXe6;
            int newGpsYe6;
            int altInt;
            Integer goingAngle;
            try {
                newGpsXe6=Integer.parseInt(sa[6]);
                newGpsYe6=Integer.parseInt(sa[7]);
                altInt=Integer.parseInt(sa[16]);
                goingAngle= TextUtils.isEmpty(sa[18])?null:Integer.valueOf(sa[18]);
            } catch (NumberFormatException e) {
                log("p1 has invalid number:" + e);
                return;
            }
            String options=sa[15];
            String altMode=sa[17];
            // An empty heading field keeps the previous heading.
            if(goingAngle!=null) state.goingAngle=goingAngle;

            boolean withMap=!TextUtils.isEmpty(intent.getStringExtra("p2"));
            if(debugLog) {
                log("newGpsXe6=" + newGpsXe6 + ",newGpsYe6=" + newGpsYe6);
                log("options=" + options + ",withMap=" + withMap + ",altInt=" + altInt + ",altMode=" + altMode + ",goingAngle=" + goingAngle);
            }

            if(!TextUtils.isEmpty(options)) {
                // The lock is released before non-empty options are applied.
                state.lock.release();
                renderer.setOptions(options);
            }

            // A position of 0,0 counts as no fix and leaves the GPS state untouched.
            if(newGpsXe6!=0 || newGpsYe6!=0) {
                mapRequested = false;
                renderer.lastGpsTime = System.currentTimeMillis();

                state.gpsX = newGpsXe6;
                state.gpsY = newGpsYe6;
                state.gpsValid = true;

                state.altitude = altInt;
                state.altitudeMode = altMode;
                renderer.setGps(state.gpsX / 1e6f, state.gpsY / 1e6f, false);

                // startSession clears bkData, so the first fix of each session triggers one data
                // load with a radius of 80% of the width (400 px gives 320); storing an empty set
                // keeps later fixes from loading again.
                if (state.bkData == null) {
                    int mapRadius = (int) (width * 0.80f);
                    loadMapData(mapRadius);
                    state.bkData = new BkParser.BkDataSet();
                }
            }

            // With no heading known yet, return without calling the engine.
            if(state.goingAngle==null) return;

        } else if ("com.selrovio.ytlog_wear.BKDUPDATE".equals(intent.getAction()) ||
                    "com.selrovio.ytlog_wear.BKDALTUPDATE".equals(intent.getAction())) {
            // p3 is parsed into a fresh set; its first entry becomes bkDist, and only BKDALTUPDATE
            // also replaces bkData with the whole set.
            s = intent.getStringExtra("p3");
            log(s);
            if (TextUtils.isEmpty(s)) {
                return;
            }

            BkParser.BkDataSet bkSet = new BkParser.BkDataSet();
            Iterator<BkParser.BkEntry> i = BkParser.parse(s, bkSet).iterator();
            if (i.hasNext()) {
                BkParser.BkEntry bkEntry = i.next();
                if(debugLog) log("BkDIST:" + bkEntry.getDistance());
                state.bkDist = bkEntry;
            }

            if ("com.selrovio.ytlog_wear.BKDALTUPDATE".equals(intent.getAction())) state.bkData = bkSet;
        } else {
            // Any other action returns here without touching state.
            return;
        }

        engine.a();
    }

    /**
     * p4 holds two integers, a "1"/"0" flag and an optional second flag, all stored in ParamStore.
     * lastPrefs is updated before validation, so a malformed string sent again is ignored as well.
     */
    public void updateFromPrefs(Intent intent) {
        String s;
        s=intent.getStringExtra("p4");
        if(TextUtils.isEmpty(s)) return;
        if(s.equals(lastPrefs)) return;
        lastPrefs=s;

        //Restart mapLoader if needed
        String[] sa= TextUtils.split(s,",");
        if (sa.length < 3) {
            log("p4 has too few fields:" + sa.length);
            return;
        }
        int gt;
        int rs;
        try {
            gt=Integer.parseInt(sa[0]);
            rs=Integer.parseInt(sa[1]);
        } catch (NumberFormatException e) {
            log("p4 has invalid number:" + e);
            return;
        }
        ParamStore.setPrefFirst(context, gt);
        ParamStore.setPrefSecond(context, rs);
        boolean nm="1".equals(sa[2]);
        ParamStore.setPrefFlag(context, nm);
        if(sa.length>3) {
            ParamStore.setPrefThird(context, "1".equals(sa[3]));
        }

        log("prefChanged:restart");
        // Clearing lastParam forces the next loadParams to parse again even if the stored string
        // is unchanged.
        engine.lastParam = null;
        engine.stopSession();
        // The session restarts only outside ambient mode, and only while visible or after a
        // launched activity.
        if ((engine.isVisible() || activityLaunched) && !ambientMode) engine.startSession();
    }

    /**
     * Context and density are set before the loader and renderer are built, and the renderer gets
     * the shared state and loader before the receiver is registered.
     */
    public WatchFaceEngine createEngine() {
        super.a();
        context = getApplicationContext();
        debugLog = AppUtil.isDebugMode(context);

        log("onCreateEngine");
        state.initialized = true;

        // Density is static, so MapDrawer calls and later engines share it.
        MapData.density = context.getResources().getDisplayMetrics().density;
        log("density=" + MapData.density);

        //Start mapLoader
        mapLoader = new MapCallbacks(context, MapData.density);
 
        //Init mapRenderer
        renderer = new MapRenderer(context);
        renderer.init(state, mapLoader);

        registerUpdateReceiver();

        engine = new WatchFaceEngine();
        return engine;
    }


    @Override public WallpaperService.Engine onCreateEngine() {
        return createEngine();
    }

    /**
     * Stops the map display only after startMapDisplay requested it.
     */
    private void stopMapDisplay() {
        if(mapRequested) {
            MapDataLoader mapDataLoader = new MapDataLoader(context, true);
            mapDataLoader.stopDisplay();
        }
    }

    /**
     * Requests a map 30 px larger than the screen in each dimension, so 400x400 asks for 430x430;
     * mode 7 always uses level 10.
     */
    private void startMapDisplay() {
        MapDataLoader mapDataLoader = new MapDataLoader(context, true);
        mapRequested=true;

        int mwall=30; // extra margin added to the screen size
        mapDataLoader.startDisplay(context, width+mwall, height+mwall, mapMode, xe6, ye6, (mapMode==7?10:mapLevel), 0, 0, 0);
    }

    /**
     * The renderer is released and the receiver removed before the platform tears the service
     * down.
     */
    @Override
    public void onDestroy() {
        log("onDestroy");
        renderer.release();
        renderer = null;

        unregisterUpdateReceiver();
        super.onDestroy();
    }

    private class WatchFaceEngine extends android.support.wearable.watchface.a.a_2 implements MapCallbacks.Listener {
        /**
         * Raw param string last parsed; an identical string skips parsing.
         */
        private String lastParam;
        private Context context;
        private final Handler updaterHandler = new Handler();

        /**
         * Parses the stored param string into map mode, level, center, image scale and altitude,
         * then points the renderer at it. Map type 99 remaps the mode to 99, lowering mode 4's
         * level by one and fixing mode 7's at 15.
         */
        private void loadParams() {
            String s=ParamStore.loadParams(context, 0L);

            if (s.equals(lastParam)) {
                s = "param not modified";
            } else {
                lastParam = s;

                log("param="+s);
                if(TextUtils.isEmpty(s)) {
                    return;
                }

                String[] sa = TextUtils.split(s, ",");
                int newMapMode = Integer.parseInt(sa[2]);
                int newMapLevel = Integer.parseInt(sa[3]);
                xe6 = Integer.parseInt(sa[4]);
                ye6 = Integer.parseInt(sa[5]);
                int newGpsXe6 = Integer.parseInt(sa[6]);
                int newGpsYe6 = Integer.parseInt(sa[7]);
                int imm = Integer.parseInt(sa[13]);
                int imd = Integer.parseInt(sa[14]);
                // The image scale is updated only for mode 7 and only when both values are
                // non-zero.
                if (imm != 0 && imd != 0 && newMapMode == 7) {
                    state.imgWidthPerDegree = Integer.parseInt(sa[13]);
                    state.imgHeightPerDegree = Integer.parseInt(sa[14]);
                }
                int altInt = Integer.parseInt(sa[16]);
                String altMode = sa[17];
                // The heading is reset so a fresh value must arrive through updateFromMobile.
                state.goingAngle = null;

                if (ParamStore.getMapType(context) == 99) {
                    if (newMapMode == 4) {
                        newMapLevel -= 1;
                    } else if (newMapMode == 7) {
                        newMapLevel = 15;
                    }
                    newMapMode = 99;
                }

                // Rounds to a multiple of 50000 by integer division toward zero: 139767000 gives
                // 139750000 and -35123456 gives -35100000.
                MapData.baseX = (xe6 / 50000) * 50000;
                MapData.baseY = (ye6 / 50000) * 50000;

                if (debugLog) {
                    log("initbase:" + MapData.baseX + "," + MapData.baseY);
                    log("mapMode=" + newMapMode + ",level=" + newMapLevel + ",xe6=" + xe6 + ",ye6=" + ye6);
                    log("newGpsXe6=" + newGpsXe6 + ",newGpsYe6=" + newGpsYe6);
                    log("imgWidthPerDegreeForExternal=" + state.imgWidthPerDegree + ",imgHeightPerDegreeForExternal=" + state.imgHeightPerDegree);
                    log("altInt=" + altInt + ",altMode=" + altMode + ",goingAngle=" + state.goingAngle);
                }

                mapMode = newMapMode;
                mapLevel = newMapLevel;

                // The GPS state starts at the map center; the parsed newGps values are only
                // logged.
                state.gpsX = xe6;
                state.gpsY = ye6;
                state.altitude = altInt;
                state.altitudeMode = altMode;

                renderer.setMap(context, mapMode, mapLevel, MyWatchFaceService.this.width, MyWatchFaceService.this.height);
                renderer.setPosition(context, state.gpsX / 1e6f, state.gpsY / 1e6f);

                //Change zoom ratio
                renderer.zoomRatio = ((mapMode != 7 && ParamStore.isFixZoomEnabled(context)) ? ParamStore.getFixZoomRatio(context) : 1.0f);

                s = "1:fixMapZoomRatio=" + renderer.zoomRatio;
            }
            log(s);
        }

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            log("onCreate");


            a(new WatchFaceStyle.a(MyWatchFaceService.this)
                    .a());

            context = MyWatchFaceService.this.getApplicationContext();
        }

        @Override
        public void a(Bundle properties) {
            super.a(properties);
            lowBitAmbient = properties.getBoolean(
                    "low_bit_ambient", false);
            burnInProtection = properties.getBoolean("burn_in_protection", false);

            log("onPropertiesChanged:" + lowBitAmbient+","+burnInProtection);
        }

        /**
         * Calls a() only while visible.
         */
        @Override
        public void b() {
            super.b();
            log("onTimeTick: ambient = " + c());

            // Update the content
            if(isVisible())a();
        }

        /**
         * Listener callback from the map loader, registered only during an active session.
         */
        @Override
        public void onMapUpdated() {
            a();
        }

        /**
         * Entering ambient mode ends the session and calls engine.a(); leaving it restarts the
         * session only when visible.
         */
        @Override
        public void a(boolean inAmbientMode) {
            super.a(inAmbientMode);
            log("onAmbientModeChanged:" + inAmbientMode);

            ambientMode = inAmbientMode;

            if(ambientMode) {
                stopSession();
                engine.a();
            } else if (isVisible()) startSession();
        }

        /**
         * The first visibility after a launched activity consumes the flag and releases the wake
         * lock without starting a session; exceptions from the release are swallowed.
         */
        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            log("onVisibilityChanged:" + visible);

            if (visible) {
                if (activityLaunched) {
                    activityLaunched = false;
                    try { wakeLock.release(); } catch(Exception e) { }

                    return;
                }
                startSession();
            } else {
                stopSession();
            }
        }

        @Override
        public void onSurfaceChanged(
                SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);

            log("onSurfaceChanged:WH=" + width + "," + height);
            // Stored on the service because map sizing, data radius and drawing all read these
            // fields.
            MyWatchFaceService.this.width = width;
            MyWatchFaceService.this.height = height;
        }

        /**
         * mapActive is cleared first so draws fall back to the black view; the listener is
         * detached before the loader stops.
         */
        private void stopSession() {
            mapActive=false;

            stopMapDisplay();

            updaterHandler.removeCallbacksAndMessages(null);
            if (mapUpdater != null) mapUpdater.stop();
            mapLoader.setListener(null);
            mapLoader.stop();
        }

        /**
         * Resets per-session GPS, distance and altitude state and reloads params before the setup
         * check, which launches the setup activity and leaves the session inactive. Otherwise the
         * loader is centered on xe6/ye6, a MapUpdater is built after 2 s, and its callback may
         * launch the activity while visible outside ambient mode.
         */
        private void startSession() {
            mapActive=true;

            state.gpsValid=false;
            state.bkData=null; state.bkDist=null;

            setAltitudeVisible(false);
            MapData.altitudeRequested=false;

            MapData.exiting=false;
            loadParams();
            if (ParamStore.needsSetup(context)) {
                Intent intent = MainAct.createLauncherIntent();
                startActivity(intent);
                activityLaunched = true;
                mapActive=false;
                return;
            }

            mapLoader.setListener(this);
            mapLoader.setCenter(xe6/1e6f,ye6/1e6f,10);
            mapLoader.start();

            updaterHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mapUpdater = new MapUpdater(context, ParamStore.getUpdateSource(context), true, new Runnable() {
                        @Override
                        public void run() {
                            if (isVisible() && !ambientMode) {
                                if (ParamStore.shouldLaunchActivity(context)) {
                                    Intent intent = MainAct.createLauncherIntent();
                                    startActivity(intent);
                                    activityLaunched = true;

                                    return;
                                }
                            }
                        }
                    });
                }
            }, 2L*1000);

            if(isVisible()) {
                startMapDisplay();

                // The wake lock is held for the configured seconds, so 15 becomes 15000 ms.
                int wakeLockSec = ParamStore.getWakeLockSeconds(context);
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "chizWear:WL");
                wakeLock.acquire(wakeLockSec * 1000);
            }
        }

        /**
         * Layers are drawn in order: distance entry, data set, then altitude or default overlay,
         * then the center pointer while no fix exists.
         */
        @Override
        public void a(Canvas canvas, Rect bounds) {
            if(!mapActive) {
                drawMap(canvas);
                return;
            }

            renderer.canvas = canvas;
            renderer.translate(0, 0);

            if(state.bkDist!=null) {
                MapDrawer.drawBkEntry(context, canvas, state.bkDist, MapData.density, width / 2, true);
            }

            if(state.bkData!=null && state.bkData.entries!=null) {
                MapDrawer.drawBkData(context, canvas, state.bkData, state.gpsValid, MapData.density, width, height);
            }

            // An altitude of -1000 never shows the altitude layer.
            if(state.altitude!=-1000 && showAltitude) {
                MapDrawer.drawAltitude(context, canvas, state.altitude, MapData.density, width, height);
            } else {
                MapDrawer.draw(context, canvas, MapData.density, width, height, true);
            }

            if(!state.gpsValid) { //GPSがまだのときだけ、中心カーソル表示
                // Blinks with a 1600 ms period, visible for the first 800 ms; a remainder of 1000
                // hides it.
                boolean blink = ((System.currentTimeMillis() % 1600) < 800);
                MapDrawer.drawPointer(context, MapData.density, canvas, width, height, blink);
            }
        }
    }
}
