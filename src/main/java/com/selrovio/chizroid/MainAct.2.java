package com.selrovio.chizroid;

import text.StringUtil;

import torvetro.RecordSummary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.a0_2;

import com.google.android.gms.maps.MapView;
import java.util.ArrayList;
import java.util.HashMap;
import app.ui.AppUtil;
import app.ui.ButtonActionListener;
import app.ui.CancelHandler;
import app.ui.CommonGraphics;
import app.ui.CompassController;
import app.ui.Constants;
import app.ui.DialogActionRunnable;
import ui.DialogClickListener;
import app.ui.DockSplitter;
import app.ui.ExternalMapUtil;
import app.ui.GeoUtil;
import app.ui.GpsController;
import app.ui.MainActAction;
import app.ui.MainActCallback;
import ui.MainActClickListener;
import app.ui.MainDismissListener;
import app.ui.MapModeColorListener;
import ui.MapState;
import app.ui.MapTabChangeListener;
import app.ui.Marker;
import app.ui.SettingApplier;
import app.ui.SettingsApplyListener;
import app.ui.SettingsStore;
import app.ui.TileInfo;
import app.ui.TrackChart;
import app.ui.TrackPlayer;
import app.ui.ViewUtil;

/**
 * Main map activity. Each setup method inflates the layout for one map mode and sets the other
 * modes' view fields to null, so only the current mode's map view stays set.
 */
public class MainAct extends Activity implements Marker {
    public static boolean rotateMap;
    public static boolean debugLog;
    public static boolean yahooAlertShown;
    public static float densityScale = 1.0F;
    public static float displayDensity = 1.0F;
    public int[] baseLats; // base trace coordinates (microdegrees)
    public int[] baseLons;
    public TrackChart layerStack;
    public int trackState;
    public boolean initialized;
    public ArrayList cachedPageLists;
    public ArrayList cachedIndexLists;
    public ArrayList cachedFlagLists;
    public ArrayList selectedFiles;
    public String currentTitle;
    public Button actionButtonA; // two side buttons shown while a track is displayed
    public Button actionButtonB;
    public RecordSummary[] records;
    public Button leftButton;
    public Button rightButton;
    public GpsController gpsController;
    public int screenMode;
    public int mapType;
    public int displayMode;
    public int lastDisplayState;
    public ArrayList layerList;
    public int[] layerIds;
    public int[] layerFlags;
    public String[] menuLabels;
    public String[] categories;
    public DockSplitter dataSource;
    public boolean restored;
    public TrackPlayer activeTrackPoint;
    public int[] layerOrder;
    public CompassController compassController;
    public short[] altitudes;
    public CyberJpMapView cyberJpMapView;
    public YahooMapView yahooMapView;
    public ExternalMapView externalMapView;
    public String externalUrl;
    public ExternalImportReceiver importReceiver;
    public TileMapView tileMapView;
    public View contentView; // Google Maps main_gmapv2 view (kept while in Google mode)
    public GoogleMapV2View googleMapView;
    public boolean trackMode;
    public volatile int loadingCount;
    public volatile int loadedCount;
    public ZoomControls zoomControls;
    public ProgressBar progressBar;
    public TextView infoText;
    public ArrayList markerList;
    public TextView cachedDateText;
    public View trackPanel;
    public ImageButton menuIconButton;
    public final HashMap iconCache = new HashMap<>();
    public int selectedLayer = -1;
    public int selectedMarker = -1;
    public final SparseBooleanArray layerVisible = new SparseBooleanArray();
    public final SparseBooleanArray layerLoaded = new SparseBooleanArray();
    public final SparseArray layerViews = new SparseArray<>();

