/*
 * An activity that imports a file whose path arrives in the "p1" extra. Paths ending in
 * ".bookmarkz" go to BookmarkImporter, and any other file goes to a BackupImportTask. The static
 * importBookmarks merges Waypoint objects into the stored bookmark records and skips any at a
 * latitude and longitude already present. It saves the whole list once at the end. logDebug writes
 * only when this class's or ArrivalAlarmList2Act's debug flag is set.
 */
package com.selrovio.chizroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import app.ui.AppUtil;
import app.ui.BackupImportTask;
import app.ui.BookmarkEntry;
import app.ui.BookmarkImporter;
import app.ui.BookmarkStorage;
import app.ui.CommonGraphics;
import app.ui.MyLocDialog;
import app.ui.StorageFile;
import app.ui.Waypoint;

public class GDriveImporter extends Activity{
	public static boolean debugEnabled;

	public static void logDebug(String s){
		if(!(debugEnabled || ArrivalAlarmList2Act.debug)) return;
		Log.d("**chiz GDriveImporter", s);
	}

	public static void importBookmarks(Context mContext, ArrayList lstRes){
		ArrayList lstBm = BookmarkEntry.loadRecords(mContext);
		HashMap map_bkm = BookmarkStorage.loadBookmarkMap(mContext);
		MyLocDialog mld = new MyLocDialog(lstBm);

		int written_c = 0;
		for(Object obj: lstRes){
			Waypoint wp = (Waypoint)obj;
			// Stored data found under the same sortKey gives the pin index; with no entry the pin
			// index stays 0.
			String[] ss = (String[])map_bkm.get(wp.sortKey);
			short pinidx = 0;
			if(ss != null) pinidx = CommonGraphics.parsePinIndex(ss[2]);
			int[] gpinfo = BookmarkAct.parseGroupOffsets(ss);

			// A groupId or groupOrder of -1 on the waypoint is replaced by the value parsed from
			// the stored entry.
			String s = BookmarkEntry.createRecord(mContext, wp.lon, wp.lat, wp.name, wp.comment, wp.category
					, wp.time.getTime(), 0, wp.subType, pinidx, false, wp.iconId, false
					, wp.groupId == -1 ? gpinfo[0] : wp.groupId
					, wp.groupOrder == -1 ? gpinfo[1] : wp.groupOrder
					, wp.pointType, wp.sortKey);

			boolean write = true;
			// The lookup also covers records added earlier in this loop, because each written
			// record is added to mld too, so duplicates within lstRes are skipped as well.
			if(mld.findRecordIndex(wp.lat, wp.lon) >= 0)
				write = false;//同じ場所のものが以前に在ったので書かない

			if(write){
				lstBm.add(s);
				mld.addRecord(TextUtils.split(s, " "));
				written_c++;
			}else{
				logDebug("Duplicate skip." + s);
			}
		}

		logDebug("marked:" + written_c);
		// The whole list, old and new records, is written in one call after the loop.
		BookmarkEntry.saveRawList(mContext, lstBm);
	}

	@Override
	public final void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		debugEnabled = AppUtil.isDebuggable(this);
		logDebug("onCreate");

		Intent intent = getIntent();
		String key = "p1";
		String fname = intent.getStringExtra(key);
		if(TextUtils.isEmpty(fname)){
			finish();
			return;
		}
		logDebug("fname=" + fname);

		if(fname.endsWith(".bookmarkz")){//ブックマークファイル
			BookmarkImporter.importFiles(this, 2, Collections.singletonList(new StorageFile(fname)), 100000, false);
		}else{
			new BackupImportTask(this, new File(fname)).execute();
		}
	}
}
