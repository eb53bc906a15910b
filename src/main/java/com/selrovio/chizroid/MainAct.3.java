package com.selrovio.chizroid;

import util.StringConcat;

import torvetro.RecordSummary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import location.LocationClient;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import app.ui.DockSplitter;
import app.ui.Pair;
import app.ui.TileMapUtil;
import app.ui.MapJumpClickListener;
import ui.AlarmStore;
import app.ui.DialogActionRunnable;
import app.ui.ChoiceClickListener;
import app.ui.AppUtil;
import app.ui.GpsController;
import app.ui.CompassController;
import app.ui.InputActionListener;
import app.ui.MapViewCallback;
import app.ui.Marker;
import app.ui.MapOverlay;
import app.ui.SettingsStore;
import ui.PhotoCacheMap;
import app.ui.Waypoint;
import app.ui.MainActAction;
import app.ui.TileInfo;
import app.ui.DialogClickListener7;
import app.ui.ExternalMapUtil;
import app.ui.MainActCallback;
import app.ui.ScaleBar;
import app.ui.MultiActionClickListener2;
import app.ui.GeoUtil;
import app.ui.LocationSearcher;
import app.ui.ViewUtil;

import app.geojson.AltitudeTileLoader;

import gps.BookmarkTouchListener;

public class MainAct extends Activity implements Marker {
    public static boolean compassInitialized;
    public static boolean hasPendingTrackLaunch;
    public static boolean exitingFlag;
    public static boolean fixMapOrientation;
    public static Context appContext;
    public static int screenWidth;
    public static final Object syncLockA = new Object();
    public static final Object lock = new Object();
    public static final int colorGold = Color.parseColor("#ffFFD700");
    public static final int colorSilver = Color.parseColor("#ffb0b0b0");
    public static final int colorGoldTranslucent = Color.parseColor("#90FFD700");
    public static final int colorDimGrayTranslucent = Color.parseColor("#90696969");
    public static float scaleWidth = 1.0F;
    public static float textScale = 1.0F;
    public int[] baseLats;
    public int[] baseLons;
    public int[] trackValues;
    public boolean started;
    public ArrayList overlayItems;
    public boolean pendingEmid;
    public Button extmapBackBtn;
    public TextView mapContainerView;
    public String pendingText;
    public TextView distanceTextView;
    public RecordSummary[] recordSummaries;
    public GpsController auxCtrl;
    public Button leftButton;
    public int displayMode;
    public Button rightButton;
    public int mapType;
    public int savedIndex;
    public ArrayList items;
    public AlarmStore forwardGeocoder;
    public boolean drawerOpenState;
    public int[] intValues;
    public int currentIndex;
    public int currentCount;
    public String[] names;
    public String currentName;
    public String[] keys;
    public String currentKey;
    public ScaleBar mapScale;
    public boolean busy;
    public DockSplitter dataSource;
    public Button alarmStopBtn;
    public CompassController compassControl;
    public AltitudeTileLoader altitudeLoader;
    public short[] shortBuffer;
    public CyberJpMapView cyberJpMapView;
    public YahooMapView yahooMapView;
    public ExternalMapView externalMapView;
    public TileMapView tileMapView;
    public byte[] byteBuf;
    public byte[] extraBytes;
    public GoogleMapV2View googleMapView;
    public boolean isRestored;
    public volatile int pendingCount;
    public volatile int pendingIndex;
    public ProgressBar progressBar;
    public TextView infoText;
    public ArrayList entries;
    public TextView cachedDateView;
    public View contentView;
    public ImageButton menuIconButton;
    public final HashMap nameMap = new HashMap<>();
    public int selectedIndex = -1;
    public final HashMap indexMap = new HashMap<>();
    public final Map syncMap = Collections.synchronizedMap(new PhotoCacheMap(1, (byte) 0));
    public final HashMap dataMap = new HashMap<>();
    public final TextView[] textViewPair = new TextView[2];
    public int selectedPosition = -1;
    public final SparseBooleanArray checkedIds = new SparseBooleanArray();
    public final SparseBooleanArray upperVisibleFlags = new SparseBooleanArray();
    public final SparseArray itemArray = new SparseArray<>();
    public final TextView[] statusTextArray = new TextView[4];
    public final MainActCallback callback = new MainActCallback(this, 4);
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/M/d");
    public final Date currentDate = new Date();

