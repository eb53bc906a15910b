/*
 * Routes a dialog dismissal to the close step of one of about twenty owners. Each kind casts
 * target, sometimes through a chain of owner fields, and runs that owner's step, such as stopping
 * Bluetooth discovery, handing over a GeoJSON selection, writing a cancel marker or freeing
 * bitmaps. Several branches read or reset static state in GeoJsonUtil or write into the target, so
 * the order of those steps matters. Any kind without its own case falls to the YtQueryDialog
 * branch.
 */
package app.ui;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.selrovio.chizroid.BluetoothAct;
import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.CyberJpMapView;
import com.selrovio.chizroid.DragListView;
import com.selrovio.chizroid.GpxManageAct;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.NotificationDisplay;
import com.selrovio.chizroid.SdCopyKitkatAct;
import com.selrovio.chizroid.TorvetroListAct;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

/**
 * One dismiss listener is shared by many dialogs. The kind value selects the branch and fixes the
 * runtime type of target, so a wrong pairing throws ClassCastException.
 */
public final class DismissHandler3 implements DialogInterface.OnDismissListener {
	/**
	 * Fixed at construction; values 0 to 19 have cases, and any other value takes the default
	 * branch.
	 */
	public final int kind;
	public final Object target;

	public DismissHandler3(int kind, Object target) {
		this.kind = kind;
		this.target = target;
	}

