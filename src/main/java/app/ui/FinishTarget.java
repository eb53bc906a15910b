/*
 * Imports bookmarks from a list of StorageFile entries on a background thread. For each file it
 * stages a local copy when the file comes through SAF, parses it by mode (0 for CSV, 1 for GPX
 * waypoints, 2 for GPX files extracted from the file), and merges the successful entries into
 * bookmark groups. The finally block runs after the loop, after early returns and after
 * exceptions. It closes the progress UI, deletes the temporary folders, and posts a summary of the
 * counts and group names to the UI thread.
 */
package app.ui;

import android.app.Activity;
import android.text.TextUtils;

import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.R;
import com.selrovio.chizroid.SdCardManageAct;

import app.dispatch.DispatchTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class FinishTarget extends Thread {

	public final Activity activity;
	public final DetachSafeProgressDialog progress;
	public final List files;
	public final int mode;
	public final int requestCode;
	public final boolean combine;

	public FinishTarget(Activity act, DetachSafeProgressDialog progress,
						File extDir, List files, int mode, int requestCode, boolean combine) {
		this.activity = act;
		this.progress = progress;
		this.files = files;
		this.mode = mode;
		this.requestCode = requestCode;
		this.combine = combine;
	}

	@Override
	public void run() {
		int okCount = 0;
		int errCount = 0;
		// When combine is false, the successes from every file are pooled here and merged once
		// after the loop.
		List looseAll = new ArrayList();
		// Enumerate the group names of imported bookmarks as a list and display them
		List<Integer> importedGroupIds = new ArrayList<Integer>();

		// Holds the group name of the file being processed, so after the loop it names the pooled
		// group after the last file.
		Object kind = null;
		try {
			// The staging folder is emptied and recreated so copies left by an earlier import
			// cannot collide with this one.
			File startImportBookmark = new File(activity.getCacheDir(), "startImportBookmark");
			BookmarkStorage.deleteRecursively(startImportBookmark);
			startImportBookmark.mkdirs();

			int counter = 0;
			for (Iterator it = files.iterator(); it.hasNext(); ) {
				StorageFile file = (StorageFile) it.next();

				// The counter is shown as a fraction of the file list, for example "(2/5)" for the
				// second of five files.
				String msg = activity.getString(R.string.gdi_prog_3) + "(" + (++counter) + "/" + files.size() + ")";
				BookmarkStorage.setProgressMessage(activity, progress, msg);

				// Returning here still runs the finally block, so cleanup and the summary still
				// happen.
				if (BookmarkStorage.isDialogDismissed(progress)) {
					return;
				}

				// SAF files have no usable path, so they are copied into the staging folder under
				// their file name. Other files are read where they are.
				File extDir = file.isSaf
					? new File(startImportBookmark, file.getFileName())
					: new File(file.path);
				if (file.isSaf)
					file.copyTo(extDir);
				List[] result = null;

				if (mode == 0) {
					result = GeoJsonUtil.loadCsvFile(extDir);
					kind = BookmarkImporter.stripExtension(extDir.getName(), "csv");
				} else if (mode == 1) {
					LoadState ls = GpxUtil.parseGpxAsWpt(activity, extDir, false);
					kind = ls.name;
					if (TextUtils.isEmpty((String) kind))
						kind = BookmarkImporter.stripExtension(extDir.getName(), "gpx");
					result = ls.lists;
				} else if (mode == 2) {
					// Mode 2 accepts only these three request codes and throws for any other. Code
					// 100002 is also passed as the flag to parseGpxAsWpt.
					if (requestCode == 100000 ||
						requestCode == 100001 ||
						requestCode == 100002) {
						List<File> gpxFiles = BookmarkImporter.extractGpxFiles(activity, extDir);
						if (gpxFiles.isEmpty()) {
							// If no GPX files are found, an error task of kind 0 is posted and the
							// import stops, though the finally block still runs.
							activity.runOnUiThread(new ReceiveErrorTask(this, 0));
							return;
						}
						if (BookmarkStorage.isDialogDismissed(progress)) {
							return;
						}
						int idx = 0;
						for (File f : gpxFiles) {
							// The percentage is idx*100/size, so the third of four files shows
							// 75%.
							String trackMsg = activity.getString(R.string.gdi_prog_3) + ((++idx) * 100 / gpxFiles.size()) + "% " + "(" + (counter) + "/" + files.size() + ")";
							BookmarkStorage.setProgressMessage(activity, progress, trackMsg);
							LoadState ls = GpxUtil.parseGpxAsWpt(activity, f, requestCode == 100002);
							kind = ls.name;
							// The parser's index is passed to mergeBookmarks, whereas the other
							// modes pass -1.
							short idx2 = ls.index;
							List[] trackResult = ls.lists;
							List oks = trackResult[0];
							List errs = trackResult[1];
							BookmarkImporter.logBookmark("ok count=" + oks.size() + "," + "err count=" + errs.size());
							errCount += errs.size();
							if (oks.size() > 0) {
								int oldCount = oks.size();
								GpxSaveTask.copyAttachments(activity, oks);
								int gid = BookmarkImporter.mergeBookmarks(activity, oks, (String) kind, requestCode, idx2, null);
								importedGroupIds.add(gid);
								okCount += oks.size();
								// The list size is compared before and after merging. Entries
								// dropped by the merge are counted as errors, so going from 10 to
								// 8 adds 2.
								if (oks.size() < oldCount) errCount += oldCount - oks.size();
							}
						}
						if (file.isSaf)
							extDir.delete();
						// Mode 2 has already merged each extracted file, so the shared result
						// handling below is skipped.
						continue;
					} else {
						throw new IllegalArgumentException();
					}
				} else {
					throw new RuntimeException();
				}

				if (BookmarkStorage.isDialogDismissed(progress)) {
					return;
				}

				List oks = result[0];
				List errs = result[1];
				BookmarkImporter.logBookmark("ok count=" + oks.size() + "," + "err count=" + errs.size());
				errCount += errs.size();

				if (oks.size() > 0) {
					// Attachments are copied only for the GPX modes.
					if (mode == 1 || mode == 2) {
						GpxSaveTask.copyAttachments(activity, oks);
					}
					if (combine) {
						int gid = BookmarkImporter.mergeBookmarks(activity, oks, (String) kind, requestCode, (short) -1, null);
						importedGroupIds.add(gid);
						okCount += oks.size();
					} else
						looseAll.addAll(oks);
				}
				if (file.isSaf)
					extDir.delete();
			}

			// Mode 2 never adds to looseAll, so this merge applies only to modes 0 and 1.
			if (mode != 2 && !combine && looseAll.size() > 0) {
				int gid = BookmarkImporter.mergeBookmarks(activity, looseAll, (String) kind, requestCode, (short) -1, null);
				importedGroupIds.add(gid);
				okCount += looseAll.size();
			}
		} finally {
			activity.runOnUiThread(new ReceiveErrorTask(this, 1));
			String chizPath = SdCardManageAct.getWorkPath(activity, activity.getCacheDir().getAbsolutePath(), false);
			BookmarkStorage.deleteRecursively(new File(chizPath, "bktemp"));
			BookmarkStorage.deleteRecursively(new File(activity.getCacheDir(), "startImportBookmark"));
			// A message is built only if something was counted. With okCount 5 and errCount 2 it
			// has two lines.
			if (okCount > 0 || errCount > 0) {
				String gnames = BookmarkImporter.groupNames(activity, importedGroupIds);
				String ms = okCount > 0 ? activity.getString(R.string.bw_t_loaded1b, gnames, okCount) : "";
				if (errCount > 0)
					ms += (ms.isEmpty() ? "" : "\n") +
						activity.getString(R.string.bw_t_loaded2, errCount);
				// Activities other than BookmarkAct get a plain message. BookmarkAct gets the
				// conflict list added, plus a confirmation prompt unless the code is 100002.
				if (!(activity instanceof BookmarkAct))
					activity.runOnUiThread(new DispatchTask(this, ms, 17, false));
				else {
					BookmarkAct bact = (BookmarkAct) activity;
					if (BookmarkImporter.conflictMessages != null)
						ms += "\n\u25bc" + activity.getString(R.string.gpxu_err_trk_name) + "\n" + TextUtils.join("\n", BookmarkImporter.conflictMessages);
					if (requestCode != 100002)
						ms += "\n" + activity.getString(R.string.bfi_confirm_mark);
					activity.runOnUiThread(
						new BookmarkConfirmTask(this, bact, importedGroupIds, ms, 0));
				}
			}
			// Clearing the static conflict list lets the next import start without the old
			// messages.
			BookmarkImporter.conflictMessages = null;
		}
	}

}
