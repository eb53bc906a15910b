/*
 * Runs one of many small UI follow-up actions chosen by caseId, and each case casts payload to the
 * type it expects, so a mismatched pair throws ClassCastException. Most cases close a progress
 * dialog through BookmarkStorage.dismissSafely, sometimes running a chained action afterwards.
 * Others refresh or redraw a map view, or re-read display settings into static paint and zoom
 * fields. Any caseId without its own case, 19 included, takes the default branch and treats
 * payload as a BackgroundTask.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import app.dispatch.HttpRequestBuilder;
import app.dispatch.MultiRoleHolder;
import app.dispatch.UiTask;

import com.selrovio.chizroid.CyberJpMapView;
import com.selrovio.chizroid.DispSettingAct;
import com.selrovio.chizroid.ExternalImportAct;
import com.selrovio.chizroid.ExternalImportReceiver;
import com.selrovio.chizroid.ExternalMapView;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;
import com.selrovio.chizroid.TileMapView;

import java.util.ArrayList;

public final class ClickTask implements Runnable {
    public final int caseId;
    public final Object payload;

    public ClickTask(int caseId, Object payload) {
        this.caseId = caseId;
        this.payload = payload;
    }

    @Override
    public final void run() {
        Object payload = this.payload;
        switch (caseId) {
            case 0:
                // Lists deleted waypoint names one per line, stopping after the line that brings
                // the text to 50 or more characters: with 30-character names, two lines (62 chars)
                // are shown. The same 50 is passed into the title string.
                StringBuilder b = new StringBuilder();
                MergeDialogTask task = (MergeDialogTask) payload;
                ArrayList<Waypoint> deletedItems = task.deletedItems;
                int size = deletedItems.size();
                int i = 0;
                while (i < size) {
                    Object obj = deletedItems.get(i);
                    i++;
                    b.append(((Waypoint) obj).name).append("\n");
                    if (b.length() >= 50) {
                        break;
                    }
                }
                Context context = task.activity;
                new AlertDialog.Builder(context).setIcon(R.drawable.ic_erase).
                        setTitle(context.getString(R.string.bfi_marge3, Integer.valueOf(50))).
                        setMessage(b.toString()).setPositiveButton(R.string.dialog_close, new DialogClickListener5(7)).
                        show();
                return;
            case 1:
                MenuActionListener listener = (MenuActionListener) payload;
                // Bookmarks are reloaded before loadRecords reads them into bookmarkList; the
                // activity is then refreshed and the menu dialog closed.
                BookmarkEntry.reloadAll(listener.activity);
                MainAct mainAct = listener.activity;
                mainAct.bookmarkList = BookmarkEntry.loadRecords(mainAct);
                listener.activity.refreshSafely();
                listener.dialog.dismiss();
                return;
            case 2:
                // Cases 2 and 3 do the same thing: they close the loader's progress dialog.
                BookmarkStorage.dismissSafely(((MapItemsLoader) payload).callback);
                return;
            case 3:
                BookmarkStorage.dismissSafely(((MapItemsLoader) payload).callback);
                return;
            case 4:
                UiTask uiTask = (UiTask) payload;
                // The dialog is dismissed before the owner action runs, the same order used in
                // cases 6 and 13.
                BookmarkStorage.dismissSafely((DetachSafeProgressDialog) uiTask.secondary);
                ((MainActAction) uiTask.owner).run();
                return;
            case 5:
                YtlogObserver.showAutoHideSettings(((BookmarkRowAdapter) payload).activity,
                        new androidx.emoji2.text.FollowUpRunnable(3));
                return;
            case 6:
                BackgroundTask2 task2 = (BackgroundTask2) payload;
                BookmarkStorage.dismissSafely((DetachSafeProgressDialog) task2.payload);
                ((Runnable) task2.extra).run();
                return;
            case 7:
                ((MapViewTask4) payload).mapView.invalidateWithOffset(0, 0);
                return;
            case 8:
                MapGestureListener listener2 = (MapGestureListener) payload;
                // This is the callback from the CyberJpMapView long-press zoom dialog. It reloads
                // clip settings slot 0 and reapplies the zoom limits.
                MapLayerParams params = SettingsStore.loadClipSettings(((CyberJpMapView) listener2.view).mainActivity, 0);
                // When dirty, the fixed offset lastTile overrides the range: highZoomLevel becomes
                // the zoomLevels entry found for offset plus the current zoomLevel, and
                // thresholdZoom is zeroed. Otherwise the override is cleared, and the threshold,
                // high and low levels come from zoomBase, zoomMin and zoomMax, with the last two
                // translated through zoomIndexMap.
                if (params.dirty) {
                    ((CyberJpMapView) listener2.view).zoomOffsetOverride = params.lastTile;
                    int[] iArr = CyberJpMapView.zoomLevels;
                    CyberJpMapView cyberJpMapView = (CyberJpMapView) listener2.view;
                    int iOf = cyberJpMapView.zoomLevel;
                    // highZoomLevel and lowZoomLevel are static, so the new values apply to every
                    // CyberJpMapView.
                    CyberJpMapView.highZoomLevel = iArr[GeoUtil.findRotatedIndex(iArr, cyberJpMapView.zoomOffsetOverride.intValue() + iOf)];
                    ((CyberJpMapView) listener2.view).thresholdZoom = 0;
                } else {
                    CyberJpMapView cyberJpMapView2 = (CyberJpMapView) listener2.view;
                    cyberJpMapView2.zoomOffsetOverride = null;
                    int[] iArr2 = CyberJpMapView.zoomLevels;
                    int iOf2 = params.zoomBase;
                    cyberJpMapView2.thresholdZoom = iArr2[iOf2];
                    int[] iArr3 = CyberJpMapView.zoomIndexMap;
                    CyberJpMapView.highZoomLevel = iArr2[iArr3[params.zoomMin]];
                    CyberJpMapView.lowZoomLevel = iArr2[iArr3[params.zoomMax]];
                }
                CyberJpMapView cyberJpMapView3 = (CyberJpMapView) listener2.view;
                // Both branches end by storing lastZoom and redrawing.
                cyberJpMapView3.lastZoom = params.lastZoom;
                cyberJpMapView3.invalidateWithOffset(0, 0);
                return;
            case 9:
                ((MainActAction) payload).activity.refreshOverlay();
                return;
            case 10:
                // This is the same refresh as case 9, but a failure is swallowed unless
                // DenpaMapUtil.debugEnabled, in which case it is rethrown wrapped in
                // RuntimeException.
                try {
                    ((MainActAction) payload).activity.refreshOverlay();
                    return;
                } catch (Exception e) {
                    if (DenpaMapUtil.debugEnabled) throw new RuntimeException(e);
                    return;
                }
            case 11:
                // Preference 3 defaults to "1", so marker icons are on when it was never set; any
                // other stored value turns them off.
                MapOverlay.useMarkerIcon = "1".equals(DispSettingAct.getPrefString(3, ((DispSettingClickListener2) payload).act, "1"));
                return;
            case 12:
                SettingsClickListener settingsClickListener = (SettingsClickListener) payload;
                // Stroke width is int setting 61 (default 5) times displayDensity, so 5 at density
                // 2.0 gives 10 px.
                MapOverlay.cyanStrokePaint.setStrokeWidth(
                        DispSettingAct.getIntSetting(settingsClickListener.activity, 61, 5) * settingsClickListener.activity.displayDensity);
                return;
            case 13:
                TrackTaskRunnable task2a = (TrackTaskRunnable) payload;
                BookmarkStorage.dismissSafely((DetachSafeProgressDialog) task2a.arg);
                // The holder's second slot may carry another ClickTask to run after the dialog
                // closes; if it is null, nothing more runs.
                ClickTask clickTask = (ClickTask) ((MultiRoleHolder) ((DialogClickListener3) task2a.target).owner).second;
                if (clickTask != null) {
                    clickTask.run();
                    return;
                }
                return;
            case 14:
                ScaleSettingClickListener listener3 = (ScaleSettingClickListener) payload;
                DispSettingAct settingsAct = listener3.settingsAct;
                boolean z = DispSettingAct.debugEnabled;
                int[] iArr2a = SettingsStore.atIntervals;
                // The grid width preference is stored as a string. A value that fails to parse
                // keeps 1, and the result only serves as the fallback for int setting 40.
                String str = PreferenceManager.getDefaultSharedPreferences(settingsAct).getString(
                        "PK_GRIDWIDTH", String.valueOf(1));
                int i2 = 1;
                try {
                    i2 = Integer.parseInt(str);
                } catch (NumberFormatException unused) {
                }
                ScaleBar.initPaints(DispSettingAct.getIntSetting(settingsAct, 40, i2), DispSettingAct.getGridTransparency(settingsAct));
                return;
            case 15:
                ScaleSettingClickListener listener3a = (ScaleSettingClickListener) payload;
                DispSettingAct settingsAct2 = listener3a.settingsAct;
                // Both cross paints are set to null before the color changes; setting 44 supplies
                // the new color, with -65536 as its default.
                CommonGraphics.crossDarkPaint = null;
                CommonGraphics.crossLightPaint = null;
                CommonGraphics.crossColor = DispSettingAct.getIntSetting(settingsAct2, 44, -65536);
                return;
            case 16:
                ButtonClickListener listener4 = (ButtonClickListener) payload;
                // Cases 16 and 18 make the same call, reading activity, view, callback and dialog
                // from different holder types.
                TrackStore.populateTrackDialog((MainAct) listener4.extra, (View) listener4.host,
                        (Runnable) listener4.payload, (AlertDialog) listener4.target);
                return;
            case 17:
                BookmarkStorage.dismissSafely(((NearbyPointsTask) payload).progress);
                return;
            case 18:
                HttpRequestBuilder b2 = (HttpRequestBuilder) payload;
                TrackStore.populateTrackDialog((MainAct) b2.activity, (View) b2.view, (Runnable) b2.callback, (AlertDialog) b2.dialog);
                return;
            case 20:
                ((ExternalImportAct) ((TrackTaskRunnable) payload).target).finish();
                return;
            case 21:
                ExternalImportReceiver receiver = (ExternalImportReceiver) payload;
                Activity activity = receiver.mainAct;
                // The import dialog is filled only while the activity is not finishing and its
                // dialog is still showing; otherwise nothing happens.
                if (activity != null && !activity.isFinishing()) {
                    Dialog dialog = receiver.dialog;
                    if (dialog != null && dialog.isShowing()) {
                        ExternalMapUtil.fillImportDialog(receiver.mainAct, receiver.dialog, receiver.anchorView);
                        return;
                    }
                    return;
                }
                return;
            case 22:
                ToolbarClickListener listener5a = (ToolbarClickListener) ((TrackTaskRunnable) payload).target;
                // Cases 22 and 23 reach the same ToolbarClickListener fields through different
                // wrappers.
                ExternalMapUtil.fillImportDialog(listener5a.activity, listener5a.dialog, listener5a.view);
                return;
            case 23:
                ToolbarClickListener listener5b = (ToolbarClickListener) ((DialogClickListener3) payload).owner;
                ExternalMapUtil.fillImportDialog(listener5b.activity, listener5b.dialog, listener5b.view);
                return;
            case 24:
                // This is the callback from the ExternalMapView long-press zoom dialog. It follows
                // case 8 but uses clip slot 7 and writes TileMapView's static zoom fields.
                MapGestureListener listener6 = (MapGestureListener) payload;
                ExternalMapView externalMapView = (ExternalMapView) listener6.view;
                MapLayerParams clipParams = SettingsStore.loadClipSettings(externalMapView.activity, 7);
                if (clipParams.dirty) {
                    TileMapView.zoomOffsetOverride = clipParams.lastTile;
                    int[] iArr4 = CyberJpMapView.zoomLevels;
                    int iOf3 = externalMapView.mapLevel;
                    TileMapView.highZoomLevel = iArr4[GeoUtil.findRotatedIndex(iArr4, TileMapView.zoomOffsetOverride.intValue() + iOf3)];
                    externalMapView.zoomThreshold = 0;
                } else {
                    TileMapView.zoomOffsetOverride = null;
                    int[] iArr5 = CyberJpMapView.zoomLevels;
                    int iOf4 = clipParams.zoomBase;
                    externalMapView.zoomThreshold = iArr5[iOf4];
                    int[] iArr6 = CyberJpMapView.zoomIndexMap;
                    TileMapView.highZoomLevel = iArr5[iArr6[clipParams.zoomMin]];
                    TileMapView.lowZoomLevel = iArr5[iArr6[clipParams.zoomMax]];
                }
                // The view uses highZoomLevel at or above zoomThreshold and lowZoomLevel below it.
                // With the threshold zeroed in the dirty branch, any non-negative mapLevel picks
                // the high level.
                externalMapView.tileType = externalMapView.mapLevel >= externalMapView.zoomThreshold ? TileMapView.highZoomLevel : TileMapView.lowZoomLevel;
                externalMapView.clear();
                return;
            case 25:
                ((MapTask) payload).view.clear();
                return;
            case 26:
                BookmarkStorage.dismissSafely(((BatchExportThread) payload).cancelToken);
                return;
            case 27:
                BookmarkStorage.dismissSafely(((TrackExportThread) payload).progressListener);
                return;
            case 28:
                // A duration of 0 is Toast.LENGTH_SHORT.
                Toast.makeText(((BackupExportTask) payload).activity, R.string.sa_disable_sdcard_dm, 0).show();
                return;
            default:
                // Every unlisted caseId lands here, so its payload must be a BackgroundTask whose
                // argument is the progress dialog.
                BookmarkStorage.dismissSafely((DetachSafeProgressDialog) ((BackgroundTask) payload).argument);
                return;
        }
    }
}
