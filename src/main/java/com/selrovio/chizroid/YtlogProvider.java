/*
 * Serves read-only files through openFile; every other provider operation returns null or 0. A
 * request must pass a name check and a time check on its query before its last path segment is
 * used. A "qbkt-" or "qbkgn-" name writes matching bookmarks as TSV into a "ytp" file in the
 * private "rec" directory and opens that file. Other names map to fixed files in the alarm
 * directory, the cache zip, or files under the cache "AnyProv" directory. Each list request
 * rewrites the same "ytp" file.
 */
package com.selrovio.chizroid;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import app.ui.AppUtil;
import app.ui.BookmarkEntry;
import app.ui.BookmarkStorage;
import app.ui.GeoUtil;
import app.ui.Pair;
import app.ui.Waypoint;
import app.ui.YtlogObserver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class YtlogProvider extends ContentProvider{

	public static boolean debug;
	public static void log(String str){
		if(debug) Log.d("**chiz YtlogProvider", str);
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		Context c= this.getContext();
		debug= AppUtil.isDebuggable(c);
		String path= null;
		// The segment is resolved under a fixed root and its canonical path is checked, so a
		// segment such as ".." is rejected with IllegalArgumentException before any other work.
		File targetFile= new File("/notexist", uri.getLastPathSegment());
		try {
			if(!targetFile.getCanonicalPath().startsWith("/notexist")) {
				throw new IllegalArgumentException();
			}
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
		Binder.getCallingPid();
		// the query is a hex value whose last digit multiplies the rest into epoch seconds;
		// a request more than a minute off gets no path
		long sec= System.currentTimeMillis()/1000;
		// Any parse failure or stale time leaves path null, so every branch is skipped and the
		// method returns null instead of throwing.
		try {
			String qs= uri.getQuery();
			// A final digit of 0 makes the product 0, which is never within 60 seconds of the
			// clock.
			int inc= Integer.parseInt(qs.substring(qs.length()-1), 16);
			long ms= Long.parseLong(qs.substring(0, qs.length()-1), 16) * inc;
			if(Math.abs(sec-ms)>=60){
				throw new IllegalArgumentException();
			}
			path= uri.getLastPathSegment();
		} catch(Exception t) {
		}
		log("path="+path);
		// The name has the form "qbkt-<from>-<to>" in seconds; for example "qbkt-100-200" keeps
		// registration dates from 100000 to 200000 ms inclusive and removes the rest from the set.
		if(!TextUtils.isEmpty(path) && path.startsWith("qbkt-")) {
			String[] tim= TextUtils.split(path, "-");
			long ltim= Integer.parseInt(tim[1]);
        	long fr= ltim*1000;
			long ltim2= Integer.parseInt(tim[2]);
        	long to= ltim2*1000;
        	log("qbkt:"+fr+","+to);
			HashSet regDates= BookmarkStorage.getRegDates(c);
			for(Iterator it= regDates.iterator(); it.hasNext();) {
				long reg= (Long)it.next();
				if(fr<=reg && reg<=to) continue;
				it.remove();
			}
			log("Hit:"+regDates.size());
			StringBuilder tsv= new StringBuilder();
			// Bookmarks are looked up only when some date survived; otherwise an empty file is
			// written.
			if(!regDates.isEmpty()) {
				Pair[] list= BookmarkStorage.findBookmarksByDates(c, new ArrayList(regDates));
				for(Pair p: list) {
					Waypoint wp= (Waypoint)p.second;
					tsv.append(wp.toTsv());
				}
			}
			File dir0= c.getDir("rec", 0);
			targetFile= new File(dir0.getAbsolutePath(), "ytp");
			BookmarkStorage.writeStringToFile(targetFile,tsv.toString(),false,false);
			return ParcelFileDescriptor.open(targetFile, ParcelFileDescriptor.MODE_READ_ONLY);
		} else if(!TextUtils.isEmpty(path) && path.startsWith("qbkgn-")) {
			// The limit of 2 lets the group name contain dashes; for example "qbkgn-a-b" gives
			// "a-b". The position lists of all matched groups are appended.
			String name= path.split("-", 2)[1];
        	log("qbkgn:"+name);
        	LinkedHashMap bookmarkMap= BookmarkStorage.loadBookmarkMap(c);
			HashSet matchs= BookmarkEntry.matchBookmarks(bookmarkMap, new String[]{name});
			log("HitGroups:"+matchs.size());
			StringBuilder tsv= new StringBuilder();
			if(!matchs.isEmpty()) {
				for(Iterator it= matchs.iterator(); it.hasNext();) {
					Pair p= (Pair)it.next();
					Integer grId= (Integer)p.first;
					ArrayList list= BookmarkStorage.loadPosList(c, grId);
					if(debug) log(((String[])bookmarkMap.get(grId))[0] +":"+list.size());
					for(Iterator it2 = list.iterator(); it2.hasNext();){
						Waypoint wp= (Waypoint)it2.next();
						tsv.append(wp.toTsv());
					}
				}
			}
			File dir0= c.getDir("rec", 0);
			targetFile= new File(dir0.getAbsolutePath(), "ytp");
			BookmarkStorage.writeStringToFile(targetFile,tsv.toString(),false,false);
			return ParcelFileDescriptor.open(targetFile, ParcelFileDescriptor.MODE_READ_ONLY);
		} else {
			// Only the exact names in armPaths are opened, from the alarm directory.
			int idx= GeoUtil.indexOfString(path, armPaths);
			if(idx>=0){
				boolean ytlogInstalled= YtlogObserver.ytlogReady;
				File dataDir= new File(YtlogObserver.getAlarmDir(c));
				targetFile= new File(dataDir, path);
				return ParcelFileDescriptor.open(targetFile, ParcelFileDescriptor.MODE_READ_ONLY);
			}else if("chizPdfZip".equals(path)){
				targetFile= new File(c.getCacheDir(), "chizPdf.zip");
				return ParcelFileDescriptor.open(targetFile, ParcelFileDescriptor.MODE_READ_ONLY);
			}else if(path!=null && path.startsWith("any-")) {
				String tar = path.substring(4);
				File dir0= c.getCacheDir();
				File tarDir= new File(dir0, "AnyProv");
				File tarFile = new File(tarDir, tar);
				try {
					String dirPath= tarDir.getCanonicalPath();
					if(!tarFile.getCanonicalPath().startsWith(dirPath + File.separator)) {
						throw new FileNotFoundException(tar);
					}
				} catch (IOException e) {
					throw new FileNotFoundException(tar);
				}
				return ParcelFileDescriptor.open(tarFile, ParcelFileDescriptor.MODE_READ_ONLY);
			}
		}
		// Reached when path is null or empty or matches no branch.
		return null;
	}

	@Override
	public int delete(Uri uri, String arg1, String[] arg2) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] arg1, String arg2, String[] arg3, String arg4) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues arg1, String arg2, String[] arg3) {
		return 0;
	}


	/**
	 * Names accepted as they stand by the alarm-directory branch of openFile.
	 */
	public static final String[] armPaths= {"arm1", "armr1", "armr2", "armr3"};
}
