/*
 * Packs many unrelated UI steps into one Runnable type: the constructor fixes a case number and an
 * untyped payload, and run() casts the payload to whatever type that case expects, so callers must
 * pair each case with the matching object or a ClassCastException follows. Several cases form
 * chains in which one instance posts a new instance to the UI thread with itself as payload, so
 * the later case reaches the original object by unwrapping one payload level per hop. Other cases
 * redraw map views, refresh list adapters, dismiss progress dialogs or show a toast.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Vibrator;
import android.view.View;
import android.widget.Toast;

import com.selrovio.chizroid.CyberJpMapView;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.NotificationDisplay;
import com.selrovio.chizroid.R;
import com.selrovio.chizroid.TileMapView;
import com.selrovio.chizroid.WadachiListAct;
import com.selrovio.chizroid.YahooMapView;
import com.selrovio.chizroid.TorvetroAct;

import java.util.ArrayList;
import java.util.HashSet;

// Runs one of several small UI actions, chosen by caseId.
public final class DispatchRunnable2 implements Runnable {
  /**
   * Its runtime type depends on caseId; for chained cases it is another DispatchRunnable2 instead
   * of the end object.
   */
  public final Object payload;
  public final int caseId;

  public DispatchRunnable2(int caseId, Object payload) {
    this.caseId = caseId;
    this.payload = payload;
  }
  @Override
  public final void run() {
    // Cases 22 and 23 return instead of break; since nothing follows the switch, the effect is the
    // same.
    switch (caseId) {
      case 0: {
        MainAct activity = ((TrackStartDialogListener) payload).activity;
        Object lock = MainAct.syncLockA;
        activity.startLocation();
        break;
      }
      case 1:
        ((DialogClickListener7) payload).activity.handleMenuCommand(6);
        break;
      case 2:
        ((MainActCallback) ((DispatchRunnable2) payload).payload).activity.refreshOverlay();
        break;
      // Cases 3, 5 and 7 hand off to the UI thread: each builds case 2, 4 or 6 with itself as
      // payload, which is why those cases cast payload to DispatchRunnable2 before reaching the
      // MainActCallback.
      case 3:
        ((MainActCallback) payload).activity.runOnUiThread(new DispatchRunnable2(2, this));
        break;
      case 4:
        ((MainActCallback) ((DispatchRunnable2) payload).payload).activity.refreshOverlay();
        break;
      case 5:
        ((MainActCallback) payload).activity.runOnUiThread(new DispatchRunnable2(4, this));
        break;
      case 6:
        ((MainActCallback) ((DispatchRunnable2) payload).payload).activity.refreshOverlay();
        break;
      case 7:
        ((MainActCallback) payload).activity.runOnUiThread(new DispatchRunnable2(6, this));
        break;
      case 8: {
        DialogActionRunnable action = (DialogActionRunnable) payload;
        MainAct main = action.main;
        if (main.tileMapView != null) {
          // With no selected setting, menu command 31 runs instead of a reload; case 21 makes the
          // same choice but reaches the view through a refresh holder and has no null check on the
          // view.
          if (TileMapUtil.loadSelectedSettings(main).current == null) {
            action.main.handleMenuCommand(31);
          } else {
            action.main.tileMapView.reloadMap();
          }
        }
        break;
      }
      case 9:
        ((MainActAction) payload).activity.refreshOverlay();
        break;
      case 10: {
        BookmarkConfirmTask task = (BookmarkConfirmTask) payload;
        BookmarkStorage.dismissSafely((DetachSafeProgressDialog) task.payload);
        ((DispatchRunnable2) task.owner).run();
        break;
      }
      // Dismisses the delete listener's dialog first, then opens the mbtiles dialog for the same
      // activity with false and the listener's stored action.
      case 11: {
        DialogClickListener3 listener = (DialogClickListener3) payload;
        ((DeleteListener) listener.owner).dialog.dismiss();
        DeleteListener owner = (DeleteListener) listener.owner;
        AppUtil.showMbtilesDialog(owner.activity, false, owner.action);
        break;
      }
      case 12: {
        NotificationDisplay display = (NotificationDisplay) payload;
        AppUtil.cancelNotification(display, display.notificationId);
        display.finish();
        break;
      }
      case 13:
        BookmarkStorage.dismissSafely(((RouteThread) payload).job);
        break;
      case 14: {
        // Last link of the chain from case 16 to 15 to 14: payload is the case-15 instance, whose
        // payload is the case-16 instance, whose payload is the DialogClickListener7, hence two
        // unwraps.
        DialogClickListener7 listener = (DialogClickListener7) ((DispatchRunnable2) ((DispatchRunnable2) payload).payload).payload;
        new AlertDialog.Builder(listener.activity).setMessage(R.string.scma_t_afterset)
            .setPositiveButton(R.string.dialog_close, new ChoiceClickListener(28)).show();
        break;
      }
      case 15: {
        DialogClickListener7 listener = (DialogClickListener7) ((DispatchRunnable2) payload).payload;
        DispatchRunnable2 next = new DispatchRunnable2(14, this);
        BookmarkStorage.runAfterSdMigration(listener.activity, next);
        break;
      }
      case 16: {
        // Starts the chain: the image cache is cleared on the calling thread, then case 15 is
        // posted to the UI thread, which passes a new case-14 instance to runAfterSdMigration;
        // case 14 shows the closing notice dialog.
        Activity activity = ((DialogClickListener7) payload).activity;
        ImageCache.clearCache(activity);
        activity.runOnUiThread(new DispatchRunnable2(15, this));
        break;
      }
      // Payload is any Context; vibrates for 80 milliseconds through the vibrator system service.
      case 17:
        ((Vibrator) ((Context) payload).getSystemService("vibrator")).vibrate(80L);
        break;
      case 18:
        BookmarkStorage.dismissSafely((DetachSafeProgressDialog) ((app.dispatch.UiTask) payload).owner);
        break;
      case 19:
        ((TileMapTask) payload).view.invalidateWithOffset(0, 0);
        break;
      case 20: {
        MapGestureListener listener = (MapGestureListener) payload;
        TileMapView view = (TileMapView) listener.view;
        // Applies stored clip settings for the tile view's map mode; case 27 does the same for the
        // view class used there, with the mode fixed at 4 and without the bitmap recycling step.
        MapLayerParams params = SettingsStore.loadClipSettings(view.mainActivity, view.mapMode);
        // When dirty, a stored offset replaces the explicit range: highZoomLevel comes from
        // zoomTable at the index findRotatedIndex returns for offset plus the current zoomLevel,
        // and the threshold drops to 0. Otherwise the offset is cleared and the levels are read
        // through stored indexes, e.g. zoomMin 2 reads zoomOffsets[2], then zoomTable at that
        // result.
        if (params.dirty) {
          TileMapView.zoomOffsetOverride = params.lastTile;
          int[] zoomTable = CyberJpMapView.zoomTable;
          int zoomLevel = ((TileMapView) listener.view).zoomLevel;
          TileMapView.highZoomLevel = zoomTable[GeoUtil.findRotatedIndex(zoomTable, TileMapView.zoomOffsetOverride.intValue() + zoomLevel)];
          ((TileMapView) listener.view).highZoomThreshold = 0;
        } else {
          TileMapView.zoomOffsetOverride = null;
          TileMapView tileView = (TileMapView) listener.view;
          int[] zoomTable = CyberJpMapView.zoomTable;
          tileView.highZoomThreshold = zoomTable[params.zoomBase];
          int[] zoomOffsets = CyberJpMapView.zoomOffsets;
          TileMapView.highZoomLevel = zoomTable[zoomOffsets[params.zoomMin]];
          TileMapView.lowZoomLevel = zoomTable[zoomOffsets[params.zoomMax]];
        }

        TileMapView tileView = (TileMapView) listener.view;
        int lastZoom = tileView.cachedMapMode;
        int newZoom = params.lastZoom;
        // Cached bitmaps are recycled only when the stored value differs from the cached one, so
        // repeating the same settings keeps them; the invalidate with zero offset that follows
        // runs either way.
        if (lastZoom != newZoom) {
          tileView.cachedMapMode = newZoom;
          tileView.recycleLayeredBitmaps();
        }

        ((TileMapView) listener.view).invalidateWithOffset(0, 0);
        break;
      }
      case 21: {
        TileMapRefreshRunnable refresh = (TileMapRefreshRunnable) payload;
        if (TileMapUtil.loadSelectedSettings(((TileMapView) refresh.holder.target).mainActivity).current == null) {
          ((TileMapView) refresh.holder.target).mainActivity.handleMenuCommand(31);
        } else {
          ((TileMapView) refresh.holder.target).reloadMap();
        }
        break;
      }
      case 22: {
        // The task's context holds the new rows; they are appended to the adapter's list and every
        // registered observer is told, so attached list views rebuild.
        BackgroundTask2 task = (BackgroundTask2) payload;
        ItemListAdapter adapter = (ItemListAdapter) task.extra;
        adapter.items.addAll((ArrayList) task.context);
        for (DataSetObserver observer : (HashSet<DataSetObserver>) adapter.observers) {
          observer.onChanged();
        }
        return;
      }
      case 23:
        for (DataSetObserver observer : (HashSet<DataSetObserver>) ((ItemListAdapter) ((BackgroundTask2) payload).extra).observers) {
          observer.onChanged();
        }
        return;
      case 24:
        WadachiListAct.refreshVisibleRows((WadachiListAct) ((ItemClickHandler) ((BackgroundTask) payload).target).target);
        break;
      case 25: {
        WadachiListAct act = (WadachiListAct) payload;
        // An empty list closes the activity instead of refreshing it; otherwise observers are
        // notified before the title is updated.
        if (act.items.isEmpty()) {
          act.finish();
        } else {
          for (DataSetObserver observer : (HashSet<DataSetObserver>) act.adapter.observers) {
            observer.onChanged();
          }
          act.updateTitle();
        }
        break;
      }
      case 26: {
        WadachiFetchThread thread = (WadachiFetchThread) payload;
        // Hides the txtRtTitle view and the title-bar indeterminate progress indicator.
        thread.activity.findViewById(R.id.txtRtTitle).setVisibility(View.GONE);
        thread.activity.setProgressBarIndeterminateVisibility(false);
        break;
      }
      case 27: {
        MapGestureListener listener = (MapGestureListener) payload;
        MapLayerParams params = SettingsStore.loadClipSettings(((YahooMapView) listener.view).mainAct, 4);
        if (params.dirty) {
          ((YahooMapView) listener.view).zoomOffsetOverride = params.lastTile;
          int[] zoomTable = YahooMapView.zoomLevels;
          YahooMapView view = (YahooMapView) listener.view;
          int zoomLevel = view.zoomLevel;
          YahooMapView.insetZoomNear = zoomTable[GeoUtil.findRotatedIndex(zoomTable, view.zoomOffsetOverride.intValue() + zoomLevel)];
          ((YahooMapView) listener.view).insetZoomThreshold = 0;
        } else {
          YahooMapView view = (YahooMapView) listener.view;
          view.zoomOffsetOverride = null;
          int[] zoomTable = YahooMapView.zoomLevels;
          view.insetZoomThreshold = zoomTable[params.zoomBase];
          int[] zoomOffsets = YahooMapView.INSET_LEVEL_INDEXES;
          YahooMapView.insetZoomNear = zoomTable[zoomOffsets[params.zoomMin]];
          YahooMapView.insetZoomFar = zoomTable[zoomOffsets[params.zoomMax]];
        }

        ((YahooMapView) listener.view).moveBy(0, 0);
        break;
      }
      case 28:
        ((MapViewTask2) payload).mapView.moveBy(0, 0);
        break;
      default:
        // Any caseId not listed above, including negatives, treats payload as TorvetroAct;
        // duration 0 is Toast.LENGTH_SHORT.
        Toast.makeText((TorvetroAct) payload, R.string.ya_t_usecache, 0).show();
    }

  }
}
