package com.selrovio.chizroid;

import compat.PermissionCompat;

import torvetro.RecordSummary;

import app.ui.BackupExportTask;
import core.BackupPrepareTask;
import app.ui.BookmarkStorage;
import core.BoundedMap;
import core.CancelDialogListener;
import core.CheckBoxDialogListener;
import app.ui.CheckChangeListener;
import core.CloseDialogListener;
import core.CommonUtil;
import core.CustomMapSetting;
import core.CustomMapSource;
import core.CustomMapUtil;
import core.DenpaOverlay;
import app.ui.DetachSafeProgressDialog;
import core.DetailLinkAction;
import core.DialogActionClickListener;
import app.ui.DialogButtonClickListener;
import app.ui.GeoJsonFigureEditor;
import core.GeoJsonFile;
import app.ui.GeoJsonUtil;
import app.ui.GeoMeasure;
import app.ui.GeoUtil;
import app.ui.GpsController;
import core.LayerController;
import app.ui.AppUtil;
import app.ui.MainActAction;
import app.ui.MainActCallback;
import core.MainDialogListener;
import app.ui.MainDismissListener;
import core.MapModeClickListener;
import core.MapModeDismissListener;
import core.MapPoint;
import core.MapScale;
import core.MapUtil;
import app.ui.Marker;
import core.MultiActionClickListener;
import core.PositionTool;
import app.ui.QueueRunner;
import core.ReliefSeekHelper;
import app.ui.RuntimePermissions;
import core.ScaleChoiceListener;
import app.ui.SettingsStore;
import core.SharedState;
import core.TabIndicatorFactory;
import core.TrackDialogHelper;
import core.TrackOverlay;
import core.TrackSet;
import app.ui.TrackStartDialogListener;
import app.ui.TrackTabChangeListener;
import core.ViewState;
import app.ui.ViewUtil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import androidx.recyclerview.widget.s_2;
import com.selrovio.chizroid.gles20.GlesMapAct;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Main map activity. The static fields are shared across the process, so values such as the screen
 * size are seen by every user of this class.
 */
public class MainAct extends Activity implements Marker {
    public static Context appContext;
    public static Handler mainHandler;
    public static int screenWidth;
    public static int screenHeight;
    public static boolean debugMode;
    public static final Object lock = new Object();
    public static float displayDensity = 1.0F;
    public static int defaultZoom = 20;
    public int[] currentTrackData;
    public int[] trackColors;
    public TrackOverlay[] trackOverlays;
    public TrackSet trackSet;
    public int trackCount;
    public GeoMeasure geoMeasure;
    public boolean trackVisible;
    public TextView measureTextView;
    public boolean trackingActive;
    public ArrayList trackDataList;
    public ArrayList trackNames;
    public ArrayList trackFiles;
    public ArrayList trackOptions;
    public TextView statusTextView;
    public RecordSummary[] hostItems;
    public Button zoomInButton;
    public Button zoomOutButton;
    public GpsController gpsController;
    public Button myLocationButton;
    public int mapWidth;
    public Button trackButton;
    public int mapType;
    public int mapHeight;
    public int zoomLevel;
    public int pendingMapType;
    public ArrayList bookmarkList;
    public boolean drawerOpen;
    public int[] bookmarkGroups;
    public String pendingMenuArg;
    public int bookmarkCount;
    public DrawerLayout2 drawerLayout;
    public String[] bookmarkNames;
    public ScrollView drawerContent;
    public String[] bookmarkTitles;
    public MapScale mapScale;
    public QueueRunner queueRunner;
    public byte[] bookmarkIcons;
    public ViewState viewState;
    public Button menuButton;
    public int[] bookmarkLats;
    public LayerController layerController;
    public short[] bookmarkIconIds;
    public CyberJpMapView cyberJpMapView;
    public boolean[] bookmarkVisible;
    public YahooMapView yahooMapView;
    public ExternalMapView externalMapView;
    public boolean resumed;
    public TileMapView tileMapView;
    public int shareType;
    public byte[] bookmarkFlags;
    public View mapContainer;
    public GoogleMapV2View googleMapView;
    public boolean isRestored;
    public volatile int drawCounter;
    public String[] bookmarkDescriptions;
    public TextView infoTextView;
    public ArrayList photoList;
    public View contentView;
    public final HashMap iconCache = new HashMap<>();
    public int selectedIndex = -1;
    public final HashMap tileCache = new HashMap<>();
    public final Map bitmapCache = Collections.synchronizedMap(new BoundedMap(1, (byte) 0));
    public final HashMap labelCache = new HashMap<>();
    public final TextView[] coordTextViews = new TextView[2];
    public final ArrayList overlayList = new ArrayList<>();
    public final SparseBooleanArray checkedItems = new SparseBooleanArray();
    public final MainActCallback bookmarkCallback = new MainActCallback(this, 4);

