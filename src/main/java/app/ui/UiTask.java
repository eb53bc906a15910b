/*
 * UI-thread completion step shared by several background jobs. kind picks the job, payload is the
 * object that posted it, and flag carries that job's outcome. Most kinds dismiss the job's
 * progress dialog and report the result with a toast or an alert. payload is cast to the type its
 * kind expects, so a mismatched pair fails with ClassCastException.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;




import com.selrovio.chizroid.BatchDownloaderService;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;

import java.io.File;
import java.util.ArrayList;

public final class UiTask implements Runnable {

	public final int kind;
	public final Object payload;
	public final boolean flag;

	public UiTask(Object payload, boolean flag, int kind) {
		this.kind = kind;
		this.payload = payload;
		this.flag = flag;
	}

	@Override
	public final void run() {
		Context ctx;

		switch (this.kind) {
			case 0: {
				MultiActionClickListener2 wrapper = (MultiActionClickListener2) this.payload;
				BatchActionClickListener listener = (BatchActionClickListener) wrapper.thirdArg;
				// Here flag goes into the service intent rather than being read as a success flag.
				Intent intent = BatchDownloaderService.createIntent(listener.owner.activity,
						(ArrayList) wrapper.firstArg, this.flag);
				listener.owner.activity.startService(intent);
				// Toast length 1 is LENGTH_LONG, and the toast shows once the service start has
				// been requested.
				Toast.makeText(listener.owner.activity, listener.owner.activity.getString(R.string.bl_t_dlstart), 1).show();
				BatchLoader loader = listener.owner.activity.tileSourceSettings;
				if (loader != null) {
					// Any loader held in tileSourceSettings is aborted before the dialog closes.
					loader.abort();
				}
				listener.owner.dialog.dismiss();
				break;
			}
			case 1: {
				ZipExportThread zipThread = (ZipExportThread) this.payload;
				// The progress dialog closes first, whatever the outcome.
				BookmarkStorage.dismissSafely(zipThread.progress);
				ctx = zipThread.activity;

				if (this.flag) {
					// On success with compressImages set, the ZIP is offered through a share
					// chooser. Otherwise a long toast shows the saved path.
					if (zipThread.compressImages) {
						StorageFile outFile = zipThread.sourceFile;
						Intent share = new Intent("android.intent.action.SEND");
						share.setType("application/x-zip");
						AppUtils.putFileStreamExtra(ctx, share, new File(outFile.path), null);
						// If no activity can handle the chooser intent, the exception is swallowed
						// and nothing is shown.
						try {
							ctx.startActivity(Intent.createChooser(share, null));
						} catch (ActivityNotFoundException ignored) {
						}
					} else {
						Toast.makeText(ctx, ctx.getString(R.string.bw_t_export_ok) + "\n" +
								zipThread.sourceFile.getLocalPath(ctx), 1).show();
					}
				} else {
					Toast.makeText(ctx, R.string.bw_t_export_err, 1).show();
				}
				break;
			}
			case 2: {
				app.dispatch.DispatchTask dispatchTask = (app.dispatch.DispatchTask) this.payload;
				BookmarkStorage.dismissSafely((DetachSafeProgressDialog) dispatchTask.payload);
				DialogClickListener3 dialog = (DialogClickListener3) dispatchTask.context;

				String message;
				// On success the message is filled from the dialog's extra text and the size of
				// the loaded list. For example, an extra of "Trip" with 12 entries fills the
				// string's two arguments with Trip and 12.
				if (this.flag) {
					app.dispatch.UiTask uiTask = (app.dispatch.UiTask) dialog.owner;
					app.dispatch.DispatchTask innerDispatch = (app.dispatch.DispatchTask) uiTask.owner;
					Object[] args = {(String) dialog.extra, ((ArrayList) uiTask.primary).size()};

					message = ((Activity) innerDispatch.payload).getString(R.string.bw_t_loaded1b, args);
				} else {
					app.dispatch.UiTask uiTask = (app.dispatch.UiTask) dialog.owner;
					app.dispatch.DispatchTask innerDispatch = (app.dispatch.DispatchTask) uiTask.owner;
					message = ((Activity) innerDispatch.payload).getString(R.string.gdi_t_failed);
				}
				app.dispatch.UiTask uiTask = (app.dispatch.UiTask) dialog.owner;
				app.dispatch.DispatchTask innerDispatch = (app.dispatch.DispatchTask) uiTask.owner;
				Activity activity = (Activity) innerDispatch.payload;
				new AlertDialog.Builder(activity)
						.setMessage(message)
						.setNegativeButton(R.string.dialog_close, new DialogClickListener5(18))
						.show();
				break;
			}
			case 3: {
				TrackTaskRunnable taskRunnable = (TrackTaskRunnable) this.payload;
				ExportClickListener listener = (ExportClickListener) taskRunnable.target;
				// onComplete runs only on success, and the progress dialog is dismissed afterwards
				// in both branches.
				if (!this.flag) {
					Toast.makeText(listener.activity, R.string.ku_aborted, 1).show();
				} else {
					listener.onComplete.run();
				}
				BookmarkStorage.dismissSafely((DetachSafeProgressDialog) taskRunnable.arg);
				break;
			}
			case 4: {
				BackgroundTask backgroundTask = (BackgroundTask) this.payload;
				BookmarkStorage.dismissSafely((DetachSafeProgressDialog) backgroundTask.argument);
				Activity activity = (Activity) ((MultiActionClickListener2) backgroundTask.target).secondArg;
				int messageId = R.string.gsu_import_success;
				if (!this.flag) {
					messageId = R.string.gdi_t_failed;
				}
				AlertDialog.Builder builder = (AlertDialog.Builder) new AlertDialog.Builder(activity).setIcon(
						android.R.drawable.ic_dialog_info).setTitle(R.string.gsu_import_dt).setMessage(messageId);
				builder.setNegativeButton(R.string.dialog_close, new GpxManageDialogListener(5));
				AlertDialog dialog = builder.show();
				// A dismiss listener is set on the result dialog, so closing it calls into a
				// DismissHandler3 that holds this task.
				dialog.setOnDismissListener(new DismissHandler3(9, this));
				break;
			}
			case 5: {
				DispatchTask dispatchTask = (DispatchTask) this.payload;
				// The progress dialog is dismissed and the overlay refreshed before the result
				// alert is built.
				BookmarkStorage.dismissSafely((DetachSafeProgressDialog) dispatchTask.payload);
				DialogClickListener3 dialog = (DialogClickListener3) dispatchTask.owner;
				((MainAct) dialog.extra).refreshOverlay();

				// Here flag means cancelled: true shows the cancelled message and false shows the
				// finished one.
				new AlertDialog.Builder((MainAct) dialog.extra)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setTitle(R.string.max_external8)

						.setMessage(this.flag ?
								R.string.iccu_t_process_canceled :
								R.string.iccu_t_process_finished)

						.setPositiveButton(R.string.dialog_close, new ChoiceClickListener(2))
						.show();
				break;
			}
			case 6: {
				BookmarkDeleteRequest taskRunnable = (BookmarkDeleteRequest) this.payload;
				CacheCapacityHelper helper = (CacheCapacityHelper) taskRunnable.first;
				AutoHideCloseListener listener = (AutoHideCloseListener) taskRunnable.third;
				helper.initViews((MainAct) listener.third);
				BookmarkStorage.dismissSafely((DetachSafeProgressDialog) taskRunnable.second);
				((MainAct) listener.third).refreshOverlay();
				// A toast appears only when the run was cancelled. A completed run just rebuilds
				// the views and refreshes the overlay.
				if (this.flag) {
					int stringId = R.string.iccu_t_process_canceled;
					Toast.makeText((MainAct) listener.third, stringId, 1).show();
				}
				break;
			}
			case 7: {
				MainAct mainAct = (MainAct) ((app.dispatch.UiTask) this.payload).primary;
				int tipId = R.string.fu_copyfinish;
				if (!this.flag) {
					tipId = R.string.fu_copyerror;
				}
				Toast.makeText(mainAct, tipId, 1).show();
				// The menu stack is rebuilt after either outcome.
				AppUtil.rebuildMenuStack(mainAct);
				break;
			}
			case 8: {
				ChizTask chizTask = (ChizTask) this.payload;
				int messageId = R.string.yra_t_loginok;
				if (!this.flag) {
					messageId = R.string.yra_t_tokenfailed;
				}
				// After the toast, the progress dialog is dismissed and the activity held by the
				// redirect client is finished, whatever the outcome.
				Toast.makeText((Context) chizTask.first, messageId, 1).show();
				BookmarkStorage.dismissSafely(chizTask.cancel);
				((OAuthRedirectClient) chizTask.third).activity.finish();
				break;
			}
			default: {
				View view = (View) this.payload;
				// 0 is View.VISIBLE and 4 is View.INVISIBLE, so a hidden view still keeps its
				// layout space.
				int visibility = (this.flag ? 0 : 4);
				view.setVisibility(visibility);
			}
		}
	}
}
