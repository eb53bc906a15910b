/*
 * Acts as one Runnable type for many unrelated UI follow-ups: the kind given at construction picks
 * a branch in run, and owner must be of whatever type that branch casts it to. Several branches
 * set GeoJsonUtil.editStarted, close dialogs, then post a second ActionRunnable2 with this
 * instance as its owner after 50 ms, so the follow-up reaches the original listener through
 * owner.owner. Other branches dismiss a progress dialog and refresh a map overlay, a list adapter
 * or the GPX manager screen, and two end by running a chained completion runnable. Any kind
 * without a case shows a QR scan image dialog.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.Toast;

import app.dispatch.UiTask;
import torvetro.SplineBatchMover;

import com.selrovio.chizroid.BluetoothAct;
import com.selrovio.chizroid.GpxManageAct;
import com.selrovio.chizroid.ImageViewAct;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

// Runs one of several small UI actions, selected by kind, on the given owner object.
public final class ActionRunnable2 implements Runnable {
    /**
     * Picks the branch in run; values 0 through 28 have their own cases, which all return, and
     * every other value reaches the QR dialog at the end of run.
     */
    public final int kind;
    /**
     * Its required type changes with kind; for kinds 3, 5 and 10 it is another ActionRunnable2
     * whose own owner holds the data.
     */
    public final Object owner;

    public ActionRunnable2(int kind, Object owner) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                DriveImportCleanupThread cleanup = (DriveImportCleanupThread) owner;
                GDriveImportClickListener importListener = cleanup.task;
                // The import task is reached through cleanup.task.state.owner; its progress dialog
                // is closed before its activity is finished.
                BookmarkStorage.dismissSafely(((BackupImportTask) importListener.state.owner).progressDialog);
                ((BackupImportTask) importListener.state.owner).context.finish();
                return;
            case 1:
                ((GeoJsonFigureEditor) owner).activity.refreshOverlay();
                return;
            case 2:
                ConfirmState confirm = (ConfirmState) owner;
                BookmarkStorage.dismissSafely(confirm.progress);
                // The editor comes from the dialog handler that created the confirmation, not from
                // the ConfirmState itself.
                GeoJsonFigureEditor editor = (GeoJsonFigureEditor) ((DialogClickHandler) confirm.source).dep1;
                RouteApi api = editor.mapHost;
                int i = confirm.index;
                // An index of 0 falls back to the editor's own layer: index 0 with layerId 7
                // finishes selection on layer 7, while index 3 uses layer 3 directly.
                int lid = (i == 0) ? editor.layerId : i;
                api.finishSelection(lid, GeoJsonFigureEditor.openMapOnSave);
                return;
            case 3:
                // Owner here is the kind 4 runnable posted below, so owner.owner is the
                // ButtonClickListener whose payload and extra feed the manage dialog.
                MainActCallback cb3 = (MainActCallback) ((ButtonClickListener) ((ActionRunnable2) owner).owner).payload;
                GeoJsonUtil.showManageDialog((MainAct) ((ButtonClickListener) ((ActionRunnable2) owner).owner).extra, false, false, cb3);
                return;
            case 4:
                // The second dialog is closed only if it is still showing, then the manage dialog
                // is reopened by a kind 3 runnable that carries this instance as its owner.
                GeoJsonUtil.editStarted = true;
                ((AlertDialog) ((ButtonClickListener) owner).target).dismiss();
                Dialog shownDialog = (Dialog) ((ButtonClickListener) owner).host;
                if (shownDialog.isShowing()) {
                    shownDialog.dismiss();
                }
                // Posting with a 50 ms delay runs the reopen on a later message, after the dismiss
                // calls above have returned.
                new Handler().postDelayed(new ActionRunnable2(3, this), 50L);
                return;
            case 5:
                // Kind 6 posts this branch, so the GpxSaveClickListener sits one level down, in
                // owner.owner.
                MainActCallback cb5 = ((GpxSaveClickListener2) ((ActionRunnable2) owner).owner).helper;
                GeoJsonUtil.showManageDialog(((GpxSaveClickListener2) ((ActionRunnable2) owner).owner).activity, false, false, cb5);
                return;
            case 6:
                // Same sequence as kind 4, applied to the GPX save listener's two dialogs, then
                // kind 5 is posted.
                GeoJsonUtil.editStarted = true;
                ((GpxSaveClickListener2) owner).dialog.dismiss();
                Dialog gpxDialog = ((GpxSaveClickListener2) owner).otherDialog;
                if (gpxDialog.isShowing()) {
                    gpxDialog.dismiss();
                }
                new Handler().postDelayed(new ActionRunnable2(5, this), 50L);
                return;
            // Unwraps four holders to reach the MainAct and passes menu command 48 to it.
            case 7:
                ((MainAct) ((DialogTask) ((ActionRunnable2) ((TrackTaskRunnable) ((DialogClickListener) owner).target).target).owner).handler).handleMenuCommand(48);
                return;
            case 8:
                // The file name is the prefix string held in context followed by the current time
                // formatted by the SimpleDateFormat held in result, so a prefix "fig_" with
                // pattern "HHmm" at 9:05 gives "fig_0905".
                String f = (String) ((DialogTask) owner).context + ((SimpleDateFormat) ((DialogTask) owner).result).format(new Date());
                GeoJsonParser gr = (GeoJsonParser) ((DialogTask) owner).state;
                float sc = MainAct.densityScale;
                int st = ((DialogTask) owner).mode;
                // Figures are saved with the display density scale before a kind 14
                // TrackTaskRunnable carrying the same name is posted to the UI thread.
                GeoJsonFigureEditor.saveFigures((MainAct) ((DialogTask) owner).handler, gr, sc, st, f, 0);
                TrackTaskRunnable xr = new TrackTaskRunnable(this, 14, f);
                ((MainAct) ((DialogTask) owner).handler).runOnUiThread(xr);
                return;
            case 9:
                DetachSafeProgressDialog prog = (DetachSafeProgressDialog) ((TrackTaskRunnable) owner).arg;
                BookmarkStorage.dismissSafely(prog);
                return;
            case 10:
                // Kind 11 posts this branch, so the UiTask is owner.owner; its owner field is the
                // callback and primary is the MainAct.
                MainActCallback cb10 = (MainActCallback) ((UiTask) ((ActionRunnable2) owner).owner).owner;
                GeoJsonUtil.showManageDialog((MainAct) ((UiTask) ((ActionRunnable2) owner).owner).primary, false, false, cb10);
                return;
            case 11:
                // Only the secondary AlertDialog is closed here before the delayed reopen through
                // kind 10.
                GeoJsonUtil.editStarted = true;
                ((AlertDialog) ((UiTask) owner).secondary).dismiss();
                new Handler().postDelayed(new ActionRunnable2(10, this), 50L);
                return;
            // Clears the style flag on the PaintConfig before the adapter notifies its observers,
            // so they see the changed value.
            case 12:
                ((PaintConfig) ((DialogClickHandler) owner).dep0).mostStylesParsed = false;
                ((GeoJsonListAdapter) ((DialogClickHandler) owner).dep4).notifyObservers();
                return;
            case 13:
                MainActCallback cb13 = (MainActCallback) ((DialogClickHandler) ((DialogClickListener) owner).target).dep1;
                GeoJsonUtil.showManageDialog((MainAct) ((DialogClickHandler) ((DialogClickListener) owner).target).dep2, false, false, cb13);
                return;
            case 14:
                ((GeoJsonListAdapter) ((TrackTaskRunnable) owner).target).notifyObservers();
                return;
            case 15:
                GeoJsonListAdapter adp = (GeoJsonListAdapter) owner;
                String[] sitems = adp.activity.getResources().getStringArray(R.array.gju_gjfilter);
                // The order of these four flags has to match the entries of the gju_gjfilter
                // string array, since the dialog pairs checked states with items by index.
                boolean[] chks = new boolean[]{adp.hideUnselected, adp.hideSelected, adp.hideNotInFilter, adp.hideInFilter};
                // The same chks array is given to the dialog and to the OK listener, which
                // therefore receives the checked states as the dialog updates them.
                new AlertDialog.Builder(adp.activity).setTitle(R.string.dcx_filter).setMultiChoiceItems(sitems, chks, new CheckedItemListener(0, chks)).setPositiveButton(R.string.dialog_ok, new DialogClickListener3(this, 18, chks)).setNegativeButton(R.string.dialog_cancel, new GpxManageDialogListener(9)).show();
                return;
            case 16:
                BackgroundTask3 lready = (BackgroundTask3) owner;
                BookmarkStorage.dismissSafely((DetachSafeProgressDialog) lready.file);
                GeoMeasure own = (GeoMeasure) lready.owner;
                // The progress dialog is closed in any case, but the text, mode and overlay are
                // updated only while the measuring tool still has an activity.
                if (own.activity != null) {
                    own.currentText = own.buildSegmentText(own.segments.size());
                    own.infoView.setText(own.currentText);
                    own.mode = 2;
                    // Duration 0 is Toast.LENGTH_SHORT.
                    Toast.makeText(MainAct.appContext, own.activity.getString(R.string.gu_m_fix_3rd), 0).show();
                    own.activity.refreshOverlay();
                }
                return;
            // Starts the share worker with no arguments; kinds 18 and 19 do the same through a
            // ConfirmClickListener's holder.
            case 17:
                ((ShareDialog) owner).shareWorker.execute(new Void[0]);
                return;
            case 18:
                ((ConfirmClickListener) owner).holder.shareWorker.execute(new Void[0]);
                return;
            case 19:
                ((ConfirmClickListener) owner).holder.shareWorker.execute(new Void[0]);
                return;
            case 20:
                ApiCallTask taskThread = (ApiCallTask) owner;
                RouteApi.showApiDisabledDialog((Activity) taskThread.helper.context);
                // The callback is completed right after the dialog is shown, without waiting for
                // the user.
                taskThread.callback.onComplete();
                return;
            case 21:
                LocationTracker tracker = (LocationTracker) owner;
                tracker.owner.startRequest(tracker.provider);
                return;
            case 22:
                GpxManageAct ghtBk = ((GpxManageClickListener) owner).activity;
                boolean bk = GpxManageAct.debugEnabled;
                // Kinds 22, 23 and 24 all end in the same menu command 6 on the GpxManageAct.
                ghtBk.handleMenuCommand(6);
                return;
            case 23:
                GpxManageAct ghtEdInt = ((GpxManageClickListener) owner).activity;
                boolean ghtDebug = GpxManageAct.debugEnabled;
                ghtEdInt.handleMenuCommand(6);
                return;
            case 24:
                GpxManageAct gcmBk = ((GpxManageClickListener) owner).activity;
                boolean gcmDebug = GpxManageAct.debugEnabled;
                gcmBk.handleMenuCommand(6);
                return;
            case 25:
                // The activity sits four levels deep; primary is passed as the String and
                // secondary as the File, with the fixed value 103.
                BluetoothAct.showSendConfirm((Activity) ((DialogClickHandler3) ((TrackTaskRunnable) ((UiTask) owner).owner).target).second, (String) ((UiTask) owner).primary, (File) ((UiTask) owner).secondary, 103);
                return;
            case 26:
                DetachSafeProgressDialog pdEdInt = (DetachSafeProgressDialog) ((TrackTaskRunnable) owner).arg;
                BookmarkStorage.dismissSafely(pdEdInt);
                return;
            case 27:
                GnoMoveTask moveTask = (GnoMoveTask) owner;
                // The progress dialog is closed first; then any non-zero navMode is reset with a
                // group reload, the cache for moveTask.gno is deleted, and the lists and counts
                // are refreshed.
                BookmarkStorage.dismissSafely(moveTask.cancel);
                SplineBatchMover mover = moveTask.params;
                if (((GpxManageAct) mover.owner).navMode != 0) {
                    ((GpxManageAct) mover.owner).navMode = 0;
                    ((GpxManageAct) mover.owner).reloadGroups();
                }
                BookmarkStorage.deleteCache((Activity) mover.activity, moveTask.gno);
                ((GpxManageAct) mover.owner).refreshAll();
                ((GpxManageAct) mover.owner).groupAdapter.invalidateCounts();
                // An optional completion runnable stored on the mover runs last, after every
                // refresh; null means nothing follows.
                ActionRunnable2 moveDone = (ActionRunnable2) mover.listener;
                if (moveDone != null) moveDone.run();
                return;
            case 28:
                ConfirmState currLoad = (ConfirmState) owner;
                BookmarkStorage.dismissSafely(currLoad.progress);
                GpxDeleteRequest sortListener = (GpxDeleteRequest) currLoad.source;
                boolean debug = GpxManageAct.debugEnabled;
                ((GpxManageAct) sortListener.owner).refreshAll();
                // Here refreshAll has already run before navMode is reset and groups are reloaded,
                // the reverse of kind 27's order.
                if (((GpxManageAct) sortListener.owner).navMode != 0) {
                    ((GpxManageAct) sortListener.owner).navMode = 0;
                    ((GpxManageAct) sortListener.owner).reloadGroups();
                }
                ((GpxManageAct) sortListener.owner).groupAdapter.invalidateCounts();
                ActionRunnable2 sortDone = (ActionRunnable2) sortListener.bookmarkAct;
                if (sortDone != null) sortDone.run();
                return;
            default:
                break;
        }
        // Reached by every kind without a case; owner must then be an ImageViewAct, which is the
        // context for both the image view and the dialog.
        ImageView iv = new ImageView((ImageViewAct) owner);
        iv.setImageResource(R.drawable.qr_scan);
        new AlertDialog.Builder((ImageViewAct) owner).setTitle(R.string.iva_qrscan_dt).setView(iv).setPositiveButton(R.string.dialog_close, new ChoiceClickListener(5)).show();
    }
}
