/*
 * Runnable that does one of three jobs chosen by a type code. Code 0 starts the batch downloader
 * service for one area. Code 1 builds the list of bookmarks near the map centre and hands it to
 * the UI thread. Code 2 closes a task's dialog and reports a timeout. The first constructor takes
 * the code and a MainAct target. The second fixes the code at 2 and stores a File as target and a
 * ChizTask as payload, so the types of target and payload depend on the code.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.selrovio.chizroid.BatchDownloaderService;
import com.selrovio.chizroid.DispSettingAct;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TaskRunnable2 implements Runnable {
	public final int taskType;
	public final Object target;
	public final Object payload;
	/**
	 * Its meaning depends on the code: for 0 it is passed to the service intent, for 1 it is not
	 * read, and for 2 a false value deletes the file.
	 */
	public final boolean succeeded;

	public TaskRunnable2(final MainAct activity, final Object param, final boolean result, final int codeIdx) {
		taskType = codeIdx;
		target = activity;
		payload = param;
		succeeded = result;
	}

	public TaskRunnable2(final ChizTask activity, final boolean result, final File file) {
		taskType = 2;
		payload = activity;
		succeeded = result;
		target = file;
	}

	@Override
	public final void run() {
		switch (taskType) {
			case 0: {
				List<BatchLoadArea> params = Collections.singletonList((BatchLoadArea) payload);
				Context context = (MainAct) target;
				// payload must be a BatchLoadArea, wrapped here in a one-element list. A toast
				// duration of 1 equals Toast.LENGTH_LONG.
				context.startService(BatchDownloaderService.createIntent(context, params, succeeded));
				Toast.makeText(context, context.getString(R.string.bl_t_dlstart), 1).show();
				return;
			}
			case 1: {
				// The 5 second budget limits only route lookups. After it runs out, the remaining
				// entries use straight-line distance.
				final int PROCESSING_TIME_LIMIT_MS = 5000;
				long endTime = System.currentTimeMillis() + PROCESSING_TIME_LIMIT_MS;
				MainAct activity = (MainAct) target;
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
				// PK_NEAR_LIMIT caps the list length. A missing or non-numeric value keeps 50,
				// e.g. "abc" gives 50.
				int limitIdx = 50;
				String limitText = prefs.getString("PK_NEAR_LIMIT", String.valueOf(50));
				try {
					limitIdx = Integer.parseInt(limitText);
				} catch (NumberFormatException e) {
				}

				Waypoint currentCenter = ((MainAct) target).getCurrentPoint();
				String[] entries = BookmarkEntry.loadRawList((MainAct) target);
				boolean isEmptyList = (entries.length == 0);
				boolean useBearing = DispSettingAct.isDescriptionShown((MainAct) target);

				// parseInto reuses one 21-slot buffer for every line.
				String[] parts = new String[21];

				ArrayList<BookmarkEntry> validEntries = new ArrayList<>();
				int checkedCount = 0;
				boolean manageRouting = true;

				for (String raw : entries) {
					BookmarkEntry entry = new BookmarkEntry();
					entry.parseInto(raw, parts);

					if (entry.checked) checkedCount++;
					entry.rawLine = raw;

					// stop routing once the time budget is used up
					if (manageRouting && System.currentTimeMillis() > endTime) {
						BookmarkEntry.logDebug("Routing TIME OVER");
						// Once cleared, the flag stays false, so every later entry skips
						// findRouteForPoint.
						manageRouting = false;
					}

					// The centre is converted to integer micro-degrees, truncating any extra
					// digits, e.g. 35.5 becomes 35500000.
					int intLat = (int) (currentCenter.lat * 1E6);
					int intLon = (int) (currentCenter.lon * 1E6);

					RouteState route = null;
					if (manageRouting) {
						route = GeoUtil.findRouteForPoint((MainAct) target, entry, intLon, intLat);
					}

					// Without a route, pointCount is set to the distanceMeters result and flags to
					// -1. In both cases distance copies pointCount.
					if (route == null) {
						route = new RouteState();
						route.pointCount =
								GeoUtil.distanceMeters((int) (entry.lon * 1E6),
										(int) (entry.lat * 1E6), intLon, intLat);
						route.flags = -1;
					}
					entry.thumbs = route;
					entry.distance = route.pointCount;

					if (useBearing) {
						entry.intY =
								GeoUtil.bearingDegrees(currentCenter.lon, currentCenter.lat, entry.lon,
										entry.lat);
					}

					validEntries.add(entry);
				}

				// An empty list also counts as all checked, because 0 equals 0.
				boolean isAllChecked = (checkedCount == entries.length);

				// Sorting by SortComparator code 5 happens before the cut, so the limit keeps the
				// first entries in that order.
				Collections.sort(validEntries, new SortComparator(5));

				List<BookmarkEntry> displayList;

				// e.g. 120 entries with a limit of 50 keep indexes 0 to 49, as a subList view of
				// validEntries.
				if (validEntries.size() > limitIdx) {
					displayList = validEntries.subList(0, limitIdx);
				} else {
					displayList = validEntries;
				}

				float[] floatLons = new float[displayList.size()];
				float[] floatLats = new float[displayList.size()];
				for (int i = 0; i < displayList.size(); i++) {
					floatLons[i] = (float) displayList.get(i).lon;
					floatLats[i] = (float) displayList.get(i).lat;
				}

				MainAct referenceActivity = ((MainAct) target);
				boolean useAlarmList = YtlogObserver.ytlogReady;
				boolean[] armStatus = new boolean[floatLons.length];

				{
					ArrayList<Waypoint> alarmNames;
					// The arm list is read while holding fileLock.
					synchronized (YtlogObserver.fileLock) {
						alarmNames = YtlogObserver.loadArmList(referenceActivity);
					}

					for (int i = 0; i < armStatus.length; i++) {
						Waypoint currentDraft = new Waypoint();
						currentDraft.lat = floatLats[i];
						currentDraft.lon = floatLons[i];

						// An entry is armed when isSamePoint matches any alarm, compared with
						// float-narrowed coordinates. The first match ends the search.
						for (Waypoint existingAlarm : alarmNames) {
							if (YtlogObserver.isSamePoint(currentDraft, existingAlarm)) {
								armStatus[i] = true;
								break;
							}
						}
					}
				}

				// The results go to the UI thread only if the activity is still running.
				// DeferredTask receives this runnable, the list, the arm flags and both list-state
				// flags.
				if (activity != null && !activity.isFinishing()) {
					activity.runOnUiThread(
							new DeferredTask(this, displayList, armStatus, isAllChecked, isEmptyList));
				}
				return;
			}
			default: {
				ChizTask task = (ChizTask) payload;
				// The task's dialog is dismissed in every case. Only a failure shows the timeout
				// toast and deletes the file.
				BookmarkStorage.dismissSafely(task.cancel);

				if (!succeeded) {
					Toast.makeText((Activity) task.first, R.string.yra_t_timeout, Toast.LENGTH_LONG).show();
					((File) target).delete();
				}
				return;
			}
		}
	}
}
