/*
 * Runs one of several background jobs chosen by kind, taking its inputs from the untyped fields
 * first, second and third and reporting back by posting runnables to an activity's UI thread. Kind
 * 0 matches a list against bookmarks, adds newly registered points, then saves everything and
 * stores it grouped by sort key. Kind 1 unpacks an archive of GeoJSON files, kind 2 downloads a
 * plan's GPX file, and kind 3 stores or clears a token obtained from a code string. Kind 4 builds
 * a selection table of cached entries, and any other kind downloads GeoJSON data and settings by
 * name. Each branch posts its final UI runnable from a finally block, so the caller hears back
 * even when the job throws.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.bookmark.sync.BookmarkSync;
import app.bookmark.sync.SelectionState;
import app.bookmark.sync.ToastOrRefreshTask;

import app.cache.CacheStore;

import com.selrovio.chizroid.ArrivalAlarmList2Act;
import com.selrovio.chizroid.GDriveImporter;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;
import com.selrovio.chizroid.TorvetroAct;
import com.selrovio.chizroid.TorvetroInitAct;
import com.selrovio.chizroid.TorvetroInitAct2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;


import torvetro.Plan;
import torvetro.TorvetroApi;

public final class ChizTask extends Thread {
    /**
     * first, second and third carry per-kind inputs that run() casts to concrete types; which slot
     * holds what depends on kind and on the constructor used.
     */
    public final Object first;
	public final Object second;
	public final Object third;
	/**
	 * Progress dialog; run() polls it for dismissal only in kind 1, to stop between files.
	 */
	public final DetachSafeProgressDialog cancel;
	// selects which job run() performs
	public final int kind;

	public ChizTask(Object first, Object second, Object third, DetachSafeProgressDialog progress, int kind) {
		this.kind = kind;
		this.first = first;
		this.second = second;
		this.third = third;
		this.cancel = progress;
	}

	/**
	 * Same slots as the first constructor but in a different parameter order, with a Runnable
	 * landing in second.
	 */
	public ChizTask(Object third, Object first, DetachSafeProgressDialog progress, Runnable second, int kind) {
		this.kind = kind;
		this.third = third;
		this.first = first;
		this.cancel = progress;
		this.second = second;
	}
	/**
	 * Fixes kind 3: client in third, context in first, code string in second.
	 */
	public ChizTask(OAuthRedirectClient client, Context context, String code, DetachSafeProgressDialog progress) {
		this.kind = 3;
		this.third = client;
		this.first = context;
		this.second = code;
		this.cancel = progress;
	}
	/**
	 * Kind 5 has no case of its own, so run() takes the default branch, reading downloads as a
	 * name-to-id map; onFinish is held in third.
	 */
	public ChizTask(Activity activity, HashMap downloads, DetachSafeProgressDialog progress, ActionRunnable2 onFinish) {
		this.kind = 5;
		this.first = activity;
		this.second = downloads;
		this.cancel = progress;
		this.third = onFinish;
	}

	@Override
	public final void run() {
		ArrayList list;
		HashMap result2;
		switch (kind) {
			case 0 -> {
				// first is the input list and third the activity; matched items and newly
				// registered ones are merged into one list before import and saving.
				List list3 = (List) first;
				ArrivalAlarmList2Act act = (ArrivalAlarmList2Act) third;
				try {
					ArrayList result3 = YtlogObserver.matchBookmarks(act, list3);
					ArrayList autoRegs = YtlogObserver.registerNewPoints(act, list3, result3);
					ArrivalAlarmList2Act.logDebug("autoReg:" + autoRegs.size());
					result3.addAll(autoRegs);
					GDriveImporter.importBookmarks(act, result3);
					YtlogObserver.saveAlarmList(act, result3);
					// Groups waypoints by sortKey, creating each bucket on first sight; e.g. keys
					// 2, 2, 5 give two groups of sizes 2 and 1.
					HashMap groups = new HashMap();
					ArrivalAlarmList2Act.logDebug("start update bookmarkProp");
					for (Object item : result3) {
						Waypoint wp = (Waypoint) item;
						if (groups.get(wp.sortKey) == null) {
							groups.put(wp.sortKey, new ArrayList());
						}
						((List) groups.get(wp.sortKey)).add(wp);
					}
					BookmarkStorage.saveBookmarksByGroup(act, groups);
					ArrivalAlarmList2Act.logDebug("finish update bookmarkProp. gCnt=" + groups.size());
					// On success runnable 0 is posted and the finally block then posts runnable 1
					// as well; on an exception only runnable 1 is posted.
					act.runOnUiThread(new ImportToastRunnable(this, 0));
				} finally {
					act.runOnUiThread(new ImportToastRunnable(this, 1));
				}
			}
			case 1 -> {
				File dir = (File) second;
				File file = (File) first;
				MainAct trackTaskAct = (MainAct) third;
				int count2 = 0;
				boolean unzipOk = false;
				try {
					// unpack the received archive and register each GeoJSON file under a new id
					unzipOk = AppUtils.unzip(file, dir, null);
					// Only files accepted by ExtensionFilter(3) are considered; a failed unzip or
					// an empty result skips the loop and ends with the error message.
					File[] listFilesSafe = BookmarkStorage.listFilesSafe(dir, new ExtensionFilter(3));
					if (unzipOk && listFilesSafe.length != 0) {
						for (File file2 : listFilesSafe) {
							// A file whose id cannot be parsed is not copied but still counts in
							// count2. Otherwise it gets a fresh id; e.g. parsed id 7 with next id
							// 12 writes GeoJSON 12 and copies the unpacked settings file named for
							// 7, if present, to settings for 12.
							Integer num = GeoJsonUtil.parseGeoJsonId(file2);
							if (num != null) {
								int nextId = GeoJsonUtil.nextGeoJsonId(trackTaskAct);
								BookmarkStorage.copyFile(file2, GeoJsonUtil.getGeoJsonFile(trackTaskAct, nextId));
								File settingsCopy = new File(dir, GeoJsonUtil.getSettingsFile(trackTaskAct, num).getName());
								if (settingsCopy.exists()) {
									BookmarkStorage.copyFile(settingsCopy, GeoJsonUtil.getSettingsFile(trackTaskAct, nextId));
								}
							}
							count2++;
							// Checked after each file, so dismissing the dialog stops the import
							// once the current file is done.
							if (BookmarkStorage.isDialogDismissed(cancel)) {
								break;
							}
						}
						// Returning here still runs the finally block, which reports the count.
						return;
					}
				} catch (IOException ioError) {
					// In debug mode the failure escapes as a RuntimeException after finally runs;
					// otherwise it is swallowed and count2 alone decides the message.
					if (MainAct.debugMode) {
						throw new RuntimeException(ioError);
					}
				} finally {
					// A count above zero is reported as imported, zero as a receive error; the
					// received archive is deleted in every case.
					String msg = count2 > 0 ? trackTaskAct.getString(R.string.gju_imported, new Object[]{Integer.valueOf(count2)}) : trackTaskAct.getString(R.string.gma_bt_recv_err);
					file.delete();
					final String finalMsg = msg;
					trackTaskAct.runOnUiThread(new TrackTaskRunnable(this, 17, finalMsg));
				}
				return;
			}
			case 2 -> {
				File tmpDir = TrackStore.getTrackDir((Activity) this.first);
				// Fixed file name in the track directory, so every run writes to the same path.
				final File planFile = new File(tmpDir, "gx_plan");
				boolean success = false;
				try {
					String url = ((TorvetroApi) this.second).getPlan(((Plan) this.third).planId).gpx;
					TorvetroAct.log("GET " + url);
					// A null result leaves success false without raising an exception.
					byte[] bytes = ImageLoader2.fetchBytes(url);
					TorvetroAct.log(" ->finish");
					if (bytes != null) {
						BookmarkStorage.writeBytesToFile(planFile, bytes, false);
						TorvetroAct.log("saved:" + planFile.getAbsolutePath());
						Activity act2 = (Activity) first;
						ArrayList tracks = GeoJsonUtil.loadGpxFile(act2, planFile, true);
						// Success needs at least one parsed track. pointCount comes from the first
						// track only.
						if (!tracks.isEmpty()) {
							int pointCount = ((InfoRecord) tracks.get(0)).points.length;
							act2.runOnUiThread(new DeferredAction(pointCount, 4, this, planFile));
							success = true;
						}
					}
				} catch (Exception e) {
					// Any exception is logged and swallowed, leaving success false.
					String errMsg = "ERROR:" + e.getMessage();
					TorvetroAct.log(errMsg);
					if (TorvetroAct.debug) {
						e.printStackTrace();
					}
				} finally {
					// TaskRunnable2 gets the outcome and the file whether or not the download
					// worked; on success DeferredAction was posted before it.
					final boolean result = success;
					Activity act = (Activity) this.first;
					final File finalPlanFile = planFile;
					act.runOnUiThread(new TaskRunnable2(this, result, finalPlanFile));
				}
			}
			case 3 -> {
				Activity act = ((OAuthRedirectClient) this.third).activity;
				Context context = (Context) this.first;
				boolean result = false;
				try {
					// The returned string is treated as a token: non-null is saved and reported as
					// success, null clears any stored token.
					String token = new androidx.emoji2.text.o_2(context, 1).c((String) this.second);
					if (TorvetroInitAct2.debug) {
						// Only whether a token arrived is logged, never its value.
						Log.d("**chiz YrecoIniAct2", "token:" + (token != null ? "(received)" : "null"));
					}
					if (token != null) {
						TorvetroInitAct.saveToken(context, token);
						result = true;
					} else {
						TorvetroInitAct.clearSavedToken(context);
					}
				} finally {
					// The UI runnable gets result even if saving throws, in which case result is
					// still false.
					act.runOnUiThread(new UiTask(this, result, 8));
				}
			}
			case 4 -> {
				Activity act = (Activity) this.first;
				try {
					// Names of existing GeoJSON entries, used to mark each cached title as add or
					// overwrite.
					list = GeoJsonUtil.listGeoJsonInfos(act, Collections.EMPTY_LIST, 0, false, null);
					HashSet names = new HashSet();
					for (Object item : list) {
						PaintConfig ci = (PaintConfig) item;
						names.add(ci.name);
					}
					ArrayList newList = CacheStore.listCacheEntries(act);
					// With no cached entries runnable 0 is posted instead of the table.
					if (newList.isEmpty()) {
						act.runOnUiThread(new ToastOrRefreshTask(this, 0));
				 	} else {
						// Maps title to index for the dialog; a repeated title keeps the last
						// index seen.
						HashMap newMap = new HashMap();
						for (Object item : newList) {
							SelectionState ti = (SelectionState) item;
							newMap.put(ti.title, ti.index);
						}
						TableLayout tbl = new TableLayout(act);
						for (Object item : newList) {
							SelectionState ti2 = (SelectionState) item;
							String str = ti2.title;
							TableRow row = new TableRow(act);
							CheckBox cb = new CheckBox(act);
							cb.setChecked(false);
							cb.setOnCheckedChangeListener(new CheckVisibilityListener(this, 5, str));
							row.addView(cb);
							// A title already among the GeoJSON names gets the overwrite suffix
							// and green text; any other gets the add suffix.
							boolean dup = names.contains(str);
							String suffix = act.getString(dup ? R.string.ku_dlstatus_overwrite : R.string.ku_dlstatus_add);
							TextView txt = BookmarkSync.createNameView(act, str + " " + suffix, ((BookmarkSync) this.third).textSize);
							if (dup) {
								txt.setTextColor(Color.GREEN);
							}
							row.addView(txt);
							ImageButton eraseBtn = new ImageButton(act);
							// The erase button is tagged with its row; its listener also receives
							// the title, the entry and the table.
							eraseBtn.setTag(row);
							eraseBtn.setImageResource(R.drawable.ic_erase);
							eraseBtn.setOnClickListener(new androidx.appcompat.app.CloudLayerEraseListener(this, str, ti2, tbl));
							row.addView(eraseBtn);
							ImageButton shareBtn = new ImageButton(act);
							shareBtn.setImageResource(R.drawable.menu_share);
							shareBtn.setOnClickListener(new ClickHandler(this, ti2, 18, false));
							row.addView(shareBtn);
							// Column 1 holds the label, so it shrinks and stretches to fit long
							// titles.
							tbl.setColumnShrinkable(1, true);
							tbl.setColumnStretchable(1, true);
							tbl.addView(row, new TableLayout.LayoutParams(-1, -2));
						}
						LayoutInflater inf = act.getLayoutInflater();
						View v = inf.inflate(R.layout.kmic_groupselect, (ViewGroup) null);
						// Hides two text views of the inflated layout; the table goes into its
						// list container.
						v.findViewById(R.id.txtKmiGroupSelect1).setVisibility(View.GONE);
						v.findViewById(R.id.txtKmiGroupSelect1d).setVisibility(View.GONE);
						((LinearLayout) v.findViewById(R.id.llKmiGroupSelectList1)).addView(tbl);
						// The view and the title map go to the UI thread together in one runnable.
						act.runOnUiThread(new app.dispatch.UiTask(this, v, newMap, 23));
					}
				} finally {
					// Posted after either branch, including when runnable 0 already reported an
					// empty list.
					act.runOnUiThread(new ToastOrRefreshTask(this, 1));
				}
			}
			default -> {
				Activity act = (Activity) this.first;
				int errCount = 0;
				try {
					// Existing GeoJSON name-to-id map, so a download with a known name overwrites
					// that id instead of creating a new one.
					list = GeoJsonUtil.listGeoJsonInfos(act, Collections.EMPTY_LIST, 0, false, null);
					result2 = new HashMap();
					for (Object item : list) {
						PaintConfig ci = (PaintConfig) item;
						result2.put(ci.name, ci.id);
					}
					// second maps names to download ids; each is fetched first as data, then as
					// settings.
					for (Map.Entry<String, Integer> item : ((HashMap<String, Integer>) this.second).entrySet()) {
						String str = item.getKey();
						Integer vi = item.getValue();
						BookmarkSync.logDebug("downloadCjJson:" + vi);
						byte[] data = CacheStore.downloadData(vi, act, "cjdownload");
						if (data == null) {
							BookmarkSync.logDebug(" ->null");
							// A failed data download is counted and skipped; e.g. three names with
							// one null download leave errCount at 1.
							errCount++;
						} else {
							Integer index = (Integer) result2.get(str);
							if (index == null) {
								BookmarkSync.logDebug(" ->Add");
								// New name: the next id is allocated and its metadata saved before
								// the data file is written.
								int newIdx = GeoJsonUtil.nextGeoJsonId(act);
								index = newIdx;
								PaintConfig gci = new PaintConfig();
								gci.id = index;
								gci.name = str;
								GeoJsonUtil.saveGeoJsonMeta(act, gci);
							} else {
								BookmarkSync.logDebug(" ->Overwrite");
							}
							File gFile = GeoJsonUtil.getGeoJsonFile(act, index);
							BookmarkStorage.writeBytesToFile(gFile, data, false);
							BookmarkSync.logDebug("saved:" + gFile.getAbsolutePath());
							byte[] sdata = CacheStore.downloadData(vi, act, "cjpropdownload");
							String prop = "";
							if (sdata != null) {
								prop = new String(sdata);
							}
							// A missing or empty settings download writes the name itself as the
							// settings file; otherwise the downloaded text is stored.
							if (TextUtils.isEmpty(prop)) {
								File settingsFile = GeoJsonUtil.getSettingsFile(act, index);
								BookmarkStorage.writeStringToFile(settingsFile, str, false, false);
								GeoJsonUtil.logGeoJson("created:" + settingsFile.getAbsolutePath());
							} else {
								File settingsFile = GeoJsonUtil.getSettingsFile(act, index);
								BookmarkStorage.writeStringToFile(settingsFile, prop, false, false);
								BookmarkSync.logDebug("saved:" + settingsFile.getAbsolutePath());
							}
						}
					}
				} finally {
					// errCount reaches the UI even if a step throws midway, counting only the
					// failures seen up to that point.
					act.runOnUiThread(new androidx.emoji2.text.JobUiRunnable(errCount, 15, this));
				}
			}
		}
	}
}
