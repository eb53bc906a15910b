/*
 * Background thread for three jobs chosen by constructor. Kind 0 writes one bookmark as
 * bookmark.gpx and collects its image files. Kind 1 saves GeoJSON figures. Kind 2 deletes a list
 * of GPX track entries. Each job takes its inputs from the source and argument fields, does its
 * file and storage work off the UI thread, and posts a follow-up runnable through runOnUiThread.
 * Within run, only the delete job reads the progress dialog directly.
 */
package app.ui;

import android.app.Activity;

import androidx.appcompat.app.PickListener;

import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.GpxManageAct;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;

public final class ConfirmState extends Thread {

	public final int kind;
	public final Object source;
	public final int index;
	public final Serializable argument;
	public final DetachSafeProgressDialog progress;

	public ConfirmState(DialogClickHandler dialogClickHandler, String str, int i, DetachSafeProgressDialog detachSafeProgressDialog
	) {
		kind = 1;
		source = dialogClickHandler;
		argument = str;
		index = i;
		progress = detachSafeProgressDialog;

	}

	public ConfirmState(GpxDeleteRequest sortDeleteDialogListener,
													ArrayList arrayList, DetachSafeProgressDialog detachSafeProgressDialog, int i) {
		kind = 2;
		source = sortDeleteDialogListener;
		argument = arrayList;
		progress = detachSafeProgressDialog;
		index = i;
	}

	public ConfirmState(
			PickListener picker, int i, String string, DetachSafeProgressDialog detachSafeProgressDialog
	) {
		kind = 0;
		source = picker;
		index = i;
		argument = string;
		progress = detachSafeProgressDialog;

	}

	@Override
	public final void run() {

		switch (kind) {
			case 0: {
				PickListener picker = (PickListener)source;
				// Any bookmark.zip already in that directory is removed first, and the result of
				// the delete is ignored.
				File zipFile = new File((String) picker.b, "bookmark.zip");
				zipFile.delete();

				ArrayList<File> gpxFiles = new ArrayList<>();

				File gpxFile = new File((File) picker.c, "bookmark.gpx");
				gpxFiles.add(gpxFile);

				ArrayList<File> imageFiles = new ArrayList<>();
				// imageFiles starts empty and is scanned right after writeGpx returns, so only
				// entries added by this call count.
				GpxExportTask.writeGpx((BookmarkAct) ((BookmarkTaskRunnable)picker.d).owner.owner, gpxFile, Collections.singletonList(index),
						(String) ConfirmState.this.argument, imageFiles, true, null);

				boolean hasImages = false;
				for (File f : imageFiles) {
					// Only names ending in .jpg count, so any other file in the list is ignored.
					if (f.getName().endsWith(".jpg")) {
						hasImages = true;
						break;
					}
				}

				// When a .jpg is found, the follow-up task runs straight on the UI thread.
				// Otherwise the task is kept in pendingAction, and the same object is handed to
				// requestIfNeeded with request code 107.
				if (hasImages) {
					((BookmarkAct) ((BookmarkTaskRunnable)picker.d)
					.owner.owner).runOnUiThread(new BookmarkTask(this, zipFile, gpxFiles, imageFiles, 0));
				} else {
					((BookmarkAct) ((BookmarkTaskRunnable)picker.d)
					.owner.owner).pendingAction = new BookmarkTask(this, zipFile, gpxFiles, imageFiles, 1);
					RuntimePermissions.requestIfNeeded((BookmarkAct) ((BookmarkTaskRunnable)picker.d)
							.owner.owner, RuntimePermissions.nearbyPermissionsAlias, 107,
							(BookmarkTask) ((BookmarkAct) ((BookmarkTaskRunnable)picker.d).owner.owner).pendingAction);
				}

				break;
			}
			case 1: {
				DialogClickHandler handler = ((DialogClickHandler)source);
				GeoJsonFigureEditor figureEditor = (GeoJsonFigureEditor)handler.dep1;
				GeoJsonFigureEditor.logDebug("start save geojson:" +(String) argument);

				try {
					GeoJsonFigureEditor.saveFigures(figureEditor.activity, figureEditor.figureStore,
							figureEditor.density, figureEditor.layerId, (String) argument, index);
				} finally {
					// Because the post sits in finally, the UI callback runs even when saveFigures
					// throws.
					figureEditor.activity.runOnUiThread(new ActionRunnable2(2, this));
				}

				break;
			}
			default: {
				try {
					// names is sized to the whole list up front, and slots for positions never
					// reached stay null.
					String[] names = new String[((ArrayList) this.argument).size()];
					int i = 0;
					Iterator it = ((ArrayList) this.argument).iterator();
					while (true) {
						if (!it.hasNext()) {
							GpxManageAct.showLinkedNames((Activity) ((GpxDeleteRequest) this.source).context, names);
							break;
						} else {
							int pos = ((Integer) it.next()).intValue();
							GpxManageAct.logDebug("del:" + pos);
							TimeRecord gpxRec = (TimeRecord) ((GpxManageAct) ((GpxDeleteRequest) this.source).owner).trackList.get(pos);
							Long timestamp = gpxRec.offsetMs;
							String[] nameAlias = (String[]) ((GpxManageAct) ((GpxDeleteRequest) this.source).owner).attribMap.get(timestamp);
							TrackStore.removeRecord((Activity) ((GpxDeleteRequest) this.source).context, gpxRec.flags,
									((GpxDeleteRequest) this.source).index);
							Activity act = (Activity) ((GpxDeleteRequest) this.source).context;
							// Loading, removing the timestamp key and saving happen as one step
							// under TrackStore.lock, so another holder of the lock cannot save
							// between this load and this save.
							synchronized (TrackStore.lock) {
								LinkedHashMap alias = TrackStore.loadEntries(act);
								alias.remove(timestamp);
								TrackStore.saveEntries(act, alias);
							}
							GpxManageAct.removeTrackEntry((GpxManageAct) ((GpxDeleteRequest) this.source).owner, gpxRec, nameAlias,
									((GpxDeleteRequest) this.source).index, true);
							BookmarkStorage.deleteCache(
									(Activity) ((GpxDeleteRequest) this.source).context,
									((GpxDeleteRequest) this.source).index);
							GpxManageAct.removeTrackAt((GpxManageAct) ((GpxDeleteRequest) this.source).owner, pos);
							names[i] = nameAlias[0];
							// A dismissed progress dialog ends the loop after the current removal.
							// In that case showLinkedNames is skipped, because it runs only once
							// the iterator is exhausted.
							if (BookmarkStorage.isDialogDismissed(progress)) {
								GpxManageAct.logDebug("Abort");
								break;
							}
							// i counts finished deletions and is posted as progress, so a list of
							// three positions posts 1, 2 and 3.
							i++;
							((GpxManageAct) ((GpxDeleteRequest) this.source).owner).runOnUiThread(new androidx.emoji2.text.JobUiRunnable(i, 8, this));
						}
					}
				} finally {
					((Activity) ((GpxDeleteRequest) this.source).context).runOnUiThread(new ActionRunnable2(28, this));
				}

				break;
			}
		}
	}
}
