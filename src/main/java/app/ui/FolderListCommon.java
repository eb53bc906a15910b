/*
 * Drives a folder-picker list that runs either as its own activity or inside an AlertDialog, using
 * one body of code for both. createIntent packs the base path, label, hint and header mode into an
 * intent. start2 either launches the activity or, in dialog mode, dismisses the current dialog and
 * reruns setup on this same instance. setup reads the extras, inflates the layout, adds a header
 * of storage shortcut links when the list has none, and wires the list and buttons. resume loads
 * items in a BackgroundTask when folderItems is null; otherwise refresh notifies the adapter's
 * observers and updates the titles. dialogMode must be set before setup, because findView uses it
 * to choose where ids are resolved.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selrovio.chizroid.FolderListAct;
import com.selrovio.chizroid.R;
import com.selrovio.chizroid.SdCardManageAct;

import app.ui.SortComparator;
import app.ui.DialogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

public final class FolderListCommon {
	/**
	 * Static and shared by all instances; each constructor overwrites it from the activity's
	 * debuggable flag, and it gates log output.
	 */
	public static boolean debugEnabled;
	public static final boolean scopedStorage = Build.VERSION.SDK_INT >= 29; // Android 10 and later

	public static final SortComparator sharedPool = new SortComparator(12);

	public final Activity activity;
	public File basePath;
	/**
	 * When true, views come from dialogView and the screen is an AlertDialog held in dialog;
	 * otherwise they come from the activity's content view.
	 */
	public boolean dialogMode;
	public View dialogView;
	public MultiCallback2 shareHelper;

	/**
	 * Null means the items are not loaded yet, which makes resume start a background load instead
	 * of refreshing.
	 */
	public ArrayList folderItems;
	/**
	 * 1 hides the header title and the OK button, 0 shows flx_title, and any other value shows
	 * flc_title_both.
	 */
	public int headerMode;
	public FolderListAdapter adapter;
	public ListView listView;
	public String extraLabel;
	public String extraHint;
	public AlertDialog dialog;
	/**
	 * Null hides the flx_title2 line; otherwise it is formatted with extraLabel.
	 */
	public Integer itemCount;
	public static boolean pendingLaunch;

	/**
	 * setup reads the keys p1 to p4 back and throws if p1 is empty.
	 */
	public static Intent createIntent(Activity act, String basePath, String extraLabel, String extraHint, int headerMode) {
		Intent intent=new Intent(act, FolderListAct.class);
		intent.putExtra("p1", basePath);
		intent.putExtra("p2", extraLabel);
		intent.putExtra("p3", extraHint);
		intent.putExtra("p4", headerMode);
		return intent;
	}

	public static void start2(FolderListCommon self, Activity act, String basePath, String extraLabel, String extraHint, int headerMode) {
		Intent intent= createIntent(act, basePath, extraLabel, extraHint, headerMode);
		if(self.dialogMode) {
			BookmarkStorage.dismissSafely(self.dialog);
			self.setup(intent);
		} else {
			act.startActivity(intent);
		}
	}

	public static void log(String s) {
		if(debugEnabled) Log.d("**chiz FolderListCommon", s);
	}

	public FolderListCommon(Activity act) {
		activity = act;
		debugEnabled = AppUtil.isDebuggable(act);
	}

	/**
	 * In dialog mode dialogView must already be inflated, which setup does before its first
	 * findView call.
	 */
	public final View findView(int id) {
		return dialogMode ? dialogView.findViewById(id) : activity.findViewById(id);
	}

	public final void appendPathToInput(String path) {
		BookmarkStorage.dismissSafely(dialog);
		MultiCallback2 helper = this.shareHelper;
		if (!TextUtils.isEmpty(path)) {
			RouteApi form = (RouteApi) helper.target;
			String current = ((EditText) form.payload).getText().toString();
			String text = androidx.fragment.app.StringBuildSteps.appendThree(new StringBuilder(),
					TextUtils.isEmpty(current) ? "" : androidx.fragment.app.StringBuildSteps.concat(current, "\n"), "file://", path);
			((EditText) form.payload).setText(text);
			ViewUtil.lastLocalPath = path;
			// On Android 10+, warn when the path is neither in the app folder nor on the SD card
			if (Build.VERSION.SDK_INT >= 29) {
				Context ctx = (Activity) form.context;
				File externalFilesDir = ctx.getExternalFilesDir(null);
				// Both checks are substring tests. No warning appears when the app's files dir is
				// null, when the path lies inside it, when no SD path is found, or when the path
				// contains the SD path.
				if (externalFilesDir != null && !path.contains(externalFilesDir.getAbsolutePath())) {
					String sdPath = SdCardManageAct.newStorageHelper().getSdCardPath(ctx);
					if (!TextUtils.isEmpty(sdPath) && !path.contains(sdPath)) {
						new AlertDialog.Builder(ctx)
								.setMessage(ctx.getString(R.string.tmu_localpath_q_warn) + "\n"
										+ externalFilesDir.getAbsolutePath())
								.setPositiveButton(R.string.dialog_close, new ChoiceClickListener(1)).show();
					}
				}
			}
		}
	}

	/**
	 * Throws IllegalStateException when p1 is missing or empty.
	 */
	public final void setup(Intent intent) {
		log("onCreate");

		final Activity act = activity;

		Bundle extras = intent.getExtras();
		String basePathS = extras.getString("p1");
		log("basePath=" + basePathS);
		if(TextUtils.isEmpty(basePathS))
			throw new IllegalStateException(DialogUtil.concat("basePath=", basePathS));
		this.basePath = new File(basePathS);
		extraLabel = extras.getString("p2");
		extraHint = extras.getString("p3");
		headerMode = extras.getInt("p4");

		if(dialogMode) {
			//noinspection InflateParams
			dialogView = act.getLayoutInflater().inflate(R.layout.folderlist, null);
		} else {
			act.setContentView(R.layout.folderlist);
		}

		String basePathS2 = basePath.getAbsolutePath();
		if(!dialogMode) act.setTitle(basePathS2);

		adapter = new FolderListAdapter(this);
		listView = (ListView) findView(R.id.listFolderlist);

		// The header is built only when the list has no header yet, so it is never added twice.
		if(listView.getHeaderViewsCount() == 0) {
			String primaryPath = SdCardManageAct.getPrimaryStoragePath(act);
			String secondaryPath = SdCardManageAct.newStorageHelper().getSdCardPath(act);
			log("p:" + primaryPath + ",s:" + secondaryPath);

			String linkInternal = null;
			String linkSd = null;
			// With no SD path only the internal link is set; when both paths are equal only the SD
			// link is set; otherwise both are set. From Android 10 the internal link becomes the
			// app's external files dir when that is available.
			if (TextUtils.isEmpty(secondaryPath)) {
				linkInternal = DialogUtil.buildPath(DialogUtil.newPathBuilder(primaryPath), File.separator, "chizroid");
                if (scopedStorage) {
					File f = act.getExternalFilesDir(null);
					if (f != null) linkInternal = f.getAbsolutePath();
				}
			} else if (primaryPath.equals(secondaryPath)) {
				// primary and secondary storage are the same path: only the SD link is shown
				linkSd = DialogUtil.buildPath(DialogUtil.newPathBuilder(primaryPath), File.separator, "chizroid");
			} else {
				linkInternal = DialogUtil.buildPath(DialogUtil.newPathBuilder(primaryPath), File.separator, "chizroid");
                if (scopedStorage) {
                    File f = act.getExternalFilesDir(null);
					if (f != null) linkInternal = f.getAbsolutePath();
				}
				linkSd = DialogUtil.joinPath(secondaryPath, File.separator, "Android/data/com.example.chizroid/files/chizroid");
			}
			View view = act.getLayoutInflater().inflate(R.layout.folderlist_head, null);
			if (!TextUtils.isEmpty(linkInternal)) {
				final TextView tv = (TextView) view.findViewById(R.id.txtFolderListHead1);
				ViewUtil.setLink(tv, act.getString(R.string.fla_link_internal), new TrackTaskRunnable(this, 10, new File(linkInternal)));
				tv.setVisibility(View.VISIBLE);
			}
			if (!TextUtils.isEmpty(linkSd)) {
				final TextView tv = (TextView) view.findViewById(R.id.txtFolderListHead2);
				ViewUtil.setLink(tv, act.getString(R.string.fla_link_sd), new TrackTaskRunnable(this, 10, new File(linkSd)));
				tv.setVisibility(View.VISIBLE);
			}

			// The Downloads link appears only before scoped storage and only when that directory
			// exists.
			final File dlPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			if (!scopedStorage && dlPath.exists()) {
				final TextView tv = (TextView) view.findViewById(R.id.txtFolderListHead3);
				ViewUtil.setLink(tv, act.getString(R.string.flc_download), new TrackTaskRunnable(this, 10, dlPath));
				tv.setVisibility(View.VISIBLE);
			}
			final TextView tvTitle = (TextView) view.findViewById(R.id.flx_title);
			if (headerMode == 1) tvTitle.setVisibility(View.GONE);
			else if (headerMode == 0 ) {
				tvTitle.setText(R.string.flx_title);
				tvTitle.setVisibility(View.VISIBLE);
			} else {
				tvTitle.setText(R.string.flc_title_both);
				tvTitle.setVisibility(View.VISIBLE);
			}

			listView.addHeaderView(view);
		}

		// The header is added before setAdapter; on platform versions before 4.4, ListView throws
		// if addHeaderView follows setAdapter.
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new ItemClickHandler(2, this));

		findView(R.id.btnFolderlistCancel).setOnClickListener(new ShareClickListener(this, 0));
		findView(R.id.btnFolderlistOk).setOnClickListener(new ShareClickListener(this, 1));
		findView(R.id.btnFolderlistOk).setVisibility(headerMode==1 ? View.GONE : View.VISIBLE);

		if(dialogMode) {
			dialog = new AlertDialog.Builder(act).setTitle(basePath.getAbsolutePath()).setView(dialogView).show();
			// Clearing the items makes resume always start a fresh load for the new dialog.
			this.folderItems = null;
			resume();
		}
	}

	public final void resume() {
		log("onResume");

		final Activity act = activity;

		// When the items are missing, resume shows a progress dialog, starts the load and returns
		// without calling refresh.
		if(folderItems==null) {
			DetachSafeProgressDialog dialog = DialogUtil.showProgress(act, R.string.yrrx_savegpx1, act);
			new BackgroundTask(this, 3, dialog).start();
			return;
		}

		refresh();
	}

	public final void refresh() {
		final Activity act = activity;

		// Each observer registered on the adapter is told that the data changed, so the ListView
		// re-reads the items.
		for(DataSetObserver observer : (HashSet<DataSetObserver>) adapter.observers) observer.onChanged();

		// For the root folder getName is empty, so the title falls back to "/".
		String title= TextUtils.isEmpty(basePath.getName()) ? "/" : basePath.getAbsolutePath();
		if(!dialogMode) act.setTitle(title);

		TextView tv= (TextView) findView(R.id.flx_title2);
		if(itemCount!=null) {
			tv.setText(act.getString(R.string.flx_title2, itemCount, extraLabel));
			tv.setVisibility(View.VISIBLE);
		} else {
			tv.setVisibility(View.GONE);
		}

	}
}