    /** Shows the two track buttons only while a track is displayed and the display setting allows it. */
    public final void updateTrackButtons() {
        // A null actionButtonA means the track buttons are not on screen. actionButtonB is used
        // without a check, so it must be set whenever A is.
        if (actionButtonA != null) {
            int visibility;
            if (layerStack != null) {
                // The display flag is read from settings once, with a default of true, and kept in
                // a static so later calls skip the read.
                Boolean cached = DispSettingAct.showTrackButtons;
                boolean show;
                if (cached != null) {
                    show = cached;
                } else {
                    show = DispSettingAct.readFlag(this, 14, true);
                    DispSettingAct.showTrackButtons = show;
                }
                if (show) {
                    // 0 is View.VISIBLE and 8 is View.GONE, so hidden buttons take no layout
                    // space.
                    visibility = 0;
                } else {
                    visibility = 8;
                }
            } else {
                visibility = 8;
            }
            actionButtonB.setVisibility(visibility);
            actionButtonA.setVisibility(visibility);
        }
    }

    /**
     * Sets up the CyberJapan map mode: inflates the main layout, sets the initial
     * center and zoom, configures the +/- zoom controls and progress UI,
     * and clears the other map views.
     */
    public final void setupCyberJpView(double x, double y, int defaultZoom) {
        setContentView(R.layout.main);
        ViewUtil.attachDragHandler(findViewById(R.id.rlMainStack), true, true, new MainActCallback(this, 5));
        cyberJpMapView = (CyberJpMapView) findViewById(R.id.surface);
        AppUtil.refreshMainMenu(this);

        // Degrees are scaled to microdegrees, e.g. 35.5 becomes 35,500,000.
        cyberJpMapView.setCenter(x * 1E06, y * 1E06);
        int tmpZoom;
        // With zoom steps present, the index one past defaultZoom is clamped into their range.
        // Without them, defaultZoom is used as is and must be a valid index into zoomLevels.
        if (cyberJpMapView.zoomSteps != null) {
            tmpZoom = CyberJpMapView.clampZoomIndex(cyberJpMapView.zoomSteps, defaultZoom + 1);
        } else {
            tmpZoom = defaultZoom;
        }
        cyberJpMapView.zoomIndex = tmpZoom;
        // zoomLevel is derived only after zoomIndex is final, and the tile loader and log below
        // read it.
        cyberJpMapView.zoomLevel = CyberJpMapView.zoomLevels[cyberJpMapView.zoomIndex];
        if (cyberJpMapView.tileLoader != null) {
            // on some devices zoom 17 is requested as 16
            boolean limitedDevice = SettingsStore.isNu4500(cyberJpMapView.mainAct);
            if (cyberJpMapView.zoomLevel == 17 && limitedDevice) {
                cyberJpMapView.tileLoader.currentZoom = 16;
            } else {
                cyberJpMapView.tileLoader.currentZoom = cyberJpMapView.zoomLevel;
            }
        }
        StringBuilder builder = new StringBuilder("setInitCenter:");
        builder.append(cyberJpMapView.centerX);
        builder.append(",");
        StringUtil.appendParts(builder, cyberJpMapView.centerY, ":", tmpZoom, ":");
        CyberJpMapView.log(builder.append(cyberJpMapView.zoomLevel).toString());
        // overZoomImageLevel is a static and is read by the zoom indicator just below, so it must
        // be set first.
        if (cyberJpMapView.zoomOffset != null) {
            int[] znstr = CyberJpMapView.zoomLevels;
            int imgZoom = znstr[GeoUtil.findRotatedIndex(znstr, cyberJpMapView.zoomOffset.intValue() + cyberJpMapView.zoomLevel)];
            CyberJpMapView.overZoomImageLevel = imgZoom;
        }

        if (cyberJpMapView.zoomIndicator != null) {
            // At or above the over-zoom threshold the indicator shows the over-zoom image level,
            // otherwise the normal one.
            cyberJpMapView.zoomIndicator.setZoomParams(false, cyberJpMapView.zoomLevel >= cyberJpMapView.overZoomThreshold
                ? CyberJpMapView.overZoomImageLevel : CyberJpMapView.normalImageLevel, 0, 0, 0);
        }

        // Applied after the loader zoom and indicator are set, so all of them agree on one level.
        cyberJpMapView.applyZoomLevel(cyberJpMapView.zoomLevel);

        CyberJpMapView.adjustForDevice(cyberJpMapView.mainAct);
        zoomControls = (ZoomControls) findViewById(R.id.zoomControl);
        updateZoomControls();
        zoomControls.setZoomInListener(new MainActClickListener(this, 13));
        zoomControls.setZoomOutListener(new MainActClickListener(this, 14));
        AppUtil.layoutZoomControls(this.mapType, densityScale, zoomControls,
            findViewById(R.id.mainStackBottom),
            (TextView) findViewById(R.id.txtCymap_copyright));

        // progress display
        progressBar = (ProgressBar) findViewById(R.id.progress);
        infoText = (TextView) findViewById(R.id.progressMessage);

        initViews();

        // --- set up the cache date display ---
        cachedDateText = (TextView) findViewById(R.id.cachedDate);

        menuIconButton = (ImageButton) findViewById(R.id.recacheBtn);
        menuIconButton.setOnClickListener(new MainActClickListener(this, 15));
        // Needs cachedDateText and menuIconButton from the layout just inflated.
        updateCachedDate();

        // clear the other views
        googleMapView = null;
        yahooMapView = null;
        externalMapView = null;
        tileMapView = null;
    }

