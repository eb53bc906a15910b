/*
 * Runs one of several background jobs on its own thread, chosen by kind, and hands each result
 * back to an activity through runOnUiThread. The jobs are: moving bookmarks to the SD card,
 * listing GeoJSON layers, turning recorded points into a saved track, unzipping a track archive,
 * expanding image paths, decoding a thumbnail, searching remote items, and downloading a file. The
 * fields are set once in a constructor and only read in run. What context, payload and extra hold
 * depends on the kind, and each case casts them to its own types. Most cases post their UI step
 * from a finally block, so the UI is notified even when the job fails.
 */
package app.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import app.dispatch.UiTask;

import com.selrovio.chizroid.GpxManageAct;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.SdCardManageAct;
import com.selrovio.chizroid.TorvetroListAct;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import torvetro.TorvetroItem;

public final class BackgroundTask2 extends Thread {
	public final Object context;
	public final int kind;
	public final Object payload;
	public final Object extra;

	/**
	 * Keeps the progress dialog as payload; cases 0 and 1 cast it back and pass it to the bookmark
	 * migration or to the GeoJSON listing.
	 */
	public BackgroundTask2(MainAct mainAct, DetachSafeProgressDialog progressDialog, Object extra, int taskKind) {
		kind = taskKind;
		context = mainAct;
			this.payload = progressDialog;
			this.extra = extra;
	}

	public BackgroundTask2(Object extra, Object context, Object payload, int taskKind) {
		kind = taskKind;
		this.extra = extra;
		this.context = context;
		this.payload = payload;
	}

	/**
	 * Fixes kind to 4: payload holds the paths to expand, and context starts as an empty list that
	 * run fills.
	 */
	public BackgroundTask2(ItemListAdapter imgCache, ArrayList<String> list) {
		kind = 4;
		extra = imgCache;
		payload = list;
		context = new ArrayList<String>();
	}

