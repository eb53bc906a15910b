/*
 * A background thread and a set of static helpers for an external track logger and the app's
 * arrival alarms. In run, each pass sleeps, reads a serial number from a local file or a content
 * URI, and, when it is beyond mainAct.scaleIndex, reads the new track records and builds larger
 * coordinate, point and time arrays. It swaps those arrays into MainAct under MainAct.lock and
 * posts UI tasks to MainAct.mainHandler. The static methods keep the armed-alarm list in the file
 * "arm1" under fileLock, read route alarms from "armr3" under routeFileLock, keep flags in the
 * "YLOBS" preferences, show the alarm and auto-hide dialogs, and broadcast a change after each
 * save.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;
import com.selrovio.chizroid.SdCardManageAct;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public final class YtlogObserver extends Thread {
	public static boolean armedState;
	public static MediaPlayer alarmPlayer;
	/**
	 * When positive, showAlarmDialog writes this value into the range field once the dialog is
	 * shown.
	 */
	public static int alarmRange;
	/**
	 * When not empty, showAlarmDialog uses this as the speech text and ticks the speak box.
	 */
	public static String alarmSpeakWord;
	public static boolean soundPlaying;
	// read by YtlogProvider before it serves the alarm files
	public static boolean ytlogReady;
	/**
	 * Picks which of the two bookmark-attribute radio buttons showAlarmDialog checks first.
	 */
	public static boolean useBookmarkAttrib = true;
	/**
	 * Guards every read and write of the "arm1" list. setAlarm and updateBookmarksBatch call
	 * loadArmList and saveAlarmList while already holding it, which works because Java monitors
	 * are re-entrant.
	 */
	public static final Object fileLock = new Object();
	/**
	 * Held while "armr3" is read in loadRouteAlarms.
	 */
	public static final Object routeFileLock = new Object();

	/**
	 * Built fresh by run when new records arrive, then handed to mainAct. Old points come first
	 * and new ones follow. Latitude and longitude are in millionths of a degree.
	 */
	public int[] lonArray;
	public long[] timeArray;
	/**
	 * Volatile so that a write from another thread ends the loop in run. The flag is checked only
	 * once per pass, so stopping can take up to one sleep interval plus the work of that pass.
	 */
	public volatile boolean stopRequested;
	public TrackPointInfo[] pointArray;
	public int[] latArray;
	/**
	 * Fixed at construction from the "YTLUC" start preference. When true, serialFile and diffFile
	 * stay null and run reads everything through content URIs instead.
	 */
	public final boolean useRemoteProvider;
	public File serialFile;
	public File diffFile;
	public final MainAct mainAct;

	public YtlogObserver(final MainAct pMainAct) {
		// Index 0 is the diff path and index 1 the serial path, in the order getUploadFiles
		// returns them.
		final String[] fns = getUploadFiles(pMainAct);

		final String serialFullPath = fns[1];
		final String diffFullPath = fns[0];

		final SharedPreferences pref = SettingsStore.getStartPrefs(pMainAct);
		useRemoteProvider = pref.getBoolean("YTLUC", false);

		if (!useRemoteProvider) {
			serialFile = new File(serialFullPath);
			diffFile = new File(diffFullPath);
		} else {
			// Delete unused files
			try {
				// File.delete returns false when the file is absent. The catch only covers errors
				// such as a SecurityException, so construction always continues.
				new File(serialFullPath).delete();
				new File(diffFullPath).delete();
			} catch (final Exception ignore) {
			}
		}

		mainAct = pMainAct;
	}

	public static void showAutoHideSettings(final Activity activity, final Runnable onRollback) {
		final View view = activity.getLayoutInflater().inflate(R.layout.bm_autohide_setting, null);
		// The panel llautohideon is visible only while the auto-hide setting is on, matching the
		// radio button checked just above.
		final boolean autoHideOn = SettingsStore.isDispSettingOn(activity);
		((RadioButton) view.findViewById(autoHideOn ? R.id.rad_autohidemode2 : R.id.rad_autohidemode1)).setChecked(true);
		view.findViewById(R.id.llautohideon).setVisibility(autoHideOn ? View.VISIBLE : View.GONE);

		// cached value of the auto rollback preference
		final Boolean cached = SettingsStore.autoHideRollback;
		boolean autoRollback;
		// The "PK_RAHJH" preference is read only on the first open. It is then cached in
		// SettingsStore.autoHideRollback, so later opens skip the preference read.
		if (cached != null) {
			autoRollback = cached;
		} else {
			autoRollback = SettingsStore.getStartPrefs(activity).getBoolean("PK_RAHJH", false);
			SettingsStore.autoHideRollback = autoRollback;
		}
		((CheckBox) view.findViewById(R.id.chkautohide_autorollback)).setChecked(autoRollback);

		// One task is shared by both mode radio buttons. Their listeners pass 0 or 1 to choose the
		// mode.
		final UiUpdateTask modeSwitch = new UiUpdateTask(view, 4);
		view.findViewById(R.id.rad_autohidemode1).setOnClickListener(new ClickActionListener(modeSwitch, 0));
		view.findViewById(R.id.rad_autohidemode2).setOnClickListener(new ClickActionListener(modeSwitch, 1));
		view.findViewById(R.id.btnautohide_alloff).setOnClickListener(new ClickHandler2(activity, 1));
		view.findViewById(R.id.btnautohide_allon).setOnClickListener(new ClickHandler2(activity, 2));

		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setIcon(R.drawable.meas);
		builder.setTitle(R.string.bjh_hidedistauto);
		builder.setView(view);
		// The rollback and close listeners are given the dialog, which exists only after show()
		// returns, so they are attached afterwards.
		final AlertDialog dialog = builder.show();
		view.findViewById(R.id.btnautohide_rollback).setOnClickListener(new ButtonClickListener(activity, view, dialog, onRollback));
		view.findViewById(R.id.btnautohide_close).setOnClickListener(new AutoHideCloseListener(dialog, view, activity, 18, false));
	}

	/**
	 * Each armed entry is replaced by the first saved waypoint within isSamePoint's tolerance.
	 * Armed entries with no match stay as they are, and saved waypoints with no armed counterpart
	 * are not added, so the list keeps its length before it is written back and broadcast.
	 */
	public static void updateBookmarksBatch(final Context pCon, final ArrayList<Waypoint> pSavedList) {
		synchronized (fileLock) {
			final ArrayList<Waypoint> armedList = loadArmList(pCon);
			if (MainAct.debugMode)
				logDebug("update batch:" + pSavedList.size() + " in " + armedList.size());

			for (int iA = 0; iA < armedList.size(); iA++) {
				final Waypoint wpArmedOne = armedList.get(iA);

				for (final Waypoint wpSavedOne : pSavedList) {
					if (isSamePoint(wpArmedOne, wpSavedOne)) {
						armedList.set(iA, wpSavedOne);
						break;
					}
				}
			}
			saveAlarmList(pCon, armedList);
		}
	}

	/**
	 * Rebuilds the armed list without any entry near the given point, then appends the point when
	 * putSet is true. Arming a nearby point therefore replaces the old entry, and putSet false
	 * removes it. For example, an entry at 35.0,139.0 and a new point at 35.00001,139.0 differ by
	 * 0.00001, which is within 0.00002, so the old entry is dropped and the new one is placed
	 * last.
	 */
	public static void setAlarm(final Context context, final Waypoint pOneNew_or_Del, final boolean putSet) {
		synchronized (fileLock) {
			final ArrayList<Waypoint> aryList0 = loadArmList(context);
			// The extra slot of capacity leaves room for the point appended when putSet is true.
			final ArrayList<Waypoint> aryList1 = new ArrayList<Waypoint>(aryList0.size() + 1);

			for (final Waypoint ptOld : aryList0) {
				if (isSamePoint(pOneNew_or_Del, ptOld)) {
					if (MainAct.debugMode)
						logDebug("RM0:" + ptOld.toTsv());
					continue;
				}

				aryList1.add(ptOld);
				if (MainAct.debugMode)
					logDebug("NL0:" + ptOld.toTsv());
			}

			if (putSet) {
				aryList1.add(pOneNew_or_Del);
				if (MainAct.debugMode)
					logDebug("NL:" + pOneNew_or_Del.toTsv());
			}

			// If every entry was removed, saveAlarmList deletes the file rather than writing an
			// empty one.
			saveAlarmList(context, aryList1);
		}

	}

	public static void confirmHideToggle(final Activity activity, final boolean hideOff) {
		// Does nothing for any other activity, because the positive-button listener needs a
		// MainAct.
		if (!(activity instanceof MainAct)) {
			return;
		}
		final MainAct act = (MainAct) activity;
		new AlertDialog.Builder(act).setIcon(R.drawable.menu_bookmark).setTitle(R.string.dialog_confirm)
				.setMessage(hideOff ? R.string.yo_hidedesc_confoff : R.string.yo_hidedesc_confon)
				.setPositiveButton(R.string.dialog_ok, new BookmarkActionListener(act, hideOff, 3))
				.setNegativeButton(R.string.dialog_cancel, new DialogChoiceListener(7)).show();
	}

	/**
	 * Copies the alarm attributes of armed points onto their matching bookmarks and saves them
	 * grouped by bookmark group. Only matches with a mode above zero, a photo or a note are kept.
	 * Matches from the default list carry groupId -1 and are grouped under that key.
	 */
	public static void applyArmedAttributes(final MainAct act) {
		final ArrayList<Waypoint> armedList = loadArmList(act);
		if (armedList.isEmpty()) {
			return;
		}
		// Logged through logDebug, so it prints only when a debug flag is on.
		logDebug(" cnt=" + armedList.size());

		final HashMap<Integer, List<Waypoint>> groupMap = new HashMap<Integer, List<Waypoint>>();
		final ArrayList<Waypoint> matched = matchBookmarks(act, armedList);
		for (final Waypoint wp : matched) {
			if (wp.mode <= 0 && TextUtils.isEmpty(wp.photo) && TextUtils.isEmpty(wp.note)) {
				continue;
			}
			if (groupMap.get(wp.groupId) == null) {
				groupMap.put(wp.groupId, new ArrayList<Waypoint>());
			}
			groupMap.get(wp.groupId).add(wp);
			if (MainAct.debugMode || BookmarkAct.debugMode) {
				logDebug(" :" + wp.toLine());
			}
		}
		BookmarkStorage.saveBookmarksByGroup(act, groupMap);
	}

	/**
	 * Registers a bookmark for each point that is not already in existing, and returns those
	 * points. The group is looked up or created only when the first new point is found, so no
	 * group is made when every point is a duplicate.
	 */
	public static ArrayList<Waypoint> registerNewPoints(final Context context, final List<Waypoint> points,
			final ArrayList<Waypoint> existing) {
		final ArrayList<Waypoint> added = new ArrayList<Waypoint>();
		long time = new Date().getTime();
		Integer groupId = null;

		nextPoint:
		for (final Waypoint wp : points) {
			for (final Waypoint ex : existing) {
				if (isSamePoint(wp, ex)) {
					continue nextPoint;
				}
			}
			if (groupId == null) {
				// The group name is the current date in the form year/month/day, without zero
				// padding.
				groupId = BookmarkAct.findOrCreateGroup(context, new SimpleDateFormat("yyyy/M/d").format(new Date(time)));
			}
			BookmarkAct.addBookmark(context, groupId, wp.name, context.getString(R.string.yto_autopointalarm),
					(int) (wp.lon * 1000000d), (int) (wp.lat * 1000000d), time, (short) -1, true);
			wp.time = new Date(time);
			// Each added bookmark gets a time one millisecond after the previous one, so three new
			// points get t, t+1 and t+2 and their timestamps stay distinct.
			time += 1L;
			wp.sortKey = groupId;
			added.add(wp);
		}
		return added;
	}

	/**
	 * Un-checks every checked bookmark whose timestamp is listed in "p2", and returns whether any
	 * record changed. It returns false at once when "p2" is empty, and in that case none of the
	 * preferences are touched.
	 */
	public static boolean clearTriggeredAlarms(final Context context, final boolean back2Def) {
		final ArrayList<Long> triggerList = loadSelectedIds(context);
		if (triggerList.isEmpty()) {
			return false;
		}

		// clear store for p2
		//
		final SharedPreferences.Editor seIds = getPrefs(context).edit();
		// Joining an empty list yields an empty string, so "p2" is cleared.
		seIds.putString("p2", TextUtils.join(",", new ArrayList<Long>()));
		seIds.commit();

		// rollback basic setting
		//
		final SharedPreferences spLog = context.getSharedPreferences("YLOBS", Context.MODE_PRIVATE);
		final long baseBmTs = spLog.getLong("p3", 0L);
		final SharedPreferences.Editor seBase = getPrefs(context).edit();
		seBase.putLong("p3", 0L);
		seBase.commit();
		boolean baseHasChecked = false;

		if (back2Def) {
			final SharedPreferences sp = getPrefs(context);
			final SharedPreferences.Editor se = sp.edit();
			// A value of -1 is written to "p1" only when back2Def is set.
			se.putInt("p1", -1);
			se.commit();
		}

		// rollback bookmark 'checked' flag
		//
		final ArrayList<String> rawList = BookmarkEntry.loadRecords(context);
		final BookmarkEntry eKeep = new BookmarkEntry();
		final String[] wk = new String[21];

		// The first pass checks whether any record already has groupIdByte 1. It runs only when a
		// base timestamp was stored.
		if (baseBmTs != 0L) {
			for (int iI = 0; iI < rawList.size(); iI++) {
				final String rawLine = rawList.get(iI);
				eKeep.parseInto(rawLine, wk);
				if (eKeep.groupIdByte == 1) {
					baseHasChecked = true;
					break;
				}
			}
		}

		boolean anyChanged = false;

		for (int iI = 0; iI < rawList.size(); iI++) {
			final String rawLine = rawList.get(iI);

			eKeep.parseInto(rawLine, wk);
			// The one entry object and the scratch array are reused for every line, and each line
			// is turned back into a string only when it is changed.
			if (eKeep.checked) {

				final Long lUnchecked = Long.valueOf(eKeep.timestamp);
				if (triggerList.contains(lUnchecked)) {

					eKeep.checked = false;

					// Only when no record already had groupIdByte 1 does the record whose
					// timestamp equals the stored base get that flag.
					if ((baseBmTs != 0L) && baseHasChecked == false) {
						if (baseBmTs == eKeep.timestamp) {
							eKeep.groupIdByte = 1;
						}
					}

					final String newRecord = eKeep.toRawString();

					rawList.set(iI, newRecord);
					anyChanged = true;
				}

			}

		}

		// The record list is written back only if at least one record changed.
		if (anyChanged) {
			BookmarkEntry.saveRawList(context, rawList);
		}

		return anyChanged;
	}

	/**
	 * Writes one line per waypoint with six tab-separated fields: latitude and longitude in
	 * millionths (35.5 becomes 35500000), name, mode, photo and note. A null photo or note is
	 * written as an empty field. An empty list deletes the file instead.
	 */
	public static void saveAlarmList(final Context pCon, final ArrayList<Waypoint> pArmedList) {
		synchronized (fileLock) {
			final File fl = new File(getAlarmDir(pCon), "arm1");
			if (pArmedList.isEmpty()) {
				final boolean bRes = fl.delete();
				logDebug("del:" + fl.getAbsolutePath() + ":" + bRes);
			} else {
				final StringBuilder sb = new StringBuilder();
				for (final Waypoint wp : pArmedList) {
					sb.append(String.valueOf((int) (wp.lat * 1000000d))).append("\t").append(String.valueOf((int) (wp.lon * 1000000d))).append("\t")
							.append(wp.name).append("\t").append(wp.mode).append("\t").append(wp.photo == null ? "" : wp.photo).append("\t")
							.append(wp.note == null ? "" : wp.note).append("\n");
				}

				BookmarkStorage.writeStringToFile(fl, sb.toString(), false, false);
				logDebug("sv:" + fl.getAbsolutePath());
			}
		}
		// The broadcast is sent outside the lock, after both a write and a delete.
		sendUpdateBroadcast(pCon, "com.selrovio.chizroid.ARM_UPD");
	}

	public static void logDebug(final String intMsg) {
		if (MainAct.debugMode || BookmarkAct.debugMode) {
			Log.d("**chiz YtlogObserver", intMsg);
		}
	}

	public static String getAlarmDir(final Context pCon) {
		File ydir;

		// When "p4" is true, the app-private directory from Context.getDir is used. Otherwise the
		// folder on primary storage is used.
		final Boolean isInt = getPrefs(pCon).getBoolean("p4", false);
		if (isInt) {
			ydir = pCon.getDir("AlarmFiles", Context.MODE_PRIVATE);
		} else {
			ydir = getYtlogDir(pCon);
		}

		if (!ydir.exists()) {
			// The result of mkdirs is not checked, so the returned path may still not exist.
			ydir.mkdirs();
		}

		return ydir.getAbsolutePath();
	}

	public static File getYtlogDir(final Context pCon) {
		final String extSd = SdCardManageAct.getPrimaryStoragePath(pCon);
		// Only builds the path and does not create the folder. getAlarmDir does that.
		final String fullPath = extSd + File.separator + "com.selrovio" + File.separator + "ytlog";
		return new File(fullPath);
	}

	/**
	 * Index 0 is "upload.diff" and index 1 is "upload.sdiff", both in the same folder as
	 * getYtlogDir.
	 */
	public static String[] getUploadFiles(final Context pCon) {
		final String extSd = SdCardManageAct.getPrimaryStoragePath(pCon);
		final String fullPath = extSd + File.separator + "com.selrovio" + File.separator + "ytlog";
		return new String[] { StringUtil.concat(fullPath, File.separator, "upload.diff"),
				StringUtil.concat(fullPath, File.separator, "upload.sdiff") };
	}

	public static SharedPreferences getPrefs(final Context pCon) {
		return pCon.getSharedPreferences("YLOBS", Context.MODE_PRIVATE);
	}

	public static boolean hasAlarmAt(final Context pCon, final double pLat, final double pLon) {
		return findAlarmAt(pCon, pLat, pLon) != null;
	}

	public static boolean isArmed(final Context context) {
		// On Android 10 and above, or in debug mode, the state comes from the provider's "isarm"
		// query and counts as armed only when the reply is not empty. If the package is below the
		// version given here, the result is false.
		if (MainAct.debugMode || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			if (AppUtil.isPackageAtLeast(9011, context, "com.selrovio.ytlog_g")) {
				final String lastCueToken = AppUtils.queryString(context, "content://com.selrovio.ytlog_g.clink2/isarm");
				return !TextUtils.isEmpty(lastCueToken);
			} else {
				return false;
			}
		} else {
			// flag file
			final File fFlag = new File(getAlarmDir(context), "arm2");
			return fFlag.exists();
		}

	}

	public static boolean isYtlogAvailable(final Context pCon) {
		// The two availability checks differ only in the minimum package version they require.
		return AppUtil.isPackageAtLeast(413, pCon, "com.selrovio.ytlog_g") || AppUtil.isPackageInstalled(pCon, "com.selrovio.ytlog_gau");
	}

	public static boolean isSamePoint(final Waypoint ptNew, final Waypoint ptOld) {
		// The points match when both latitude and longitude differ by at most 0.00002 degrees,
		// which is a small box rather than a circle. In latitude that is about 2.2 m. The test is
		// symmetric in its arguments.
		return Math.abs(ptOld.lat - ptNew.lat) <= 0.00002d && Math.abs(ptOld.lon - ptNew.lon) <= 0.00002d;
	}

	public static boolean isYtlogAvailableFor(final Activity activity) {
		return AppUtil.isPackageAtLeast(426, activity, "com.selrovio.ytlog_g") || AppUtil.isPackageInstalled(activity, "com.selrovio.ytlog_gau");
	}

	public static ArrayList<Waypoint> loadArmList(final Context pCon) {
		final File fl = new File(getAlarmDir(pCon), "arm1");
		return readAlarmFile(fl);
	}

	/**
	 * Returns the first stored entry, in file order, that lies within isSamePoint's tolerance, or
	 * null when there is none or the file is missing.
	 */
	public static Waypoint findAlarmAt(final Context pCon, final double pLat, final double pLon) {
		final Waypoint compWpt = new Waypoint();
		compWpt.lat = pLat;
		compWpt.lon = pLon;

		synchronized (fileLock) {

			final ArrayList<Waypoint> aryList0 = loadArmList(pCon);
			for (final Waypoint ptOld : aryList0) {
				if (isSamePoint(compWpt, ptOld)) {
					return ptOld;
				}
			}

		} // end-synchronized

		return null;
	}

	/**
	 * Parses the format written by saveAlarmList. Each line needs at least three columns, and
	 * mode, photo and note are optional. A line that is too short or has a number that does not
	 * parse raises an exception and is skipped. In debug mode the exception is rethrown instead.
	 */
	public static ArrayList<Waypoint> readAlarmFile(final File pFl) {
		synchronized (fileLock) {
			final ArrayList<Waypoint> armList = new ArrayList<Waypoint>();

			if (pFl.exists()) {
				final String strWholeFile = BookmarkStorage.readFileString(pFl);
				logDebug("ld:" + pFl.getAbsolutePath());
				final String[] aryLine = strWholeFile.split("\n");
				logDebug("ln:" + aryLine.length);
				for (final String sOl : aryLine) {
					final String[] aryCol = TextUtils.split(sOl, "\t");

					final Waypoint wp = new Waypoint();
					try {
						// The millionths are divided back to degrees and then cast to float, which
						// keeps about seven significant digits.
						wp.lat = (float) (Integer.parseInt(aryCol[0]) / 1000000d);
						wp.lon = (float) (Integer.parseInt(aryCol[1]) / 1000000d);
						wp.name = aryCol[2];
						if (aryCol.length > 3) {
							wp.mode = Integer.parseInt(aryCol[3]);
						}
						if (aryCol.length > 4) {
							wp.photo = aryCol[4];
						}
						if (aryCol.length > 5) {
							wp.note = aryCol[5];
						}

						// Lines with an empty name are dropped even when their numbers parse.
						if (!TextUtils.isEmpty(wp.name)) { // avoid strange format
							armList.add(wp);
						}
					} catch (final Exception e) {
						// a broken line is skipped
						if (MainAct.debugMode) {
							throw new RuntimeException(e);
						}
					}

				}
			}

			return armList;
		}
	}

	/**
	 * "p2" holds timestamps separated by commas. Entries that are not numbers are skipped, and an
	 * empty string yields an empty list.
	 */
	public static ArrayList<Long> loadSelectedIds(final Context context) {
		final SharedPreferences sp = getPrefs(context);
		final String strIds = sp.getString("p2", "");

		final ArrayList<Long> aryChk = new ArrayList<Long>();
		for (final String sVal : TextUtils.split(strIds, ",")) {
			try {
				aryChk.add(Long.parseLong(sVal));
			} catch (final NumberFormatException ignore) {
			}
		}
		return aryChk;
	}

	public static LinkedHashMap<String, StringPair> loadRouteAlarms(final Context pCon) {
		final LinkedHashMap<String, StringPair> routeMap = new LinkedHashMap<String, StringPair>();
		final File fl = new File(getAlarmDir(pCon), "armr3");
		if (fl.exists()) {
			synchronized (routeFileLock) {
				final String[] aryLine = TextUtils.split(BookmarkStorage.readFileString(fl), "\n");
				for (final String sLine : aryLine) {
					final String[] aryCol = TextUtils.split(sLine, "\t");
					// Reading stops at the first line with fewer than two columns, so any lines
					// after it are ignored.
					if (aryCol.length < 2) {
						break;
					}
					try {
						final StringPair pair = new StringPair();
						pair.key = aryCol[0];
						pair.value = aryCol[1];
						// If a key appears twice, the later value wins, but the LinkedHashMap
						// keeps the position where the key was first inserted.
						routeMap.put(pair.key, pair);
					} catch (final NumberFormatException ignore) {
					}
				}
				return routeMap;
			}
		}
		return routeMap;
	}

	public static void registerAlarm(final Activity pCon, final String defPntName, final double lat, final double lon,
																	 final BookmarkRefreshTask mapViewUpdate, final Runnable activityFin) {
		final Waypoint wp = new Waypoint();
		wp.name = defPntName;
		wp.lat = lat;
		wp.lon = lon;

		// A single point with canBatch false and no sound URI, so showAlarmDialog hides the sound
		// controls.
		showAlarmDialog(pCon, Collections.singletonList(wp), false, null, mapViewUpdate, activityFin);
	}

	public static void showAlarmDialog(final Activity pCon, final List<Waypoint> dpts,
		final boolean canBatch, final Uri storedUri, final Runnable mapViewUpdate, final Runnable activityFin) {

		final View view = pCon.getLayoutInflater().inflate(R.layout.arrival_alarm_reg, null);

		final EditText edtRange = (EditText) view.findViewById(R.id.edtAlarmRegRange);
		final TextView txtSpeakWord = (TextView) view.findViewById(R.id.txtAlarmRegSpeakWord);
		final EditText edtSpeakWord = (EditText) view.findViewById(R.id.edtAlarmRegSpeakWord);
		final String defSpeechStr = pCon.getString(R.string.yo_alarmreg_wordkey);
		edtSpeakWord.setText(defSpeechStr);
		final CheckBox chkSpeak = (CheckBox) view.findViewById(R.id.chkAlarmRegSpeak);
		chkSpeak.setOnCheckedChangeListener(new CheckVisibilityListener(txtSpeakWord, edtSpeakWord, 4));
		final ImageButton btnTestSound = (ImageButton) view.findViewById(R.id.btnAlarmSoundPlay);

		final CheckBox chkSoundUse = (CheckBox) view.findViewById(R.id.chkAlarmSound);
		// The sound checkbox and play button appear only for batch use from BookmarkAct.
		if (!canBatch || !(pCon instanceof BookmarkAct)) {
			chkSoundUse.setVisibility(View.GONE);
			btnTestSound.setVisibility(View.GONE);
		} else {
			if (storedUri != null) {
				// The URI is also kept as the button's tag, and the button is enabled only when a
				// URI was given.
				btnTestSound.setTag(storedUri.toString());
			}
			btnTestSound.setOnClickListener(new ClickHandler(pCon, 16, storedUri));
			if (storedUri != null) {
				btnTestSound.setEnabled(true);
			} else {
				btnTestSound.setEnabled(false);
			}
			chkSoundUse.setVisibility(View.VISIBLE);
			btnTestSound.setVisibility(View.VISIBLE);
		}

		final RadioButton rdoAttr1 = (RadioButton) view.findViewById(R.id.radAlarmUseBkAttribOn);
		if (useBookmarkAttrib) {
			rdoAttr1.setChecked(true);
		} else {
			((RadioButton) view.findViewById(R.id.radAlarmUseBkAttribOff)).setChecked(true);
		}

		final AlertDialog ad = new AlertDialog.Builder(pCon).setTitle(R.string.be_arr_alarm).setView(view)
			.setPositiveButton(R.string.dialog_ok,
				new AlarmDialogClickListener(edtRange, edtSpeakWord, chkSpeak, btnTestSound, mapViewUpdate, pCon, dpts, rdoAttr1, defSpeechStr, activityFin))
			.setNegativeButton(R.string.dialog_cancel, new DialogChoiceListener(8)).show();

		// The fields are filled after show(). Ticking chkSpeak here also fires the visibility
		// listener attached earlier.
		if (alarmRange > 0) {
			edtRange.setText(String.valueOf(alarmRange));
		}
		if (!TextUtils.isEmpty(alarmSpeakWord)) {
			edtSpeakWord.setText(alarmSpeakWord);
			chkSpeak.setChecked(true);
		}

		if (chkSoundUse.getVisibility() == View.VISIBLE) {
			// The sound listener is attached after the box is set to its first state, so that
			// initial setChecked does not trigger it.
			chkSoundUse.setChecked(storedUri != null);
			chkSoundUse.setOnCheckedChangeListener(new RingtoneCheckListener(edtRange, chkSpeak, edtSpeakWord, ad, pCon, btnTestSound));
		}

		ad.setOnDismissListener(new AlarmDismissListener(1));
		ad.setOnCancelListener(new MediaStopCancelListener(1));
	}

	public static void removeAlarmAt(final Context pCon, final double pLat, final double pLon) {
		// If the file is missing, it returns at once, so nothing is written and no broadcast is
		// sent.
		final File alarmRegFile = new File(YtlogObserver.getAlarmDir(pCon), "arm1");
		if (!alarmRegFile.exists())
			return;

		final Waypoint wpNew = new Waypoint();
		wpNew.lat = pLat;
		wpNew.lon = pLon;

		// putSet false removes every entry near the point. If none are left, the file is deleted.
		YtlogObserver.setAlarm(pCon, wpNew, false);
	}

	public static void startRouteAlarmCheck(final Context pCon, final LinkedHashMap<String, StringPair> pRouteMap, final Runnable onDone) {
		final File fl1 = new File(getAlarmDir(pCon), "armr1");
		final File fl2 = new File(getAlarmDir(pCon), "armr2");
		final File fl3 = new File(getAlarmDir(pCon), "armr3");
		final Activity activity;
		final DetachSafeProgressDialog progress;
		// A progress dialog is shown only when the Context is an Activity. Otherwise both activity
		// and progress are passed as null.
		if (pCon instanceof Activity) {
			activity = (Activity) pCon;
			progress = BookmarkStorage.createProgressDialog(activity, pCon.getString(R.string.yo_prog_routealarm));
			progress.show();
		} else {
			activity = null;
			progress = null;
		}
		// The three route files and the map are handed to BookmarkSyncThread, which does the work
		// off the calling thread.
		new BookmarkSyncThread(pRouteMap, fl1, fl2, fl3, pCon, activity, onDone, progress).start();
	}

	/**
	 * For each armed point, it looks in the bookmark groups and then in the default list for a
	 * bookmark within isSamePoint's tolerance. It copies the armed point's mode, photo and note
	 * onto that bookmark and collects it. Armed points with no match are left out.
	 */
	public static ArrayList<Waypoint> matchBookmarks(final Context pCon, final List<Waypoint> pArmedList) {
		final ArrayList<Waypoint> matched = new ArrayList<Waypoint>();
		final ArrayList<Waypoint> defaultList = BookmarkStorage.loadDefaultPosList(pCon);
		final HashMap groups = BookmarkStorage.loadBookmarkMap(pCon);
		final HashMap<Integer, List> groupCache = new HashMap<Integer, List>();

		for (final Waypoint armed : pArmedList) {
			boolean found = false;
			// Groups are searched in the HashMap's key order, and the first match stops the search
			// for that armed point.
			for (final Integer groupId : (Set<Integer>) groups.keySet()) {
				final int gid = groupId;
				List groupList = groupCache.get(groupId);
				// Each group's list is loaded at most once and reused for the remaining armed
				// points.
				if (groupList == null) {
					groupList = BookmarkStorage.loadPosList(pCon, gid);
					groupCache.put(groupId, groupList);
				}
				for (final Waypoint bm : (List<Waypoint>) groupList) {
					if (!isSamePoint(bm, armed)) {
						continue;
					}
					bm.groupId = gid;
					bm.mode = armed.mode;
					bm.photo = armed.photo;
					bm.note = armed.note;
					matched.add(bm);
					found = true;
					break;
				}
				if (found) {
					break;
				}
			}
			if (!found) {
				// not in any group: look in the default list
				for (final Waypoint bm : defaultList) {
					if (isSamePoint(bm, armed)) {
						// A group id of -1 marks a match found only in the default list.
						bm.groupId = -1;
						bm.mode = armed.mode;
						bm.photo = armed.photo;
						bm.note = armed.note;
						matched.add(bm);
						break;
					}
				}
			}
		}
		return matched;
	}

	public static void sendUpdateBroadcast(final Context pCon, final String pAction) {
		final String[] ytlpkgs = AppUtil.ytlogPackages;
		// Sends an explicit broadcast, via setPackage, to each of the first two packages in
		// AppUtil.ytlogPackages.
		for (int i = 0; i < 2; i++) {
			final String ytlpkg = ytlpkgs[i];
			final Intent intPosHRed = new Intent(pAction);
			intPosHRed.setPackage(ytlpkg);
			pCon.sendBroadcast(intPosHRed);
		}
	}

	@Override
	public final void run() {
		logDebug("YtlogObserver start");

		if (PreferenceManager.getDefaultSharedPreferences(mainAct).getBoolean("PK_COMPASS_GARROW", true) &&
        mainAct.compassControl != null) {
			mainAct.compassControl.start(3);
		}

		// Read once when the thread starts, so changing the preference later has no effect on this
		// thread.
		final boolean gsiAlt = PreferenceManager.getDefaultSharedPreferences(mainAct).getBoolean("PK_YTLOG_GSIALT", true);

		while (!stopRequested) {
			// At most one altitude request is made per pass, for the highest index not yet marked
			// selected, and only while no request is loading. Exceptions from missing segments are
			// ignored.
			if (gsiAlt && !AltitudeHelper.loading) {
				try {
					// request the altitude of the last point without one
					final TrackData trackData = mainAct.layerStack.segments[0];
					for (int intI = trackData.selected.length - 1; intI >= 0; intI--) {
						if (!trackData.selected[intI]) {
							logDebug("Remotable GsiAlt req[" + intI + "]");
							AltitudeHelper.requestAltitude(mainAct.baseLats[intI] / 1000000f, mainAct.baseLons[intI] / 1000000f, 14, 1, mainAct, null);
							break;
						}
					}
				} catch (final Exception ignore) {
				}
			}

			SystemClock.sleep(SettingsStore.getAtInterval(mainAct));

			if (mainAct != null) {
				// Posted on every pass, even when no new data arrives.
				MainAct.mainHandler.post(new MapViewTask(this, 0));
			}

			// In local mode, a pass does nothing more while the serial file cannot be read.
			if (!useRemoteProvider && !serialFile.canRead()) {
				continue;
			}

			final String uploadedNum;
			if (useRemoteProvider) {
				uploadedNum = AppUtils.queryString(mainAct, "content://com.selrovio.ytlog_g.clink2/upload.sdiff");
			} else {
				uploadedNum = BookmarkStorage.readFileString(serialFile);
			}

			// An empty reply or a number that does not parse skips the rest of the pass until the
			// next interval.
			if ("".equals(uploadedNum))
				continue;

			int newIndex = -1;

			try {
				newIndex = Integer.parseInt(uploadedNum);
			} catch (final NumberFormatException e) {
				continue;
			}

			// New work exists only when the logged serial is ahead of mainAct.scaleIndex. For
			// example, scaleIndex 10, newIndex 13 and 10 old points give aryLen 13, and records 10
			// to 12 are appended.
			if (mainAct != null && mainAct.scaleIndex < newIndex) {
				logDebug("serial updated. main=" + mainAct.scaleIndex + ",recv=" + newIndex);

				int oriAryLen = mainAct.baseLats == null ? 0 : mainAct.baseLats.length;
				final int aryLen = newIndex - mainAct.scaleIndex + oriAryLen;
				logDebug("old size=" + oriAryLen + ",new size=" + aryLen);

				latArray = new int[aryLen];
				lonArray = new int[aryLen];
				pointArray = new TrackPointInfo[aryLen];
				timeArray = new long[aryLen];

				if (oriAryLen > 0) {
					System.arraycopy(mainAct.baseLats, 0, latArray, 0, oriAryLen);
					System.arraycopy(mainAct.baseLons, 0, lonArray, 0, oriAryLen);
					System.arraycopy(mainAct.layerArray, 0, pointArray, 0, oriAryLen);
					System.arraycopy(mainAct.trackPointTime, 0, timeArray, 0, oriAryLen);
				}

				int totalDist = oriAryLen == 0 ? 0 : pointArray[oriAryLen - 1].distanceMeters;
				int aryI = oriAryLen;
				int lastAccu = 0;

				final ArrayList<Waypoint> wpList = new ArrayList<Waypoint>(aryLen - oriAryLen);

				// The first point's time is the base for every TrackPointInfo. With no old points
				// it is 0 and is taken from the first new record below.
				long baseInfoSum = timeArray[0];

				// The remote bytes start at record baDiffOffset. Record iJ-1 therefore sits at
				// position iJ-1-baDiffOffset, so with scaleIndex 10, record 10 is at position 0.
				final int baDiffOffset = Math.max(mainAct.scaleIndex, 0);
				logDebug("baDiffOffset=" + baDiffOffset);

				byte[] baDiff = null;
				if (useRemoteProvider) {
					baDiff = AppUtils.queryBytes(mainAct, "content://com.selrovio.ytlog_g.clink2/upload.diff-" + baDiffOffset);
					if (baDiff == null) {
						// The new arrays are discarded and mainAct is left unchanged, so the same
						// records are tried again on the next pass.
						continue;
					}

					if (MainAct.debugMode) {
						logDebug("baDiff:" + baDiff.length);
					}
				}

				for (int iJ = mainAct.scaleIndex + 1; iJ <= newIndex; iJ++) {
					final DateTimeFields diffDto;

					if (useRemoteProvider) {
						diffDto = TrackStore.parseRecordAt(baDiff, iJ - 1 - baDiffOffset);
					} else {
						diffDto = TrackStore.readRecordAt(iJ - 1, diffFile);
					}

					latArray[aryI] = diffDto.latE6;
					lonArray[aryI] = diffDto.lonE6;
					if (aryI > 0) {
						// The distance to the previous point is added after rounding to the
						// nearest metre by adding 0.5 and truncating.
						totalDist += (int) (GpxUtil.distanceMeters(latArray[aryI - 1] / 1000000f, lonArray[aryI - 1] / 1000000f, latArray[aryI] / 1000000f,
								lonArray[aryI] / 1000000f) + 0.5);
					}

					logDebug("aryI=" + aryI + ",totalDist=" + totalDist);

					final TrackPointInfo dto = new TrackPointInfo();
					if (baseInfoSum == 0 && aryI == 0) {
						baseInfoSum = diffDto.timeMillis;
					}
					dto.setPoint(aryI, totalDist, diffDto.altitude, diffDto.timeMillis, baseInfoSum);
					pointArray[aryI] = dto;
					timeArray[aryI] = diffDto.timeMillis;
					aryI++;

					final Waypoint wp = new Waypoint();
					wp.lat = diffDto.latE6 / 1000000f;
					wp.lon = diffDto.lonE6 / 1000000f;
					wp.time = new Date(diffDto.timeMillis);
					wp.rank = diffDto.altitude;
					wp.colorIndex = (byte) diffDto.signal;
					wpList.add(wp);
					lastAccu = diffDto.accuracy;
				} // end-for

				// The arrays are swapped while holding MainAct.lock, so readers that take the lock
				// see coordinates, points and times of the same length.
				synchronized (MainAct.lock) {
					mainAct.baseLats = latArray;

					mainAct.baseLons = lonArray;
					mainAct.layerArray = pointArray;
					mainAct.updateCurrentLayers();

					mainAct.trackPointTime = timeArray;
					// the log's points come without heights
					mainAct.trackPointAlt = null;
					if (mainAct.layerStack != null) {
						mainAct.layerStack.prepareAll(wpList);
						if (gsiAlt) {
							boolean bSet = false;
							try {
								final TrackData tr = mainAct.layerStack.segments[0];
								int minPys = Integer.MAX_VALUE;
								int maxPys = Integer.MIN_VALUE;

								// Points not yet marked selected get an altitude from
								// altitudeLoader when it has one, and are then marked selected.
								// The minimum and maximum are taken over all points.
								for (int iv = 0; iv < tr.selected.length; iv++) {
									if (!tr.selected[iv]) {
										final Waypoint dpt = new Waypoint();
										dpt.lat = latArray[iv] / 1000000d;
										dpt.lon = lonArray[iv] / 1000000d;
										final int before = tr.pys[iv];
										if (mainAct.altitudeLoader.fillAltitude(mainAct, dpt)) {
											tr.pys[iv] = dpt.rank;
											tr.selected[iv] = true;
											if (MainAct.debugMode) {
												logDebug("setChart GsiAlt[" + iv + "]:" + before + "->" + dpt.rank);
											}
											bSet = true;
										}
									}
									maxPys = Math.max(maxPys, tr.pys[iv]);
									minPys = Math.min(minPys, tr.pys[iv]);
								}
								// Chart ranges are recomputed only when at least one altitude was
								// filled.
								if (bSet) {
									mainAct.layerStack.computeRanges(tr, minPys, maxPys);
								}
							} catch (final Exception ignore) {
							}
						}
						mainAct.layerStack.invalidate();
					}

					mainAct.syncBookmarkSkipMode();
					mainAct.pendingTiles.clear();
				}

				// Set after the swap. The next pass compares the serial against this value, which
				// stops the same records from being appended twice.
				mainAct.scaleIndex = newIndex;
				logDebug("lastAccu=" + lastAccu);

				final ScaleBar mapScale = mainAct.mapScale;
				if (mapScale != null) {
					// The scale bar's circle is centred on the last new point and uses the
					// accuracy of the last record.
					final int lastLat = latArray[aryLen - 1];
					final int lastLon = lonArray[aryLen - 1];
					ScaleBar.log("updateCircle");
					mapScale.centerY = lastLat;
					mapScale.centerX = lastLon;
					mapScale.accuracy = lastAccu;
				}

				// Posted only when the setting from getSkipCe1 is 1, no layer is selected and
				// direction mode is off.
				if (SettingsStore.getSkipCe1(mainAct) == 1 && aryI >= 1) {
					if (mainAct.layerStack != null && !(mainAct.layerStack.selectedIndex >= 0) && !MapOverlay.showDirection) {
						MainAct.mainHandler.post(new MapViewTask(this, 1));
					}
				}

				if (!MapOverlay.showDirection) {
					MainAct.mainHandler.post(new androidx.emoji2.text.JobUiRunnable(aryLen, 14, this));
				} else {
					MainAct.mainHandler.post(new MapViewTask(this, 2));
				}
				if (wpList.size() > 0) {
					final Waypoint lastPoint = wpList.get(wpList.size() - 1);
					// The magnetic declination is saved from the last new point's position and its
					// rank, which holds the record's altitude.
					CompassController.saveMagneticDeclination(mainAct, mainAct.compassControl, lastPoint.lon, lastPoint.lat, lastPoint.rank);
				}
			}


		}
		logDebug("YtlogObserver stop");
	}
}