    public final void showSearchDialog(String preset) {
        View v           = this.getLayoutInflater().inflate(R.layout.locationsearch_input, null);
        EditText edit    = (EditText) v.findViewById(R.id.edtSrchInput);
        edit.setText(preset);
        CheckBox chk     = (CheckBox) v.findViewById(R.id.chkSrchJapanOnly);
        chk.setChecked(LocationSearcher.isJapanese);

        AlertDialog.Builder bld = new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_menu_search)
            .setTitle(R.string.prompt_chimeikensaku)
            .setView(v)
            .setPositiveButton(
                R.string.dialog_ok,
                new MultiActionClickListener2(this, edit, chk, 11))
            .setNegativeButton(R.string.dialog_cancel, new ChoiceClickListener(9));
        // The speak button is added only when drawerOpenState is set.
        boolean hasStt = drawerOpenState;
        if (hasStt) {
            bld.setNeutralButton(
                R.string.dialog_speak, new DialogClickListener7(this, 9));
        }

        // The dialog is shown first because the link action and the editor listener both take dlg.
        AlertDialog dlg = bld.show();

        boolean loggedIn = TorvetroInitAct.getLoginInfo(this) != null;

        int[] values = SettingsStore.values;
        StringBuilder sb = new StringBuilder();
        // PKAGH defaults to true, which picks ma_chimeikensaku_ds2. Logged-in users get an extra
        // line and no sign-in link.
        sb.append(getString(
            PreferenceManager.getDefaultSharedPreferences(this).getBoolean("PKAGH", true)
                ? R.string.ma_chimeikensaku_ds2
                : R.string.ma_chimeikensaku_ds));
        if (loggedIn) {
            sb.append("\n").append(getString(R.string.ma_chimeikensaku_ds1a));
        }
        TextView tv = (TextView) v.findViewById(R.id.txtSrchInput1);
        tv.setText(sb.toString());
        TextView tvLink = (TextView) v.findViewById(R.id.txtSrchInputLink);
        if (loggedIn) {
            tvLink.setVisibility(View.GONE);
        } else {
            ViewUtil.setLink(
                tvLink,
                getString(R.string.ma_chimeikensaku_ds1b),
                new DialogActionRunnable(this, dlg, 3));
            tvLink.setVisibility(View.VISIBLE);
        }