    /** Sets up the external map mode view. */
    public final void setupExternalView(double x, double y, int defaultZoom, String externalUrl) {
        setContentView(R.layout.main_ext);
        ViewUtil.attachDragHandler(findViewById(R.id.rlMainStack), true, true, new MainActCallback(this, 7));

        // The URL is kept on the activity and also becomes the view's map key used for reading map
        // info.
        this.externalUrl = externalUrl;
        externalMapView = (ExternalMapView) findViewById(R.id.emap);
        AppUtil.refreshMainMenu(this);

        ExternalMapView vm = externalMapView;
        vm.setCenter(x * 1E06, 1E06 * y);
        vm.mapKey = externalUrl;
        // Map info and indicators are set only when the view has its activity.
        if (vm.mainAct != null) {
            TileInfo emi = ExternalMapUtil.readMapInfo(vm.mainAct, externalUrl);
            vm.setMapInfo(emi);
            if (vm.controller != null) vm.controller.setMapSettings(vm.mapKey, emi);
            if (vm.zoomIndicator != null) {
                int zoomLevel = vm.zoomLevel;
                vm.zoomIndicator.setZoomParams(SettingsStore.isNu4500(vm.mainAct), zoomLevel, 0, 0, 0);
            }
            if (vm.subZoomIndicator != null) vm.subZoomIndicator.setZoomParams(false, vm.zoomLevel, 0, 0, 0);
        }

        // A defaultZoom outside zoomLevels leaves the view's initialZoom unchanged.
        if (defaultZoom >= 0 && defaultZoom < ExternalMapView.zoomLevels.length) {
            vm.initialZoom = ExternalMapView.zoomLevels[defaultZoom];
        }

        CyberJpMapView.adjustForDevice(vm.mainAct);
        zoomControls = (ZoomControls) findViewById(R.id.zoomControl);
        updateZoomControls();
        zoomControls
            .setZoomInListener(new MainActClickListener(this, 18));
        zoomControls.setZoomOutListener(new MainActClickListener(this,
            19));
        AppUtil.layoutZoomControls(this.mapType, densityScale, zoomControls,
            findViewById(R.id.mainStackBottom),
            (TextView) findViewById(R.id.txtCymap_copyright));

        initViews();

        // clear the other views
        cachedDateText = null;
        menuIconButton = null;
        progressBar = null;
        infoText = null;

        cyberJpMapView = null;
        googleMapView = null;
        yahooMapView = null;
        tileMapView = null;
    }

