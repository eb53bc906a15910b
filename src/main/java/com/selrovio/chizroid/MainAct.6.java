package com.selrovio.chizroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import app.ui.AppUtil;
import app.ui.BookmarkEntry;
import app.ui.BookmarkStorage;
import app.ui.CancelHandler;
import app.ui.ChizTask;
import app.ui.CommonGraphics;
import app.ui.DetachSafeProgressDialog;
import app.ui.DialogActionListener;
import app.ui.DialogCancelListener;
import app.ui.DialogDismissListener;
import app.ui.DispatchTask;
import app.ui.GeoJsonUtil;
import app.ui.GeoMeasure;
import app.ui.ImportCallback;
import app.ui.ImportConfirmListener;
import app.ui.MainActAction;
import app.ui.MainActCallback;
import app.ui.MainActTask2;
import app.ui.MapOverlay;
import app.ui.Marker;
import app.ui.MyLocDialog;
import app.ui.SettingsStore;
import app.ui.TileMapUtil;
import app.ui.TrackChart;
import app.ui.TrackData;
import app.ui.TrackInfo;
import app.ui.TrackPointInfo;
import app.ui.Waypoint;

import share.BookmarkFactory;

import torvetro.RecordSummary;

/**
 * Activity that dispatches the results of the screens it starts by request code and re-lays out
 * its zoom controls when the configuration changes.
 */
public class MainAct extends Activity implements Marker {
    public static Handler handler;
    public static int screenWidth;
    public static int screenHeight;
    public static boolean debugMode;
    public static float densityScale = 1.0F;
    public static float density = 1.0F;
    public int[] layerIds;
    public TrackPointInfo[] layerArray;
    public TrackChart chart;
    public int currentTaskIndex;
    public ArrayList taskItems;
    public ArrayList cachedPageLists;
    public String extraUrl;
    public RecordSummary[] pointsY;
    public boolean hasPendingResult;
    public Button btnZoomIn;
    public Button btnZoomOut;
    public int mapType;
    public ArrayList bookmarkList;
    public boolean drawerOpenState;
    public int[] layerIndexes;
    public DrawerLayout2 drawerLayout;
    public byte[] pendingBytes;
    public int[] menuIds;
    public boolean isRestored;
    public ZoomControls zoomControls;
    public String[] mapNames;
    public ArrayList torvetroItems;
    public View overlayView;
    public int selectedIndex = -1;
    public final HashMap extraMap = new HashMap<>();
    /**
     * Fields are initialised in declaration order and layerArray has no initialiser, so this
     * always starts out null.
     */
    public TrackPointInfo[] visibleLayers = layerArray;
    public int selectedIndex2 = -1;
    /**
     * Passed to the bookmark register dialog that follows a sound recording (request 8).
     */
    public final MainActCallback bookmarkListener = new MainActCallback(this, 4);

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // An OK result with extras only parses "poi" (request 6). An OK result without an intent
        // or extras reads the chosen point from the "SelectViewResult" preferences instead.
        if (requestCode == 2 || requestCode == 6) {
            logDebug("onActivityResult: ACT_BOOKMARK_VIEW or ACT_GPX_MANAGE:" + resultCode);
            if (resultCode == RESULT_OK) {
                if (intent != null && intent.getExtras() != null) {
                    if (requestCode == 6) {
                        Bundle extras = intent.getExtras();
                        if (extras != null && extras.getString("poi") != null) {
                            pointsY = TorvetroAct.parsePoints(extras.getString("poi"));
                            updateYrecButtons();
                        }
                    }
                } else {
                    // The selected point is handed over through shared preferences
                    SharedPreferences prefs = getSharedPreferences("SelectViewResult", 0);
                    float x = prefs.getFloat("x", 0.0F);
                    float y = prefs.getFloat("y", 0.0F);
                    String name = prefs.getString("name", "");
                    String desc = prefs.getString("desc", "");
                    int type = prefs.getInt("type", 0);
                    long regDate = prefs.getLong("regdate", 0L);
                    int locMode = prefs.getInt("locmode", 0);
                    short color = (short) prefs.getInt("color", 0);
                    // Indices outside 0..pinCount-1, negative ones included, fall back to pin 0.
                    if (color >= 0) {
                        if (color >= CommonGraphics.pinCount) {
                            color = 0;
                        }
                    } else {
                        int[] pinColors = CommonGraphics.pinColors;
                        color = 0;
                    }
                    short pinColor = CommonGraphics.clampPinIndex((short) prefs.getInt("pcolor", -1));
                    int apIndex = prefs.getInt("apindex", 0);
                    int groupId = prefs.getInt("groupid", 0);
                    logDebug("x=" + x + ",y=" + y);
                    this.bookmarkList = BookmarkEntry.loadRecords(this);
                    // The stored x is the longitude and y the latitude.
                    double lat = y;
                    double lon = x;
                    jumpToBookmark(lon, lat, name, desc, type, regDate, locMode, color, false, pinColor, apIndex, groupId);
                    postTrackPosition(lon, lat, true);
                    refreshOverlay();
                }
            } else if (requestCode == 2) {
                try {
                    updateMapMode(true);
                } catch (Exception ignore) {
                }
            }
        }