        edit.setInputType(InputType.TYPE_CLASS_TEXT);
        edit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        edit.setOnEditorActionListener(
            new InputActionListener(this, dlg, edit, chk, 3));
    }

    public final void changeMapMode(int mapMode, Boolean keepCompass, boolean forceChange) {
        /* Fall back to the current compass mode when none is given */
        boolean useCompass = (keepCompass == null) ? compassInitialized : keepCompass.booleanValue();

        /* Google Maps modes (2 and 3) are not available in "-g-off" builds */
        String ver = AppUtil.getVersionName(this);
        // Builds whose version name ends in "-g-off" cannot show modes 2 or 3. The request is
        // redirected to mode 4 after a long toast.
        if (ver.endsWith("-g-off") && (mapMode == 2 || mapMode == 3)) {
            Toast.makeText(this, R.string.ma_t_gmapna, 1).show();
            mapMode = 4;
        }

        // mapScale is deactivated before any branch runs. It stays off on the early returns below.
        mapScale.active = false;

        /* Decide whether the map type actually changes */
        int typeChange = 0;
        if (!forceChange) {
            int cur = this.mapType;
            // Switching between modes 2 and 3 does not count as a type change, because both use
            // the Google view. That path keeps the existing view and only updates mapType and the
            // main menu. forceChange always rebuilds.
            typeChange = (!(cur == 3 && mapMode == 2)
                       && !(cur == 2 && mapMode == 3)
                       && mapMode != cur) ? 1 : 0;
        } else {
            typeChange = 1;
        }

        /* Check whether the CyberJP relief setting has changed */
        if (typeChange == 0 && mapMode == 0 && cyberJpMapView != null) {
            boolean cuhs = SettingsStore.isCuhs(this);
            // In mode 0 a view rebuild is also forced when the stored relief choice differs from
            // the live view, or when either relief level is 0.
            if (cyberJpMapView.useCuhs != cuhs
                || cyberJpMapView.reliefLevel == 0
                || SettingsStore.getReliefF(this) == 0) {
                logDebug("ReliefType changed");
                typeChange = 1;
            }
        }

        /* Read position needed by most branches; null when the view is not ready */
        Waypoint wp = null;
        // The position is read for every rebuild and for every non-Google mode. If getSelectedItem
        // throws IllegalStateException, wp stays null and each branch that needs it returns early.
        // That skips updateLayout and the offline toast, and mapType keeps its old value.
        if (typeChange != 0 || (mapMode != 2 && mapMode != 3)) {
            try {
                wp = getSelectedItem();
            } catch (IllegalStateException e) {
                /* View not ready yet — wp stays null */
            }
        }

        if (mapMode == 0) {
            /* CyberJpMapView */
            if (typeChange != 0) {
                if (wp == null) return;
                int scale = getMapScale();
                this.mapType = 0;
                setupCyberJpView(wp.lat, wp.lon, scale);
            } else {
                this.mapType = 0;
            }
            switchRenderer(useCompass, cyberJpMapView);

        } else if (mapMode == 2 || mapMode == 3) {
            /* GoogleMapV2View */
            int zoomIdx;
            if (typeChange != 0) {
                if (wp == null) return;
                // Yahoo levels map to Google levels shifted down by one. The reverse path at 303
                // adds one back.
                if (mapType == 4) {
                    /* Coming from Yahoo */
                    int yahooLevel = YahooMapView.zoomLevels[getZoomIndex()];
                    zoomIdx = GeoUtil.findRotatedIndex(GoogleMapV2View.zoomLevels, yahooLevel - 1);
                } else {
                    zoomIdx = GeoUtil.indexOfInt(
                        GoogleMapV2View.zoomLevels,
                        GoogleMapV2View.zoomMaxLevels[getMapScale()]);
                }
                // Overlays are reset before mapType changes and the Google view is built.
                resetOverlays();
                mapType = mapMode;
                setupGoogleView(wp.lat, wp.lon, zoomIdx);
            } else {
                int curType = mapType;
                if (curType != mapMode) {
                    googleMapView.activity.getClass();
                    int hitMargin = MapOverlay.hitMargin;
                    mapType = mapMode;
                    AppUtil.refreshMainMenu(this);
                }
                GoogleMapV2View gmv = googleMapView;
                int[] values = SettingsStore.values;
                PreferenceManager.getDefaultSharedPreferences(this)
                    .getBoolean("PGUTRAF2", false);
                gmv.activity.getClass();
            }
            switchRenderer(useCompass, googleMapView);

        } else if (mapMode == 4) {
            /* YahooMapView */
            int zoomIdx;
            if (typeChange != 0) {
                if (wp == null) return;
                if (mapType == 2 || mapType == 3) {
                    /* Coming from Google: clamp the level into Yahoo's range */
                    int gLevel = GoogleMapV2View.zoomLevels[getZoomIndex()] + 1;
                    // The clamp treats index 9 as Yahoo's lowest level and index 0 as its highest.
                    // This keeps a converted Google level inside Yahoo's table before the index is
                    // looked up.
                    int minY   = YahooMapView.zoomLevels[9];
                    int maxY   = YahooMapView.zoomLevels[0];
                    if      (gLevel < minY) gLevel = minY;
                    else if (gLevel > maxY) gLevel = maxY;
                    zoomIdx = GeoUtil.findRotatedIndex(YahooMapView.zoomLevels, gLevel);
                } else {
                    int scale = getMapScale();
                    zoomIdx = GeoUtil.indexOfInt(
                        YahooMapView.zoomLevels,
                        YahooMapView.zoomMaxLevels[scale]);
                }
                mapType = 4;
                setupYahooView(wp.lat, wp.lon, zoomIdx);
            } else {
                mapType = 4;
            }
            switchRenderer(useCompass, yahooMapView);

        } else if (mapMode == 7) {
            /* Let the user pick a map for this area */
            if (wp == null) return;

            // Degrees become integer microdegrees, truncated toward zero. For example, 35.6812365
            // gives 35681236.
            int lat1e6 = (int)(wp.lat * 1e6);
            int lon1e6 = (int)(wp.lon * 1e6);
            ArrayList extMaps  = ExternalMapUtil.getMapsForArea (this, lat1e6, lon1e6);
            int coverCount = ExternalMapUtil.getMapsCovering(this, lat1e6, lon1e6).size();

            int sz = extMaps.size();
            String[] dispNames = new String[sz + 2];
            String[] prefVals  = new String[sz + 2];

            int i = 0;
            Iterator itE = extMaps.iterator();
            while (itE.hasNext()) {
                TileInfo ti = (TileInfo) itE.next();
                // The first coverCount maps cover the point and keep their plain path and name.
                // Later entries get a trailing arrow and a "#"-prefixed value. The two extra slots
                // hold "@" for map management and "" for cancel, which is why the arrays are sz +
                // 2 long.
                dispNames[i] = (i < coverCount)
                    ? ti.path
                    : StringConcat.concat(new StringBuilder(), ti.path, " \u2192");
                prefVals[i]  = (i < coverCount) ? ti.name : "#" + ti.name;
                i++;
            }
            dispNames[i] = getString(R.string.menu_map_manage);
            prefVals[i]  = "@";
            i++;
            dispNames[i] = getString(R.string.dialog_cancel);
            prefVals[i]  = "";

            AlertDialog.Builder bld = new AlertDialog.Builder(this).setTitle("");
            bld.setItems(
                dispNames,
                new MapJumpClickListener(this, prefVals, extMaps, wp, useCompass)
            ).show();
            // Mode 7 only opens the chooser. It leaves mapType unchanged and skips switchRenderer,
            // updateLayout and the offline toast.
            return;

        } else if (mapMode == 8) {
            /* TileMapView */
            if (TileMapUtil.loadSelectedSettings(this).current == null) {
                // With no current tile-map setting, mode 8 opens the list dialog and stops before
                // touching mapType.
                TileMapUtil.showTileMapListDialog(this, false, new MainActAction(this, 14));
                return;
            }
            if (typeChange != 0) {
                if (wp == null) return;
                int scale = getMapScale();
                this.mapType = 8;
                setupTileView(wp.lat, wp.lon, scale, 8);
            } else {
                this.mapType = 8;
            }
            switchRenderer(useCompass, tileMapView);

        } else if (mapMode == 9 || mapMode == 10) {
            /* TileMapView */
            if (typeChange != 0) {
                if (wp == null) return;
                int scale = getMapScale();
                this.mapType = mapMode;
                setupTileView(wp.lat, wp.lon, scale, mapMode);
            } else {
                this.mapType = mapMode;
            }
            switchRenderer(useCompass, tileMapView);
        }

        updateLayout();

        if (SettingsStore.isMapViewOffline(this)) {
            Toast.makeText(this, R.string.ma_t_offline, 1).show();
        }
    }

    public final void refreshSafely() {
        /* Guard against re-entrant call while already refreshing */
        if (this.isRestored) return;
        // isRestored works as a re-entry guard. A nested call returns at once, and finally clears
        // the flag even if rebuildArrays throws.
        this.isRestored = true;
        try {
            rebuildArrays();
        } finally {
            this.isRestored = false;
        }
    }

    public final void applyDefaultSettings() {
        int[] values = SettingsStore.values;
        SharedPreferences psh = PreferenceManager.getDefaultSharedPreferences(this);
        // PK_CYBAGR is written at the end whatever the screen density or storage state, so these
        // defaults are applied at most once.
        if (!psh.getBoolean("PK_CYBAGR", false)) {
            logDebug("applyDefaultSetting");

            if (SettingsStore.isExternalStorageAvailable()) {
                SettingsStore.setYahooCacheOnSd(this, true);
                SettingsStore.setCyberJpCacheOnSd(this, true);
            }

            boolean loaded = DispSettingAct.loaded;
            /* Adjust map line and text sizes automatically based on screen density */
            DisplayMetrics dm = AppUtil.getDisplayMetrics(this);
            // Only densities of 2.0 and above are changed. Since 3.5 is above 2.6, isXH implies
            // isXXH. For example, density 3.0 gives 15, "45", "30", cross width "5", grid "2" →
            // "3" and line width 10. Density 2.0 gives 10, "35", "25", "3", "2" and 8.
            if (dm.density >= 2.0f) {
                DispSettingAct.setBool(this, 100, true, false);
                boolean isXXH = dm.density >= 2.6;
                boolean isXH  = dm.density >= 3.5;
                DispSettingAct.setValue(106, this, String.valueOf(isXH ? 20 : (isXXH ? 15 : 10)));
                DispSettingAct.setValue(6,  this, isXH ? "60" : (isXXH ? "45" : "35"));
                DispSettingAct.setValue(48, this, isXH ? "40" : (isXXH ? "30" : "25"));
                SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(this).edit();
                ed.putString("PK_CROSSSIZE", "150");
                ed.putString("PK_CROSSWIDTH", isXH ? "8" : (isXXH ? "5" : "3"));
                ed.putString("PK_GRIDWIDTH", isXH ? "4" : (isXXH ? "3" : "2"));
                ed.apply();
                int lw = isXXH ? 10 : 8;
                // The track line width is set for indices -1 through 28, plus 1000.
                for (int i = -1; i < 29; i++) {
                    SettingsStore.setTrackLineWidth(this, i, lw);
                }
                SettingsStore.setTrackLineWidth(this, 1000, lw);
            }

            /* Mark defaults as applied so this block is skipped on next launch */
            SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(this).edit();
            ed.putBoolean("PK_CYBAGR", true);
            ed.apply();
        }
    }

    public final void updateLayout() {
        View root = this.findViewById(R.id.llMainCommon);
        int left = ScaleBar.computeBaseSize(this, scaleWidth)
                   + MapOverlay.tmpRect.left;
        root.setPadding(
            left,
            MapOverlay.tmpRect.top,
            (int)(scaleWidth * 5.0f) + MapOverlay.tmpRect.right,
            MapOverlay.tmpRect.bottom);
        updateZoomButtons();
        updateAutoTrackButton();
        boolean armed = AlarmStore.isArmed(this);
        // The stop button is visible only while an alarm is armed. alarmStopBtn must already be
        // bound.
        alarmStopBtn.setVisibility(armed ? View.VISIBLE : View.GONE);
        alarmStopBtn.setEnabled(true);
    }

    public final void stopGps() {
        GpsController ctrl = this.auxCtrl;
        // cancelled is set before any listener or handler is torn down.
        ctrl.cancelled = true;
        GpsController.log("stopGps");

        /* Cancel and invalidate the progress handler */
        androidx.appcompat.app.h_2 handler = ctrl.progressDialog;
        // Queued messages are removed before the handler is detached and dropped.
        if (handler != null) {
            handler.removeMessages(0);
            handler.b = null;
            GpsController.log("Handler finished");
            ctrl.progressDialog = null;
        }

        /* Remove the registered location callback */
        BookmarkTouchListener cb = ctrl.locationCallback;
        // If a fused-location callback exists, only it is removed. Otherwise both provider
        // requests are dropped and the wake lock is released. Failures in either path are logged,
        // and stopGps carries on.
        if (cb != null) {
            synchronized (BookmarkTouchListener.lock) {
                try {
                    LocationClient fused = cb.client;
                    if (fused != null) {
                        fused.removeUpdates(cb.callback);
                    }
                    BookmarkTouchListener.log("removeUpdates");
                } catch (Exception ex) {
                    BookmarkTouchListener.log("removeUpdate:Failed");
                }
            }
            ctrl.locationCallback = null;
        } else {
            /* Bump the search IDs and drop both location requests */
            ctrl.gpsSearchId++;
            ctrl.networkSearchId++;
            ctrl.removeRequest("gps");
            ctrl.removeRequest("network");

            PowerManager.WakeLock wl = ctrl.wakeLock;
            if (wl != null) {
                try {
                    wl.release();
                    GpsController.log("wakelock released");
                } catch (RuntimeException ex) {
                    GpsController.log("wakelock release failed");
                }
            }
        }

        // The compass is stopped here only when exiting, with no forwardGeocoder, the compass not
        // enabled and no track launch pending. exitingFlag is cleared in every case inside this
        // block.
        if (exitingFlag && forwardGeocoder == null) {
            if (!CompassController.enabled && !hasPendingTrackLaunch) {
                compassControl.stop();
            }
            exitingFlag = false;
        }

        mapScale.accuracy = 0.0f;
        refreshOverlay();
        // The keep-screen-on flag is cleared last, after the overlay has been redrawn without
        // accuracy.
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public final void updateLastCachedLabel(long cacheTimestamp) {
        if (cachedDateView == null) return;

        // hideCacheInfo is loaded lazily on first use.
        if (DispSettingAct.hideCacheInfo == null) {
            DispSettingAct.loadHideCacheInfo(this);
        }
        if (DispSettingAct.hideCacheInfo.booleanValue()) {
            cachedDateView.setVisibility(View.GONE);
            menuIconButton.setVisibility(View.GONE);
        } else if (cacheTimestamp > 0L) {
            progressBar.setVisibility(View.INVISIBLE);
            infoText.setVisibility(View.GONE);
            boolean isOffline = SettingsStore.isMapViewOffline(this);
            menuIconButton.setVisibility(isOffline ? View.GONE : View.VISIBLE);
            Long stored = SettingsStore.recacheInterval;
            long cached;
            if (stored != null) {
                cached = stored;
            } else {
                String periods = PreferenceManager.getDefaultSharedPreferences(this)
                        .getString("PK_CACHE_RECACHE_BTN", String.valueOf(0));
                long count = 0L;
                try {
                    count = Long.parseLong(periods);
                } catch (NumberFormatException ne) {
                }
                // The preference counts 30-day periods and the result is kept in
                // SettingsStore.recacheInterval. For example, "3" gives 7776000000 ms, which is 90
                // days. The long literal keeps the product from overflowing an int. An unparsable
                // value gives 0, and a zero interval never counts as fresh, so the date label is
                // shown.
                cached = count * 2592000000L; /* 30 days */
                SettingsStore.recacheInterval = cached;
            }
            boolean tileStillFresh =
                cached != 0L && cached + cacheTimestamp >= System.currentTimeMillis();
            if (tileStillFresh) {
                cachedDateView.setVisibility(View.GONE);
                menuIconButton.setVisibility(View.GONE);
            } else {
                cachedDateView.setVisibility(isOffline ? View.GONE : View.VISIBLE);
                // The shared Date is reused rather than allocated on each call.
                Date d = this.currentDate;
                d.setTime(cacheTimestamp);
                cachedDateView.setText(
                    getString(R.string.ma_lastcached_t) + dateFormat.format(d));
            }
        } else if (cacheTimestamp < 0L) {
            cachedDateView.setVisibility(View.GONE);
            menuIconButton.setVisibility(View.GONE);
        } else {
            cachedDateView.setText(R.string.ma_lastcached_nodata);
        }
    }

    public final void resumeTrack(boolean showToast, boolean centreOnTrack) {
        MapOverlay.showDirection = false;
        int[] lats = this.baseLats;
        if (lats == null) return;
        // The arrays hold microdegrees, and only the last point is used. For example, 35681236 /
        // 1e6f is 35.681236. baseLons must be at least as long as baseLats.
        // MapOverlay.showDirection is cleared even when the method returns early.
        int last = lats.length - 1;
        if (last < 0) return;
        if (showToast) {
            Toast.makeText(this.appContext, R.string.ma_t_resume_trackupdate, 0).show();
        }
        if (centreOnTrack) {
            postTrackPosition(this.baseLats[last] / 1e6f, this.baseLons[last] / 1e6f, true);
        } else {
            postTrackPosition(this.baseLats[last] / 1e6f, this.baseLons[last] / 1e6f, false);
        }
    }

    public final void updateTextSizes() {
        /* Text sizes */
        TextView[] v2 = this.textViewPair;
        // Unit 1 is TypedValue.COMPLEX_UNIT_DIP.
        v2[0].setTextSize(1, DispSettingAct.getTextSize(this, 45, 16));
        v2[1].setTextSize(1, DispSettingAct.getTextSize(this, 45, 16));
        this.mapContainerView.setTextSize(1, DispSettingAct.getTextSize(this, 46, 16));
        this.distanceTextView.setTextSize(1, DispSettingAct.getTextSize(this, 46, 16));
        TextView[] v3 = this.statusTextArray;
        v3[1].setTextSize(1, DispSettingAct.getTextSize(this, 47, 16));
        v3[0].setTextSize(1, DispSettingAct.getTextSize(this, 47, 16));
        // The last two status texts are drawn 2 and 4 units smaller than the others.
        v3[3].setTextSize(1, DispSettingAct.getTextSize(this, 47, 16) - 2);
        v3[2].setTextSize(1, DispSettingAct.getTextSize(this, 47, 16) - 4);

        /* Maximum label widths */
        DispSettingAct.compactWidth = null;
        int surplusDp;
        if (DispSettingAct.hasSidePanel(this)) {
            int panelMode = DispSettingAct.getSidePanelMode(this);
            surplusDp = panelMode == 3
                ? 160
                : (panelMode == 4 ? 140 : 110);
        } else {
            surplusDp = 110;
        }
        // The label width is the screen width minus the side-panel allowance and the scale bar's
        // base size. For example, a 1080 px screen with scaleWidth 3.0 and a 110 dp allowance
        // leaves 1080 - 330 - base size.
        int maxWidth = screenWidth
            - (int)(surplusDp * scaleWidth)
            - ScaleBar.computeBaseSize(this, scaleWidth);
        // Wide labels get a limit of 5000 × scaleWidth. Narrow labels share maxWidth and set
        // compactWidth to TRUE; otherwise it stays null.
        int maxNarrow = (int)(scaleWidth * 5000.0f);
        if (!DispSettingAct.isWideLabel(this)) {
            DispSettingAct.compactWidth = Boolean.TRUE;
            maxNarrow = maxWidth;
        }
        this.mapContainerView.setMaxWidth(maxWidth);
        v2[0].setMaxWidth(maxNarrow);
        v2[1].setMaxWidth(maxNarrow);
    }

    public final void clearPhotoBitmapCache() {
        Map cache = this.syncMap;
        for (Map.Entry entry : (Set<Map.Entry>) cache.entrySet()) {
            // Each value is a Pair whose second element is a Bitmap, or null. Bitmaps are recycled
            // before the map is cleared, and the logged size is taken before clearing.
            Bitmap bmp = (Bitmap) ((Pair) entry.getValue()).second;
            if (bmp != null) {
                bmp.recycle();
            }
        }
        logDebug("photoBmpCacheCleared:" + cache.size());
        cache.clear();
    }

    public final void updateManageButton(boolean selectedItemChanged) {
        View btn = this.extmapBackBtn;
        // This only applies in mode 7. The button shows when the selection changed and an external
        // map view exists.
        if (btn == null || this.mapType != 7) return;
        if (selectedItemChanged && this.externalMapView != null) {
            btn.setVisibility(View.VISIBLE);
        } else {
            btn.setVisibility(View.GONE);
        }
    }

    public final void syncBookmarkSkipMode() {
        // The three locks are taken one after another and never nested.
        synchronized (MainAct.lock) {
            this.checkedIds.clear();
            this.upperVisibleFlags.clear();
        }

        if (this.byteBuf != null) {
            logDebug("## START SYNC: bookmarkPointSkipModeSync");
            synchronized (MainAct.syncLockA) {
                byte[] primary = this.byteBuf;
                // Buffers shorter than 200 are filled with 1 and their pending value set to 0.
                // Longer ones are filled with 0 and the pending value set to 1. extraBytes follows
                // the same rule only when present.
                if (primary.length < 200) {
                    /* Few items — mark all with 1 */
                    Arrays.fill(primary, (byte) 1);
                    this.pendingCount = 0;
                    byte[] secondary = this.extraBytes;
                    if (secondary != null) {
                        Arrays.fill(secondary, (byte) 1);
                        this.pendingIndex = 0;
                    }
                } else {
                    /* Many items — mark all with 0 */
                    Arrays.fill(primary, (byte) 0);
                    this.pendingCount = 1;
                    byte[] secondary = this.extraBytes;
                    if (secondary != null) {
                        Arrays.fill(secondary, (byte) 0);
                        this.pendingIndex = 1;
                    }
                }
            }
            logDebug("## END SYNC: bookmarkPointSkipModeSync");
        }

        /* Reset MapOverlay's pending data */
        synchronized (MapOverlay.lock) {
            MapOverlay.pendingTiles = null;
            MapOverlay.labelOffset  = 0;
        }
    }

    public final void switchRenderer(boolean resetPredict, MapViewCallback newRenderer) {
        /* Hand the new map view to the compass controller, or let the view handle it itself */
        boolean needReset;
        // Entering compass mode zeroes the heading only if the compass was not already on. Leaving
        // compass mode always zeroes it. Otherwise a reset happens only when a track launch is
        // pending.
        if (resetPredict) {
            if (!compassInitialized) {
                MapOverlay.heading = 0.0f;
                MapOverlay.snappedHeading = 0.0f;
            }
            needReset = true;
        } else if (compassInitialized) {
            MapOverlay.heading = 0.0f;
            MapOverlay.snappedHeading = 0.0f;
            needReset = false;
        } else {
            needReset = hasPendingTrackLaunch;
        }

        // exitingFlag is captured before stop() and before the flags are cleared, so the restart
        // order below can still see it.
        boolean wasExiting = exitingFlag;
        this.compassControl.stop();

        exitingFlag        = false;
        hasPendingTrackLaunch = false;
        compassInitialized = resetPredict;

        if (CompassController.enabled) {
            CompassController ctrl = this.compassControl;
            ctrl.sensorHelper = newRenderer;

            // The restart order is 2, then 3, then 1. Without the compass, the new renderer is
            // cleared instead.
            if (needReset) ctrl.start(2);
            if (wasExiting) this.compassControl.start(3);

            this.compassControl.start(1);
        } else {
            newRenderer.clear();
        }
    }

    public final void updateOrientation() {
        if (fixMapOrientation) {
            // While fixed, the current orientation is locked: configuration value 2 is landscape,
            // so it requests 0 (landscape), else 1 (portrait). Value -1 releases the lock.
            if (this.getResources().getConfiguration().orientation == 2) {
                this.setRequestedOrientation(0);
            } else {
                this.setRequestedOrientation(1);
            }
        } else {
            this.setRequestedOrientation(-1);
        }
    }

    public final void updateTrackSkipColors() {
        // While pendingEmid is set, the translucent (0x90 alpha) color variants are used.
        if (pendingEmid) {
            this.mapContainerView.setBackgroundColor(colorGoldTranslucent);
            this.findViewById(R.id.trackSkipUpdate)
                .setBackgroundColor(colorDimGrayTranslucent);
        } else {
            this.mapContainerView.setBackgroundColor(colorGold);
            this.findViewById(R.id.trackSkipUpdate)
                .setBackgroundColor(colorSilver);
        }
    }
}