    /**
     * Sets up the Google Maps mode view.
     *
     * <p>Reuses the already-inflated layout when it exists, otherwise inflates it,
     * then hooks up the drag listener and zoom buttons and clears the other map views.
     */
    public final void setupGoogleView(double x, double y, int defaultZoom) {
        logDebug("setupGoogleMapView: x=" + x + ",y=" + y + ",zoom=" + defaultZoom);

        new MainActAction(this, 15);
        int initState = Constants.initState;
        // The Google layout is inflated once and kept in contentView. Later switches back to this
        // mode reuse the same view, and its MapView with it.
        boolean needSetContentView = false;
        if (contentView == null) {
            contentView = getLayoutInflater().inflate(R.layout.main_gmapv2, null);
            needSetContentView = true;
        }
        setContentView(contentView);

        // --- watch screen drags ---
        ViewUtil.attachDragHandler(findViewById(R.id.rlMainStack), false, false, new MainActCallback(this, 6));

        MapView mapView = (MapView) findViewById(R.id.gmapview);
        if (needSetContentView) {
            new Bundle();
        }

        if (debugLog) {
            Log.d("**chiz MapV2Util", "getMapAsync");
        }

        AppUtil.refreshMainMenu(this);

        // --- set up the zoom buttons ---
        zoomControls = (ZoomControls) findViewById(R.id.zoomControl);
        zoomControls.setZoomInListener(new MainActClickListener(this,
            16));
        zoomControls.setZoomOutListener(new MainActClickListener(this,
            17));

        initViews();

        // clear the other views
        cachedDateText = null;
        menuIconButton = null;

        progressBar = null;
        infoText = null;

        cyberJpMapView = null;
        yahooMapView = null;
        externalMapView = null;
        tileMapView = null;
    }

    /** Sets up the Tile map mode view. */
    public final void setupTileView(double x, double y, int defaultZoom, int mapMode) {
        setContentView(R.layout.main_tile);
        ViewUtil.attachDragHandler(findViewById(R.id.rlMainStack), true, true, new MainActCallback(this, 9));

        // setMapMode runs before setInitCenter so the center and zoom are applied for the chosen
        // mode.
        tileMapView = (TileMapView) findViewById(R.id.surface);
        tileMapView.setMapMode(mapMode);

        AppUtil.refreshMainMenu(this);

        // The tile view takes degrees directly, unlike the other modes, which scale to
        // microdegrees.
        tileMapView.setInitCenter(x, y, defaultZoom);

        zoomControls = (ZoomControls) findViewById(R.id.zoomControl);
        updateZoomControls();
        zoomControls.setZoomInListener(new MainActClickListener(this, 23));
        zoomControls.setZoomOutListener(new MainActClickListener(this,
            24));
        AppUtil.layoutZoomControls(mapMode, densityScale, zoomControls,
            findViewById(R.id.mainStackBottom),
            (TextView) findViewById(R.id.txtCymap_copyright));

        // progress display
        progressBar = (ProgressBar) findViewById(R.id.progress);
        infoText = (TextView) findViewById(R.id.progressMessage);

        initViews();

        cachedDateText = (TextView) findViewById(R.id.cachedDate);
        menuIconButton = (ImageButton) findViewById(R.id.recacheBtn);
        menuIconButton.setOnClickListener(new MainActClickListener(this,
            25));
        updateCachedDate();

        // clear the other views
        cyberJpMapView = null;
        googleMapView = null;
        yahooMapView = null;
        externalMapView = null;
    }