        // This runs for any result code, so segment level and parent index are re-read even when
        // the manage screen was cancelled.
        if (requestCode == 6 && chart != null) {
            bookmark.BookmarkAction bookmarkAction = new bookmark.BookmarkAction(this);
            for (TrackData segment : chart.segments) {
                TrackInfo info = bookmarkAction.lookup(segment.name);
                segment.level = info.extraA;
                segment.parentIndex = info.extraB;
            }
            MapOverlay.refresh(this);
        }

        // && binds tighter than ||. The track-list branch at the bottom is reached only for
        // requests 6, 21 and 14 that return extras. Every other case goes through this chain.
        if (requestCode != 6 && requestCode != 21 && requestCode != 14 || intent == null || intent.getExtras() == null) {
            if (requestCode == 3) {
                logDebug("onActivityResult: ACT_VOICE_RECOGNIZE");
                if (resultCode == RESULT_OK) {
                    ArrayList<String> matches = intent.getStringArrayListExtra("android.speech.extra.RESULTS");
                    // Only the first recognition candidate is used, with its spaces removed.
                    if (matches.size() > 0) {
                        String searchWord = matches.get(0).replace(" ", "");
                        handler.post(new MainActTask2(this, searchWord, 1));
                    }
                }
            } else if (requestCode == 4) {
                logDebug("onActivityResult: ACT_SETTING");
                updateOrientation();
                updateLayout();
                updateZoomButtons();
                MapOverlay.refresh(this);
            } else if (requestCode == 16) {
                logDebug("onActivityResult: ACT_DISP_SETTING");
                // Failures are rethrown only in debug mode and silently dropped otherwise.
                try {
                    applyDisplaySettings();
                } catch (Exception ex) {
                    if (debugMode) {
                        throw new RuntimeException(ex);
                    }
                }
            } else if (requestCode == 93) {
                logDebug("onActivityResult: INTENT_CODE_VOICE_FOR_BOOKMARK_ADD");
                String val = BookmarkAct.voiceResultText(intent, resultCode);
                handler.post(new MainActTask2(this, val, 2));
            } else if (requestCode == 7) {
                logDebug("onActivityResult: ACT_LOCATIONSETTING_FOR_EXIT");
                CyberJpMapView.finishAfterLocationSetting(this);
            } else {
                String recordedFilename = null;
                Waypoint arrivalPoint = null;
                // The recorder's file path comes from the "_data" column. It is copied to a new
                // photo-style path, the original is deleted, and the register dialog opens at the
                // position selected before recording.
                if (requestCode == 8) {
                    Waypoint currL = getSelectedItem();
                    MyLocDialog.debugLog("onSoundRecordCallback");
                    if (intent == null) {
                        MyLocDialog.debugLog("intent is null");
                    } else if (intent.getData() != null) {
                        Cursor cursor = managedQuery(intent.getData(), null, "", null, null);
                        if (cursor.getCount() != 0) {
                            cursor.moveToFirst();
                            recordedFilename = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
                        }
                        long milliSec = System.currentTimeMillis();
                        String saveFileName = MyLocDialog.photoFilePath(this, milliSec, 1);
                        if (saveFileName != null) {
                            MyLocDialog.debugLog("recordedFilename=" + recordedFilename);
                            MyLocDialog.debugLog("saveFileName=".concat(saveFileName));
                            try {
                                File original = new File(recordedFilename);
                                BookmarkStorage.copyFile(original, new File(saveFileName));
                                if (original.delete()) {
                                    MyLocDialog.debugLog("deleted:" + recordedFilename);
                                } else {
                                    MyLocDialog.debugLog("delete failed:" + recordedFilename);
                                }
                                int groupId = SettingsStore.getLastBookmarkGroupId(this);
                                // The capture time is passed negated.
                                BookmarkAct.showRegisterDialog(this, new Handler(), "", "", groupId, currL.x, currL.y, -milliSec, 1,
                                        false, this.bookmarkListener, true, (short) -1);
                            } catch (IOException e3) {
                                MyLocDialog.debugLog(e3.toString());
                                Toast.makeText(this, R.string.mld_sound_save_err, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } else if (requestCode == 9) {
                    logDebug("onActivityResult: INTENT_CODE_VOICE_TRACK_SAVE");
                    String name4;
                    if (resultCode == RESULT_OK) {
                        ArrayList<String> matches = intent.getStringArrayListExtra("android.speech.extra.RESULTS");
                        // If nothing was recognised or the dialog was cancelled, the current
                        // GeoMeasure name is used.
                        name4 = matches.size() > 0 ? matches.get(0).replace(" ", "") : GeoMeasure.name;
                    } else {
                        name4 = GeoMeasure.name;
                    }
                    handler.post(new MainActTask2(this, name4, 3));
                } else if (requestCode == 10) {
                    if (resultCode == RESULT_OK) {
                        hasPendingResult = MyLocDialog.handleCameraResult(this, intent);
                    }
                } else if (requestCode == 11) {
                    if (resultCode == RESULT_OK) {
                        hasPendingResult = MyLocDialog.handlePhotoSelectResult(this, intent);
                    }
                } else if (requestCode == 13) {
                    logDebug("onActivityResult: ACT_YAMARECOACT");
                    if (resultCode == RESULT_OK) {
                        Bundle extras = intent.getExtras();
                        // The points arrive in a temporary file named by "PL". It is deleted once
                        // it has been read.
                        File tempGpx = new File(extras.getString("PL"));
                        String points = BookmarkStorage.readFileString(tempGpx);
                        tempGpx.delete();
                        pointsY = TorvetroAct.parsePoints(points);
                        updateYrecButtons();
                        refreshOverlay();
                    } else {
                        Toast.makeText(this, R.string.ma_t_yrec_nodata, Toast.LENGTH_LONG).show();
                    }
                } else if (requestCode == 15) {
                    // The SAF location is stored only on success, but the map select dialog
                    // reopens either way.
                    if (GeoJsonUtil.supportsSaf() && resultCode == RESULT_OK) {
                        GeoJsonUtil.saveSafUri(this, "[SAF@EXTMIMPORT]", intent.getData());
                    }
                    showMapSelectDialog(2);
                } else if (requestCode == 20) {
                    if (GeoJsonUtil.supportsSaf() && resultCode == RESULT_OK) {
                        GeoJsonUtil.saveSafUri(this, "[SAF@GJIMPORT]", intent.getData());
                    }
                    GeoJsonUtil.showGeoJsonManager(this, true, false, new MainActCallback(this, 3));
                } else if (requestCode == 17) {
                    // A single pick arrives as getData() and a multiple pick as ClipData. Each one
                    // is copied into this cache directory, and picks that fail to copy are
                    // skipped.
                    File tmsDir = new File(getCacheDir(), "SafV19ChoiceFile");
                    ArrayList al = new ArrayList<>();
                    if (intent != null) {
                        if (intent.getClipData() == null) {
                            File outFile = BookmarkStorage.saveUriToFile(this, tmsDir, intent.getData(), false);
                            if (outFile != null) {
                                al.add(outFile);
                            }
                        } else {
                            for (int index = 0; index < intent.getClipData().getItemCount(); index++) {
                                File outFile = BookmarkStorage.saveUriToFile(this, tmsDir, intent.getClipData().getItemAt(index).getUri(), false);
                                if (outFile != null) {
                                    al.add(outFile);
                                }
                            }
                        }
                    }
                    if (al.size() > 0) {
                        // Only the first copied file is remembered.
                        SettingsStore.putPrefString(this, "TMUIMP", ((File) al.get(0)).getAbsolutePath());
                    }
                    int[] slots = TileMapUtil.slots;
                    // The import reads the stored path rather than the list. When nothing new was
                    // picked, the previously stored path is imported again.
                    String importPath = SettingsStore.getPrefString(this, "TMUIMP");
                    TileMapUtil.log("imptile:" + importPath);
                    if (!TextUtils.isEmpty(importPath)) {
                        TileMapUtil.importTiles(this, BookmarkStorage.fromFile(new File(importPath)), false, new ImportCallback(3));
                    }
                } else if (requestCode == 30) {
                    int[] slots = TileMapUtil.slots;
                    // The shortcut file is taken from the slot saved under "s1" in the "tmutil"
                    // preferences.
                    File tmsFile = TileMapUtil.shortcutFile(this, getSharedPreferences("tmutil", 0).getInt("s1", 0));
                    // A cancelled editor with an existing file asks first. Otherwise the shortcut
                    // task runs whatever the result.
                    if (resultCode != RESULT_OK && tmsFile.exists()) {
                        new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info)
                                .setTitle(R.string.dialog_confirm)
                                .setMessage(R.string.tmu_customshortcut_canceled_dm)
                                .setPositiveButton(R.string.dialog_yes, new DialogDismissListener(19))
                                .setNegativeButton(R.string.dialog_no, new DialogActionListener(4, this, tmsFile))
                                .show();
                    } else {
                        BookmarkStorage.startThread(new tasks.TileShortcutTask(this, intent, tmsFile, 14, false));
                    }
                } else if (requestCode == 28) {
                    MainActAction action = new MainActAction(this, 9);
                    File mbtilesDir = AppUtil.getMbtilesDir(this);
                    DispatchTask cont = new DispatchTask(7, this, action);
                    // With no intent the count is 0, a single pick counts as 1, and a multiple
                    // pick counts its ClipData items.
                    int impCount;
                    if (intent == null) {
                        impCount = 0;
                    } else if (intent.getClipData() == null) {
                        impCount = 1;
                    } else {
                        impCount = intent.getClipData().getItemCount();
                    }
                    // Even with nothing to import, the continuation still runs so the follow-up
                    // step happens. Cancelling the dialog also runs it.
                    if (impCount == 0) {
                        Toast.makeText(this, R.string.exmu_err1, Toast.LENGTH_SHORT).show();
                        cont.run();
                    } else {
                        new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info)
                                .setTitle(R.string.dialog_confirm)
                                .setMessage(getString(R.string.mbtu_import_confirm,
                                Integer.valueOf(impCount)))
                                .setPositiveButton(R.string.dialog_ok,
                                new ImportConfirmListener(this, intent, mbtilesDir, cont, 8, false))
                                .setNegativeButton(R.string.dialog_cancel, new DialogCancelListener(18)).show()
                                .setOnCancelListener(new CancelHandler(9, cont));
                    }
                } else if (requestCode == 18 && resultCode == RESULT_OK) {
                    boolean active = ArrivalAlarmList2Act.active;
                    if (intent.getExtras() != null) {
                        double r1 = intent.getDoubleExtra("R1", 0.0);
                        double r2 = intent.getDoubleExtra("R2", 0.0);
                        // A result of exactly 0,0 is treated as no point.
                        if (r1 != 0.0 || r2 != 0.0) {
                            arrivalPoint = new Waypoint();
                            arrivalPoint.x = r1;
                            arrivalPoint.y = r2;
                        }
                    }
                    if (arrivalPoint != null) {
                        // The x extra ("R1") is used as the longitude, as in the bookmark jump
                        // above.
                        postTrackPosition(arrivalPoint.x, arrivalPoint.y, true);
                    }
                } else if (requestCode == 23) {
                    BookmarkFactory.handleResult(this, resultCode, intent);
                } else if (requestCode == 24) {
                    Toast.makeText(this,
                            resultCode == RESULT_OK ? R.string.gma_bt_send_ok
                            : R.string.gma_bt_send_err, Toast.LENGTH_SHORT).show();
                } else if (requestCode == 25) {
                    // A failed or empty receive ends the method here. Nothing else remains to run
                    // for this request.
                    Bundle extras = intent.getExtras();
                    if (resultCode != RESULT_OK || extras == null) {
                        Toast.makeText(this, R.string.gma_bt_recv_err, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String p1 = extras.getString("p1");
                    File tmpDir = new File(p1);
                    String sdCardRoot = SdCardManageAct.getChizroidSdPath(this);
                    File gpxDirTmp = new File(sdCardRoot, "temp");
                    // The temp folder is emptied and recreated before every receive. If it still
                    // does not exist, the SD card is taken as unusable.
                    BookmarkStorage.deleteRecursively(gpxDirTmp);
                    gpxDirTmp.mkdirs();
                    if (!gpxDirTmp.exists()) {
                        Toast.makeText(this, R.string.sa_disable_sdcard_dm, Toast.LENGTH_LONG).show();
                    } else {
                        DetachSafeProgressDialog progressDialog = BookmarkStorage.createProgressDialog(this, getString(R.string.yrrx_savegpx1));
                        progressDialog.show();
                        new ChizTask(tmpDir, gpxDirTmp, this, progressDialog, 1).start();
                    }
                } else if (requestCode == 26) {
                    GeoJsonUtil.onSafResult(this, intent, resultCode, "[SAF@GJEXPORT]");
                } else if (requestCode == 29) {
                    GeoJsonUtil.onSafResult(this, intent, resultCode, "[SAF@BACKEXPORT]");
                } else if (requestCode == 27) {
                    // The action is delayed by one second rather than run immediately.
                    new Handler().postDelayed(new MainActAction(this, 10), 1000L);
                }
            }
        } else {
            // Remove the tracks listed in "rg" and load the ones in "rt"
            String removeData = intent.getExtras().getString("rg");
            logDebug("RG:" + removeData);
            // Captured before any removal, because removing tracks may clear extraUrl.
            String currentUrl = extraUrl;
            if (!TextUtils.isEmpty(removeData)) {
                for (String r : TextUtils.split(removeData, ",")) {
                    // Stops once the last track is gone, since chart is then null.
                    if (chart == null) {
                        break;
                    }
                    if (!TextUtils.isEmpty(r)) {
                        int index = 0;
                        while (true) {
                            TrackData[] segments = chart.segments;
                            if (index >= segments.length) {
                                break;
                            }
                            if (r.equals(segments[index].name)) {
                                TrackChart.removeTrack(this, index - 1);
                                // Removing the last track leaves chart null, so the layer mode is
                                // reset and the scan of this name stops.
                                if (chart == null) {
                                    updateLayerMode(-1);
                                    break;
                                }
                            }
                            index++;
                        }
                    }
                }
            }
            Parcelable[] parcels = intent.getExtras().getParcelableArray("rt");
            if (parcels != null && parcels.length > 0) {
                // The URL is restored only if removal cleared it and one of the tracks being
                // loaded has that same URL.
                if (currentUrl != null && extraUrl == null) {
                    for (Parcelable parcel : parcels) {
                        if (((Storage$AutoLoadTrackInfo) parcel).url.equals(currentUrl)) {
                            extraUrl = currentUrl;
                            break;
                        }
                    }
                }
                loadAutoLoadTracks(parcels);
            }
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration configuration) {
        // Screen size is kept in static fields shared by every instance, so it is refreshed here
        // along with the zoom control layout.
        super.onConfigurationChanged(configuration);
        logDebug("onConfigurationChanged");
        DisplayMetrics metrics = AppUtil.getDisplayMetrics(this);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        AppUtil.layoutZoomControls(mapType, densityScale, zoomControls, findViewById(R.id.mainStackBottom),
                (TextView) findViewById(R.id.txtCymap_copyright));
    }
}
