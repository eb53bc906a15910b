/*
 * Runs one of many MainAct actions, chosen by kind, against the same activity. Kinds 2 and 18 post
 * a ClickTask or DispatchRunnable2 that carries this action back onto the UI thread. The other
 * kinds act directly: refreshing map layers, showing a GeoJSON multi-choice share dialog,
 * reloading bookmarks or tiles, and starting track playback. They also build a cache of photo
 * directions, save the version code, set up the trail overlay, request storage permission, or open
 * settings screens.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.selrovio.chizroid.CyberJpMapView;
import com.selrovio.chizroid.GpxManageSettingAct;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;
import com.selrovio.chizroid.SettingAct;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public final class MainActAction implements Runnable {

    public final int kind;
    public final MainAct activity;

    public MainActAction(MainAct activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void run() {
        MainAct act = this.activity;

        switch (this.kind) {
            // Kinds 0 and 1 do the same thing.
            case 0:
                CyberJpMapView.updateMapLayers(act);
                return;
            case 1:
                CyberJpMapView.updateMapLayers(act);
                return;
            case 2:
                // Code 10 together with this action is handed to ClickTask on the UI thread.
                act.runOnUiThread(new ClickTask(10, this));
                return;
            case 3:
                // The stored "p10" preference, defaulting to 1, is passed as the third argument to
                // listGeoJsonInfos; ids and names are then filled index for index from the result.
                ArrayList infos = GeoJsonUtil.listGeoJsonInfos(act, Collections.EMPTY_LIST, GeoJsonUtil.getPrefs(act).getInt("p10", 1), false, null);
                int[] ids = new int[infos.size()];
                String[] names = new String[infos.size()];

                for (int i = 0; i < infos.size(); ++i) {
                    PaintConfig entry = (PaintConfig) infos.get(i);
                    ids[i] = entry.id;
                    names[i] = entry.name;
                }

                // SelectionListener2 records checked ids in selectedIds, and the OK handler
                // receives that same set along with infos and ids; every item starts unchecked.
                HashSet selectedIds = new HashSet();
                AlertDialog.Builder builder = new AlertDialog.Builder(act)
                        .setTitle(R.string.gma_btshare)
                        .setMultiChoiceItems(
                                names,
                                new boolean[infos.size()],
                                new SelectionListener2(selectedIds, ids)
                        )
                        .setPositiveButton(
                                R.string.dialog_ok,
                                new DialogClickHandler3(this, selectedIds, infos, ids, 5)
                        )
                        .setNegativeButton(R.string.dialog_cancel, new GpxManageDialogListener(2));
                builder.show();
                return;
            case 4:
                // Bookmarks are reloaded from storage before the refresh and the map mode update,
                // so both see the new list.
                act.bookmarkList = BookmarkEntry.loadRecords(act);
                act.refreshSafely();
                act.updateMapMode(true);
                return;
            case 5:
                // Opens SettingAct with extra p0 set to 2.
                act.startActivity(new Intent(act, SettingAct.class).putExtra("p0", 2));
                return;
            case 6:
                act.refreshOverlay();
                return;
            case 7:
                if (act.tileMapView != null) {
                    // With no current tile setting, menu command 31 runs instead of a reload; kind
                    // 9 repeats this exactly.
                    if (TileMapUtil.loadSelectedSettings(act).current == null) {
                        act.handleMenuCommand(31);
                    } else {
                        act.tileMapView.reloadMap();
                    }
                }
                return;
            case 8:
                if (!act.isFinishing()) {
                    // 4 is View.INVISIBLE; the view is left alone once the activity is finishing.
                    act.findViewById(R.id.mainStackBottom).setVisibility(4);
                }
                return;
            case 9:
                if (act.tileMapView != null) {
                    if (TileMapUtil.loadSelectedSettings(act).current == null) {
                        act.handleMenuCommand(31);
                    } else {
                        act.tileMapView.reloadMap();
                    }
                }
                return;
            case 10:
                try {
                    int initialIndex = -1;
                    // The first track description view's tag holds the starting index as an
                    // Integer; with no tag the start index is -1.
                    if (act.trackDescViews[0].getTag() != null) {
                        initialIndex = ((Integer) act.trackDescViews[0].getTag()).intValue();
                    }

                    // baseIndex + 1 equals dataSetIndex when that is positive and 0 otherwise; for
                    // example 3 gives baseIndex 2 and create(act, 3), while 0 gives create(act,
                    // 0).
                    int count = act.layerStack.dataSetIndex;
                    int baseIndex = -1;
                    if (count > 0) {
                        baseIndex = count - 1;
                    }

                    act.activeTrackPoint = TrackPlayer.create(act, baseIndex + 1);
                    act.activeTrackPoint.setIndex(initialIndex, true);
                    act.activeTrackPoint.start();
                } catch (Exception ignored) {
                }
                return;
            case 11:
                MainAct.logDebug("startBuildPhotoDirectionsMap");

                try {
                    BookmarkEntry entry = new BookmarkEntry();
                    String[] fields = new String[21];

                    // One entry and one fields array are reused for every record, and only records
                    // of type 2 are examined.
                    for (int i = 0; i < act.bookmarkList.size(); ++i) {
                        entry.parseInto((String) act.bookmarkList.get(i), fields);
                        if (entry.type == 2) {
                            List paths = MyLocDialog.listPhotoPaths(act, entry.timestamp);
                            ArrayList directions = new ArrayList();
                            boolean hasDirection = false;

                            // directions keeps one slot per photo path, in path order: null where
                            // no EXIF direction exists, otherwise the value rounded half up, so
                            // 44.6 becomes 45.
                            for (Iterator it = paths.iterator(); it.hasNext(); ) {
                                String path = (String) it.next();
                                Float direction = GeoJsonUtil.readExifDirection(path);
                                if (direction != null && !hasDirection) {
                                    hasDirection = true;
                                }
                                directions.add(direction == null ? null : Integer.valueOf((int) (direction.floatValue() + 0.5F)));
                            }

                            // A timestamp is cached only when at least one of its photos has a
                            // direction.
                            if (hasDirection) {
                                act.cache.put(entry.timestamp, directions);
                            }
                        }
                    }

                    MainAct.logDebug("finish BuildPhotoDirectionsMap");
                    return;
                } catch (Exception ex) {
                    if (MainAct.debugMode) {
                        ex.printStackTrace();
                    }
                    return;
                } finally {
                    // bookmarksLoaded is cleared whether the loop finishes or throws.
                    act.bookmarksLoaded = false;
                }
            case 12:
                // The current version code is saved under "LSAVR" in the "STRT" preferences.
                int versionCode = AppUtil.getVersionCode(act);
                SharedPreferences prefs = act.getSharedPreferences("STRT", 0);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("LSAVR", versionCode);
                editor.apply();
                return;
            case 13:
                // While areaSelecting is set, repeated runs of this kind do nothing.
                if (MapOverlay.areaSelecting) {
                    return;
                }

                DenpaMapUtil trailState;

                // The DenpaMapUtil state is used only when isPackageAtLeast passes for that
                // package and the provider answers "1" to "helo"; otherwise a saved enabled
                // setting is switched off and trailState becomes null.
                if (!AppUtil.isPackageAtLeast(201, act, "com.selrovio.dmap_upload")
                        || !"1".equals(DenpaMapUtil.queryProvider(act, "helo"))) {
                    androidx.recyclerview.widget.LayerSettings denpaSettings = new androidx.recyclerview.widget.LayerSettings(1);
                    DenpaMapUtil.loadSettings(act, denpaSettings);
                    if (denpaSettings.enabled) {
                        denpaSettings.enabled = false;
                        DenpaMapUtil.saveSettings(act, denpaSettings);
                    }

                    trailState = null;
                } else {
                    trailState = new DenpaMapUtil(act);
                }

                MapOverlay.trailState = trailState;
                MapOverlay.areaSelecting = true;
                return;
            case 14:
                // Kinds 14 and 19 both run menu command 43.
                act.handleMenuCommand(43);
                return;
            case 15:
                MainAct.logDebug("GMAP ready");
                act.googleMapView.invalidate();
                return;
            case 16:
                // PHOTOARD defaults to 0 when it was never stored.
                long photoDate = act.getSharedPreferences("STRT", 0).getLong("PHOTOARD", 0L);
                MyLocDialog.setCameraRegistDate(act, photoDate);
                return;
            case 17:
                MyLocDialog.startImagePick(act);
                return;
            case 18:
                // Code 9 together with this action is handed to DispatchRunnable2 on the UI
                // thread.
                act.runOnUiThread(new DispatchRunnable2(9, this));
                return;
            case 19:
                act.handleMenuCommand(43);
                return;
            case 20:
                // The two literals in TextUtils.equals differ, so this test is always true, and
                // every branch requests WRITE_EXTERNAL_STORAGE with request code 101.
                if (Build.VERSION.SDK_INT >= 33 || !TextUtils.equals("android.permission.POST_NOTIFICATIONS", "android.permission.WRITE_EXTERNAL_STORAGE")) {
                    boolean showRationale = Build.VERSION.SDK_INT >= 23
                            && ActivityCompat.shouldShowRequestPermissionRationale(act, "android.permission.WRITE_EXTERNAL_STORAGE");
                    if (showRationale) {
                        ActivityCompat.requestPermissions(act, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 101);
                    } else {
                        ActivityCompat.requestPermissions(act, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 101);
                    }
                } else {
                    ActivityCompat.requestPermissions(act, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 101);
                }
                return;
            default:
                // Any kind not listed opens GpxManageSettingAct with p1 set to true, and its
                // result comes back under request code 27.
                act.startActivityForResult(new Intent(act, GpxManageSettingAct.class).putExtra("p1", true), 27);
                return;
        }
    }
}