    /** Sets up the Yahoo map mode view. */
    public final void setupYahooView(double x, double y, int defaultZoom) {

        // A static flag, so the toast appears at most once per process.
        if (!yahooAlertShown) {
            yahooAlertShown = true;
            Toast.makeText(this, R.string.ma_t_yahooalert, Toast.LENGTH_SHORT).show();
        }
        setContentView(R.layout.main_y);
        ViewUtil.attachDragHandler(findViewById(R.id.rlMainStack), true, true, new MainActCallback(this, 8));
        yahooMapView = (YahooMapView) findViewById(R.id.ymap);
        AppUtil.refreshMainMenu(this);

        YahooMapView vm = yahooMapView;
        vm.setCenter(x * 1E06, y * 1E06);

        vm.zoomIndex = defaultZoom;

        // Same clamp as the CyberJapan mode. Without zoom steps, defaultZoom must already be a
        // valid index.
        if (vm.zoomSteps != null) {
            vm.zoomIndex = CyberJpMapView.clampZoomIndex(vm.zoomSteps, vm.zoomIndex + 1);
        }
        vm.zoomLevel = vm.getZoomLevels()[vm.zoomIndex];
        if (vm.imageLoader != null) {
            vm.imageLoader.setZoomLevel(vm.zoomLevel);
        }
        if (vm.zoomOffset != null) {
            // The image zoom is a static shared by all Yahoo views and is set from offset plus
            // current level.
            YahooMapView.imageZoomLevel = YahooMapView.zoomLevels[GeoUtil
                .findRotatedIndex(YahooMapView.zoomLevels, vm.zoomOffset.intValue() + vm.zoomLevel)];
        }

        CyberJpMapView.adjustForDevice(vm.mainAct);
        zoomControls = (ZoomControls) findViewById(R.id.zoomControl);
        updateZoomControls();
        zoomControls
            .setZoomInListener(new MainActClickListener(this, 20));
        zoomControls.setZoomOutListener(new MainActClickListener(this,
            21));

        TextView tv = (TextView) findViewById(R.id.txtCymap_copyright);
        // Uses the second line of the description string. The string must hold at least two lines.
        String yahooDesc = getText(R.string.bllc_desc_y1).toString().split("\n")[1];
        tv.setText(yahooDesc);

        AppUtil.layoutZoomControls(this.mapType, densityScale, zoomControls,
            findViewById(R.id.mainStackBottom), tv);

        // progress display
        progressBar = (ProgressBar) findViewById(R.id.progress);
        infoText = (TextView) findViewById(R.id.progressMessage);

        initViews();

        // --- set up the cache date display ---
        cachedDateText = (TextView) findViewById(R.id.cachedDate);

        menuIconButton = (ImageButton) findViewById(R.id.recacheBtn);
        menuIconButton.setOnClickListener(new MainActClickListener(this, 22));
        updateCachedDate();

        // clear the other views
        cyberJpMapView = null;
        googleMapView = null;
        externalMapView = null;
        tileMapView = null;
    }

    /** Moves the selection to another point of the displayed track and centers the map on it. */
    public final void showTrackPoint(int dir) {
        // A player that is not running is marked stopped and released before a new one is made.
        if (activeTrackPoint != null && !activeTrackPoint.running) {
            activeTrackPoint.stopped = true;
            activeTrackPoint = null;
        }
        // A negative dataSetIndex means no track is selected, and nothing moves.
        if (layerStack != null && layerStack.dataSetIndex >= 0) {
            int trackIndex = layerStack.dataSetIndex;

            int[] coordLats;
            int[] coordLons;
            // Index 0 is the base trace. Higher indices read the cached lists.
            if (trackIndex == 0) {
                coordLats = baseLats;
                coordLons = baseLons;
            } else {
                // further tracks start at index 1 of the parallel lists (base at 0)
                coordLats = (int[]) cachedPageLists.get(trackIndex - 1);
                coordLons = (int[]) cachedIndexLists.get(trackIndex - 1);
            }

            activeTrackPoint = new TrackPlayer(this, coordLats, coordLons, null,
                trackIndex);
            // The step is clamped to the track's ends. With selectedIndex 49, dir +1 and 50
            // points, idx stays 49. The coordinate arrays must not be empty.
            int idx = layerStack.selectedIndex + dir;
            if (idx < 0) {
                idx = 0;
            }
            if (idx >= coordLats.length) {
                idx = coordLats.length - 1;
            }
            activeTrackPoint.lastIndex = idx;
            activeTrackPoint.running = true;
            // Microdegrees back to degrees, e.g. 35,500,000 / 1E06 = 35.5.
            postTrackPosition(coordLats[idx] / 1E06F, coordLons[idx] / 1E06F, true);
        }
    }

