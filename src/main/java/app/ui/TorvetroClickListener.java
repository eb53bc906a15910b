/*
 * Click handler for TorvetroListAct whose kind picks the action. Kind 0 checks the storage
 * directory and starts BackgroundTask2 with the button's URL. Kind 1 queues a task keyed by the
 * tapped image's ButtonItem key, 2 starts BackgroundWorker mode 4, 3 toggles between the two
 * caches, and any other kind shuts the activity down.
 */
package app.ui;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import app.dispatch.UiTask;

import com.selrovio.chizroid.R;
import com.selrovio.chizroid.SdCardManageAct;
import com.selrovio.chizroid.TorvetroListAct;

import java.io.File;

import app.ui.DialogUtil;

public final class TorvetroClickListener implements View.OnClickListener {
	public final TorvetroListAct activity;
	public final int kind;

	public TorvetroClickListener(TorvetroListAct act, int kind) {
		this.kind = kind;
		this.activity = act;
	}

	@Override
	public final void onClick(View arg) {
		TorvetroListAct act = this.activity;
		int kind = this.kind;
		ImageView iview;
		ButtonItem bi;
		String purl,
		url;
		switch (kind) {
		case 0:
			bi = (ButtonItem) arg.getTag();
			url = bi.value;

			AppUtil.checkVbdi4App(act);
			TorvetroListAct.log("url=" + url);

			// the download directory must exist and be writable
			boolean efmExists = false;
			if (SettingsStore.isExternalStorageAvailable()) {
				// mkdir creates only the last directory level, so a missing parent makes it fail
				// and the error toast is shown.
				String dirpath = SdCardManageAct.getChizroidSdPath(act);
				boolean dirReady = true;
				if (!DialogUtil.exists(dirpath)) {
					TorvetroListAct.log("Not exist:" + dirpath);
					if (!new File(dirpath).mkdir()) {
						TorvetroListAct.log("mkdir failed:" + dirpath);
						dirReady = false;
					}
				}

				if (dirReady) {
					File dir = new File(dirpath);
					efmExists = BookmarkStorage.isWritableDir(dir);
				}
			}

			if (!efmExists) {
				Toast.makeText(act, R.string.gu_imgshere_sderror,
						Toast.LENGTH_LONG).show();
				return;
			}

			Toast.makeText(act, R.string.yra_prg1, Toast.LENGTH_SHORT).show();
			BackgroundTask2 task2 = new BackgroundTask2(act, act, url, 7);
			task2.start();
			break;
		case 1:
			// The clicked view's tag is an ImageView whose own tag is the ButtonItem; its key
			// names the queued work.
			iview = (ImageView) arg.getTag();
			bi = (ButtonItem) iview.getTag();
			purl = bi.key;
			TorvetroListAct.log("purl=" + purl);

			{
				ThumbnailKeeper keeper = act.thumbKeeper;
				// Nothing is queued when the keeper or its thread is null.
				if (keeper != null) {
					BookmarkConfirmTask runner = new BookmarkConfirmTask(act, purl, iview,
							arg, 10);
					if (keeper.thread != null) {
						UiTask uiTask = new UiTask(keeper, purl, runner, 20);
						keeper.thread.enqueue(0, purl, uiTask);
					}
				}
			}
			break;

		case 2:
			AppUtil.checkVbdi4App(act);

			act.seqImageLoad = true;
			BackgroundWorker worker = new BackgroundWorker(4, act);
			worker.start();
			break;

		case 3:
			// This is an identity comparison, and the button label follows whichever keeper
			// becomes current.
			if (act.currentCache == act.routeMapKeeper) {
				act.currentCache = act.thumbKeeper;
				Button btn = (Button) act.findViewById(R.id.btnKrMode);
				btn.setText(R.string.yrx_btnmode1);
			} else {
				act.currentCache = act.routeMapKeeper;
				Button btn = (Button) act.findViewById(R.id.btnKrMode);
				btn.setText(R.string.yrx_btnmode2);
			}

			act.refreshVisibleItems();
			break;

		default:
			// shutdownProcess is set before finish() is called.
			act.shutdownProcess = true;
			act.finish();
		}
	}
}
