/*
 * Stores bookmarks (waypoints) grouped by numbered file, either in per-group SharedPreferences or
 * in TSV files under a bookmark root directory. SettingsStore.isBookmarkOnSd chooses between the
 * two on each call. A group metadata list (id, name, order, color, flags) drives the multi-group
 * operations: lookups by name or registration time, picker data, sync digests and GPX zip export
 * all walk it and load each group's list. Group number -1 stands for a separate default store in
 * its own preferences file, which has its own methods and is rejected by the per-group loaders.
 * The rest are file, stream, bitmap, cache and progress-dialog helpers used by those paths and by
 * other screens.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import app.dispatch.DeleteProgressTask;
import app.dispatch.DialogTaskRunner;

import com.selrovio.chizroid.BluetoothAct;
import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.GpxManageAct;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;
import com.selrovio.chizroid.SdCardManageAct;
import com.selrovio.chizroid.SdCopyKitkatAct;
import com.selrovio.chizroid.gles20.GlesMapAct;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

public abstract class BookmarkStorage {
	/**
	 * Decode options created lazily, one per bitmap config, by getDecodeOptions under the class
	 * lock. Every caller asking for the same config shares the same instance.
	 */
	public static BitmapFactory.Options optionsArgb8888;
	public static BitmapFactory.Options optionsArgb4444;
	public static BitmapFactory.Options optionsRgb565;
	/**
	 * Maps a registration time in ms to the group number where findBookmarksByDates last found it,
	 * with -1 meaning the default store. An entry is removed when its cached group no longer holds
	 * that time.
	 */
	public static HashMap regDateCache; // Long:Integer
	public static final ExtensionFilter lock = new ExtensionFilter(1);

	/**
	 * Zoom levels 6 through 18 inclusive, handed to the tile source built by buildOsmTileSource.
	 */
	public static final int[] zoomLevels  = new int[]{6,7,8,9,10,11,12,13,14,15,16,17,18};

	/**
	 * Preferences file holding the default (group -1) bookmarks, one entry per bookmark name.
	 */
	private static final String KEY_BOOKMARK_TIMELOG = "SPOS";
	/**
	 * Preferences file and boolean key recording whether bookmark files live in the SD bookmark
	 * path. getBookmarkRootDir and runAfterSdMigration read it; setStorageOnSd writes it.
	 */
	private static final String PREF_KEY_STORAGE = "BkStorage";
	private static final String KEY_BOOKMARK_STORAGE = "p1";

	/**
	 * Preferences file and key holding the group metadata text when bookmarks are not kept on SD.
	 */
	private static final String PREF_KEY_CMETA     = "CMETA";
	private static final String KEY_META_CATEGORY = "0";
	/**
	 * Prefixes for the per-group preference names and for the metadata TSV file name.
	 */
	private static final String PREFIX_FILE_PREF = "CPOS";
	private static final String PREFIX_FILE_META      = "bookmark_meta";

	/**
	 * Returns the 16-byte MD5 digest of the string's bytes in the platform default charset. Any
	 * failure becomes a RuntimeException with no cause.
	 */
	public static byte[] md5Bytes(String str){
		try{
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(str.getBytes());
			return md.digest();
		}catch(Exception ex){
			throw new RuntimeException();
		}
	}

	/**
	 * Writes to the log under a fixed tag only while either debug flag is on.
	 */
	public static void logBookmarkDebug(String msg) {
		if (MainAct.debugMode || BookmarkAct.debugMode) {
			Log.d("**chiz BookmarkStorage", msg);
		}
	}

	/**
	 * Stores one bookmark in group type, keyed by its name with newlines removed. A regDate of 0
	 * stamps the current time, and activePhotoIndex is kept in subType. On SD the whole group file
	 * is read, the entry is put (replacing any entry of the same name) and the file is rewritten.
	 * Otherwise a single preference entry is committed synchronously.
	 */
	public static void addBookmark(Context ct , String name, String com, double lon, double lat, int type, long regDate, int category, short iconId, int activePhotoIndex)
	{
		name = name.replace("\n", "");

		Waypoint pos = new Waypoint(name, lon, lat);

		logBookmarkDebug("type=" + category + ",regDate=" + regDate + ",activePhotoIndex=" + activePhotoIndex);
		pos.time = (regDate == 0) ? new Date() : new Date(regDate);
		pos.category = category;
		pos.comment = com;
		pos.iconId = iconId;
		pos.subType = activePhotoIndex;

		if(  SettingsStore.isBookmarkOnSd( ct ) ) {
			LinkedHashMap posList = loadPosMap( ct, type );

			posList.put( name, pos );
			saveMapAsList( ct, posList, type, false );
		}else{
			final SharedPreferences prefsPos = getPosPrefs(ct , type );
			final SharedPreferences.Editor e = prefsPos.edit();

			e.putString( name, pos.toLine() );
			e.commit();
		}
	}

	/**
	 * Writes a bookmark into the default (group -1) store keyed by name, replacing any entry of
	 * the same name. apply makes the disk write finish asynchronously.
	 */
	public static void saveBookmarkPref(Context ct , String name, double lon, double lat, String com, long regDate)
	{
		Waypoint pos = new Waypoint(name, lon, lat);
		pos.time = new Date(regDate);
		pos.comment = com;
		pos.name = name;

		final SharedPreferences prefsPos = getSettingsPrefs(ct);
		final SharedPreferences.Editor e = prefsPos.edit();

		e.putString( pos.name, pos.toLine() );
		e.apply();
	}

	/**
	 * On SD, writing an empty map leaves an empty group file in place; otherwise the group's
	 * preferences are cleared with a synchronous commit.
	 */
	public static void clearPosList(Context ct , int type)
	{
		if(SettingsStore.isBookmarkOnSd(ct)){
			saveMapAsList( ct, new HashMap(), type, false );
		}else{
			final SharedPreferences prefsPos = getPosPrefs(ct , type );
			final SharedPreferences.Editor e = prefsPos.edit();
			e.clear();
			e.commit();
		}
	}

	/**
	 * Collects waypoints whose name equals nm exactly: first across groups in metadata order, then
	 * from the default store. Each hit gets sortKey set to its group number, or -1 for the default
	 * store. With breakFirst, a list holding only the first hit is returned.
	 */
	public static ArrayList findBookmarksByName( Context ct, String nm, boolean breakFirst )
	{
		ArrayList ret = new ArrayList();

		LinkedHashMap mapMeta = BookmarkStorage.loadBookmarkMap( ct );
		logBookmarkDebug("ByName:"+nm);

		for( Iterator itr=mapMeta.keySet().iterator() ; itr.hasNext() ; ){
			int fileNo = (Integer)itr.next();

			ArrayList listPos = loadPosList( ct, fileNo );
			for( Iterator itPos=listPos.iterator() ; itPos.hasNext() ; ){
				Waypoint pos = (Waypoint) itPos.next();
				if( nm.equals( pos.name ) ){
					pos.sortKey = fileNo;

					ret.add( pos );

					if( breakFirst ){
						logBookmarkDebug(" ->break");
						return ret;
					}
				}
			}
		}
		ArrayList listDefPos = loadDefaultPosList(ct);
		for( Iterator itDef=listDefPos.iterator() ; itDef.hasNext() ; ){
			Waypoint pos = (Waypoint) itDef.next();
			if( nm.equals( pos.name ) ){
				pos.sortKey = -1;

				ret.add( pos );

				if( breakFirst ){
					logBookmarkDebug(" ->break");
					return ret;
				}
			}
		}
		logBookmarkDebug(" ->"+ret.size());
		return ret;
	}

	/**
	 * Gathers the registration times in ms of every group bookmark that has a time. The default
	 * store is not included.
	 */
	public static HashSet getRegDates(Context ct)
	{
		HashSet ret = new HashSet();

		LinkedHashMap mapMeta = loadBookmarkMap( ct );
		for( Iterator itr=mapMeta.keySet().iterator() ; itr.hasNext() ; ) {
			int            fileNo  = (Integer) itr.next();
			ArrayList listPos = loadPosList(ct, fileNo);

			for( Iterator itr2=listPos.iterator() ; itr2.hasNext() ;){
				Waypoint pos = (Waypoint)itr2.next();
				if(pos.time != null) {
					ret.add(pos.time.getTime());
				}
			}
		}
		return ret;
	}

	/**
	 * Single-time form of findBookmarksByDates; the result is null when nothing matches.
	 */
	public static Pair findBookmarkByDate(Context ct, long regDate){
		return findBookmarksByDates(ct, Collections.singletonList(regDate))[0];
	}

	/**
	 * Resolves each time in l to a Pair of group number and waypoint, leaving ret[i] null when
	 * nothing matches. It first tries groups remembered in regDateCache, then scans every group
	 * (file map on SD, preference map otherwise) for the times still missing, and finally the
	 * default store. Each group is loaded at most once per call through local caches. Example: for
	 * times A and B where only A is cached as group 3 and still found there, hitCnt ends at 1, so
	 * the full scan runs for B.
	 */
	public static Pair[] findBookmarksByDates(Context ct, List<Long> l)
	{
		if (regDateCache == null) {
			regDateCache = new HashMap<Long,Integer>();
		}

		Pair[] ret = new Pair[l.size()];

		Map<Integer,List<Waypoint>> mapPosCache = new HashMap<>();

		int hitCnt=0;
		for( int i=0 ; i< l.size(); i++ ){
			Long regDate = l.get(i);
			Integer gidCache = (Integer) regDateCache.get(regDate); // key=Long
			if( gidCache !=null ){
				logBookmarkDebug("use regDateGidCache:" + gidCache);
				boolean hit=false;
				// -1 means the time was last found in the default store, which is searched
				// directly instead of through a group list.
				if( gidCache != -1 ){
					List<Waypoint> posList = mapPosCache.get(gidCache);
					if (posList == null) {
						posList = loadPosList(ct, gidCache);
						mapPosCache.put(gidCache, posList);
					}

					for (Iterator itr3 = posList.iterator(); itr3.hasNext(); ) {
						Waypoint       pos = (Waypoint) itr3.next();
						final Date date = pos.time;
						if (date != null && date.getTime() == regDate) {
							pos.sortKey = gidCache;
							hit=true;
							ret[i] = new Pair( gidCache, pos);
							break;
						}
					}
				}else{
					Waypoint pos = findBookmarkInPrefs( ct, regDate );
					if( pos != null ){
						pos.sortKey = gidCache;
						hit=true;
						ret[i] = new Pair( gidCache, pos);
					}
				}
				if( hit ) {
					hitCnt++;
				}else{
					logBookmarkDebug("Not match defaultGid");
					// A stale mapping is removed so that the full scan below can record the group
					// that currently holds this time.
					regDateCache.remove(regDate); // remove current cache
				}
			}
		}
		// Every requested time was resolved through the cache, so no group needs loading.
		if( hitCnt == l.size() ){
			logBookmarkDebug("find. break1");
			return ret;
		}
		{
			boolean onSd = SettingsStore.isBookmarkOnSd(ct);

			LinkedHashMap                             mapMeta = loadBookmarkMap( ct );
			Map<Integer,Map>                   fpMapsCache = new HashMap<>();
			Map<Integer,Map<String, ?>> mapsCache = new HashMap<>();
			for(Integer gid : (Set<Integer>) mapMeta.keySet()) {
				if( onSd ){
					Map listPos = fpMapsCache.get(gid);
					if(listPos == null) {
						listPos = loadPosMap(ct, gid);
						fpMapsCache.put( gid, listPos );
					}
					// Each waypoint is tested against every time still unresolved, so one pass
					// over a group can resolve several times; the first waypoint that matches a
					// time wins it.
					for (Iterator <Map.Entry<String,Waypoint>> itPos = listPos.entrySet().iterator(); itPos.hasNext();) {
						final Waypoint       pos = (Waypoint) itPos.next().getValue();

						for(int i=0 ; i< l.size() ; i++){
							if( ret[i] == null ){  // this regDate is not found yet.
								Long regDate = l.get(i);
								final Date date = pos.time;

								if (date != null && date.getTime() == regDate) {
									pos.sortKey=gid;
									regDateCache.put(regDate, gid);	// cache
									ret[i] = new Pair(gid,pos);
									hitCnt++;
									if( hitCnt == l.size() ){
										logBookmarkDebug("find. break2");
										return ret;
									}
								}
							}
						}
					}
				}else{
					Map<String, ?> allEntries = mapsCache.get(gid);
					if( allEntries == null ){ // use cache
						// The raw preference map is kept per group for this call; its values are
						// parsed entry by entry below.
						allEntries = ( getPosPrefs(ct,gid).getAll() );
						mapsCache.put( gid, allEntries );
					}

					for (Iterator<? extends Map.Entry<String, ?>> itr2 = allEntries.entrySet().iterator(); itr2.hasNext();) {
						Map.Entry<String, ?> entry2 = itr2.next();
						if (entry2.getValue() != null) {
							Waypoint       pos = parseBookmark(entry2.getKey(), (String) entry2.getValue());

							for(int i=0 ; i< l.size() ; i++){
								if( ret[i] == null ){  // this regDate is not found yet.
									Long regDate = l.get(i);
									final Date date = pos.time;

									if (date != null && date.getTime() == regDate) {
										pos.sortKey=gid;
										regDateCache.put(regDate, gid);

										ret[i] = new Pair(gid,pos);
										hitCnt++;
										if( hitCnt == l.size() ){
											logBookmarkDebug("find. break3");
											return ret;
										}
									}
								}
							}
						}
					}
				}
			}

			// Times still missing after all groups are looked up in the default store, and cached
			// as -1 when found.
			for(int i=0 ; i< l.size() ; i++){
				if( ret[i] == null ){ // finally search in the default list
					final Long regDate = l.get(i);

					Waypoint pos = findBookmarkInPrefs( ct, regDate );
					if( pos != null ){
						final Integer gid = -1;
						pos.sortKey = gid;
						regDateCache.put(regDate, gid);

						ret[i] = new Pair( gid, pos);
					}
				}
			}
		}

		return ret;
	}

	/**
	 * Linear scan of the default store that returns the first entry whose time equals regDate, or
	 * null. Values are cast to String, so the store must hold only strings.
	 */
	public static Waypoint findBookmarkInPrefs( Context ct, long regDate){
		final SharedPreferences prefsPos = getSettingsPrefs(ct);
		final Map<String, ?> mapEntries = prefsPos.getAll();

		for (Map.Entry<String, ?> entry2 : mapEntries.entrySet()) {
			if( MainAct.debugMode || BookmarkAct.debugMode){ logBookmarkDebug("keyB='"+(String) entry2.getKey()+"',val='"+(String) entry2.getValue()+"'"); }

			Waypoint       pos = parseBookmark(entry2.getKey(), (String) entry2.getValue());

			final Date date = pos.time;
			if (date != null && date.getTime() == regDate) {
				return pos;
			}
		}
		return null;
	}

	/**
	 * Turns the two-character sequence backslash-n back into real newlines, the reverse of the
	 * escape in escapeTsvField.
	 */
	public static String unescapeNewlines( String com){
		return com.replace("\\n","\n");
	}

	/**
	 * @return null if not found
	 */
	public static Waypoint loadBookmark(int type, Context ct, String name)
	{
		// Type -1 reads the default store, where an empty or missing value means not found. Other
		// types read the group from its SD file or from its preferences.
		Waypoint pos = null;
		if( type == -1 ){
			final SharedPreferences prefsPos = getSettingsPrefs(ct);
			final String val = prefsPos.getString( name, "" );
			if( !TextUtils.isEmpty(val) ){
				pos = parseBookmark( name, val );
			}
		}else{
			if(SettingsStore.isBookmarkOnSd( ct )) {
				// The whole group file is parsed to look up this one name.
				pos = (Waypoint) loadPosMap( ct, type).get( name );
			}else{
				final SharedPreferences prefsPos = getPosPrefs( ct, type );
				final String            val      = prefsPos.getString( name, null );
				logBookmarkDebug( "loadPos(" + name + ")=" + val );
				if( val != null) {
					pos = parseBookmark( name, val );
				}
			}
		}
		return pos;
	}

	/**
	 * Saves lists keyed by group number. Entries for -1 go straight into the default store,
	 * replacing same-named ones. Other groups are merged by mergeAndSave without renaming
	 * duplicates.
	 */
	public static void saveBookmarksByGroup(Context ct, HashMap gidPosMap) {
		if( !gidPosMap.isEmpty() ){
			for( Map.Entry entry : (Set<Map.Entry>) gidPosMap.entrySet() ){
				int fileNo = (Integer) entry.getKey();
				if( fileNo == -1 ){
					final SharedPreferences.Editor e = getSettingsPrefs( ct ).edit();
					for( Waypoint pos : (List<Waypoint>) entry.getValue() ){
						e.putString( pos.name, pos.toLine() );
					}
					e.apply();
					continue;
				}
				mergeAndSave( ct, (List) entry.getValue(), fileNo, false, false );
			}
		}
	}

	/**
	 * Fills a waypoint from a stored value line; the name comes from the preference key, not from
	 * the value.
	 */
	public static Waypoint parseBookmark(final String name, String val) {
		final Waypoint pos = new Waypoint();
		Waypoint.parseLine(pos, val);
		pos.name = name;
		return pos;
	}

	/**
	 * Parses newline-separated TSV lines, keeps those that yield a name and skips any line that
	 * fails to parse.
	 */
	public static ArrayList parsePosList(String lines) {
		final ArrayList posList   = new ArrayList(2000);
		final StringTokenizer lineTk = new StringTokenizer(lines, "\n");

		while( lineTk.hasMoreTokens() ){
			String line = lineTk.nextToken();
			Waypoint          pos  = new Waypoint();
			try{
				Waypoint.parseTsv(pos,line);
				if( pos.name != null ) {
					posList.add( pos );
				}
			}catch(IllegalArgumentException ex){
				//ignore invalid line
			}
		}
		return posList;
	}

	/**
	 * A missing or unreadable file gives an empty list, because readFileString returns an empty
	 * string on IOException.
	 */
	public static ArrayList readAllPosList(File file)
	{
		logBookmarkDebug("readAllPosListFromFile: start load");
		String strList = readFileString(file);
		logBookmarkDebug("loadPosListFromFile: file loaded");

		ArrayList al = parsePosList(strList);
		logBookmarkDebug("readAllPosListFromFile: converted");
		return al;
	}

	/**
	 * Parses every entry of the default store into a waypoint, in the iteration order of the map
	 * returned by getAll.
	 */
	public static ArrayList loadDefaultPosList( Context ct ){
		final SharedPreferences prefsPos = getSettingsPrefs(ct);
		final Map<String, ?> mapEntries = prefsPos.getAll();
		final ArrayList listPos = new ArrayList();

		for (Iterator<? extends Map.Entry<String, ?>> itr2 = mapEntries.entrySet().iterator(); itr2.hasNext();) {
			final Map.Entry<String, ?> entry2 = itr2.next();
			if( MainAct.debugMode || BookmarkAct.debugMode){ logBookmarkDebug("keyC='"+(String) entry2.getKey()+"',val='"+(String) entry2.getValue()+"'"); }
			final Waypoint       pos    = parseBookmark(entry2.getKey(), (String) entry2.getValue());
			listPos.add(pos);
		}
		return listPos;
	}

	public static SharedPreferences getSettingsPrefs(Context ct ){
		return ct.getSharedPreferences( KEY_BOOKMARK_TIMELOG, Context.MODE_PRIVATE );
	}

	/**
	 * Group 0 maps to the bare prefix and group n to the prefix plus n, e.g. 3 gives CPOS3. This
	 * mirrors the file naming in getBookmarkFilePath.
	 */
	public static SharedPreferences getPosPrefs(Context ct , int fileNo){
		String fileNoStr = (fileNo==0) ? "" : String.valueOf(fileNo);
		return ct.getSharedPreferences(PREFIX_FILE_PREF + fileNoStr, Context.MODE_PRIVATE);
	}

	/**
	 * Returns group metadata keyed by group number in ascending listOrder. Each value is {name,
	 * order, color, isDropCeil, isVisible} as strings. The source is the metadata TSV under the
	 * bookmark root when on SD, or a preference string otherwise. When nothing usable is found,
	 * five default groups 0 to 4 are built.
	 */
	public static LinkedHashMap loadBookmarkMap( Context ct) {
		final String cmeta;
		if(SettingsStore.isBookmarkOnSd( ct )) {
			File metaFile = new File( getBookmarkFilePath( getBookmarkRootDir( ct ), -1 ) );
			cmeta = readFileString( metaFile );
		}else{
			final SharedPreferences pref_cmeta = ct.getSharedPreferences( PREF_KEY_CMETA, Context.MODE_PRIVATE );
			cmeta = pref_cmeta.getString( KEY_META_CATEGORY, "" );
		}

		final LinkedHashMap ret;

		if( cmeta.length() ==0 ){
			ret = new LinkedHashMap();
		}else {
			//String[ id, name, listOrder, color**, isDropCeil, isVisible ]
			Map gidMap = new TreeMap();
			String      cmetaLines[]   = cmeta.split( "\n" );
			for( int i=0; i<cmetaLines.length ; i++){
				String lineCol[] = cmetaLines[i].split( "\t" );
				// Lines with fewer than three columns, or with a non-numeric id or order, are
				// dropped. A missing color falls back to id mod 7, e.g. id 9 gives 2. The two
				// flags default to -1 unless at least six columns exist.
				if( lineCol.length>=3 ){
					try{
						Integer order = Integer.valueOf( lineCol[2] );
						Integer col = Integer.parseInt(lineCol[0])%7;
						String colStr = (lineCol.length>3) ? lineCol[3] : String.valueOf(col); //fallback:id%7
						String isDropCeil = (lineCol.length>5) ? lineCol[4] : String.valueOf(-1);
						String isVis = (lineCol.length>5) ? lineCol[5] : String.valueOf(-1);
						gidMap.put( order, new String[]{ lineCol[0], lineCol[1], lineCol[2] , colStr , isDropCeil, isVis }  );
					}catch(NumberFormatException ex){}
				}
			}
			ret = new LinkedHashMap();

			for (Iterator itr = gidMap.values().iterator() ; itr.hasNext() ; ) {
				String[] gStr =(String[])itr.next();
				Integer gid=Integer.valueOf(gStr[0]);
				ret.put( gid, new String[]{ gStr[1], gStr[2] ,gStr[3], gStr[4], gStr[5]});
			}
		}

		if( ret.isEmpty() ){	// initial making
			// Group i gets the ba_group string plus i+1 as its name, order i and color i mod 7.
			// The increment inside the put call advances the loop.
			for( int i=0 ; i<5 ; ){	//デフォルトで 5group
				Integer key=  i;
				ret.put( key , new String[] {  ct.getString( R.string.ba_group )+(++i), String.valueOf(key),  String.valueOf(key%7) , String.valueOf(-1) , String.valueOf(-1)});
			}
		}
		return ret;
	}

	/**
	 * fileNo -1 names the metadata file bookmark_meta.tsv; 0 gives bookmark.tsv and n gives
	 * bookmarkN.tsv, all inside dir.
	 */
	public static String getBookmarkFilePath(String dir, int fileNo){
		String path;
		if( fileNo == -1 ){
			path = new StringBuilder(dir).append( File.separator ).append( PREFIX_FILE_META ).append(".tsv").toString();
		}else{
			String fileNoStr = (fileNo==0) ? "" : String.valueOf(fileNo);
			path = new StringBuilder(dir)
				.append(File.separator).append("bookmark").append(fileNoStr).append(".tsv")
				.toString();
		}
		return path;
	}

	/**
	 * Writes the map's values to the group file. With a plain HashMap the line order follows its
	 * iteration; a LinkedHashMap keeps insertion order.
	 */
	public static void saveMapAsList( Context ct, HashMap posMap, int fileNo, boolean onSdCard){
		final ArrayList listPos = new ArrayList();
		for (Iterator itr = posMap.entrySet().iterator() ; itr.hasNext() ;) {
			Waypoint                   pos     = (Waypoint) ((Map.Entry)itr.next()).getValue();
			listPos.add( pos );
		}
		saveListFile(ct, listPos, fileNo, onSdCard);
	}
	
	/**
	 * Serializes the list as concatenated TSV lines into the group file, under the SD bookmark
	 * path or the current root. Only the last directory level is created. Returns false only when
	 * that directory cannot be made; write failures surface as runtime exceptions from
	 * writeStringToFile.
	 */
	public static boolean saveListFile(Context ct, ArrayList posList, int fileNo, boolean onSdCard){
		String dir =  onSdCard ? SdCardManageAct.getSdBookmarkPath(ct) : getBookmarkRootDir(ct) ;
		
		if( !dirExists( dir ) ){
			logBookmarkDebug("Not exist:" + dir);
			if( !new File(dir).mkdir() ){
				logBookmarkDebug("mkdir failed:" + dir);
				return false;
			}
		}
		
		StringBuilder buf = new StringBuilder();

		for( int i=0 ; i<posList.size() ; i++ ){
			Waypoint       pos = (Waypoint)posList.get(i);
			buf.append( pos.toTsv() );
		}

		File fPos = new File(getBookmarkFilePath(dir, fileNo));
		
		// The false third argument reaches FileOutputStream as its append flag, so the file is
		// truncated and replaced.
		writeStringToFile(  fPos , buf.toString() , false, false  );
		
		logBookmarkDebug("saved posList file="+fileNo);
		
		return true;
	}

	/**
	 * After making sure the root directory exists, copies each group into its TSV file when that
	 * file yields no entries. Returns false when external storage is unavailable or the directory
	 * cannot be created.
	 */
	public static boolean migrateIfNeeded(Context ct) {

		if( !SettingsStore.isExternalStorageAvailable()){ return false; }

		final String baseDir = BookmarkStorage.getBookmarkRootDir(ct);

		if( !dirExists( baseDir ) ){
			logBookmarkDebug("Not exist:" + baseDir);
			if( !new File(baseDir).mkdir() ){
				logBookmarkDebug("mkdir failed:"+baseDir);
				return false;
			}
		}

		LinkedHashMap cmetaMap = loadBookmarkMap(ct);

		for(Iterator it = cmetaMap.keySet().iterator() ; it.hasNext();){
			int fileNo = (Integer)it.next();

			Map posListSd = loadPosMap( ct, fileNo );
			logBookmarkDebug("posListSd.size=" + posListSd.size());

			// Groups whose file already holds entries are left as they are, so repeated calls do
			// not overwrite data.
			if( posListSd.size() == 0 ){ // requires initial migration
				logBookmarkDebug("requireMigration. fileNo=" + fileNo);

				final ArrayList posList    = loadPosList(ct, fileNo);

				saveListFile( ct, posList , fileNo, false );
			}
		}

		return true;
	}

	/**
	 * Committed synchronously, so getBookmarkRootDir sees the new root as soon as this returns.
	 */
	public static void setStorageOnSd(Activity act, boolean onSd)
	{
		act.getSharedPreferences( PREF_KEY_STORAGE, Context.MODE_PRIVATE ).edit().putBoolean( KEY_BOOKMARK_STORAGE, onSd ).commit();
	}

	/**
	 * Merges listPos into group type. With checkDuplicate, a new name already present gets a "
	 * (n)" suffix, counted per base name until unused; e.g. with A and A (1) existing, a new A
	 * becomes A (2). Without SD, entries are written to preferences and replace same names.
	 * Otherwise old and new lists are merged by name, the new entry winning, and the group file is
	 * rewritten (in the SD bookmark path when toSd).
	 */
	public static void mergeAndSave(Context ct , List listPos, int type, boolean checkDuplicate, boolean toSd)
	{
		// The old list is read from the SD file when toSd, else from the current store. It feeds
		// both the duplicate check and the merge.
		ArrayList oldPosList = toSd ? readAllPosList( new File( getBookmarkFilePath( SdCardManageAct.getSdBookmarkPath( ct ), type ) ) ) : loadPosList(ct ,  type );	//keeps Line order

		if( checkDuplicate ) {
			final HashSet nameSet = new HashSet( listPos.size() + oldPosList.size() );

			for( int i=0;i<oldPosList.size();i++){
				Waypoint       pos   = (Waypoint) oldPosList.get(i);
				nameSet.add(pos.name);
			}

			logBookmarkDebug("init nameSet:" + nameSet.size());

			Map<String, Integer> nameCntMap = new HashMap();
			for (Iterator itPrm = listPos.iterator(); itPrm.hasNext();) {
				Waypoint newPos                           = (Waypoint) itPrm.next();
				String    compName                          = newPos.name;

				if( nameSet.contains( compName ) ){
					int dupCnt = 1;
					escape:
					for( ; ; ) {
						if( nameCntMap.containsKey( newPos.name ) ){	//First time it returns false and not use '1'.
							dupCnt= nameCntMap.get(  newPos.name )	 +1;
						}
						nameCntMap.put( newPos.name, dupCnt );
						compName  = newPos.name +" (" +  dupCnt + ")";
						if( !nameSet.contains( compName ) ) {
							break escape;
						}
					}
					newPos.name=compName;
				}else{
					nameSet.add(newPos.name);
				}
			}
		}

		if( !SettingsStore.isBookmarkOnSd( ct ) && !toSd ) {
			final SharedPreferences prefsPos = getPosPrefs(ct , type);

			final SharedPreferences.Editor e = prefsPos.edit();

			for( int i=0 ; i<listPos.size() ; i++ ){
				Waypoint       pos = (Waypoint)listPos.get(i);

				e.putString( pos.name, pos.toLine() );
			}
			e.apply();
		}else {
			// Old entries go in first so that a new waypoint with the same name replaces them.
			HashMap posMap = new HashMap(listPos.size() + oldPosList.size());
			for( int i=0;i<oldPosList.size();i++){
				Waypoint       pos   = (Waypoint) oldPosList.get(i);
				posMap.put( pos.name, pos);
			}
			for (Iterator itPrm = listPos.iterator(); itPrm.hasNext();) {
				Waypoint newPos                           = (Waypoint) itPrm.next();
				posMap.put(newPos.name , newPos);
			}

			saveMapAsList(ct, posMap, type, toSd );
		}
	}

	/**
	 * Reports a null dialog or one that is not showing as dismissed.
	 */
	public static boolean isDialogDismissed(Dialog dlg) {
		if( dlg == null ){
			return true;
		}else if( !dlg.isShowing() ){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Merges into the current store with duplicate names renamed.
	 */
	public static void saveBookmarks(Context ct, List<Waypoint> listPos, int fileNo){
		BookmarkStorage.mergeAndSave(ct, listPos, fileNo, true, false);
	}

	/**
	 * Copies the whole file with a single channel transfer from position 0 over the input's size,
	 * replacing the output's content.
	 */
	public static void copyFile(File inputFile, File outputFile) throws IOException {
		FileChannel inChannel = new FileInputStream(inputFile).getChannel();
		FileChannel outChannel = new FileOutputStream(outputFile).getChannel();
		inChannel.transferTo(0, inChannel.size(), outChannel);
		inChannel.close();
		outChannel.close();
	}

	/**
	 * For each group, copies its custom map file when present and merges its bookmarks into the SD
	 * bookmark path. It then writes the metadata there and sets the storage flag last, so the flag
	 * changes only after every group went through. Progress advances by 100 divided by the group
	 * count, e.g. 4 groups show 25, 50, 75, 100.
	 */
	public static void migrateAllToSd( MainAct act , DetachSafeProgressDialog dlg) throws IOException {
		LinkedHashMap cmetaMap = BookmarkStorage.loadBookmarkMap( act );
		SettingsStore.isBookmarkOnSd( act );
		double progCnt=0.0;
		double progMax = (double)(100) / (double)(cmetaMap.isEmpty() ? 1 : cmetaMap.size()) ;
		for( Iterator<Integer> it = cmetaMap.keySet().iterator() ; it.hasNext(); ){
			int fileNo = it.next();

			//static map
			{
				File src = AppUtil.getCustomMapFile( act, fileNo, false );

				if (src.exists()) {
					File dst = AppUtil.getCustomMapFile( act, fileNo, true );
					copyFile(src, dst);
				}
			}

			//pos list
			{
				ArrayList posList = loadPosList( act, fileNo );

				if( !posList.isEmpty() ){
					// Groups with no bookmarks are skipped, so no file is written for them.
					mergeAndSave(act, posList, fileNo, false, true );
				}
			}

			progCnt+=progMax;
			setProgressMessage(act, dlg, act.getString( R.string.bs_prog_migrate, (int)progCnt ) );
		}
		saveMetaMap(act, cmetaMap, true);
		setStorageOnSd( act , true );
	}

	/**
	 * Runs runnable at once when the SD flag is already set. Otherwise it shows a progress dialog
	 * and hands the migration and the runnable to a MigrationThread.
	 */
	public static void runAfterSdMigration(MainAct act, Runnable runnable) {
		if( act.getSharedPreferences( PREF_KEY_STORAGE, Context.MODE_PRIVATE ).getBoolean( KEY_BOOKMARK_STORAGE, false ) ){
			runnable.run();
			return;
		}
		DetachSafeProgressDialog dlg = createProgressDialog( act, act.getString( R.string.bs_prog_migrate, 0 ) );
		dlg.show();
		new MigrationThread( act, dlg, runnable, 0 ).start();
	}

	/**
	 * Writes the metadata as tab-separated lines of id, name, order, color, isDropCeil and
	 * isVisible, the layout loadBookmarkMap reads. Values of four entries or fewer get -1 for both
	 * flags. The target is the SD path when toSd, else the root file when on SD, else the
	 * preferences.
	 */
	public static void saveMetaMap(Context ct, HashMap cmetaMap, boolean toSd) {
		StringBuilder buf = new StringBuilder();
		for( Map.Entry entry : (Set<Map.Entry>) cmetaMap.entrySet() ){
			Integer gid = (Integer) entry.getKey();
			String[] value = (String[]) entry.getValue();
			String name = value[0];
			String order = value[1];
			String colStr = value[2];
			String isDropCeil = String.valueOf(-1);
			String isVis = String.valueOf(-1);
			if( value.length > 4 ){
				isDropCeil = value[3];
				isVis = value[4];
			}
			buf.append( gid + "\t" + name + "\t" + order + "\t" + colStr + "\t" + isDropCeil + "\t" + isVis + "\n" );
		}
		if( toSd ){
			String dir = SdCardManageAct.getSdBookmarkPath( ct );
			writeStringToFile( new File( getBookmarkFilePath( dir, -1 ) ), buf.toString(), false, false );
			return;
		}
		if( SettingsStore.isBookmarkOnSd( ct ) ){
			writeStringToFile( new File( getBookmarkFilePath( getBookmarkRootDir( ct ), -1 ) ), buf.toString(), false, false );
			return;
		}
		SharedPreferences.Editor e = ct.getSharedPreferences( PREF_KEY_CMETA, Context.MODE_PRIVATE ).edit();
		e.putString( KEY_META_CATEGORY, buf.toString() );
		e.apply();
	}

	/**
	 * Cache files live in the fc cache directory: kcN.dat holds the data and kcsN.dat holds the
	 * recorded source length.
	 */
	public static File getCacheFile(Context ct, int fileNo) {
		return new File( BookmarkStorage.getCachePath( ct ), "kc" + fileNo + ".dat");
	}
	public static File getCacheSizeFile(Context ct, int fileNo) {
		return new File( BookmarkStorage.getCachePath( ct ), "kcs" + fileNo + ".dat" );
	}

	/**
	 * Deletes both cache files; a file that is already missing only logs false.
	 */
	public static void deleteCache(Context ct, int fileNo) {
		File fc = getCacheFile( ct, fileNo );
		boolean deleted = fc.delete();
		logCacheDebug( "delete cache:" + fc.getAbsolutePath() + ":" + deleted );
		File fcs = getCacheSizeFile( ct, fileNo );
		boolean deletedSize = fcs.delete();
		logCacheDebug( "delete cache:" + fcs.getAbsolutePath() + ":" + deletedSize );
	}

	/**
	 * Replaces the entry oldName with pos under its newline-free name. serial is stamped with the
	 * current time, which the sync digest compares. On SD the group file is rewritten; if oldName
	 * is missing, pos is simply added.
	 */
	public static void updateBookmark(int type, Context ct, String oldName, Waypoint pos) {
		pos.name = pos.name.replace("\n", "");
		pos.serial = System.currentTimeMillis();

		if( SettingsStore.isBookmarkOnSd(ct) ) {
			LinkedHashMap             posMap = loadPosMap( ct, type );
			posMap.remove(oldName);
			posMap.put(pos.name, pos);
			saveMapAsList( ct, posMap, type, false );
		}else{
			final SharedPreferences prefsPos = getPosPrefs(ct, type);
			final SharedPreferences.Editor e = prefsPos.edit();

			String line = prefsPos.getString( oldName, null );
			if( line != null ) {
				e.remove(oldName);
			}
			e.putString(pos.name, pos.toLine());
			e.apply();
		}
	}

	/**
	 * On SD the file is rewritten even when name is absent. With preferences, the commit happens
	 * only when the name exists.
	 */
	public static void deleteBookmark(int type, Context ct, String name) {
		if( SettingsStore.isBookmarkOnSd( ct ) ){
			LinkedHashMap posMap = loadPosMap( ct, type );
			if( posMap.containsKey( name ) ){
				posMap.remove( name );
			}
			saveMapAsList( ct, posMap, type, false );
			return;
		}
		final SharedPreferences prefsPos = getPosPrefs( ct, type );
		if( prefsPos.getString( name, null ) != null ){
			final SharedPreferences.Editor e = prefsPos.edit();
			e.remove( name );
			e.commit();
		}
	}

	/**
	 * Removes a default-store entry only when it is present.
	 */
	public static void deleteDefaultBookmark(Context ct, String name) {
		final SharedPreferences prefsPos = getSettingsPrefs( ct );
		if( prefsPos.getString( name, null ) != null ){
			final SharedPreferences.Editor e = prefsPos.edit();
			e.remove( name );
			e.apply();
		}
	}

	/**
	 * Returns name when it is unused in the default store, else the first free name(n) counting
	 * from 1; e.g. with Home and Home(1) taken the result is Home(2). Unlike mergeAndSave, no
	 * space comes before the parenthesis.
	 */
	public static String uniqueDefaultName(Context ct, String name) {
		Map<String, ?> all = getSettingsPrefs( ct ).getAll();
		if( !all.containsKey( name ) ){
			return name;
		}
		int cnt = 1;
		while( true ){
			String candidate = name + "(" + cnt + ")";
			if( !all.containsKey( candidate ) ){
				return candidate;
			}
			cnt++;
		}
	}

	/**
	 * Saves as PNG. An IOException whose text contains the phrase no space (any case) becomes a
	 * WrappedIOException; other failures become a RuntimeException.
	 */
	public static void saveBitmapPng(Bitmap bitmap, File f) {
		try {
			saveBitmap( bitmap, f, false, 90 );
		} catch( FileNotFoundException e ) {
			throw new RuntimeException( e );
		} catch( IOException e ) {
			final String MSG_FULL = "no space";
			String msg = e.toString();
			if(msg != null && msg.toLowerCase( Locale.ENGLISH ).contains( MSG_FULL) ){
				throw new WrappedIOException(e); //wrap to ignore
			}
			throw new RuntimeException( e );
		}
	}

	/**
	 * The cache counts as fresh only when its data file is readable and newer than the record
	 * file, and the size file holds the record file's current length as written by saveListCache.
	 * Any exception, such as a non-numeric size file, yields false.
	 */
	public static boolean isCacheFresh(Context ct, int type) {
		boolean approvedCache=false;
		try{
			File f = TrackStore.getRecordFile( ct,type );
			File fc = BookmarkStorage.getCacheFile( ct,type);

			// do-while(false) lets break leave the nested checks early.
			do {
				if (fc.canRead()) {
					if( GpxManageAct.debugEnabled) {
						DateFormat fmt = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
						BookmarkStorage.logCacheDebug( "fc=" + fmt.format( new java.util.Date( fc.lastModified() ) ) + ",f=" + fmt.format( new java.util.Date( f.lastModified() ) ));
					}
					if( fc.lastModified() > f.lastModified() ) {
						//1) compare date
						File fcs = BookmarkStorage.getCacheSizeFile( ct, type );
						if (fcs.canRead()) {
							// 2) compare size
							int cacheSize = Integer.parseInt( BookmarkStorage.readFileString( fcs ) );
							if( GpxManageAct.debugEnabled) {BookmarkStorage.logCacheDebug("size:c="+cacheSize+",b="+f.length());}
							if( cacheSize == f.length() ){
								approvedCache=true;
								break;
							}
						}
					}
				}
			}while(false);
		} catch(Exception ex){
			if( GpxManageAct.debugEnabled){ ex.printStackTrace(); }
		}
		return approvedCache;
	}

	/**
	 * Looks up one name in group gid and keeps parsed groups in holderMMap across calls. first
	 * holds maps parsed from SD files and second maps parsed from preferences, both keyed by
	 * group. Group -1 is rejected.
	 */
	public static Waypoint findBookmarkCached(Context ct, String name, int gid, Pair holderMMap) {
		if( gid == -1 ){
			throw new IllegalArgumentException("[3]fileNo=SEARCHHIST");
		}

		if( SettingsStore.isBookmarkOnSd(ct) ) {
			HashMap fpMaps = (HashMap) holderMMap.first;
			if( fpMaps.get(gid) == null ){ // use cache
				fpMaps.put( gid, loadPosMap( ct, gid ) );
			}

			return (Waypoint) ((Map) fpMaps.get(gid)).get( name ); //keep cache!
		}else{
			HashMap spMaps = (HashMap) holderMMap.second;
			if( spMaps.get(gid) == null ){ // use cache
				HashMap<String, Waypoint> allEntriesPos = new HashMap<>();
				final SharedPreferences prefsPos = getPosPrefs(ct, gid);
				Map<String, ?> allEntries = ( prefsPos.getAll() );
				for (Iterator<? extends Map.Entry<String, ?>> itr2 = allEntries.entrySet().iterator(); itr2.hasNext();) {
					Map.Entry<String, ?> entry2 = itr2.next();
					if (entry2.getValue() != null) {
						Waypoint pos2            = parseBookmark(entry2.getKey(), (String) entry2.getValue());
						allEntriesPos.put( pos2.name, pos2 );
					}
				}
				spMaps.put( gid, allEntriesPos );
			}
			if( spMaps.get(gid) == null ){
				return null;
			}else{
				return (Waypoint) ((Map) spMaps.get(gid)).get(name); //keep cache!
			}
		}
	}

	/**
	 * The SD flag picks the dedicated SD bookmark path; otherwise the general app SD path is used.
	 */
	public static String getBookmarkRootDir(Context ct) {
		if( ct.getSharedPreferences( PREF_KEY_STORAGE, Context.MODE_PRIVATE ).getBoolean( KEY_BOOKMARK_STORAGE, false ) ) {
			return SdCardManageAct.getSdBookmarkPath( ct );
		}else{
			return SdCardManageAct.getChizroidSdPath( ct );
		}
	}

	/**
	 * Reads group fileNo: on SD it parses the TSV file in line order, otherwise it parses each
	 * preference entry. -1 is rejected because the default store has its own loader.
	 */
	public static ArrayList loadPosList( Context ct, int fileNo ){
		if( fileNo == -1 ){
			throw new IllegalArgumentException("[1]fileNo=SEARCHHIST");
		}

		if(SettingsStore.isBookmarkOnSd(ct)) {
			File fPos = new File( getBookmarkFilePath( getBookmarkRootDir( ct ), fileNo ) );
			String strList = readFileString(fPos);
			logBookmarkDebug("loadPosListFromFile: file loaded");
			return parsePosList(strList);
		}else{
			final SharedPreferences prefsPos = getPosPrefs( ct, fileNo );
			final ArrayList         listPos  = new ArrayList();
			final Map<String,?> mapEntries = prefsPos.getAll();
			for (Iterator <? extends Map.Entry<String,?>> it2 = mapEntries.entrySet().iterator(); it2.hasNext(); ) {
				final Map.Entry<String, ?> entry2 = it2.next();
				if( MainAct.debugMode || BookmarkAct.debugMode){ logBookmarkDebug("keyA='"+(String) entry2.getKey()+"',val='"+(String) entry2.getValue()+"'"); }
				final Waypoint       pos    = parseBookmark(entry2.getKey(), (String) entry2.getValue());
				listPos.add(pos);
			}
			return listPos;
		}
	}

	/**
	 * Counts entries without parsing the whole list. On SD it counts newline-separated lines and
	 * parses only when there is exactly one, since splitting an empty file still yields one
	 * element; an empty file therefore gives 0. When there are two or more lines, every line is
	 * counted without parsing.
	 */
	public static int loadPosCount(Context ct, int fileNo) {
		if( fileNo == -1 ){
			throw new IllegalArgumentException("[2]fileNo=SEARCHHIST");
		}
		if( SettingsStore.isBookmarkOnSd( ct ) ){
			String strList = readFileString( new File( getBookmarkFilePath( getBookmarkRootDir( ct ), fileNo ) ) );
			logBookmarkDebug("loadPosCountFromSdCard: file loaded");
			String lines[] = strList.split( "\n" );
			if( lines.length == 1 ){
				// a single line may be empty or invalid
				Waypoint pos = new Waypoint();
				try{
					Waypoint.parseTsv( pos, lines[0] );
					if( pos.name != null ){
						return 1;
					}
				}catch(IllegalArgumentException e){}
				return 0;
			}
			return lines.length;
		}
		return getPosPrefs( ct, fileNo ).getAll().size();
	}

	/**
	 * Parses the group file under the current root, whatever the storage mode, into a map keyed by
	 * name in file order. A later line with the same name replaces the value but keeps the earlier
	 * position.
	 */
	public static LinkedHashMap loadPosMap(Context ct, int fileNo) {
		File fPos = new File( getBookmarkFilePath( getBookmarkRootDir( ct ), fileNo ) );
		String strList = readFileString(fPos);

		if(MainAct.debugMode || BookmarkAct.debugMode){ logBookmarkDebug("loadPosMapFromFile: file loaded."+fPos.getAbsolutePath());}

		String lines[] = strList.split( "\n" );
		LinkedHashMap ret  = new LinkedHashMap( lines.length );

		for( int i=0;i<lines.length;i++ ) {
			Waypoint          pos  = new Waypoint();
			try{
				Waypoint.parseTsv( pos, lines[i] );
				if( pos.name != null ) {
					ret.put( pos.name, pos );
				}
			}catch (IllegalArgumentException e){
				//ignore invalid line
				continue;
			}
		}

		return ret;
	}

	/**
	 * Picks a file name from the cursor's current row. It tries _display_name, then the last path
	 * part of _data, then title, and returns defName when all are absent or empty.
	 */
	public static String getDisplayName(Cursor cursor, String defName) {
		int columnIndex = cursor.getColumnIndex( "_display_name" );
		if( columnIndex >= 0 ){
			String name = cursor.getString( columnIndex );
			logFileDebug("name:" + name);
			if( !TextUtils.isEmpty( name ) ){
				return name;
			}
		}
		int dataIndex = cursor.getColumnIndex( "_data" );
		if( dataIndex >= 0 ){
			String data = cursor.getString( dataIndex );
			logFileDebug("_data:" + data);
			if( !TextUtils.isEmpty( data ) ){
				String name = new File( data ).getName();
				if( !TextUtils.isEmpty( name ) ){
					return name;
				}
			}
		}
		int titleIndex = cursor.getColumnIndex( "title" );
		if( titleIndex >= 0 ){
			String title = cursor.getString( titleIndex );
			logFileDebug("title:" + title);
			if( !TextUtils.isEmpty( title ) ){
				return title;
			}
		}
		return defName;
	}

	/**
	 * Copies a content URI into dir under a name taken from the resolver's metadata, with colons
	 * and slashes turned into hyphens; the fallback name is New data plus a timestamp. With uniq,
	 * an existing name is replaced by a numbered variant. Returns null for a URI without an
	 * authority or on any failure.
	 */
	public static File saveUriToFile(Context ct, File dir, Uri con, boolean uniq) {
		logFileDebug("conent.getAuthority=" + con.getAuthority());
		logFileDebug("getPath=" + con.getPath());
		File dstF = null;

		if( con.getAuthority() != null) {
			InputStream in = null;
			try {
				ContentResolver cr   = ct.getContentResolver();
				String          type = cr.getType( con );
				logFileDebug("type=" + type);
				Cursor cursor = cr.query( con, null, null, null, null );
				cursor.getColumnIndex( "_display_name" );
				cursor.moveToFirst();

				String name = BookmarkStorage.getDisplayName(cursor,
						  "New data " + new SimpleDateFormat("yyyyMMdd_HHmm").format(new Date())
					  )
					  .replace( ":", "-" )
					  .replace( "/", "-" );
				logFileDebug("name="+name);

				dstF = new File( dir, name );
				if( uniq && dstF.exists() ) {    //rename
					logFileDebug("exists, rename");
					dstF = new File( dir, BookmarkStorage.uniqueFileName(dir, name ) );
				}
				in = cr.openInputStream( con );

				BookmarkStorage.copyStreamToFile( dstF, in );
				logFileDebug("saved." + dstF.getAbsolutePath() + ":" + dstF.length());
			} catch( Exception e ) {
				logFileDebug(e.toString());
				return null;
			} finally {
				BookmarkStorage.closeInput( in );
			}
			return dstF;
		}

		return null;
	}

	/**
	 * Logs file operations while any debug flag is on, or while SdCopyKitkatAct.sdCopyNeeded is
	 * set.
	 */
	public static void logFileDebug(String msg) {
		if ( MainAct.debugMode || BookmarkAct.debugMode || GpxManageAct.debugEnabled || SdCopyKitkatAct.sdCopyNeeded) {
			Log.d("**chiz FileUtil", msg);
		}
	}

	/**
	 * Dismisses only a dialog that is showing and swallows any exception from dismiss.
	 */
	public static void dismissSafely(Dialog dialog) {
		if( dialog !=null && dialog.isShowing() ){
			try{
				dialog.dismiss();
			}catch(Exception ex){}
		}
	}

	public static void logCacheDebug(String msg) {
		if( GpxManageAct.debugEnabled ){
			Log.d("**chiz FileCache", msg);
		}
	}

	/**
	 * Returns cacheDir/fc, creating it with its parents. A failed creation throws a
	 * RuntimeException.
	 */
	public static final String getCachePath(Context ct){
		File cacheDir = ct.getCacheDir();
		final String path = cacheDir.getAbsolutePath() + File.separator + "fc";
		if( !dirExists( path ) ){
			logCacheDebug("checkAndGetCachePath: Not exist:"+path);
			if( !new File(path).mkdirs() ){
				logCacheDebug("checkAndGetCachePath: mkdir failed:"+path);

				throw new RuntimeException();
			}
		}
		return path;
	}

	/**
	 * append chooses between appending and truncating. I/O errors are wrapped as in saveBitmapPng,
	 * and the stream is closed on every path.
	 */
	public static void writeBytesToFile(File f, byte[] bytes, boolean append) {
		FileOutputStream out = null;

		try {
			out = new FileOutputStream( f.getAbsolutePath(), append );
			writeBuffered( out, bytes );
		} catch( FileNotFoundException e ) {
			throw new RuntimeException(e);
		} catch( IOException e ) {
			final String MSG_FULL = "no space";
			String msg = e.toString();
			if(msg != null && msg.toLowerCase( Locale.ENGLISH ).contains( MSG_FULL) ){
				throw new WrappedIOException(e); //wrap to ignore
			}else{
				throw new RuntimeException(e);
			}
		} finally {
			closeFileOutput(out);
		}
	}

	/**
	 * Closing the buffered wrapper also closes out, so callers must not reuse the stream.
	 */
	public static void writeBuffered(OutputStream out, byte[] bytes) throws IOException {
		BufferedOutputStream buff = null;
		try {
			buff = new BufferedOutputStream(out);
			buff.write(bytes, 0, bytes.length);
			buff.flush();
		} finally {
			if( buff != null ){
				try{ buff.close(); }catch(Exception ex){}
			}
		}
	}

	/**
	 * Creates the path if missing and returns 0 when that fails. Otherwise it returns block size
	 * times available blocks, multiplied as longs so large volumes do not overflow int.
	 */
	public static final long getFreeSpace(String path) {
		final File f = new File( path );

		if( !f.exists() ){
			final boolean isMkSuc = f.mkdirs();
			logFileDebug("mkdir:"+isMkSuc+":"+f.getAbsolutePath());
			if( !isMkSuc ){
				return 0;
			}
		}

		StatFs statFs = new StatFs( path );
		return (long)statFs.getBlockSize()*(long)statFs.getAvailableBlocks();
	}

	private static boolean dirExists(String path){
		final File f= new File(path);
		return f.exists() && f.isDirectory();
	}

	/**
	 * Encodes the whole image in memory first, so the file is opened only after compression is
	 * done. jpegQ applies only to JPEG.
	 */
	public static void saveBitmap(Bitmap bitmap, File f, boolean jpeg, int jpegQ) throws IOException {

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if( jpeg ){
			bitmap.compress( Bitmap.CompressFormat.JPEG, jpegQ, bytes );
		}else {
			bitmap.compress( Bitmap.CompressFormat.PNG , 0, bytes); // 0 is ignored in lossless
		}

		FileOutputStream fo = null;

		try {
			bytes.flush();
			byte[] mapData = bytes.toByteArray();
			bytes.close();

			fo = new FileOutputStream( f.getAbsolutePath() );
			fo.write(mapData, 0, mapData.length);
			fo.flush();
		} finally {
			closeFileOutput(fo);
		}

	}

	/**
	 * Writes to the SAF output stream when the target is SAF, else copies to the plain file path.
	 */
	public static void writeSource(File f, StorageFile out_path) throws IOException{
		if( out_path.isSaf ) {
			copyFileToStream( f, out_path.openOutputStream() );
		}else{
			copyFile( f, new File(out_path.path));
		}

	}

	/**
	 * Copies in 4 KB chunks and closes both streams, including the caller's output stream.
	 */
	public static void copyFileToStream(File f, OutputStream outputStream) throws IOException {
		byte[] buf= new byte[4096];

		final FileInputStream is = new FileInputStream( f.getAbsolutePath() );
		try{
			InputStream      in = new BufferedInputStream(is);
			int                         iByte;

			while(( iByte =in.read(buf))>0 ) {
				outputStream.write(buf, 0, iByte);
			}
			outputStream.flush();
		}finally{
			closeInput(is);
			closeOutput(outputStream);
		}
	}

	/**
	 * Closes only the file it writes; src stays open for the caller.
	 */
	public static void copyStreamToFile(File dstF, InputStream src) throws IOException {
		OutputStream out = null;
		try {
			out = new BufferedOutputStream( new FileOutputStream(dstF) );
			byte[] buffer = new byte[4096];
			int    iByte;

			while( (iByte = src.read(buffer)) > 0 ) {
				out.write(buffer, 0, iByte);
			}
			out.flush();
		} finally {
			closeOutput( out );
		}
	}

	public static void closeInput(InputStream in) {
		if( in !=null ){try{in.close();}catch(Exception ex3){}}
	}

	/**
	 * A null path yields an empty array instead of null.
	 */
	public static File[] listFilesInPath(String fileSdPath, FilenameFilter filter) {
		if( fileSdPath !=null ){
			File dirSdPath = new File(fileSdPath);
			return listFilesSafe( dirSdPath, filter);
		}else{
			return new File[0];
		}
	}

	/**
	 * Tests whether dir is writable by writing and deleting a file with a time-based name; returns
	 * true only if both succeed. The delete in finally runs on every path.
	 */
	public static boolean isWritableDir(File dir) {
		String name = "check" + System.currentTimeMillis() + ".txt";
		File fCheck = new File( dir + File.separator + name );
		try {
			writeStringToFile( fCheck, "OK", false, false );
			if( fCheck.delete() ){
				return true;
			}
			logFileDebug("Detele failed:" + fCheck.getAbsolutePath());
		} catch( Exception ex ) {
			logFileDebug("Write failed:" + fCheck.getAbsolutePath());
			return false;
		} finally {
			fCheck.delete();
		}
		return false;
	}

	/**
	 * overwrite is passed to FileOutputStream as its append flag, so false truncates and true
	 * appends. sjis selects SJIS encoding. A missing parent directory makes the open fail with
	 * FileNotFoundException, which is rethrown as a RuntimeException.
	 */
	public static void writeStringToFile(File fStr, String str ,boolean overwrite,final boolean sjis){
		FileOutputStream out = null;
		try{
			try{
				out = new FileOutputStream( fStr.getAbsolutePath(), overwrite );
				BookmarkStorage.writeString( out, str, sjis );
			}catch( FileNotFoundException e ){throw new RuntimeException(e);}
		}finally{
			closeFileOutput(out);
		}
	}
	/**
	 * Encodes with SJIS or the platform default charset and writes the bytes buffered;
	 * writeBuffered closes out.
	 */
	public static void writeString(OutputStream out, String str, boolean sjis) {
		try {
			final byte[] bytes;
			if( sjis ){
				bytes = str.getBytes("SJIS");
			}else{
				bytes = str.getBytes();
			}
			writeBuffered(out, bytes);
		} catch( UnsupportedEncodingException e ) {
			throw new RuntimeException(  e );
		} catch( IOException e ) {
			final String MSG_FULL = "no space";
			String msg = e.toString();
			if(msg != null && msg.toLowerCase( Locale.ENGLISH ).contains( MSG_FULL) ){
				throw new WrappedIOException(e); //wrap to ignore
			}else{
				throw new RuntimeException(  e );
			}
		}
	}

	/**
	 * Keeps rep when it is free; otherwise inserts (n) before the extension, starting at 2. For
	 * example, with a.gpx and a(2).gpx taken the result is a(3).gpx. A name whose only dot is
	 * first or last is not split, so .hidden becomes .hidden(2).
	 */
	public static String uniqueFileName(File dir, String rep) {
		String uniq = rep;
		String[] base_ext;
		{
			int pos = uniq.lastIndexOf(".");
			String base;
			String ext;
			if (pos > 0 && pos < uniq.length() - 1) {
				base = uniq.substring(0, pos);
				ext = uniq.substring(pos);
			} else {
				base = uniq;
				ext = "";
			}
			base_ext = new String[] { base,ext };
		}
		String base = base_ext[0];
		int    id   = 2;

		while( true ) {
			File dest = new File( dir, uniq );
			if( !dest.exists() ){ break; }
			uniq=base + "("+ (id++) + ")"+ base_ext[1];
		}
		logFileDebug("uniq:" + rep +"->" +uniq);
		return uniq;
	}

	/**
	 * Deletes depth first: a directory is removed only after its children. Delete failures are
	 * ignored.
	 */
	public static void deleteRecursively(File f) {
		if( f!=null && f.exists() ) {
			if( f.isFile() ) {
				if( f.exists()) {
					f.delete();
				}
			}else {
				final File[] files = f.listFiles();
				if( files !=null ) {
					for( int i = 0; i< files.length; i++ ) {
						deleteRecursively( files[i] );
					}
				}
				if( f.exists()) {
					f.delete();
				}
			}
		}
	}

	/**
	 * Deletes files older than days in listing order, or of any age when days is 0. It stops once
	 * the deleted count exceeds maxCount, e.g. maxCount 2 stops after the third deletion.
	 * Subdirectories are included, but File.delete removes them only when empty.
	 */
	public static void deleteOldFiles(File dir, int maxCount, int days) {
		// days * 86400000L is computed in long, so large day counts do not overflow int.
		long limit = System.currentTimeMillis() - days * 86400000L;
		File[] files = listFilesSafe( dir, null );
		int delCnt = 0;
		for( File f : files ){
			if( (days == 0 || f.lastModified() < limit) && f.delete() ){
				delCnt++;
			}
			if( delCnt > maxCount ){
				break;
			}
		}
		logFileDebug("delCnt:" + delCnt);
	}

	/**
	 * Adds the number of regular files found below dir to count and returns the total; e.g.
	 * starting from 0, a directory with two files and a subdirectory holding one gives 3.
	 */
	public static int countFilesRecursive(int count, File dir) {
		if( dir.exists() && dir.isDirectory() ){
			File[] files = dir.listFiles();
			for( int i = 0; files.length > i; i++ ){
				if( files[i].isDirectory() ){
					count = countFilesRecursive( count, new File( dir.toString(), files[i].getName() ) );
				}else{
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Appends every regular file below dir to list, depth first.
	 */
	public static void collectFilesRecursive(File dir, List list) {
		if( dir.exists() && dir.isDirectory() ){
			File[] files = dir.listFiles();
			for( int i = 0; files.length > i; i++ ){
				if( files[i].isDirectory() ){
					collectFilesRecursive( new File( dir.toString(), files[i].getName() ), list );
				}else{
					list.add( files[i] );
				}
			}
		}
	}

	/**
	 * Makes sure the SD media path exists; when it cannot be created, shows a toast and returns
	 * null.
	 */
	public static String getSdCardBookmarkDir(Context ct) {

		final String dir = SdCardManageAct.getSdMediaPath( ct );
		if( !BookmarkStorage.dirExists( dir ) ){
			logBookmarkDebug("Not exist:" + dir);
			if( !new File( dir).mkdirs() ){
				logBookmarkDebug("mkdir failed:" + dir);

				try{
					Toast.makeText( ct, R.string.sa_disable_sdcard_dm, Toast.LENGTH_SHORT).show();
				}catch(Exception ex2){}

				return null;
			}
		}
		return dir;
	}

	/**
	 * Never returns null: a null dir or a failed listing gives an empty array.
	 */
	public static File[] listFilesSafe(File dir, FilenameFilter filter) {
		if( dir == null ){
			return new File[]{};
		}
		File[] list = filter==null ? dir.listFiles() : dir.listFiles( filter );
		return list == null ? new File[] {} : list;
	}

	/**
	 * Writes one tab-separated line per TimeRecord to the cache: the name with tabs and newlines
	 * turned to spaces, then start, end, kind, level, flags, status and offset. It then writes the
	 * record file's length into the size file that isCacheFresh compares. Any failure is ignored.
	 */
	public static void saveListCache(Context ct, int fileNo, ArrayList track) {
		File file = getCacheFile(ct , fileNo );

		StringBuilder strBuff = new StringBuilder();
		for(Iterator it = track.iterator() ; it.hasNext(); ){
			TimeRecord tr = (TimeRecord)it.next();
			String nameEach = (tr.name==null ? "" :  tr.name ).replace("\t"," ").replace("\n"," ");
			strBuff.append(
			nameEach
									+"\t"+tr.startTime.getTime()+"\t"+tr.endTime.getTime()+"\t"+tr.kind+"\t"+tr.level+"\t"+tr.flags+"\t"+tr.status+"\t"+tr.offsetMs+"\n"
			);
		}
		try {
			writeStringToFile(file, strBuff.toString(), false, false);
			logCacheDebug("saved to cache:"+file.getAbsolutePath());

			File f = TrackStore.getRecordFile(ct , fileNo);
			File fs = getCacheSizeFile(ct , fileNo);
			BookmarkStorage.writeStringToFile(fs, String.valueOf( f.length() ), false, false);
			logCacheDebug("saved to cache size:"+fs.getAbsolutePath());
		} catch( Exception ex ) {
		}

	}

	/**
	 * Builds parallel lists for a picker: labels, Pair(group, name) entries and the matching
	 * waypoints. Each group adds its filtered bookmarks as name : group name, plus a group-only
	 * entry with a null name when the group name contains searchStr. Default-store matches come
	 * last, with group -1. points holds bookmark entries only, so its indices differ from the
	 * other two lists once a group entry is added.
	 */
	public static PickerData buildPickerDialogData(Context ct, String searchStr, float lonS, float latS) {
		final ArrayList<String>                  nameList  = new ArrayList();
		final ArrayList fileNuList = new ArrayList();
		final List<Waypoint> posAllList = new ArrayList();
		final KeywordDistanceFilter filter = new KeywordDistanceFilter(searchStr, lonS, latS );

		{
			LinkedHashMap mapMeta = BookmarkStorage.loadBookmarkMap( ct );
			for( Iterator it = mapMeta.keySet().iterator() ; it.hasNext(); ){
				Integer gid = (Integer)it.next();
				String[] value = (String[])(mapMeta.get(gid));
				String catName = value[0];

				ArrayList posList = BookmarkStorage.loadPosList( ct, gid );

				for (Iterator itr2 = posList.iterator(); itr2.hasNext(); ) {
					Waypoint pos = (Waypoint) itr2.next();

					if( filter.matches( pos ) ) {
						nameList.add( pos.name + " : " + catName );
						fileNuList.add( new Pair( gid, pos.name ) );

						pos.sortKey = gid;
						posAllList.add( pos );
					}
				}
				//if selected one is category(not pos)
				if( catName.contains(searchStr) ){
					nameList.add( catName );
					fileNuList.add( new Pair( gid, (String) null ) );
				}
			}
		}

		String catName = ct.getString( R.string.ba_groupname_sh );
		{
			ArrayList listPos =  loadDefaultPosList(ct);

			for (Iterator itr2 = listPos.iterator(); itr2.hasNext();) {
				Waypoint pos = (Waypoint)itr2.next();
				if( filter.matches( pos ) ) {
					nameList.add( pos.name + " : " + catName );
					fileNuList.add( new Pair( Integer.valueOf( -1 ), pos.name ) );

					pos.sortKey = -1;
					posAllList.add( pos );
				}
			}
		}

		final PickerData pickerData = new PickerData();
		pickerData.labels             = nameList;
		pickerData.entries                = fileNuList;
		pickerData.points              = posAllList;
		return pickerData;
	}

	/**
	 * Builds a comma-separated digest with one space-separated item per timed bookmark: the base62
	 * registration time, the unpadded Base64 MD5 of group name, tab, bookmark name, and the base62
	 * serial. With skipDefaultOnly, a group SyncGroups marks as default-only is left out when it
	 * holds nothing but the start and goal names.
	 */
	public static String buildSyncDigest(BluetoothAct act, boolean skipDefaultOnly) {
		StringBuilder buf = new StringBuilder();
		HashMap mapMeta = loadBookmarkMap( act );
		HashSet defaultOnlyGroups = SyncGroups.getDefaultOnlyGroups( act );
		String startName = act.getString( R.string.tl_bookmark_s1 );
		String goalName = act.getString( R.string.tl_bookmark_g1 );
		for( Map.Entry entry : (Set<Map.Entry>) mapMeta.entrySet() ){
			int fileNo = (Integer) entry.getKey();
			String[] value = (String[]) entry.getValue();
			String catName = (value != null) ? value[0] : "";
			ArrayList listPos = loadPosList( act, fileNo );
			if( skipDefaultOnly && SyncGroups.isDefaultOnly( defaultOnlyGroups, catName ) ){
				// skip the group when it only has the start/goal points
				boolean hasOther = false;
				for( int i = 0; i < listPos.size(); i++ ){
					Waypoint pos = (Waypoint) listPos.get(i);
					if( !pos.name.equals( startName ) && !pos.name.equals( goalName ) ){
						hasOther = true;
						break;
					}
				}
				if( !hasOther ){
					logBookmarkDebug("skip defaultOnly:" + catName);
					continue;
				}
			}
			for( int i = 0; i < listPos.size(); i++ ){
				Waypoint pos = (Waypoint) listPos.get(i);
				if( pos.time != null ){
					if( buf.length() > 0 ){
						buf.append(",");
					}
					buf.append( AppUtil.toBase62( pos.time.getTime() ) );
					buf.append(" ");
					buf.append( Base64.encodeToString( md5Bytes( catName + "\t" + pos.name ), Base64.NO_PADDING | Base64.NO_WRAP ) );
					buf.append(" ");
					buf.append( AppUtil.toBase62( pos.serial ) );
				}
			}
		}
		return buf.toString();
	}

	/**
	 * Parses a peer digest and returns, comma-separated in base62, the remote registration times
	 * that no local bookmark with an equal or higher serial matches. A local bookmark matches
	 * either by the same time or by the same group-and-name hash. Example: a remote item with time
	 * T and serial 5 against a local bookmark at T with serial 7 drops T; a local serial of 3
	 * would keep it.
	 */
	public static String findRemoteNewer(BluetoothAct act, String digest) {
		HashMap remoteSerials = new HashMap(); // regDate:serial
		HashMap remoteDates = new HashMap();   // name hash:regDate
		String[] items = digest.split(",");
		for( String item : items ){
			if( item.length() == 0 ){
				continue;
			}
			String[] cols = item.split(" ");
			long regDate = AppUtil.parseBase62( cols[0] );
			String hash = cols[1];
			long serial = AppUtil.parseBase62( cols[2] );
			remoteSerials.put( regDate, serial );
			// When the same hash appears twice, the later item's time is kept.
			remoteDates.put( hash, regDate );
		}
		for( Map.Entry entry : (Set<Map.Entry>) loadBookmarkMap( act ).entrySet() ){
			int fileNo = (Integer) entry.getKey();
			String[] value = (String[]) entry.getValue();
			String catName = (value != null) ? value[0] : "";
			ArrayList listPos = loadPosList( act, fileNo );
			for( int i = 0; i < listPos.size(); i++ ){
				Waypoint pos = (Waypoint) listPos.get(i);
				String hash = Base64.encodeToString( md5Bytes( catName + "\t" + pos.name ), Base64.NO_PADDING | Base64.NO_WRAP );
				long time = pos.time.getTime();
				Long serial = (Long) remoteSerials.get( time );
				if( serial != null && serial <= pos.serial ){
					remoteSerials.remove( Long.valueOf( time ) );
					logBookmarkDebug("local NEWER Name:" + catName + ":" + pos.name);
				}
				Long regDate = (Long) remoteDates.get( hash );
				if( regDate != null ){
					Long serial2 = (Long) remoteSerials.get( regDate );
					if( serial2 != null && serial2 <= pos.serial ){
						remoteSerials.remove( regDate );
						logBookmarkDebug("local NEWER regDt:" + catName + ":" + pos.name);
					}
				}
			}
		}
		StringBuilder buf = new StringBuilder();
		for( Long regDate : (Set<Long>) remoteSerials.keySet() ){
			if( buf.length() > 0 ){
				buf.append(",");
			}
			buf.append( AppUtil.toBase62( regDate ) );
		}
		return buf.toString();
	}

	/**
	 * Writes one GPX file per group into a freshly emptied bktemp work directory, named
	 * bookmark1.gpx, bookmark2.gpx and so on in map order. It copies any extra part files writeGpx
	 * reports and zips everything into fileTgt. Part copies that fail are left out of the zip.
	 */
	public static void exportBookmarkGpxZip( BluetoothAct act, LinkedHashMap cmetaSh, HashMap gidPosCm, File fileTgt) {
		File tmpDir = new File(  SdCardManageAct.getCacheWorkPath(act, false) ,"bktemp" );
		deleteRecursively( tmpDir );
		tmpDir.mkdirs();
		ArrayList fList = new ArrayList();
		int i = -1;
		for ( Iterator it = gidPosCm.entrySet().iterator() ; it.hasNext() ;){
			Map.Entry entry = (Map.Entry) it.next();
			Integer gid = (Integer) entry.getKey();

			final String[] catDataEach = (String[])(cmetaSh.get( gid ));
			final String catName = (catDataEach != null) ? catDataEach[0] : "";
			List posList = (List) entry.getValue();

			// i starts at -1, so the first file is bookmark1.gpx.
			File tmpF = new File( tmpDir , "bookmark"+(i + 2)+".gpx" );
			fList.add( tmpF );

			ArrayList fileParts = new ArrayList();
			GpxExportTask.writeGpx( act, tmpF, Collections.singletonList( gid ), catName, fileParts, true, posList );
			for( int k = 0; k < fileParts.size(); k++ ){
				File part = (File) fileParts.get(k);
				try {
					File fTmpCopy = new File( tmpDir, part.getName() );
					BookmarkStorage.copyFile( part, fTmpCopy );
					fList.add( fTmpCopy );
				} catch( IOException ex ) {
				}
			}
			i++;
		}

		File[] zipFiles = new File[fList.size()];
		fList.toArray(zipFiles);
		AppUtils.zipFiles( fileTgt, tmpDir.getAbsolutePath(), zipFiles, false, null );
	}

	public static void closeFileOutput(FileOutputStream out) {
		if( out != null ){
			try{out.close();}catch(Exception ex){}
		}
	}

	public static void closeOutput(OutputStream out) {
		if( out !=null ){try{out.close();}catch(Exception ex){}}
	}

	/**
	 * Copies the bitmap's pixels into buffer and writes them raw from position 0 of a new file, so
	 * buffer must hold at least the bitmap's byte count. clear resets the position before the
	 * copy, and flip sets the limit to the bytes copied.
	 */
	public static void writeBitmapRaw( Bitmap bitmap, ByteBuffer buffer, File file ) {
		FileChannel out = null;
		try {
			((Buffer) buffer).clear();
			bitmap.copyPixelsToBuffer(buffer);
			((Buffer) buffer).flip();
			out = new FileOutputStream( file ).getChannel();
			out.write(buffer, 0);
		} catch( FileNotFoundException e ) {
			throw new RuntimeException( e );
		} catch( IOException e ) {
			final String MSG_FULL = "no space";
			String msg = e.toString();
			if(msg != null && msg.toLowerCase( Locale.ENGLISH ).contains( MSG_FULL) ){
				throw new WrappedIOException(e); //wrap to ignore
			}
			throw new RuntimeException( e );
		}finally{
			try{ if(out!=null) out.close(); } catch(IOException ex){}
		}
	}

	/**
	 * Encodes losslessly to PNG in memory.
	 */
	public static byte[] bitmapToPng(Bitmap bitmap) {
		ByteArrayOutputStream mapData = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 0, mapData); // 0 is ignored in lossless
		return mapData.toByteArray();
	}

	/**
	 * Decodes with the shared ARGB_8888 options.
	 */
	public static synchronized Bitmap decodeBitmap(byte[] bytes) {
		return decodeBitmap( bytes, Bitmap.Config.ARGB_8888 );
	}

	/**
	 * Returns null for null input or for bytes that do not decode. It is synchronized like
	 * getDecodeOptions because the options objects are shared.
	 */
	public static synchronized Bitmap decodeBitmap(byte[] bytes, Bitmap.Config config) {
		if( bytes != null ){
			BitmapFactory.Options options = getDecodeOptions( config );
			Bitmap bitmap = BitmapFactory.decodeByteArray( bytes, 0, bytes.length, options );
			if( bitmap != null ){
				return bitmap;
			}
		}
		return null;
	}

	/**
	 * Creates one options object per config on first use. Any config other than RGB_565 or
	 * ARGB_4444 gets the ARGB_8888 options.
	 */
	public static synchronized BitmapFactory.Options getDecodeOptions(Bitmap.Config config) {
		if( config == Bitmap.Config.RGB_565 ){
			if( optionsRgb565 == null ){
				BitmapFactory.Options options = new BitmapFactory.Options();
				optionsRgb565 = options;
				options.inPurgeable = false;
				options.inPreferredConfig = Bitmap.Config.RGB_565;
			}
			return optionsRgb565;
		}
		if( config == Bitmap.Config.ARGB_4444 ){
			if( optionsArgb4444 == null ){
				BitmapFactory.Options options = new BitmapFactory.Options();
				optionsArgb4444 = options;
				options.inPurgeable = false;
				options.inPreferredConfig = Bitmap.Config.ARGB_4444;
			}
			return optionsArgb4444;
		}
		if( optionsArgb8888 == null ){
			BitmapFactory.Options options = new BitmapFactory.Options();
			optionsArgb8888 = options;
			options.inPurgeable = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		}
		return optionsArgb8888;
	}

	// Coordinates are given in micro-degrees; the result is "lat,lon"
	public static String toLatLonString(int lonE6, int latE6) {
		// Divides by 1E06 and cuts each decimal string to 8 characters; e.g. latE6 35681236 gives
		// 35.68123 and lonE6 139767125 gives 139.7671.
		String lat = String.valueOf( latE6 / 1E06 );
		String latStr = lat.length() > 8 ? lat.substring( 0, 8 ) : lat;
		String lon = String.valueOf( lonE6 / 1E06 );
		return latStr + "," + (lon.length() > 8 ? lon.substring( 0, 8 ) : lon);
	}

	/**
	 * Builds a static map request with S and G markers, draws the route in red from the quarter
	 * point on and in blue over the first quarter, signs it and decodes the fetched image. Returns
	 * null when signing fails or nothing decodes. Example: 10 points give quarter 2, so blue
	 * covers points 0 to 2 and red covers 2 to 9.
	 */
	public static Bitmap loadRouteMapImage(Context ct, float startLon, float startLat, float goalLon, float goalLat, int width, int height, ArrayList points) {
		ArrayList firstPath = new ArrayList();
		ArrayList restPath = new ArrayList();
		int quarter = points.size() / 4;
		for( int i = 0; i < points.size(); i++ ){
			GeoPoint p = (GeoPoint) points.get(i);
			if( i < quarter ){
				firstPath.add( toLatLonString( (int) (p.lon * 1E6), (int) (p.lat * 1E6) ) );
			}else if( i == quarter && quarter != 0 ){
				firstPath.add( toLatLonString( (int) (p.lon * 1E6), (int) (p.lat * 1E6) ) );
				restPath.add( toLatLonString( (int) (p.lon * 1E6), (int) (p.lat * 1E6) ) );
			}else{
				restPath.add( toLatLonString( (int) (p.lon * 1E6), (int) (p.lat * 1E6) ) );
			}
		}
		String url = "https://maps.google.co.jp/maps/api/staticmap?mobile=false&sensor=false&key="
				+ "API_KEY_PLACEHOLDER"
				.concat( AppUtil.decryptString( ct, "/maps/api/staticmap", "E82D198F4AC74989E08A6E6064891EFC" ) ) + "&size=" + width + "x"
				+ height + "&markers=color:blue|label:S|" + startLat + "," + startLon + "&markers=color:red|label:G|" + goalLat + "," + goalLon
				+ "&path=color:0xff0000|weight:5|" + TextUtils.join( "|", restPath );
		// A blue path needs two points; with fewer than four input points quarter is 0 and no blue
		// path is added.
		if( firstPath.size() >= 2 ){
			url = url + "&path=color:0x0000ff|weight:5|" + TextUtils.join( "|", firstPath );
		}
		String signKey = AppUtil.decryptString( ct, "/maps/api/staticmap",
				"40C988ECD296295E0069729E9FC147B93D8AA92329E5A40DD57267EB583C8E97" );
		String signedUrl;
		try {
			signedUrl = GeoJsonUtil.signUrl( signKey, new URL( url ) );
		} catch( MalformedURLException | NoSuchAlgorithmException | InvalidKeyException e ) {
			return null;
		}
		if( MainAct.debugMode || BookmarkAct.debugMode ){
			// the query holds the key and signature, so only the path is logged
			int queryIndex = signedUrl.indexOf( '?' );
			Log.d( "**chiz GoogleImageLoad", "GET " + (queryIndex >= 0 ? signedUrl.substring( 0, queryIndex ) : signedUrl) );
		}
		return decodeBitmap( ImageLoader2.fetchBytes( signedUrl ) );
	}

	/**
	 * Describes a tile source with zoom levels 6 to 18. The mode parameter is 0 for id 2100000000
	 * and 1 otherwise, prefixed by a debug or release tag chosen from the app's debuggable flag.
	 */
	public static CellSourceParser buildOsmTileSource(Context ct, int id) {
		CellSourceParser src = new CellSourceParser();
		src.id = id;
		src.zoomLevels = zoomLevels;
		src.copyright = "";
		src.name = ct.getString( R.string.msxml_2gr );
		int mode = id == 2100000000 ? 0 : 1;
		src.urlTemplate = new StringBuilder( "http://tiles.example/tileProxy/getTile.php?map=osm1&z={z}&x={x}&y={y}&mode=" )
				.append( new StringBuilder().append( AppUtil.isDebuggable( ct ) ? "osm1d" : "osm1r" ).append( mode ).toString() )
				.append( "&a={auth}" ).toString();
		src.flippedOrigin = false;
		src.scaleOption = 1;
		src.httpChecker = new Pair( "auth", null ); // TileImageLoader computes the {auth} value
		return src;
	}

	/**
	 * Builds a spinner dialog with an empty title that a touch outside cannot cancel; the caller
	 * shows it.
	 */
	public static DetachSafeProgressDialog createProgressDialog(Activity act, String message) {
		DetachSafeProgressDialog dlg = new DetachSafeProgressDialog( act );
		dlg.setTitle( "" );
		dlg.setMessage( message );
		dlg.setIndeterminate( false );
		dlg.setProgressStyle( ProgressDialog.STYLE_SPINNER );
		dlg.setCanceledOnTouchOutside( false );
		return dlg;
	}

	/**
	 * Starts the runnable on a new BackgroundThread. An OutOfMemoryError while creating or
	 * starting the thread is swallowed, and the runnable then does not run.
	 */
	public static void runInBackground(Runnable runnable) {
		try {
			new BackgroundThread( 3, runnable ).start();
		} catch( OutOfMemoryError e ) {}
	}

	/**
	 * Shows a progress dialog, then runs the task in the background through DialogTaskRunner,
	 * which receives the dialog.
	 */
	public static void runWithProgress(Activity act, String message, Runnable runnable) {
		Dialog dlg = createProgressDialog( act, message );
		dlg.show();
		runInBackground( new DialogTaskRunner( runnable, act, dlg, 13, false ) );
	}

	/**
	 * Polls every 2 seconds. While the dialog is showing, the percentage read from the
	 * SNdkProgress cache file is appended to message and a ProgressPoller is posted for the next
	 * round; once the dialog is dismissed, the chain stops.
	 */
	public static void updateProgressFromFile(Activity act, Handler handler, String message, DetachSafeProgressDialog dlg) {
		if( isDialogDismissed( dlg ) ){
			return;
		}
		File fProgress = new File( act.getCacheDir(), "SNdkProgress" );
		if( fProgress.exists() ){
			setProgressMessage( act, dlg, message + "(" + readFileString( fProgress ) + "%)" );
		}
		handler.postDelayed( new ProgressPoller( act, handler, message, dlg, 8 ), 2000L );
	}

	/**
	 * Reads the whole file into memory using a 2 KB buffer on API 21 and later, 1 KB before that.
	 */
	public static byte[] readFileBytes(File file) throws IOException {
		byte[] buf = new byte[Build.VERSION.SDK_INT >= 21 ? 2048 : 1024];
		InputStream in = null;
		ByteArrayOutputStream out = null;
		try {
			in = new BufferedInputStream( new FileInputStream( file.getAbsolutePath() ) );
			out = new ByteArrayOutputStream();
			int iByte;
			while( (iByte = in.read( buf )) > 0 ){
				out.write( buf, 0, iByte );
			}
			return out.toByteArray();
		} finally {
			closeInput( in );
			closeOutput( out );
		}
	}

	/**
	 * Reads to end of stream and closes in.
	 */
	public static byte[] readStreamBytes(InputStream in) throws IOException {
		byte[] buf = new byte[1024];
		ByteArrayOutputStream out = null;
		try {
			out = new ByteArrayOutputStream();
			int iByte;
			while( (iByte = in.read( buf )) > 0 ){
				out.write( buf, 0, iByte );
			}
			out.flush();
			return out.toByteArray();
		} finally {
			closeInput( in );
			closeOutput( out );
		}
	}

	/**
	 * Decodes with the platform default charset. Any IOException, including a missing file, gives
	 * an empty string, which the bookmark loaders treat as no entries.
	 */
	public static String readFileString(File file) {
		try {
			byte[] bytes = readFileBytes( file );
			return new String( bytes );
		} catch( IOException e ) {
			logFileDebug( e.toString() );
			return "";
		}
	}

	/**
	 * A missing source gives an empty string; other I/O errors throw.
	 */
	public static String readStreamString(InputStream in) {
		try {
			byte[] bytes = readStreamBytes( in );
			return new String( bytes );
		} catch( FileNotFoundException e ) {
			return "";
		} catch( IOException e ) {
			throw new RuntimeException( e );
		}
	}

	/**
	 * Tries Windows-31j, then SJIS, keeping the first whose round trip reproduces the bytes;
	 * otherwise the platform default charset is used.
	 */
	public static String readFileTextDetect(File file) {
		try {
			byte[] bytes = readFileBytes( file );
			if( isCharsetMatch( "Windows-31j", bytes ) ){
				return new String( bytes, "Windows-31j" );
			}
			if( isCharsetMatch( "SJIS", bytes ) ){
				return new String( bytes, "SJIS" );
			}
			return new String( bytes );
		} catch( FileNotFoundException e ) {
			return "";
		} catch( IOException e ) {
			throw new RuntimeException( e );
		}
	}

	/**
	 * Reads a raw resource line by line and ends every line with a newline, whatever line endings
	 * the resource had.
	 */
	public static String readRawResource(GlesMapAct act, int resId) {
		InputStream in = act.getResources().openRawResource( resId );
		try {
			BufferedReader reader = new BufferedReader( new InputStreamReader( in ) );
			StringBuilder buf = new StringBuilder();
			while( true ){
				String line = reader.readLine();
				if( line == null ){
					break;
				}
				buf.append( line );
				buf.append( "\n" );
			}
			reader.close();
			return buf.toString();
		} catch( IOException e ) {
			throw new RuntimeException( e );
		}
	}

	/**
	 * Returns the hex MD5 of the file's content, streamed in 1 KB chunks; any failure becomes a
	 * RuntimeException.
	 */
	public static String md5Hex(File file) {
		FileInputStream in = null;
		byte[] digest;
		try {
			MessageDigest md = MessageDigest.getInstance( "MD5" );
			in = new FileInputStream( file.getAbsolutePath() );
			byte[] buf = new byte[1024];
			int iByte;
			while( (iByte = in.read( buf )) >= 0 ){
				md.update( buf, 0, iByte );
			}
			digest = md.digest();
		} catch( Exception e ) {
			throw new RuntimeException( e );
		} finally {
			closeInput( in );
		}
		return AppUtil.toHex( digest );
	}

	/**
	 * Treats the bytes as valid in enc when decoding and re-encoding reproduces them byte for
	 * byte. Bytes the charset cannot map come back different and make the check fail.
	 */
	public static boolean isCharsetMatch(String enc, byte[] byteArr) {
		logFileDebug("checkCharset: enc=" + enc);
		final byte[] bytes2;
		try {
			bytes2 = new String( byteArr, enc ).getBytes( enc );
		} catch( UnsupportedEncodingException ex ) {
			throw new RuntimeException( "encoding=" + enc, ex );
		}
		String MSG_HEADER   = "-->";
		String MSG_NOTMATCH = "Not matched";
		String MSG_MATCH    = "Matched";
		if( byteArr.length != bytes2.length ){
			logFileDebug(MSG_HEADER+MSG_NOTMATCH);
			return false;
		}
		for(int i=0;i<byteArr.length;i++) {
			if( byteArr[i] != bytes2[i] ){
				logFileDebug(MSG_HEADER+MSG_NOTMATCH);
				return false;
			}
		}
		logFileDebug(MSG_HEADER+MSG_MATCH);
		return true;
	}

	/**
	 * Updates the dialog text on the UI thread, so worker threads can call it.
	 */
	public static void setProgressMessage( Activity act, final ProgressDialog prog_dlg, String message ) {
		act.runOnUiThread( new DeleteProgressTask(prog_dlg , 29,  message) );
	}

	/**
	 * Shows whole MB at 1 MB or more, else whole KB; anything under 1 KB shows as 1KB and 0 shows
	 * as 0KB. For example, 1536 gives 1KB and 3500000 gives 3MB.
	 */
	public static String formatSize( long size ){
		if( size ==0 ){
			return "0KB";
		}
		int sz = (int)(size/1024);
		int szMB = (int)(size/1024/1024);
		String str;
		if( szMB>=1 ){
			str = szMB+"MB";
		}else if( sz>=1 ){
			str = sz+"KB";
		}else{
			str = "1KB";
		}
		return str;
	}

	/**
	 * Escapes newlines as backslash-n, drops tabs and carriage returns, and turns commas into
	 * spaces so the value stays in one CSV cell; null becomes empty.
	 */
	public static String escapeCsvField(String s) {
		return (s == null ? "" : s).replace( "\n", "\\n" ).replace( "\t", "" ).replace( "\n", "" ).replace( "\r", "" )
				.replace( ",", " " );
	}

	/**
	 * Same as escapeCsvField but keeps commas; unescapeNewlines reverses the newline escape.
	 */
	public static String escapeTsvField(String s) {
		return (s == null ? "" : s).replace( "\n", "\\n" ).replace( "\t", "" ).replace( "\n", "" ).replace( "\r", "" );
	}
}