    /** Shows the map-selection dialog. */
    public final void showMapSelectDialog(int tabIndex) {
        View texentryLayout = getLayoutInflater().inflate(R.layout.map_select, null);

        int defaultColor = Color.parseColor("#a0a0a0");
        int activeColor = Color.WHITE;

        // Snapshot of the map type that the dialog's initial radio, colors and traffic state are
        // based on.
        lastDisplayState = mapType;

        TabHost tabHost = (TabHost) texentryLayout.findViewById(R.id.tabhost);
        tabHost.setup();
        SettingApplier layoutCompat = SettingAct.newCompatHelper();
        TabHost.TabSpec tab1Spec = tabHost.newTabSpec("tab1").setContent(R.id.mapmode_tab1);
        TabHost.TabSpec tab2Spec = tabHost.newTabSpec("tab2").setContent(R.id.mapmode_tab2);
        TabHost.TabSpec tab3Spec = tabHost.newTabSpec("tab3").setContent(R.id.mapmode_tab3);
        TabHost.TabSpec tab4Spec = tabHost.newTabSpec("tab4").setContent(R.id.mapmode_tab4);
        tabHost.addTab(layoutCompat.setTabIndicator(tab1Spec, this, getString(R.string.msxml_tab1)));
        tabHost.addTab(layoutCompat.setTabIndicator(tab2Spec, this, getString(R.string.mx_batchloadbtn)));
        // Tabs are added as 1, 2, 4, 3, so tab index 2 shows the tab4 content and index 3 the tab3
        // content. tabIndex below counts in this order.
        tabHost.addTab(layoutCompat.setTabIndicator(tab4Spec, this, getString(R.string.msxml_tab4)));
        tabHost.addTab(layoutCompat.setTabIndicator(tab3Spec, this, getString(R.string.menu_etc)));

        CheckBox rotationBox = (CheckBox) texentryLayout.findViewById(R.id.mapmode_rot);
        rotationBox.setChecked(rotateMap);

        CheckBox checkFinishedMap = (CheckBox) texentryLayout.findViewById(R.id.mapmode_show_finishedmap);
        int[] zoomTable = SettingsStore.zoomTable;
        // The finished-map flag lives in the "STRT" preferences and defaults to false.
        boolean finishedMapChecked = getSharedPreferences("STRT", 0).getBoolean("SFM", false);
        checkFinishedMap.setChecked(finishedMapChecked);

        // --- Traffic setting ---
        CheckBox gtraffic = (CheckBox) texentryLayout.findViewById(R.id.gmap_traffic);
        SharedPreferences plref = PreferenceManager.getDefaultSharedPreferences(this);
        // The starting traffic value is handed to the apply listener together with the checkbox.
        boolean gtrafficon = plref.getBoolean("PGUTRAF2", false);
        gtraffic.setChecked(gtrafficon);
        // Traffic is only drawn as active for map types 2 and 3, the two Google modes in the radio
        // mapping below.
        boolean trafficSupported = (lastDisplayState == 2 || lastDisplayState == 3);
        gtraffic.setTextColor(trafficSupported ? activeColor : defaultColor);

        // Type 0 and any type not listed select the CyberJapan radio button.
        int mapModeID = R.id.mapmode_cyberjp;
        int currentMapType = lastDisplayState;
        if (currentMapType == 2) mapModeID = R.id.mapmode_gnormal;
        else if (currentMapType == 3) mapModeID = R.id.mapmode_gsatelite;
        else if (currentMapType == 4) mapModeID = R.id.mapmode_ynormal;
        else if (currentMapType == 7) mapModeID = R.id.mapmode_external;
        else if (currentMapType == 8) mapModeID = R.id.mapmode_wmt;
        else if (currentMapType == 9) mapModeID = R.id.mapmode_gsivector;
        else if (currentMapType == 10) mapModeID = R.id.mapmode_osm;
        final RadioGroup mapmodeRG = (RadioGroup) texentryLayout.findViewById(R.id.mapmode_group);

        mapmodeRG.check(mapModeID);

        RadioButton cyberJpBtn = ((RadioButton) texentryLayout.findViewById(R.id.mapmode_cyberjp));
        cyberJpBtn.setText(getString(R.string.msxml_2a));

        // --- relief note ---
        final TextView reliefExpl2 = (TextView) texentryLayout.findViewById(R.id.txtRelief_seek);
        // The relief note is drawn active only when the current type is 0.
        reliefExpl2.setTextColor(lastDisplayState == 0 ? activeColor : defaultColor);

        mapmodeRG.setOnCheckedChangeListener(new MapModeColorListener(gtraffic, defaultColor, reliefExpl2));

        if (AppUtil.getVersionName(this).endsWith("-g-off")) {
            // builds without Google Maps disable the Google map modes
            texentryLayout.findViewById(R.id.mapmode_gnormal).setEnabled(false);
            texentryLayout.findViewById(R.id.mapmode_gsatelite).setEnabled(false);
            gtraffic.setEnabled(false);
        }

        // --- set up the relief slider ---
        CommonGraphics.bindReliefControls(this, texentryLayout, R.string.mapmode_relief_seek, R.string.mapmode_relief_seek2, false);

        // --- set up the Fix Zoom Level button (only for the supported map types) ---
        final Button fzzbtn = (Button) texentryLayout.findViewById(R.id.mapmode_fixzoomlevel);
        // Fix Zoom Level is available for types 0, 4, 8, 9 and 10 only. Type 0 uses action 0, type
        // 4 uses action 1, and 8, 9 and 10 share action 2.
        if (mapType == 0 || mapType == 4 || mapType == 8 || mapType == 9 || mapType == 10) {
            fzzbtn.setEnabled(true);
            fzzbtn.setText(MapState.rotationFromGps ? R.string.msx_fixzoom2 : R.string.msx_fixzoom1);

            if (mapType == 0) {
                fzzbtn.setOnClickListener(new ButtonActionListener(0, fzzbtn, this));
            } else if (mapType == 4) {
                fzzbtn.setOnClickListener(new ButtonActionListener(1, fzzbtn, this));
            } else {
                fzzbtn.setOnClickListener(new ButtonActionListener(2, fzzbtn, this));
            }
        } else {
            fzzbtn.setEnabled(false);
        }

        // Finally launch the dialog
        AlertDialog thisDialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_map)
            .setTitle(getString(R.string.menu_map_manage)).setView(texentryLayout)
            .setPositiveButton(R.string.dialog_ok,
                new SettingsApplyListener(this, mapmodeRG, gtraffic,
                    gtrafficon, rotationBox, checkFinishedMap))
            .setNegativeButton(R.string.dialog_cancel, new DialogClickListener(this,
                10))
            .show();

        // The link is bound after show() because its runnable needs the dialog instance.
        TextView wmtLink = (TextView) texentryLayout.findViewById(R.id.mapmode_wmt_link);
        ViewUtil.setLinkText(wmtLink, getString(R.string.tmlx_btnEditLayer), new DialogActionRunnable(this, thisDialog, 4));

        tabHost.setOnTabChangedListener(new MapTabChangeListener(this, thisDialog, texentryLayout));

        // Set after the tab change listener is attached, so the listener sees this initial switch.
        tabHost.setCurrentTab(tabIndex);

        // listen for external imports while the dialog is shown
        importReceiver = new ExternalImportReceiver(this, texentryLayout, thisDialog);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.selrovio.chizroid.EXIMPORT_R");
        ExternalImportReceiver importReceiverA = importReceiver;
        // From API 34 the receiver is registered through a0_2.j with flag 4. Older versions use
        // the plain registerReceiver call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            a0_2.j(this, importReceiverA, filter, 4);
        } else {
            registerReceiver(importReceiverA, filter);
        }
        logDebug("reg:importReceiver");

        thisDialog.setOnDismissListener(new MainDismissListener(this, 1));
        thisDialog.setOnCancelListener(new CancelHandler(8, this));
    }

}