    /**
     * Runs one menu or drawer action picked by its numeric id. Most actions open an activity or
     * dialog and return at once. Actions 1, 17, 22/26/27 and 51/54 also read pendingMenuArg and
     * clear it, so an argument is used by one call only. An id that matches no branch does
     * nothing.
     */
    public final void onMenuAction(int action) {
        if (action == -1) {
            // no action given: toggle the drawer
            action = 29;
        }
        if (action == 0) {
            showSearch("");
            return;
        }
        Integer openGroupId = null;
        if (action == 1) {
            MapPoint center = getCenter();
            String arg = this.pendingMenuArg;
            String openName;
            if (arg != null) {
                String[] parts = TextUtils.split(arg, "\t");
                // The argument format is "groupId<TAB>name". An empty first field means no group,
                // and an empty or missing second field means no name. A non-empty first field must
                // parse as an int, or parseInt throws.
                openGroupId = !TextUtils.isEmpty(parts[0]) ? Integer.valueOf(Integer.parseInt(parts[0])) : null;
                openName = parts.length > 1 && !TextUtils.isEmpty(parts[1]) ? parts[1] : null;
                this.pendingMenuArg = null;
            } else {
                openName = null;
            }
            Intent intent = new Intent(this, BookmarkAct.class);
            intent.putExtra("cx", center.x);
            intent.putExtra("cy", center.y);
            intent.putExtra("og", openGroupId);
            intent.putExtra("on", openName);
            startActivityForResult(intent, 2);
            return;
        }
        if (action == 38) {
            BookmarkStorage.showManager(this, null, new MainActAction(this, 4));
            return;
        }
        if (action == 17) {
            ArrayList digests = new ArrayList<>();
            if (trackSet != null) {
                for (int index = 0; index < trackSet.tracks.length; index++) {
                    // Slot 0 of trackSet is the current track and counts only while
                    // currentTrackData is set. Slot i (i ≥ 1) is trackDataList entry i-1 and
                    // counts only when it holds points. So trackDataList needs at least
                    // tracks.length-1 entries. Tracks with an empty digest are never sent.
                    if ((index == 0 ? currentTrackData != null : ((int[]) trackDataList.get(index - 1)).length > 0)
                            && !TextUtils.isEmpty(trackSet.tracks[index].digest)) {
                        digests.add(trackSet.tracks[index].digest);
                    }
                }
            }
            String arg = this.pendingMenuArg;
            String openDigest;
            if (arg != null) {
                // The argument format here is "groupId,digest" with a comma. Both fields must be
                // present, and an empty field becomes null.
                String[] parts = TextUtils.split(arg, ",");
                openGroupId = !TextUtils.isEmpty(parts[0]) ? Integer.valueOf(Integer.parseInt(parts[0])) : null;
                if (!TextUtils.isEmpty(parts[1])) {
                    openDigest = parts[1];
                } else {
                    openDigest = null;
                }
                this.pendingMenuArg = null;
            } else {
                openDigest = null;
            }
            MapPoint center = getCenter();
            MapScale scale = this.mapScale;
            // half of the longer screen side in km
            int radiusKm = (int) (Math.max(screenWidth, screenHeight) / scale.pixelsPerMeter / 1000.0F / 2.0F);
            // Worked example: a 1920-pixel longer side at 0.5 px/m is 3840 m, so 3.84 km, halved
            // to 1.92 and truncated to 1. At 2 px/m it gives 0.48, which truncates to 0, so the
            // radius is raised to 1 km and never sent as 0.
            if (radiusKm == 0) {
                radiusKm = 1;
            }
            Intent intent = new Intent(this, GpxManageAct.class);
            intent.putExtra("MA", true);
            if (!digests.isEmpty()) {
                intent.putExtra("digc", TextUtils.join(",", digests));
            }
            intent.putExtra("cx", center.x);
            intent.putExtra("cy", center.y);
            intent.putExtra("nd", radiusKm);
            intent.putExtra("og", openGroupId);
            intent.putExtra("om", openDigest);
            GpxManageAct.log("openGid,Md5=" + openGroupId + "," + openDigest);
            startActivityForResult(intent, 6);
            return;
        }
        // Actions 2 and 18 skip this whole chain and go to the tracking branch at the end. Every
        // other id is tested below.
        if (action != 2 && action != 18) {
            if (action == 3) {
                int currentMode = this.mapType;
                if (currentMode == 2 || currentMode == 3) {
                    GoogleMapV2View mapView = this.googleMapView;
                    int maxIndex = GoogleMapV2View.maxScaleIndex;
                    String[] labels = new String[maxIndex + 1];
                    for (int index = 0; index <= maxIndex; index++) {
                        labels[index] = String.valueOf(GoogleMapV2View.scaleValues[index]);
                    }
                    // this path always throws
                    mapView.map.getClass();
                    throw null;
                }
                if (currentMode == 0) {
                    CyberJpMapView mapView = this.cyberJpMapView;
                    int maxIndex = CyberJpMapView.maxScaleIndex;
                    String[] labels = new String[maxIndex + 1];
                    for (int index = 0; index <= maxIndex; index++) {
                        labels[index] = String.valueOf(CyberJpMapView.scaleValues[index]);
                    }
                    int selected = mapView.getState()[0];
                    new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_map)
                            .setTitle(getString(R.string.menu_scale))
                            .setSingleChoiceItems(labels, selected, new ScaleChoiceListener(selected, 2, mapView)).show();
                    return;
                }
                // The scale list is longer when the view is in mode 1, because maxDetailIndex is
                // used as the last index.
                if (currentMode == 4) {
                    YahooMapView mapView = this.yahooMapView;
                    String[] labels = new String[(mapView.mode == 1 ? YahooMapView.maxDetailIndex
                            : YahooMapView.maxScaleIndex) + 1];
                    for (int index = 0; index <= (mapView.mode == 1 ? YahooMapView.maxDetailIndex
                            : YahooMapView.maxScaleIndex); index++) {
                        labels[index] = mapView.getScaleLabel(index);
                    }
                    int selected = mapView.getState()[3];
                    new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_map)
                            .setTitle(getString(R.string.menu_scale))
                            .setSingleChoiceItems(labels, selected, new ScaleChoiceListener(selected, 9, mapView)).show();
                    return;
                }
                if (currentMode == 7) {
                    externalMapView.getClass();
                    return;
                }
                // Modes 8, 9 and 10 all use the one TileMapView. Only the levels in its
                // scaleLevels are offered.
                if (currentMode == 8 || currentMode == 9 || currentMode == 10) {
                    TileMapView mapView = this.tileMapView;
                    int length = mapView.scaleLevels.length;
                    String[] labels = new String[length];
                    for (int index = 0; index < length; index++) {
                        int level = mapView.scaleLevels[index];
                        labels[index] = String.valueOf(TileMapView.scaleValues[level]);
                    }
                    // If the current zoom is not one of scaleLevels, the index is -1 and the
                    // dialog opens with no item checked.
                    int selected = MapUtil.indexOf(mapView.scaleLevels, mapView.zoomLevel);
                    new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_map)
                            .setTitle(getString(R.string.menu_scale))
                            .setSingleChoiceItems(labels, selected, new ScaleChoiceListener(selected, 8, mapView)).show();
                    return;
                }
            } else if (action == 4) {
                showMapMenu(0);
                return;
            } else if (action == 5) {
                startActivityForResult(new Intent(this, SettingAct.class), 4);
                return;
            } else if (action == 39) {
                startActivityForResult(new Intent(this, DispSettingAct.class), 16);
                return;
            } else if (action == 40) {
                boolean backupRunning = BackupExportTask.running;
                View view = getLayoutInflater().inflate(R.layout.backup_prepare, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.fu_gdexport1_dt);
                builder.setView(view);
                builder.setIcon(android.R.drawable.ic_menu_upload);
                builder.setPositiveButton(R.string.dialog_startbackup,
                        new DialogButtonClickListener(view, this, 14, false));
                builder.setNegativeButton(R.string.dialog_cancel, new CloseDialogListener(17));
                TextView advancedLink = (TextView) view.findViewById(R.id.txtBackupAdv);
                String detailLabel = getString(R.string.sa_cat_detail);
                ViewUtil.setLinkText(advancedLink, detailLabel,
                        new DetailLinkAction(view, advancedLink, detailLabel, 0));
                ((RadioButton) view.findViewById(R.id.radBackupAdv1)).setChecked(true);
                ((EditText) view.findViewById(R.id.edtBackupAdv2)).setText("1024");
                ((RadioButton) view.findViewById(R.id.radBackupAdv3))
                        .setText(getString(R.string.chkBackup_nomedia, SdCardManageAct.getStorageLabel(this)));
                // The backup dialog built above is not shown here. It goes to BackupPrepareTask
                // together with the progress dialog, which is shown while preparation runs in the
                // background.
                DetachSafeProgressDialog progress = CommonUtil.createProgressDialog(this,
                        getString(R.string.mld_prog_photosave));
                progress.show();
                CommonUtil.runInBackground(new BackupPrepareTask(this, view, advancedLink, detailLabel, progress,
                        builder));
                return;
            } else if (action == 6) {
                MapPoint center = getCenter();
                // Reset to 0 to match the item checked when the dialog opens.
                shareType = 0;
                String[] shareTypes = getResources().getStringArray(R.array.share_type_all);
                new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_menu_share)
                        .setTitle(R.string.ba_send_dt)
                        .setSingleChoiceItems(shareTypes, 0, new MainDialogListener(this, 7))
                        .setPositiveButton(R.string.dialog_ok, new DialogButtonClickListener(this, 27, center))
                        .setNeutralButton(R.string.dialog_option, new MainDialogListener(this, 6))
                        .setNegativeButton(R.string.dialog_cancel, new CancelDialogListener(8)).show();
                return;
            } else if (action == 16) {
                startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
                return;
            } else if (action == 15) {
                // The toast reports the new state, which is the opposite of the value just read.
                boolean offline = SettingsStore.isOfflineMode(this);
                SettingsStore.setOfflineMode(this, !offline);
                Toast.makeText(this,
                        !offline ? R.string.ma_t_offline_on : R.string.ma_t_offline_off, 0).show();
                return;
            } else if (action == 19) {
                // If neither helper package is installed, a dialog explains this and nothing
                // starts. When both are installed, the first package is used.
                if (!AppUtil.isInstalled(this, "com.katecca.screenofflock")
                        && !AppUtil.isInstalled(this, "com.katecca.screenofflockdonate")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.menu_screenoff);
                    builder.setIcon(android.R.drawable.ic_dialog_info);
                    builder.setMessage(R.string.eu_no_screenoff);
                    builder.setPositiveButton(R.string.dialog_ok, new MainDialogListener(this, 4));
                    builder.setNegativeButton(R.string.dialog_cancel, new CloseDialogListener(13));
                    builder.show();
                    return;
                }
                Intent intent = new Intent("android.intent.action.MAIN");
                intent.addCategory("android.intent.category.DEFAULT");
                if (AppUtil.isInstalled(this, "com.katecca.screenofflock")) {
                    intent.setClassName("com.katecca.screenofflock", "com.katecca.screenofflock.MainHelper");
                } else {
                    intent.setClassName("com.katecca.screenofflockdonate",
                            "com.katecca.screenofflockdonate.MainHelper");
                }
                startActivity(intent);
                return;
            } else if (action == 20) {
                new PositionTool(this, mainHandler, false).run(getCenter(), getZoom());
                return;
            } else if (action == 21) {
                PositionTool.openList(this);
                return;
            } else if (action == 42) {
                MapPoint center = getCenter();
                MapUtil.showPointInfo(this, center.x, center.y, getZoom());
                return;
            } else if (action == 53) {
                MapPoint center = getCenter();
                MapUtil.showPointActions(this, null, center.x, center.y, getZoom());
                return;
            } else if (action == 41) {
                int groupId = SettingsStore.getDefaultBookmarkGroup(this);
                MapPoint center = getCenter();
                BookmarkAct.showRegisterDialog(this, mainHandler, "", "", groupId, center.x, center.y,
                        -System.currentTimeMillis(), 0, false, this.bookmarkCallback, true, (short) -1);
                return;
            } else if (action == 44) {
                long now = System.currentTimeMillis();
                // The group name is the current date with no zero padding, in the device's default
                // time zone. So each calendar day gets its own group, created on the first save
                // that day.
                String dateLabel = new SimpleDateFormat("yyyy/M/d").format(new Date(now));
                int groupId = BookmarkAct.getOrCreateGroup(this, dateLabel);
                MapPoint center = getCenter();
                ArrayList points = CommonUtil.loadBookmarkPoints(this, groupId);
                int size = points.size();
                int index = 0;
                Object point;
                // save only when no bookmark of today's group is at the center yet
                do {
                    // Today's group is scanned for a point equal to the map center. If one exists,
                    // the loop leaves this branch and nothing is saved. Only when the scan finds
                    // no match is a bookmark named with the current time (HH:mm) added.
                    // Coordinates are stored as degrees times 1e6 truncated to int, so 12.3456789
                    // becomes 12345678.
                    if (index >= size) {
                        Toast.makeText(this,
                                getString(R.string.ba_t_saved_first,
                                        BookmarkAct.addBookmark(this, groupId,
                                                new SimpleDateFormat("HH:mm").format(new Date(now)), "",
                                                (int) (center.x * 1E06), (int) (center.y * 1E06), now, (short) -1,
                                                true),
                                        dateLabel), 0).show();
                        // The list is reloaded from storage after the add, so the drawer and map
                        // show the new bookmark.
                        bookmarkList = BookmarkStorage.loadAll(this);
                        refreshBookmarks();
                        redraw(true);
                        return;
                    }
                    point = points.get(index);
                    index++;
                } while (!GeoUtil.samePoint((MapPoint) point, center));
            } else if (action == 22 || action == 26 || action == 27) {
                // The argument is cleared before the login check. So if login is needed, the
                // argument is dropped and not kept for a retry.
                String arg = this.pendingMenuArg;
                this.pendingMenuArg = null;
                if (TorvetroInitAct.getToken(this) == null) {
                    TorvetroInitAct.startLogin(this);
                    return;
                }
                if (action == 27) {
                    Intent intent = new Intent(this, TorvetroListAct.class);
                    intent.putExtra("TK", arg);
                    startActivityForResult(intent, 14);
                    return;
                }
                hostItems = null;
                Intent intent = new Intent(this, TorvetroAct.class);
                MapPoint center = getCenter();
                // CM is 2 for action 26 and 1 for action 22. CMO is "x,y,radius" with the radius
                // in whole km, at least 1, for example "1.5,2.5,3".
                intent.putExtra("CM", action == 26 ? 2 : 1);
                StringBuilder builder = new StringBuilder().append(center.x).append(",").append(center.y).append(",");
                MapScale scale = this.mapScale;
                int radiusKm = (int) (Math.max(screenWidth, screenHeight) / scale.pixelsPerMeter / 1000.0F / 2.0F);
                intent.putExtra("CMO", builder.append(radiusKm != 0 ? radiusKm : 1).toString());
                startActivityForResult(intent, 13);
                return;
            } else if (action == 45) {
                MapPoint center = getCenter();
                float centerY = (float) center.y;
                float centerX = (float) center.x;
                MapScale scale = this.mapScale;
                // This radius is in degrees and is not truncated, so only an exact 0.0 is replaced
                // by 0.01. That happens, for example, while both static screen sizes still hold
                // their default of 0.
                float radius = Math.max(screenWidth, screenHeight) / scale.pixelsPerDegree / 2.0F;
                float span = radius == 0.0F ? 0.01F : radius;
                Intent intent = new Intent(this, WadachiListAct.class);
                intent.putExtra("P1", centerY);
                intent.putExtra("P2", centerX);
                intent.putExtra("P3", span);
                startActivityForResult(intent, 21);
                return;
            } else if (action == 24) {
                Intent intent = new Intent();
                intent.setClassName("com.torvetro.memo", "com.torvetro.memo.ui.MemoIntentActivity");
                // The toast is shown before the start attempt. If the app is missing, its store
                // listing opens instead.
                try {
                    Toast.makeText(this, R.string.eu_t_startyamamemo, 0).show();
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Uri uri = Uri.parse("market://details?id=com.torvetro.memo");
                    startActivity(new Intent("android.intent.action.VIEW", uri));
                }
            } else if (action == 25) {
                int[] permissionCodes = RuntimePermissions.codes;
                // Below API 23 permissions are granted at install time, so the runtime check is
                // skipped. A result of 0 means granted. Otherwise the permission is requested and
                // the camera is not opened on this call.
                if (PermissionCompat.checkSelfPermission(this, "android.permission.CAMERA") == 0
                        || Build.VERSION.SDK_INT < 23) {
                    Intent intent = new Intent();
                    intent.setAction("android.media.action.IMAGE_CAPTURE");
                    intent.addCategory("android.intent.category.DEFAULT");
                    try {
                        // The toast comes after the start call, so it shows only if a camera
                        // activity was found.
                        startActivityForResult(intent, 1);
                        Toast.makeText(this, R.string.eu_t_startcamera, 0).show();
                    } catch (ActivityNotFoundException e) {
                        // no camera app: ignored
                    }
                } else {
                    RuntimePermissions.request(this, new String[]{"android.permission.CAMERA"}, null, 0);
                }
            } else if (action == 28) {
                MainActAction refreshAction = new MainActAction(this, 6);
                SharedState.trackDialogCount++;
                View view = getLayoutInflater().inflate(R.layout.disptrack, null);
                int recentDays = SettingsStore.getRecentTrackDays(this);
                TabHost host = (TabHost) view.findViewById(R.id.tabhostDTrack);
                host.setup();
                TabIndicatorFactory tabFactory = SettingAct.getTabIndicatorFactory();
                TabHost.TabSpec spec = host.newTabSpec("tab1").setContent(R.id.llDispTracksT1);
                TabHost.TabSpec spec1 = host.newTabSpec("tab2").setContent(R.id.llDispTracksT2);
                host.addTab(tabFactory.createIndicator(spec, this, getString(R.string.tc_disptrack_3)));
                host.addTab(tabFactory.createIndicator(spec1, this,
                        getString(R.string.tc_disptrack_4, Integer.valueOf(recentDays))));
                host.addTab(tabFactory.createIndicator(host.newTabSpec("tab5").setContent(R.id.llDispTracksT5), this,
                        getString(R.string.tc_disptrack_13, Integer.valueOf(recentDays))));
                host.addTab(tabFactory.createIndicator(host.newTabSpec("tab3").setContent(R.id.llDispTracksT3), this,
                        getString(R.string.tc_disptrack_8)));
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.track_menu)
                        .setTitle(R.string.tc_disptrack_dt).setView(view)
                        .setPositiveButton(R.string.gma_title, new MainDialogListener(this, 3))
                        .setNegativeButton(R.string.dialog_close, new CloseDialogListener(2))
                        .show();
                TrackDialogHelper.bindTrackList(this, view, refreshAction, dialog);
                // The first tab is chosen only if its list container has children at this point.
                // Otherwise the dialog opens on the recent-tracks tab.
                host.setCurrentTab(((LinearLayout) view.findViewById(R.id.llDispTracksT1cont))
                        .getChildCount() == 0 ? 1 : 0);
                dialog.setOnDismissListener(new MainDismissListener(this, 0));
                ((LinearLayout) view.findViewById(R.id.llDispTracksAlarmDesc))
                        .setVisibility(GeoUtil.isAlarmEnabled(this) ? 0 : 8);
                view.findViewById(R.id.btnDispTracksDrawOrder)
                        .setOnClickListener(new DialogActionClickListener(this, dialog, 7));
                TrackDialogHelper.bindOptions(dialog, view, this, refreshAction);
                boolean loggedIn;
                if (TorvetroInitAct.getToken(this) != null) {
                    loggedIn = true;
                } else {
                    loggedIn = false;
                }
                view.findViewById(R.id.disptrackBtnT31).setOnClickListener(new DialogActionClickListener(dialog, this, 8));
                // Without a login token, this button becomes a login button. The other online
                // buttons below are hidden or disabled.
                if (!loggedIn) {
                    ((Button) view.findViewById(R.id.disptrackBtnT31)).setText(R.string.gma_yreco_login);
                }
                view.findViewById(R.id.disptrackBtnT35).setOnClickListener(new DialogActionClickListener(this, dialog, 9));
                view.findViewById(R.id.disptrackBtnT35).setVisibility(!loggedIn ? 8 : 0);
                view.findViewById(R.id.disptrackBtnT37)
                        .setOnClickListener(new DialogActionClickListener(dialog, this, 10));
                view.findViewById(R.id.disptrackBtnT33)
                        .setOnClickListener(new DialogActionClickListener(dialog, this, 11));
                view.findViewById(R.id.disptrackBtnT33).setEnabled(loggedIn);
                EditText yearText = (EditText) view.findViewById(R.id.edtDispTrackT3yr);
                view.findViewById(R.id.disptrackBtnT34)
                        .setOnClickListener(new MultiActionClickListener(yearText, dialog, this, 5));
                view.findViewById(R.id.disptrackBtnT34).setEnabled(loggedIn);
                View moreButton = (Button) view.findViewById(R.id.disptrackBtnT36);
                moreButton.setOnClickListener(
                        new MultiActionClickListener((Object) this, (Object) dialog, (Object) moreButton, 4));
                moreButton.setTag(Integer.valueOf(1));
                moreButton.setEnabled(loggedIn);
                host.setOnTabChangedListener(new TrackTabChangeListener(dialog, view, this, refreshAction));
                return;
            } else if (action == 46) {
                MapPoint center = getCenter();
                // The 3D view opens only for points inside Japan. The center is converted to
                // degrees times 1e6 for the check, and other places get a long toast.
                if (MapUtil.isInJapan((int) (center.x * 1E06), (int) (center.y * 1E06))) {
                    GlesMapAct.start(this, (float) center.y, (float) center.x, -1);
                    return;
                }
                Toast.makeText(this, R.string.ma_t_3dmap_japanonly, 1).show();
                return;
            } else if (action == 31) {
                this.pendingMapType = 0;
                changeMapMode(0, null, false);
                return;
            } else if (action == 32) {
                this.pendingMapType = 2;
                changeMapMode(2, null, false);
                return;
            } else if (action == 33) {
                this.pendingMapType = 3;
                changeMapMode(3, null, false);
                return;
            } else if (action == 34) {
                this.pendingMapType = 4;
                changeMapMode(4, null, false);
                return;
            } else if (action == 37) {
                this.pendingMapType = 7;
                changeMapMode(7, null, false);
                return;
            } else if (action == 43) {
                // Picking the custom mode while it is already shown opens the source chooser
                // instead of switching mode again.
                if (this.mapType == 8) {
                    CustomMapUtil.showSourceSelector(this, false, new MainActAction(this, 7));
                    return;
                }
                this.pendingMapType = 8;
                changeMapMode(8, null, false);
                return;
            } else if (action >= 55 && action <= 63) {
                // Ids 55..63 map to custom source keys 0..8. The TreeMap lookup gives null for a
                // missing key, and then the action does nothing. If the custom mode is already
                // shown, only the tiles reload and the mode stays the same.
                CustomMapSource source = (CustomMapSource) CustomMapUtil.loadSources(this).get(action - 55);
                if (source != null) {
                    CustomMapSetting setting = CustomMapUtil.loadSetting(this);
                    setting.sourceId = source.id;
                    CustomMapUtil.saveSetting(this, setting);
                    if (this.mapType == 8) {
                        this.tileMapView.reload();
                        return;
                    }
                    this.pendingMapType = 8;
                    changeMapMode(8, null, false);
                    return;
                }
            } else if (action == 51 || action == 54) {
                boolean forceReload;
                // The "R" argument means the relief setting may have changed. The tile view
                // reloads in every "R" case. A full reload is forced only when relief switches
                // between zero and non-zero: 0 to 3 forces it, 2 to 3 does not. The stored value
                // is read twice, once for each comparison.
                if (this.tileMapView != null && "R".equals(this.pendingMenuArg)) {
                    if (this.tileMapView.reliefSetting != SettingsStore.getPrefs(this).getInt("OSHSV2", 0)
                            && (this.tileMapView.reliefSetting == 0
                            || SettingsStore.getPrefs(this).getInt("OSHSV2", 0) == 0)) {
                        log("OsmRelief zero changed");
                        forceReload = true;
                    } else {
                        forceReload = false;
                    }
                    this.tileMapView.reload();
                    this.pendingMenuArg = null;
                } else {
                    forceReload = false;
                }
                int newMode;
                if (action == 51) {
                    newMode = 9;
                } else {
                    newMode = 10;
                }
                this.pendingMapType = newMode;
                changeMapMode(newMode, null, forceReload);
                return;
            } else if (action == 47) {
                View view = getLayoutInflater().inflate(R.layout.main_ndsub_map, null);
                ToggleButton trafficToggle = (ToggleButton) view.findViewById(R.id.tglGmapTraffic);
                boolean googleOff = AppUtil.getBuildVariant(this).endsWith("-g-off");
                int[] intervals = SettingsStore.gpsIntervals;
                boolean traffic = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("PGUTRAF2", false);
                if (googleOff) {
                    trafficToggle.setVisibility(8);
                    view.findViewById(R.id.txtndCategGmap).setVisibility(8);
                } else {
                    trafficToggle.setChecked(traffic);
                }
                boolean overlayEnabled = SettingsStore.isOverlayEnabled(this);
                int currentMode = this.mapType;
                AlertDialog dialog = new AlertDialog.Builder(this).setView(view)
                        .setPositiveButton(R.string.dialog_close, new CancelDialogListener(14))
                        .show();
                // The traffic flag, mode and overlay state are captured before the dialog opens.
                // The dismiss listener gets the values from when the dialog opened, not the ones
                // changed inside it.
                dialog.setOnDismissListener(
                        new MapModeDismissListener(trafficToggle, traffic, this, currentMode, overlayEnabled));
                ArrayList highlighted = AppUtil.loadHighlightedModes(this);
                boolean extraModeEnabled = getSharedPreferences("STRT", 0).getBoolean("SFM", false);
                TreeMap sources = CustomMapUtil.loadSources(this);
                // Exactly 19 slots are walked, so AppUtil.modeIds and AppUtil.buttonIds need at
                // least 19 entries, paired by index.
                for (int index = 0; index < 19; index++) {
                    int mode = AppUtil.modeIds[index];
                    Button modeButton = (Button) view.findViewById(AppUtil.buttonIds[index]);
                    // Mode 34 shows only when the "SFM" flag in the "STRT" preferences is set.
                    // Modes 32 and 33 are hidden on builds whose variant ends with "-g-off".
                    if (!extraModeEnabled && mode == 34 || googleOff && (mode == 32 || mode == 33)) {
                        modeButton.setVisibility(8);
                    } else {
                        if (mode >= 55 && mode <= 63) {
                            int sourceIndex = mode - 55;
                            // A slot with no stored source loses its button, and the rest of the
                            // setup is skipped for that slot.
                            if (sources.isEmpty() || !sources.containsKey(sourceIndex)) {
                                modeButton.setVisibility(8);
                                continue;
                            }
                            modeButton.setText(((CustomMapSource) sources.get(Integer.valueOf(sourceIndex))).name);
                            // The icon index is one-based while the source key is zero-based. Mode
                            // 55 reads source key 0 and icon 1.
                            BitmapDrawable icon = CustomMapUtil.getIcon(this, mode - 54);
                            if (icon != null) {
                                modeButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                            }
                        }
                        modeButton.setTextColor(highlighted.contains(Integer.valueOf(mode)) ? -16711936 : -1);
                        modeButton.setTag(Integer.valueOf(mode));
                        if (MapUtil.indexOf(AppUtil.longTapModes, mode) >= 0) {
                            modeButton.setOnLongClickListener(AppUtil.longClickListener);
                        }
                        // false when the button selects the map mode already shown
                        boolean changesMode = (mode != 31 || currentMode != 0) && ((mode != 32 || currentMode != 2)
                                && (mode != 33 || currentMode != 3) && (mode != 34 || currentMode != 4)
                                && (mode != 51 || currentMode != 9)) && (mode != 54 || currentMode != 10);
                        modeButton.setOnClickListener(new MapModeClickListener(this, dialog, view, changesMode));
                        if (mode == 49) {
                            DenpaOverlay overlay = SharedState.denpaOverlay;
                            if (overlay != null) {
                                modeButton.setVisibility(0);
                                s_2 settings = overlay.settings;
                                boolean shown = settings.b;
                                modeButton.setCompoundDrawablesWithIntrinsicBounds(shown
                                        ? R.drawable.denpa_on
                                        : R.drawable.denpa_off, 0, R.drawable.longtap, 0);
                                // The carrier detail row and the on/off icon follow the overlay's
                                // shown flag. All three checkboxes get the same listener type,
                                // which is handed every box.
                                view.findViewById(R.id.llndDenpaDetail).setVisibility(shown ? 0 : 8);
                                CompoundButton checkD = (CheckBox) view.findViewById(R.id.chkDenpaCtD);
                                CompoundButton checkA = (CheckBox) view.findViewById(R.id.chkDenpaCtA);
                                CompoundButton checkS = (CheckBox) view.findViewById(R.id.chkDenpaCtS);
                                List carriers = settings.d();
                                checkD.setChecked(carriers.contains("D"));
                                checkA.setChecked(carriers.contains("A"));
                                checkS.setChecked(carriers.contains("S"));
                                int[] checkIds = {R.id.chkDenpaCtD, R.id.chkDenpaCtA, R.id.chkDenpaCtS};
                                for (int checkIndex = 0; checkIndex < 3; checkIndex++) {
                                    ((CheckBox) view.findViewById(checkIds[checkIndex]))
                                            .setOnCheckedChangeListener(new CheckChangeListener(this, overlay,
                                                    checkD, checkA, checkS, 1));
                                }
                            }
                        }
                        modeButton.setOnTouchListener(AppUtil.touchListener);
                    }
                }
                ReliefSeekHelper.setup(this, view, R.string.mapmode_relief_seek_s, R.string.mapmode_relief_seek_s2,
                        true);
                return;
            } else if (action == 49) {
                DenpaOverlay overlay = SharedState.denpaOverlay;
                if (overlay != null) {
                    s_2 settings = overlay.settings;
                    // The flag is flipped and saved before refresh, so the redraw uses the new
                    // state.
                    settings.b = !settings.b;
                    DenpaOverlay.saveSettings(this, settings);
                    overlay.refresh();
                    invalidateMap();
                    return;
                }
            } else if (action == 48 && SharedState.geoJsonEditor == null) {
                GeoJsonUtil.showEditorStart(this, false, true, new MainActCallback(this, 0));
                return;
            } else if (action == 50) {
                GeoJsonFigureEditor editor = SharedState.geoJsonEditor;
                if (editor == null) {
                    MainActCallback callback = new MainActCallback(this, 1);
                    ArrayList files = GeoJsonUtil.loadFiles(this, Collections.EMPTY_LIST,
                            GeoJsonUtil.getPrefs(this).getInt("p10", 1), false, null);
                    GeoJsonUtil.selectedIds = new HashSet<>();
                    int size = files.size();
                    int maxId = 0;
                    int index = 0;
                    while (index < size) {
                        Object file = files.get(index);
                        index++;
                        maxId = Math.max(maxId, ((GeoJsonFile) file).id);
                    }
                    // A new figure gets one more than the highest existing id. With ids 3 and 7 it
                    // gets 8, and with no files it gets 1. The selection set is replaced first, so
                    // no earlier selection carries over.
                    GeoJsonUtil.startNewEditor(this, maxId + 1, null, callback);
                    return;
                }
                // Action 50 is a toggle. With an editor open, it closes it and clears the shared
                // reference so the next call starts a new one.
                editor.close();
                SharedState.geoJsonEditor = null;
                log("gjEditor = null");
                return;
            } else if (action == 30) {
                GeoMeasure measure = geoMeasure;
                // Action 30 toggles measuring: it starts a new GeoMeasure, or stops the current
                // one and drops the reference. The map is redrawn in both cases so the measure
                // overlay appears or goes away.
                if (measure == null) {
                    GeoMeasure newMeasure = new GeoMeasure(this, measureTextView);
                    geoMeasure = newMeasure;
                    // The screen is kept on only when the new measure asks for it, and this
                    // happens before start.
                    if (newMeasure.screenOn) {
                        AppUtil.keepScreenOn(newMeasure.activity);
                    }
                    newMeasure.start(1);
                } else {
                    measure.stop(false);
                    geoMeasure = null;
                    log("geoMeasure = null");
                }
                invalidateMap();
                return;
            } else if (action == 29) {
                // With no drawer layout this action does nothing. When the drawer opens, the
                // bottom stack is hidden and a follow-up action is posted for one second later.
                // The map is redrawn only if a googleMapView exists.
                if (this.drawerLayout != null) {
                    if (DrawerLayout2.isDrawerOpen(drawerContent)) {
                        this.drawerLayout.closeDrawer(drawerContent);
                        return;
                    }
                    this.drawerLayout.openDrawer(drawerContent);
                    findViewById(R.id.mainStackBottom).setVisibility(8);
                    mainHandler.postDelayed(new MainActAction(this, 8), 1000L);
                    if (this.googleMapView != null) {
                        invalidateMap();
                        return;
                    }
                }
            } else if (action == 52) {
                // If the package is absent, its store listing opens. If it is present but its
                // activity cannot start, nothing happens.
                if (!AppUtil.hasPackage(1, this, "com.selrovio.screenonkeep")) {
                    startActivity(new Intent("android.intent.action.VIEW",
                            Uri.parse("market://details?id=com.selrovio.screenonkeep")));
                } else {
                    Intent intent = new Intent("android.intent.action.MAIN");
                    intent.setClassName("com.selrovio.screenonkeep", "com.selrovio.screenonkeep.MainAct");
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // ignored
                    }
                }
            }
        } else {
            // With auto tracking on, both 2 and 18 stop it instead, so they act as a toggle. The
            // flag is cleared before updateTrackState so the UI shows the stopped state.
            if (SettingsStore.getPrefs(this).getBoolean("PK_ATR", false)) {
                stopTracking();
                SettingsStore.setAutoTrackEnabled(appContext, false);
                updateTrackState();
                return;
            }
            // Action 18 starts tracking with the stored settings and shows no dialog. Only action
            // 2 reaches the settings dialog.
            if (action == 18) {
                startTracking();
                return;
            }
            View view = getLayoutInflater().inflate(R.layout.trackstart, null);
            RadioGroup intervalGroup = (RadioGroup) view.findViewById(R.id.trackstart_gi);
            RadioGroup methodGroup = (RadioGroup) view.findViewById(R.id.trackstart_gm);
            CheckBox sleepDisableBox = (CheckBox) view.findViewById(R.id.trackstart_sleep_disable);
            CheckBox autoStartBox = (CheckBox) view.findViewById(R.id.trackstart_autostart);
            ViewUtil.setLinkText((TextView) view.findViewById(R.id.trackstart_descLink),
                    getString(R.string.bjh_hidedistauto), new MainActAction(this, 5));
            int interval = SettingsStore.getGpsInterval(this);
            int[] intervals = SettingsStore.gpsIntervals;
            int intervalId;
            // Only the first four preset intervals have a radio button. Any other stored interval
            // shows the second option as checked.
            if (interval == intervals[0]) {
                intervalId = R.id.trackstart_gi0;
            } else if (interval == intervals[1]) {
                intervalId = R.id.trackstart_gi1;
            } else if (interval == intervals[2]) {
                intervalId = R.id.trackstart_gi2;
            } else if (interval == intervals[3]) {
                intervalId = R.id.trackstart_gi3;
            } else {
                intervalId = R.id.trackstart_gi1;
            }
            intervalGroup.check(intervalId);
            // The default of 4 matches neither 0 nor 3, so a fresh install shows the third option.
            int locationMethod = PreferenceManager.getDefaultSharedPreferences(this).getInt("PK_LMETHOD", 4);
            int methodId;
            if (locationMethod == 0) {
                methodId = R.id.trackstart_gm0;
            } else if (locationMethod == 3) {
                methodId = R.id.trackstart_gm1;
            } else {
                methodId = R.id.trackstart_gm2;
            }
            methodGroup.check(methodId);
            // Fused location defaults to on from API 28. When it is on, the network-only choice is
            // hidden, and a stored choice of that option moves to the third one.
            boolean fusedDefault = Build.VERSION.SDK_INT >= 28;
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("PK_LOCATION_USE_FUSED", fusedDefault)) {
                view.findViewById(R.id.trackstart_gm1).setVisibility(8);
                if (methodId == R.id.trackstart_gm1) {
                    methodGroup.check(R.id.trackstart_gm2);
                }
            }
            // Provider states are read once, when the dialog is built. They only grey out labels,
            // and the same values go to the OK listener, so turning a provider on or off while the
            // dialog is open is not seen.
            boolean networkEnabled = gpsController.locationManager.isProviderEnabled("network");
            boolean gpsEnabled = gpsController.locationManager.isProviderEnabled("gps");
            // grey out methods whose provider is off
            if (!networkEnabled) {
                ((RadioButton) view.findViewById(R.id.trackstart_gm1)).setTextColor(Color.parseColor("#a0a0a0"));
            }
            if (!gpsEnabled) {
                ((RadioButton) view.findViewById(R.id.trackstart_gm0)).setTextColor(Color.parseColor("#a0a0a0"));
            }
            if (!networkEnabled && !gpsEnabled) {
                ((RadioButton) view.findViewById(R.id.trackstart_gm2)).setTextColor(Color.parseColor("#a0a0a0"));
            }
            sleepDisableBox.setChecked(PreferenceManager.getDefaultSharedPreferences(this)
                    .getBoolean("PK_AUTOTRACK_SLEEP_DISABLE", true));
            autoStartBox.setChecked(PreferenceManager.getDefaultSharedPreferences(this)
                    .getBoolean("PK_AUTOTRACK_AUTOSTART", false));
            // Errors from showing the dialog are swallowed in normal use. In debug mode they are
            // rethrown so they surface.
            try {
                new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_menu_mylocation)
                        .setTitle(R.string.ma_autotrack_dt).setView(view)
                        .setPositiveButton(R.string.ma_autotrack_d_ok,
                                new TrackStartDialogListener(this, methodGroup, intervalGroup, sleepDisableBox,
                                        autoStartBox, networkEnabled, gpsEnabled))
                        .setNegativeButton(R.string.dialog_close,
                                new CheckBoxDialogListener(this, sleepDisableBox, autoStartBox, 10))
                        .show();
            } catch (Exception e) {
                if (debugMode) {
                    throw new RuntimeException(e);
                }
            }
        }
    }
}