	@Override public final void run() {
		switch (kind) {
		case 0: {
				MainAct activity = (MainAct) context;
				try {
				// The bookmark directory is deleted and recreated so that the migration writes
				// into an empty directory.
				File bmDir = new File(SdCardManageAct.getSdBookmarkPath(activity));
				BookmarkStorage.deleteRecursively(bmDir);
				bmDir.mkdirs();
				BookmarkStorage.migrateAllToSd(activity,
						(DetachSafeProgressDialog) payload);
			} catch (Exception e) {
				if (MainAct.debugMode)
					e.printStackTrace();
			} finally {
				// Posted from finally, so the kind-6 click step runs whether the migration
				// finished or threw.
				activity
						.runOnUiThread(new ClickTask(6,
								this));
			}
				break;
		}
		case 1: {
		final MainAct activity = (MainAct) context;
		final ArrayList<PaintConfig> infoList = new ArrayList<PaintConfig>();
		try {
			// If the keys are absent, the count defaults to 1 and external loading defaults to
			// true; an empty skip list is passed.
			int displayCount = GeoJsonUtil.getPrefs(activity).getInt("p10", 1);
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(activity);
			boolean loadExternal = sp.getBoolean("PK_GJ_LSSS", true);
			List<Integer> skipList = Collections.emptyList();
			infoList.addAll(GeoJsonUtil.listGeoJsonInfos(activity, skipList, displayCount, loadExternal,
					(DetachSafeProgressDialog) this.payload));
		} finally {
			// There is no catch here: if listing throws, the list posted with kind 19 is still
			// empty, and the exception then leaves run.
			activity.runOnUiThread(new TrackTaskRunnable(this, 19, infoList));
		}
			break;
		}
		case 2: {
				String trackName = (String) context;
				GeoMeasure.debugLog("start save track:" + trackName);
				SaveGpxDialogListener listener = (SaveGpxDialogListener) extra;
		MainAct activity = listener.activity;
		// measure.txt in the track directory holds the recorded points; it is read whole here and
		// deleted only after the track is built.
		File rootDir = new File(SdCardManageAct.getSdTrackPath(activity), "measure.txt");
		String fileContent = BookmarkStorage.readFileString(rootDir);
		// Each line is "x y z [time] [type]". For example, "10 20 30 2024-05-01T09:00:00Z 2" gives
		// x=10, y=20, z=30, time "2024-05-01T09:00:00Z" and type 2. Lines with fewer than three
		// tokens are skipped.
		String[] lines = fileContent.split("\n");
		List<DateTime> dateTimeList = new ArrayList<DateTime>(
				lines.length);
		for (int i = 0; i < lines.length; i++) {
			String[] tokens = lines[i].split(" ");
			if (tokens.length < 3)
				continue;
			DateTime dt = new DateTime();
			dt.latE6 = Integer.parseInt(tokens[0]);
			dt.lonE6 = Integer.parseInt(tokens[1]);
			dt.altitude = Integer.parseInt(tokens[2]);
			dt.timeText = null;
			// An empty fourth token leaves the time null.
			if (tokens.length >= 4 && !"".equals(tokens[3])) {
				dt.timeText = tokens[3];
			}
			if (tokens.length >= 5) {
				// an unparsable value keeps the current type
				byte type = dt.signal;
				try {
					type = Byte.parseByte(tokens[4]);
				} catch (NumberFormatException e) {
				}
				dt.signal = type;
			}
			dateTimeList.add(dt);
		}
		GpxUtil.logDebug("Loaded. " + dateTimeList.size() + " points");
		InfoRecord info = new InfoRecord();
		info.name = "Chizroid for Android";
		info.memo = trackName;
		DateTime[] timeArray = new DateTime[dateTimeList.size()];
		dateTimeList.toArray(timeArray);
		info.points = timeArray;
		TrackRecord trackRecord;
		try {
			trackRecord = GpxSaveTask.buildTrack(
					activity, info, rootDir, 0, 0);
			String[] attrib = trackRecord.toStrings();
			GpxUtil.logDebug("Ytbin saved. attrib="
					+ Arrays.toString(attrib));
			// The delete runs only after buildTrack has returned, so a failed build leaves
			// measure.txt in place.
			boolean deleted = rootDir.delete();
			GpxUtil.logDebug("Delete("
					+ rootDir.getAbsolutePath() + "):" + deleted);
			// The newest record is the last element. If the list is empty, get(-1) throws, and the
			// catch below turns the result into null.
			List<TimeRecord> timeListNew = TrackStore.readKukanList(activity, 0);
			final TimeRecord record = timeListNew.get(timeListNew
					.size() - 1);
			long lastTimeKey = record.offsetMs;
			GpxUtil.logDebug("New timeKey=" + lastTimeKey);
			TrackStore.putEntry(activity, lastTimeKey,
					attrib);
			RecentTrack.add(activity,
					trackRecord.name, record.flags, 0, record.offsetMs);
		} catch (Exception e) {
			GpxUtil.logDebug(e.toString());
			trackRecord = null;
		}
				// Posts kind 21 with the built track, or with null after any failure in the block
				// above.
				listener.activity.runOnUiThread(new TrackTaskRunnable(this,
								21, trackRecord));
				break;
		}
		case 3: {
				String zipPath = (String) context;
				GpxManageAct gpxManageActivity = (GpxManageAct) extra;
				File[] files = null;
				try {
			File z = new File(SdCardManageAct.getSdTrackPath(gpxManageActivity),
					"zipimp");
			// The extraction directory is cleared first, so files from an earlier import do not
			// mix with this archive.
			BookmarkStorage.deleteRecursively(z);
			boolean ok = AppUtils.unzip(new File(zipPath), z,
					new AltitudeHelper(1));
			GpxManageAct.logDebug("decode:"
					+ zipPath + ":" + ok);
			if (!ok) {
				gpxManageActivity
						.runOnUiThread(new GpxManageFailRunnable(this,
										0));
				// The finally block still runs on this return, so a failed unzip posts the kind-0
				// runnable and then the kind-1 runnable.
				return;
			}
			files = z.listFiles();
			// If the archive unpacks to a single folder, that folder's contents are listed
			// instead; for example, an archive holding only "tracks/" yields the files inside
			// tracks. Either listFiles call may give null.
			if (files != null && files.length == 1
					&& files[0].isDirectory()) {
				GpxManageAct.logDebug("to subdir:"
						+ files[0].getAbsolutePath());
				files = files[0].listFiles();
			}
			gpxManageActivity.runOnUiThread(new TrackTaskRunnable(this,
							25, files));
		} finally {
			gpxManageActivity
					.runOnUiThread(new GpxManageFailRunnable(this,
									1));
		}
				break;
		}
		case 4: {
				ItemListAdapter imgCache = (ItemListAdapter) extra;
			List<String> fileList = (List<String>) payload;
			List<String> expandedList = ((List<String>) context);
				for (String path : fileList) {
						if (path.startsWith("file://")) {
							File localFile = new File(path.replace("file://", ""));
							if (localFile.isDirectory()) {
			// すべてのファイルを取得
			File[] files = BookmarkStorage.listFilesSafe(localFile, null);
			for (File f : files) {
				if (f.isFile())
					expandedList.add("file://" + f.getAbsolutePath());
			}
								continue;
							}
						}
				expandedList.add(path);
				}
				imgCache.activity
						.runOnUiThread(new DispatchRunnable2(22, this));
				break;
		}
		case 5: {
				ItemListAdapter imgCache = (ItemListAdapter) extra;
				String localFilePath = (String) context;
				// The image is decoded to fit a square of the adapter's tile size.
				final int size = imgCache.tileSize;
				Bitmap bitmap = CommonGraphics.decodeScaledBitmap(size, size, localFilePath
						, true);
				// When decoding gives null, nothing is cached, the key stays in pending and no UI
				// step is posted.
				if (bitmap != null) {
				final String mapKey = (String) payload;
				imgCache.cache.put(mapKey, bitmap);
				imgCache.pending.remove(mapKey);
				imgCache.activity
						.runOnUiThread(new DispatchRunnable2(23, this));
			}
				break;
		}
		case 6: {
		final TorvetroListAct context2 = (TorvetroListAct) extra;
		final TorvetroListAct activity = (TorvetroListAct) context;
		try {
			int uid = 0;
			TorvetroItem[] items;
			// The token selects the search. "42" searches by uid 42. A non-empty token that is not
			// a positive number, such as "abc" or "-3", is searched as text. An empty token
			// searches by the activity's id.
			if (!TextUtils.isEmpty(context2.token)) {
				try {
					uid = Integer.parseInt(context2.token);
				} catch (NumberFormatException e) {
				}
			}
			if(uid > 0){
				items = context2.apiClient.searchRecs(context2.mode, 0, uid, "");
			} else if (!TextUtils.isEmpty(context2.token)) {
				items = context2.apiClient.searchRecs(context2.mode, 0, 0, context2.token);
			} else {
				items =context2.apiClient.searchRecs(context2.mode, context2.id, 0, "");
			}
		TorvetroListAct.log("recAry=" + items.length);
		// Both the raw result array and the filtered list are posted with kind 19.
		final ArrayList<TorvetroItem> itemList = MultiCallback2
				.filterTracks(activity, items);
		activity.runOnUiThread(new UiTask(this, items,
						itemList, 19));
	} catch (Exception e) {
		TorvetroListAct.log("ERROR:" + e.getMessage());
		if (TorvetroListAct.debug)
			e.printStackTrace();
		// On error, the kind-0 dialog runner is posted before the kind-1 runner from finally; on
		// success only the kind-1 runner is posted.
		activity.runOnUiThread(new TorvetroDialogRunner(this, 0));
	} finally {
		activity.runOnUiThread(new TorvetroDialogRunner(this, 1));
	}
			break;
		}
		default: {
				Activity activity = (Activity) context;
			boolean successful = false;
					File dlDir = new File(
							TrackStore.getTrackDir(activity),
							"dlimage");
					String url = (String) payload;
					TorvetroListAct.log("download:" + url);
				InputStream inputStream = null;
				OutputStream outputStream =null;
				// The copy buffer is 1024 bytes below API 21 and 4096 bytes from API 21 on.
				final byte[] buffer = new byte[Build.VERSION.SDK_INT<21?1024:4096]; 
			try {
				inputStream = GeoJsonUtil.openUrlStream(url);
				// The download is written to the file "dlimage" in the track directory, replacing
				// any earlier contents, and the loop copies until read returns -1.
				outputStream = new BufferedOutputStream(new FileOutputStream(dlDir));
				while (true) {
					int readSize = inputStream.read(buffer);
					if (readSize == -1)
						break;
					outputStream.write(buffer, 0, readSize);
				}
				outputStream.flush();
				// successful is set only after every byte has been written and flushed; errors
				// while closing afterwards do not reset it.
				successful = true;
			} catch (Exception e) {
				if (MainAct.debugMode)
					ImageLoader2.logDebug(e.toString());
			} finally {
				// Closing the input ignores both IO and runtime exceptions, so a close failure
				// cannot skip closing the output.
				if (inputStream != null)
					try {
						inputStream.close();
					} catch (IOException e) {
					} catch (RuntimeException e) {
					}
				if (outputStream != null)
					try {
						outputStream.close();
					} catch (IOException e) {
					}
			}
				TorvetroListAct.log(" ->" + successful);
			// The UI step and the file are posted only after a complete download.
			if (successful)
					activity.runOnUiThread(new DispatchTask(this,
							25, dlDir));
				break;
		}}
	}
}