	@Override
	public final void onDismiss(DialogInterface dialog) {
		switch(this.kind) {
		case 0:
			DismissHandler3 c0 = this;
			BatchLoader.logDebug("onD");
			BatchLoader bl = (BatchLoader) c0.target;
			// Outside fixed mode, dismissing the dialog drops the last point added.
			if (!bl.fixedMode) {
				bl.undoLastPoint();
			}
			break;
		case 1:
			{
				BluetoothAct c1 = (BluetoothAct) this.target;
				// A null adapter skips only the cancel; the receiver is still unregistered below.
				BluetoothAdapter adp = c1.discoveryAdapter;
				if (adp != null) {
					adp.cancelDiscovery();
				}
				// The receiver is unregistered on every dismiss. The activity is finished only
				// when it is not busy.
				c1.unregisterReceiver(c1.discoveryReceiver);
				if (!c1.busy) {
					c1.finish();
				}
			}
			break;
		// Target is a DispatchTask2 whose payload must be a BluetoothTransfer; its successCallback
		// runs directly inside onDismiss.
		case 2:
			((BluetoothTransfer)((DispatchTask2)this.target).payload).successCallback.run();
			break;
		case 3:
			CyberJpMapView.onDialogDismissed((MainAct)this.target);
			break;
		case 4:
			// The check boxes are cleared every time, but the callback resumes only while the CSV
			// dialog is not open.
			GeoJsonUtil.importCheckBoxes = null;
			if (!GeoJsonUtil.importConfirmed) {
				((ResultCallback3) this.target).onFinished();
			}
			break;
		case 5:
			DragListView c5 = (DragListView) this.target;
			// The line is logged when any one of the three debug flags is set.
			if (BookmarkAct.debugMode || GpxManageAct.debugEnabled || MainAct.debugMode) {
				Log.d("**chiz DragListAdapter", "dismiss");
			}
			MotionEvent md = c5.downEvent;
			if(md != null){
				// The saved down event is released when the dialog closes.
				md.recycle();
			}
			break;
		case 6:
			GeoJsonFigureEditor c6 = (GeoJsonFigureEditor) this.target;
			CyberJpMapView.onDialogDismissed(c6.activity);
			break;
		case 7:
			// The selection is handed over once and then reset, so a later dismiss does not apply
			// it again.
			if (!GeoJsonUtil.editStarted) {
				GeoJsonUtil.logGeoJson("dismiss run");
				MainActCallback mcb = (MainActCallback) this.target;
				mcb.applySelection(GeoJsonUtil.expandedIds, GeoJsonUtil.needsReload);
				GeoJsonUtil.expandedIds = null;
				GeoJsonUtil.needsReload = false;
			}
			break;
		case 8:
			// Target is a TrackTaskRunnable whose target is a BackgroundTask4; that task's host
			// Runnable is posted to its activity's UI thread, so both fields must hold those
			// types.
			TrackTaskRunnable ttr = (TrackTaskRunnable) this.target;
			BackgroundTask4 task4 = (BackgroundTask4)ttr.target;
			Activity act = (Activity)task4.activity;
			Runnable run = (Runnable)task4.host;
			act.runOnUiThread(run);

			break;
		case 9:
			// Three casts unwrap the UiTask, its BackgroundTask payload and that task's listener,
			// whose second and third arguments are the activity and the Runnable to post.
			MultiActionClickListener2 ercb = (MultiActionClickListener2)((BackgroundTask)((UiTask) this.target).payload).target;
			((Activity)ercb.secondArg).runOnUiThread((Runnable)ercb.thirdArg);

			break;
		case 10:
			DialogClickListener3 dc3 = (DialogClickListener3) this.target;
			MainAct c3 = (MainAct) dc3.extra;
			final File f3 = new File(c3.getCacheDir(), "NdkCancel");

			// Writes "1" to the NdkCancel file in the cache directory, the same as kind 12.
			BookmarkStorage.writeStringToFile(f3, "1", false, false);

			break;
		// Only raises the holder's enabled flag; no other state changes.
		case 11:
			((BoolHolder)this.target).enabled = true;
			break;
		case 12:
			// Same NdkCancel write as kind 10, with the MainAct taken from the listener's third
			// field instead of extra.
			AutoHideCloseListener acl = (AutoHideCloseListener) this.target;
			MainAct c12 = (MainAct) acl.third;
			BookmarkStorage.writeStringToFile(new File(c12.getCacheDir(), "NdkCancel"), "1", false, false);
			break;
		// Unwraps four owner links, JobUiRunnable to DispatchTask to DialogClickHandler3 to a
		// Runnable, and runs that Runnable in place.
		case 13:
			((Runnable)((DialogClickHandler3)((DispatchTask)((androidx.emoji2.text.JobUiRunnable)this.target).owner).owner).owner).run();
			break;
		case 14:
			// The MainAct is carried in the dialog's urlGroupIds field.
			CyberJpMapView.onDialogDismissed((MainAct)((MyLocDialog)this.target).urlGroupIds);
			break;
		case 15:
			((NotificationDisplay) this.target).finish();
			break;
		case 16:
			((MainActAction)this.target).run();
			break;
		case 17:
			SdCopyKitkatAct c17 = (SdCopyKitkatAct)this.target;
			c17.finish();
			break;
		case 18:
			((TorvetroListTask)((TorvetroDialogRunner)this.target).holder.payload).run();
			break;
		case 19:
			// Every list entry must be an ImageView tagged with a ButtonItem; a key is removed
			// from thumbKeeper only when present, and each removal writes a log line.
			TorvetroListAct c19 = (TorvetroListAct) this.target;
			if(c19.list != null){
				// Images are detached from their views before the thumbnail bitmaps are dropped.
				for(Object iv : c19.list){
					ImageView xi = (ImageView)iv;
					xi.setImageDrawable(null);
					String key = ((ButtonItem)xi.getTag()).key;
					if(c19.thumbKeeper != null){
						if(c19.thumbKeeper.cache.get(key) != null){
							c19.thumbKeeper.cache.remove(key);
							TorvetroListAct.log("bmp removed:"+key);
						}
					}
				}
			}
			final Map<Long, Bitmap> cache = c19.cache;
			if(cache != null){
				int i = 0;
				final Iterator<Bitmap> iter = cache.values().iterator();
				// Entries are removed through the iterator while looping, which avoids
				// ConcurrentModificationException. Each bitmap is recycled before it is removed.
				while( iter.hasNext() ){
					final Bitmap bmp = iter.next();
					bmp.recycle();
					iter.remove();
					TorvetroListAct.log("bmp recycle, remove:" + i);
					++i;
				}
			}
			// Once every bitmap is freed, a collection is requested and the visible rows are
			// redrawn; then the keeper thread's queue gets clearQueue(0).
			System.gc();
			c19.refreshVisibleItems();
			if(c19.thumbKeeper != null && c19.thumbKeeper.thread != null){
				c19.thumbKeeper.thread.clearQueue(0);
			}
			// alertDialog is cleared even when the activity stays open.
			c19.alertDialog = null;
			// Only with a positive detailId is the temp file cleaned on a background thread and
			// the activity finished.
			if(c19.detailId > 0){
				File tempFile = TrackStore.getTrackDir(c19);
				CacheCleanThread ct = new CacheCleanThread(1, tempFile);
				ct.start();
				c19.finish();
			}
			break;
		// Any other kind treats target as a YtQueryDialog and drops its references.
		default:
			YtQueryDialog c = (YtQueryDialog)this.target;
			c.dialog = null;
			c.activity = null;
		}
	}
}
