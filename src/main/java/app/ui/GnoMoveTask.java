/*
 * Moves a batch of tracks, given as Integer indexes into the owner's track list, into group gno on
 * a background thread. For each track it copies the stored records to the new group and removes
 * the old ones, updates the recent-track group, retargets matching auto-load entries, deletes the
 * cache and drops the track from the list, then posts the running count to the UI. The finally
 * block always posts a completion runnable, even after an abort or an exception.
 */
package app.ui;

import android.app.Activity;

import com.selrovio.chizroid.GpxManageAct;
import com.selrovio.chizroid.Storage;

import java.util.ArrayList;
import java.util.Iterator;

import torvetro.SplineBatchMover;

public final class GnoMoveTask extends Thread {
    public final ArrayList ids;
	public final SplineBatchMover params;
	public final DetachSafeProgressDialog cancel;
	public final int gno;
	public final int count;

	public GnoMoveTask(SplineBatchMover moveParams, ArrayList idList, int groupNo, DetachSafeProgressDialog progressDialog, int pos) {
		this.params = moveParams;
		this.ids = idList;
		this.gno = groupNo;
		this.cancel = progressDialog;
		this.count = pos;
	}

	@Override
	public final void run() {
		int j = 0;
			try {
				for (Object i : ids) {
					GpxManageAct.logDebug("move:" + i);
					// ids holds Integer indexes into trackList.
					TimeRecord fileInfo = (TimeRecord) ((GpxManageAct) params.owner).trackList.get((Integer) i);
					int sortKey = fileInfo.flags;
					Long offsetMs = fileInfo.offsetMs;
							// The track's attributes are read by offsetMs before the records move,
							// to get the category used in the auto-load update.
							TrackRecord oldEntry = TrackRecord.fromStrings((String[]) ((GpxManageAct) params.owner).attribMap.get(offsetMs));
							// Copy first, then remove, so the records exist under group gno before
							// the old ones are deleted.
							TrackStore.copyRecords((Activity) params.activity, sortKey, ((int) params.count), gno);
							TrackStore.removeRecord((Activity) params.activity, sortKey, (int) params.count);

							RecentTrack.updateGroup((Activity) params.activity, sortKey, fileInfo.status, gno);

							// auto-load entries of the moved track follow it to the new group
							Iterator iterator = ((GpxManageAct) params.owner).autoLoaded.values().iterator();
							while (true) {
									if (!iterator.hasNext()) {
											break;
									}
									Storage.AutoLoadTrackInfo info = (Storage.AutoLoadTrackInfo) iterator.next();
									// Every auto-load entry whose fileName equals the track's
									// category is switched to gno.
									if (info.fileName.equals(oldEntry.category)) {
											info.type = gno;
											GpxManageAct.logDebug("change Gno ati:" + oldEntry.category);
									}
							}

							BookmarkStorage.deleteCache((Activity) params.activity, ((int) params.count));

							GpxManageAct.removeTrackAt((GpxManageAct) params.owner, ((Integer) i));

							// Checked after each move; aborting leaves that track moved but posts
							// no progress update for it.
							if (BookmarkStorage.isDialogDismissed(cancel)) {
									GpxManageAct.logDebug("Abort");
									break;
							}
							j++;
							((GpxManageAct) params.owner).runOnUiThread(new androidx.emoji2.text.JobUiRunnable(j, 7, this));
					}
		} finally {
			((Activity) params.activity).runOnUiThread(new ActionRunnable2(27, this));
		}
	}
}
