/*
 * Runs one of two background jobs, picked by which constructor built the thread. Mode 0 rewrites
 * three route files from a map of StringPair values while holding YtlogObserver.routeFileLock: one
 * file of thinned coordinates, one of names and one of key-tab-name lines. It then broadcasts an
 * update and posts the callback and a TaskRunnable to the UI thread. Mode 1 compares each selected
 * set's local waypoints with entries fetched 100 at a time from CacheStore, fills caller-supplied
 * modify, delete and add lists in place, and posts a summary view through ViewUpdateTask. The
 * fields are untyped slots whose meaning depends on the mode, so each job casts them back.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import app.bookmark.sync.BookmarkSync;
import app.bookmark.sync.CloudEntry;
import app.bookmark.sync.UploadNoneTask;
import factory.BookmarkFactory;
import app.cache.CacheStore;

import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;

public final class BookmarkSyncThread extends Thread {

	/**
	 * Shared slots: mode 0 keeps the map, three Files, a Context in extra and a Runnable in
	 * callback; mode 1 keeps the selected set names, the modify and delete lists, the set names to
	 * clear, the add output in extra and a BookmarkSync in callback.
	 */
	final public Object source;
	final public Activity activity;
	final public Serializable firstTarget;
	final public Serializable secondTarget;
	final public Serializable thirdTarget;
	final public Object extra;
	final public Object callback;
	final public DetachSafeProgressDialog listener;
	/**
	 * Only 0 or 1 is ever assigned; run sends 1 to the upload comparison and every other value to
	 * saveBookmarks.
	 */
	final public int mode;

	public BookmarkSyncThread(LinkedHashMap rhRARMArray, File f1, File f2, File f3, Context con, Activity ac, Runnable cb, DetachSafeProgressDialog logic)
	{
		mode = 0;
		source = rhRARMArray;
		firstTarget = f1;
		secondTarget = f2;
		thirdTarget = f3;
		extra = con;
		activity = ac;
		callback = cb;
		listener = logic;
	}
	/**
	 * Roles follow the fields, not the parameter names: firstTarget receives matched entries to
	 * modify, secondTarget entries to delete, and extra new entries not yet present remotely.
	 */
	public BookmarkSyncThread(BookmarkSync bms, HashSet hsSelectRouteIds, Activity parent, ArrayList<CloudEntry> alTo0446Add, ArrayList<CloudEntry>alTo0446Diff, HashSet hsTo0446Set2, ArrayList<CloudEntry>alTo0446Diff2, DetachSafeProgressDialog ldListener)
	{
		mode = 1;
		callback = bms;
		source = hsSelectRouteIds;
		activity = parent;
		firstTarget = alTo0446Add;
		secondTarget = alTo0446Diff;
		thirdTarget = hsTo0446Set2;
		extra = alTo0446Diff2;
		listener = ldListener;
	}

	public void run() {
		switch(mode)
		{
		case 1:
			getToUploadBookmarks2();
			break;
		default:
			saveBookmarks();
		}
	}

	private void saveBookmarks()
	{
		try {

			synchronized(YtlogObserver.routeFileLock)
			{
				// With no routes left, all three files are deleted; a failed delete is only
				// logged.
				if(((LinkedHashMap)source).isEmpty())
				{
					//削除
					boolean b = ((File)firstTarget).delete();
					YtlogObserver.logDebug("del:"+((File)firstTarget).getAbsolutePath()+":"+b);
					b = ((File)secondTarget).delete();
					YtlogObserver.logDebug("del:"+((File)secondTarget).getAbsolutePath()+":"+b);
					b = ((File)thirdTarget).delete();
					YtlogObserver.logDebug("del:"+((File)thirdTarget).getAbsolutePath()+":"+b);
				}
				else{
					//消して作り直し
					boolean b = ((File)firstTarget).delete();
					YtlogObserver.logDebug("del:"+((File)firstTarget).getAbsolutePath()+":"+b);
					// The position file was deleted just above, so the loop builds it afresh by
					// appending each route's points in map order.
					StringBuilder hpsStore1 = new StringBuilder();
				    StringBuilder hpsStore2 = new StringBuilder();

					Iterator itr = ((LinkedHashMap)source).values().iterator();
					while(itr.hasNext())
					{
						StringPair ra = (StringPair)itr.next();
						YtlogObserver.logDebug("save start:"+ra.value+":"+ra.key);

						ArrayList<Waypoint> al2;
						// Key "0" takes its points from MainAct's baseLats/baseLons under
						// MainAct.lock, converting microdegrees to degrees (35681236 becomes
						// 35.681236); without a MainAct context the entry is skipped and gets no
						// line in either name file.
						if("0".equals(ra.key)){
							if(!(extra instanceof MainAct)){
								continue;
							}

							al2 = new ArrayList<Waypoint>();
							MainAct ma = (MainAct)extra;
							synchronized(MainAct.lock)
							{
								for(int j=0;j<ma.baseLats.length;j++){
									Waypoint rp = new Waypoint();
									rp.lat = ((float)ma.baseLats[j])/1E6f;
									rp.lon = ((float)ma.baseLons[j])/1E6f;
									al2.add(rp);
								}
							}
						}
						else{
							// Any other key reads its points from the cache file named by that
							// key.
							File f = AsyncLoadTask.cacheFile((Context)extra, ra.key);
							al2 = BookmarkStorage.readAllPosList(f);
						}

						YtlogObserver.logDebug("beforeMp:"+al2.size());

						//一度、座標をGeoPointオブジェクトに変換する
						ArrayList<GeoPoint> alMp2 = new ArrayList<GeoPoint>(al2.size());
						// A point is kept only when its lat plus lon difference from the last kept
						// point exceeds 60 microdegrees, starting from 0,0. From
						// 35000000,139000000, a step of 30 and 40 (70) is kept, but 20 and 30 (50)
						// is dropped, and the next point is still measured from the last kept one.
						int preLat=0;
						int preLon=0;
						for(int j=0;j<al2.size();j++)
						{
							Waypoint rp = al2.get(j);
							int lat = (int)(rp.lat*1E6);
							int lon = (int)(rp.lon*1E6);
							//前との距離が一定以上じゃないとファイルに保存しない
							if(Math.abs(lat-preLat)+Math.abs(lon-preLon) > 60)
							{
								GeoPoint mp2 = new GeoPoint();
								mp2.lat = lat;
								mp2.lon = lon;
								alMp2.add(mp2);
								preLon = lon;
								preLat = lat;
							}
						}

						YtlogObserver.logDebug(" binM:"+alMp2.size());

						//ファイルに保存
						Iterator<GeoPoint> itr2 = alMp2.iterator();
						while(itr2.hasNext())
						{
							GeoPoint mp = itr2.next();
							// Coordinates go back to float degrees; the two trailing values are
							// always 0.
							TrackStore.appendRecord((File)firstTarget, ((float)mp.lat)/1E6f, ((float)mp.lon)/1E6f, 0, 0);
						}
						YtlogObserver.logDebug(" f1:"+((File)firstTarget).getAbsolutePath());

						// Newlines and tabs are removed because each record is one line and a tab
						// separates key from name in the third file.
						String ba = ra.value;
						if(!TextUtils.isEmpty(ba))
						{
							//余計な文字を除去
							ba = ba.replace("\n", "");
							ba = ba.replace("\t", "");
						}

						hpsStore1.append(ba).append("\n");
						hpsStore2.append(ra.key).append("\t").append(ba).append("\n");
					}
					BookmarkStorage.writeStringToFile((File)secondTarget, hpsStore1.toString(), false, false);
					if(MainAct.debugMode){
						YtlogObserver.logDebug(" f2:"+hpsStore1.toString());
						YtlogObserver.logDebug("  ->"+((File)secondTarget).getAbsolutePath());
					}
					BookmarkStorage.writeStringToFile((File)thirdTarget, hpsStore2.toString(), false, false);
					if(MainAct.debugMode) {
						YtlogObserver.logDebug(" f3:" + hpsStore2.toString());
						YtlogObserver.logDebug("  ->" + ((File) thirdTarget).getAbsolutePath());
					}
				}//end if 1ルートもない
			}//end synchronized

			// The broadcast is sent after the lock is released, also when every file was just
			// deleted.
			YtlogObserver.sendUpdateBroadcast((Context)extra, "com.selrovio.chizroid.RARM_UPD");

			if(activity != null && !activity.isFinishing())activity.runOnUiThread((Runnable)callback);

		}
		catch(Exception e){
			// Outside debug mode the exception is swallowed and the callback is skipped; either
			// way the finally block still posts TaskRunnable 4.
			if(MainAct.debugMode){throw new RuntimeException(e);}
		}
		finally {
			if(activity != null && !activity.isFinishing())activity.runOnUiThread(new TaskRunnable(4, this));
		}
	}

	private void getToUploadBookmarks2()
	{
		final BookmarkSync allSystem = (BookmarkSync)callback;
		final Activity parentActivity = activity;
		try
		{
			ArrayList<CloudEntry> alTo0446Add = new ArrayList<CloudEntry>();
			Iterator<String> itrSelecting = ((HashSet<String>)source).iterator();
			ArrayList<CloudEntry> alTo0446Mod = (ArrayList<CloudEntry>)firstTarget;
			ArrayList<CloudEntry> alTo0446Del = (ArrayList<CloudEntry>)secondTarget;

			while(itrSelecting.hasNext()){
				String setName = itrSelecting.next();
				// Set names unknown to groupIds are skipped.
				Integer setId = allSystem.groupIds.get(setName);
				if (setId == null) continue;

				ArrayList<Waypoint> alBookmarkFromStorage;
				ArrayList<CloudEntry> alBookmarkFrom0446 = new ArrayList<CloudEntry>();
				ArrayList<CloudEntry> alMatchedByName = new ArrayList<CloudEntry>();
				int offset = 0;

				// Pages are fetched at offsets 0, 100, 200 until an empty page; a null page
				// reports an error and ends the whole job. Local waypoints are loaded only once
				// paging finishes.
				while (true) {
					ArrayList<CloudEntry> alv = CacheStore.fetchEntries(offset, parentActivity, setName);
					if (alv == null) {
						BookmarkSync.reportError(parentActivity);
						return;
					}
					if (alv.size() == 0) {
						alBookmarkFromStorage = BookmarkStorage.loadPosList(parentActivity, setId);
						break;
					}
					alBookmarkFrom0446.addAll(alv);

					offset += 100;//次へ
				}

				for(Waypoint ap2 : alBookmarkFromStorage)
				{
					//時刻が一致するものが1つだけならそのidで変更扱い、2つ以上なら一致なし扱い
					CloudEntry pi3 = null;

					// A remote entry matches when its extra equals the waypoint time in
					// milliseconds. A single match reuses that entryId; a second match clears pi3
					// and stops, so a time shared by two remote entries counts as no match.
					for(CloudEntry pi2 : alBookmarkFrom0446)
					{
						if(!pi2.extra.equals(String.valueOf(ap2.time.getTime())))continue;

						if(pi3 == null)
						{
							pi3 = BookmarkFactory.createItem(allSystem.groupPins.get(setName), parentActivity, setName, ap2);
							pi3.entryId = pi2.entryId;
							continue;
						}
						pi3 = null;
						break;
					}

					// Fallback takes the first remote entry with the same label and records it so
					// the deletion pass keeps it.
					if(pi3 == null)
					{
						//名前が一致するものからidを抜いてくる
						for(CloudEntry ci4 : alBookmarkFrom0446){
							if(ci4.label.equals(ap2.name))
							{
								pi3 = BookmarkFactory.createItem(allSystem.groupPins.get(setName), parentActivity, setName, ap2);
								pi3.entryId = ci4.entryId;
								alMatchedByName.add(ci4);
								break;
							}
						}
					}

					if(pi3 != null){
						alTo0446Mod.add(pi3);
					}
					else{
						//見つからなかったので追加リストに入れる
						alTo0446Add.add(BookmarkFactory.createItem(allSystem.groupPins.get(setName).intValue(), parentActivity, setName, ap2));
					}
				}

				//0446にあって、ローカルにない場所は削除する
				for(CloudEntry ci2 : alBookmarkFrom0446)
				{
					// A remote entry is marked for deletion only when no local waypoint has its
					// time and no name match claimed it; a time-ambiguous entry therefore
					// survives.
					boolean ditected = false;

					for(Waypoint ap3 : alBookmarkFromStorage)
					{
						if(ci2.extra.equals(String.valueOf(ap3.time.getTime())))
						{
							ditected = true;
							break;
						}
					}
					if(!ditected && !alMatchedByName.contains(ci2))
					{
						ci2.selected = true;
						alTo0446Del.add(ci2);
					}
				}
			}

			//削除対象のセットは0446の全件を削除する
			HashSet<String> hsTo0446Set2 = ((HashSet<String>)thirdTarget);
			// Every remote entry of a set in thirdTarget is selected for deletion, paged the same
			// way.
			for(String setName : hsTo0446Set2){
				int offset = 0;
				while(true)
				{
					ArrayList<CloudEntry> alv = CacheStore.fetchEntries(offset, parentActivity, setName);
					if(alv == null){
						BookmarkSync.reportError(parentActivity);
						return;
					}
					if(alv.size() == 0){
						break;
					}
					for(CloudEntry pi: alv){
						pi.selected = true;
						alTo0446Del.add(pi);
					}
					offset += 100;//次へ
				}
			}

			//既に0446にあるものを100件ずつ問い合わせる
			ArrayList<Long> alIds = new ArrayList<Long>(alTo0446Add.size());
			ArrayList<Long> alExisting = new ArrayList<Long>(alTo0446Add.size());
			for(CloudEntry ci : alTo0446Add){
				alIds.add(Long.valueOf(ci.extra));
				if(alIds.size() >= 100){
					ArrayList<Long> alFound = CacheStore.findExistingIds(parentActivity, alIds);
					alIds.clear();
					if(alFound == null){
						BookmarkSync.reportError(parentActivity);
						return;
					}
					alExisting.addAll(alFound);
				}
			}
			if(alIds.size() > 0){
				ArrayList<Long> alFound = CacheStore.findExistingIds(parentActivity, alIds);
				alIds.clear();
				if(alFound == null){
					BookmarkSync.reportError(parentActivity);
					return;
				}
				alExisting.addAll(alFound);
			}

			//既にあるものは追加しない
			ArrayList<CloudEntry> alTo0446Diff2 = ((ArrayList<CloudEntry>)extra);
			// Additions whose id already exists are left out of the add list and counted for the
			// dialog.
			int skipAddCount = 0;
			for(CloudEntry ci : alTo0446Add){
				if(alExisting.contains(Long.valueOf(ci.extra))){
					skipAddCount++;
					continue;
				}
				alTo0446Diff2.add(ci);
			}
			alExisting.clear();

			if (BookmarkAct.debugMode) {
				BookmarkSync.logDebug("add:" + alTo0446Diff2.size());
				BookmarkSync.logDebug("skipAddCount=" + skipAddCount);
				BookmarkSync.logDebug("mod:" + alTo0446Mod.size());
				BookmarkSync.logDebug("del:" + alTo0446Del.size());
			}

			// With nothing to add, modify or delete, UploadNoneTask 0 is posted and the job
			// returns.
			if(alTo0446Diff2.isEmpty() && alTo0446Mod.isEmpty() && alTo0446Del.isEmpty())
			{
				parentActivity.runOnUiThread(new UploadNoneTask(this, 0));
				return;
			}

			//変更表示
			View vv = parentActivity.getLayoutInflater().inflate(R.layout.kmic_marge, null);
			TextView ta = (TextView)vv.findViewById(R.id.bmimm_txtadd);
			ta.setText(parentActivity.getString(R.string.bfi_marge2, alTo0446Diff2.size()));
			//skip
			if (skipAddCount>0)((TextView)vv.findViewById(R.id.bmimm_txtaddskip)).setText(parentActivity.getString(R.string.ku_upload_skip, skipAddCount));
			TextView tm = (TextView)vv.findViewById(R.id.bmimm_txtmod);
			tm.setText(parentActivity.getString(R.string.bfi_marge2, alTo0446Mod.size()));
			TextView td = (TextView)vv.findViewById(R.id.bmimm_txtdel);
			td.setText(parentActivity.getString(R.string.bfi_marge2, alTo0446Del.size()));
			CheckBox cba = (CheckBox)vv.findViewById(R.id.bmimm_chkadd);
			CheckBox cbm = (CheckBox)vv.findViewById(R.id.bmimm_chkmod);
			CheckBox cbd = (CheckBox)vv.findViewById(R.id.bmimm_chkdel);
			// Each checkbox is checked and enabled only when its list has entries.
			cba.setChecked(alTo0446Diff2.size()>0);cba.setEnabled(alTo0446Diff2.size()>0);
			cbm.setChecked(alTo0446Mod.size()>0);cbm.setEnabled(alTo0446Mod.size()>0);
			cbd.setChecked(alTo0446Del.size()>0);cbd.setEnabled(alTo0446Del.size()>0);

			parentActivity.runOnUiThread(new ViewUpdateTask(this, td, vv, cba, cbm, cbd));
		}
		finally {
			// Runs after every exit, including error returns and the nothing-to-do case, so
			// UploadNoneTask 1 always follows any earlier UploadNoneTask 0.
			parentActivity.runOnUiThread(new UploadNoneTask(this, 1));
		}

	}
}
