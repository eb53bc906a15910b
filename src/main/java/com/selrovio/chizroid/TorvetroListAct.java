/*
 * Lists items fetched through TorvetroApi with the saved login token. Each row shows a thumbnail,
 * a distance and time summary, and a title color for the selected or pinned state. Pinned ids and
 * favorites are kept in the "YRST2" preferences. onCreate reads the intent extras, stops early
 * when the track directory is not writable or no token is saved, and sets the static formatters.
 * Unless a detail id was passed, it then builds the list and calls startRequest. onResume creates
 * the two bitmap keepers and either downloads one record or refreshes the visible rows; onStop
 * stops and releases them, so the keepers exist only between onResume and onStop.
 */
package com.selrovio.chizroid;

import app.ui.StringUtil;

import torvetro.TorvetroApi;
import torvetro.TorvetroItem;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.AppUtil;
import app.ui.BitmapSource;
import app.ui.BookmarkStorage;
import app.ui.CacheCleanThread;
import app.ui.DetachSafeProgressDialog;
import app.ui.GeoUtil;
import app.ui.ItemClickHandler;
import app.ui.LongClickHandler;
import app.ui.MultiRowAdapter;
import app.ui.Pair;
import app.ui.BackgroundTask3;
import app.ui.RouteApi;
import app.ui.ScrollListener;
import app.ui.SettingsStore;
import app.ui.ThumbnailKeeper;
import app.ui.TrackStore;
import app.ui.TorvetroRenderer;
import app.ui.ViewUtil;
import app.ui.TorvetroClickListener;
import app.ui.TorvetroListTask;
import app.ui.BackgroundTask2;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class TorvetroListAct extends Activity {

	/**
	 * The static formatters and weekday names are assigned only in onCreate and read by the static
	 * format methods, so onCreate must have run before any of those methods is called.
	 */
	public static SimpleDateFormat lapTimeFormat;
	public static String[] weekNames;
	public static SimpleDateFormat timeFormat;
	public static boolean debug;

	/**
	 * Title colors used by refreshVisibleItems: blue marks the selected item and gray marks a
	 * pinned one; every other row gets white.
	 */
	public static final int colorGray =Color.parseColor("#8899aa");
	public static final int colorBlue =Color.parseColor("#4040ff");

	public boolean shutdownProcess;
	public ListView listView;
	/**
	 * Row items shared with the adapter; refreshVisibleItems indexes this list by list position.
	 */
	public ArrayList itemList;
	/**
	 * Pinned ids loaded from the "PT" preference and extended by selectItem; a row whose id is in
	 * this set gets a gray title.
	 */
	public HashSet favIds;
	public MultiRowAdapter adapter;
	public boolean isComplete;
	/**
	 * Boxed so that null means nothing has been selected yet; it is set only by selectItem.
	 */
	public Integer selectedId;
	public ThumbnailKeeper thumbKeeper;
	public TorvetroRenderer routeMapKeeper;
	/**
	 * The keeper refreshVisibleItems draws thumbnails from. onResume sets it to thumbKeeper and
	 * onStop clears it, so a refresh while stopped returns at once.
	 */
	public BitmapSource currentCache;
	public int id;
	public String name;
	public int pointX;
	public int pointY;
	/**
	 * Comes from the "D" extra. A value above zero makes this instance download that one record
	 * and never build the list.
	 */
	public int detailId;
	/**
	 * Comes from the "TK" extra and is read only by updateTitle. The API client uses the separate
	 * saved token read in onCreate.
	 */
	public String token;
	public int mode;
	public boolean requestCompleted;
	public TorvetroApi apiClient;
	public DetachSafeProgressDialog progressDialog;
	public AlertDialog alertDialog;
	public View headerView;
	public ArrayList list;
	public Map cache;
	public boolean seqImageLoad;

	public float density= 1;

	public static void log(String msg) {
		if(debug) Log.d("**chiz TorvetroListAct",msg);
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before the first log call, so that call already respects the debug flag.
		debug= AppUtil.isDebuggable(this);
		log("onCreate");

		// Checked before any other work, because thumbnails and downloaded records are written
		// under the track directory.
		if(!BookmarkStorage.isWritableDir(new File(SdCardManageAct.getSdTrackPath(this)))){
			Toast.makeText(this, R.string.sa_disable_sdcard_dm, Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		density= AppUtil.getDisplayMetrics(this).density;

		Bundle extras= getIntent().getExtras();
		if(extras!=null){
			id= extras.getInt("I",0);
			log("id="+id);
            name= extras.getString("N");

			// Holds two integers separated by one space; for example "120 45" gives pointX 120 and
			// pointY 45, which onResume hands to routeMapKeeper as its marker.
			String xy= extras.getString("XY");
			if(xy!=null){
				String[] dest= xy.split(" ");
                pointX= Integer.valueOf(dest[0]);
                pointY= Integer.valueOf(dest[1]);
			}

			detailId= extras.getInt("D");
			log("d="+detailId);

			token= extras.getString("TK");
			log("tk="+token);
		}

		// This local variable shadows the field and comes from saved login state rather than from
		// the intent.
		final String token= TorvetroInitAct.getSavedToken(this);
		if(token==null) {
			Toast.makeText(TorvetroListAct.this, R.string.yra_t_pleaselogin, Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		log("recycle");
		if(apiClient==null){
			apiClient= new TorvetroApi(token, 2);
			log("fixed");
		}

		lapTimeFormat= new SimpleDateFormat(getString(R.string.yra_laptimeformat));
        // UTC keeps a duration, formatted as a Date counted from the epoch, reading as elapsed
        // time with no local offset added.
        lapTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		weekNames= getResources().getStringArray(R.array.yr_week);
		timeFormat= new SimpleDateFormat(getString(R.string.yra_timeformat));

		// In detail mode this return skips setContentView, so listView, itemList and adapter stay
		// null; onResume downloads the record instead.
		if(detailId>0) return;

		setContentView(R.layout.yrlist);
		ViewUtil.applyInsets(this.findViewById(R.id.flMain));

		itemList= new ArrayList();
		mode= 1;

		// "PT" holds comma-separated ids; for example "12,7," gives {12, 7}, because split drops
		// the trailing empty piece and any non-numeric piece is skipped.
		HashSet pinned= new HashSet();
		String cont= getSharedPreferences("YRST2", 0).getString("PT", null);
		if(!TextUtils.isEmpty(cont)){
			for(String t: cont.split(",")){
				try {
					pinned.add(Integer.valueOf(t));
				} catch(NumberFormatException e){}
			}
		}
		favIds= pinned;
		// Called after itemList exists, so the title shows the "(0+)" suffix until items arrive.
		updateTitle();

		// The adapter gets the same itemList instance, so later additions to the list reach it.
		adapter= new MultiRowAdapter(this, this, itemList);

		listView= (ListView)findViewById(R.id.listYr);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new ItemClickHandler(5, this));
		listView.setOnItemLongClickListener(new LongClickHandler(this, 2));
		listView.setOnScrollListener(new ScrollListener(1, this));

        ((Button)findViewById(R.id.btnKrMode)).setOnClickListener(new TorvetroClickListener(this, 3));
        ((Button)findViewById(R.id.btnKrClose)).setOnClickListener(new TorvetroClickListener(this, 4));

		// Runs last because startRequest touches txtKrTitle, which exists only after
		// setContentView.
		startRequest();
	}

	/**
	 * Pins the item, rewrites the whole pinned set to preferences, and marks it selected; row
	 * colors change on the next refreshVisibleItems.
	 */
	public static void selectItem(TorvetroListAct owner, TorvetroItem it){
		owner.favIds.add((it.id));
		savePinnedIds(owner, owner.favIds);
		owner.selectedId= it.id;
	}

	// date with the weekday name in brackets
	public static String formatDate(GregorianCalendar cal) {
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting one indexes
		// weekNames from 0, which requires seven entries in that order.
		String week= weekNames[cal.get(Calendar.DAY_OF_WEEK)-1];
		return timeFormat.format(cal.getTime())+"("+week+")";
	}

	/**
	 * When the start and end strings are equal, the result is one date followed by yra_timedesc1;
	 * otherwise it is the start date, yra_timedesc2 and the end date.
	 */
	public static String formatPeriod(Context c, TorvetroItem it) {
		String from= formatDate(TorvetroApi.parseDate(it.startDate));
		if(it.startDate.equals(it.endDate)){
			return StringUtil.builderOf(from).append(c.getString(R.string.yra_timedesc1)).toString();
		}
		String to= formatDate(TorvetroApi.parseDate(it.endDate));
		return StringUtil.builderOf(from).append(c.getString(R.string.yra_timedesc2)).append(to).toString();
	}

	/**
	 * Joins the member tokens and appends " ..." when more members exist than are listed. The
	 * count covers both, so 2 listed and 3 others give 5; null members count as 0.
	 */
	public static String formatMembers(Context c, TorvetroItem it) {
		String text= "";
		int count;
		if(it.members!=null){
			for(int i=0; i<it.members.length; i++){
				text= StringUtil.appendAndBuild(StringUtil.builderOf(text), it.members[i].token, ",");
			}
			count= it.members.length;
		}else{
			count= 0;
		}
		return StringUtil.builderOf(it.otherMemberCount>0? text + " ...": text)
				.append(c.getString(R.string.yra_memdesc, Integer.valueOf(count+it.otherMemberCount))).toString();
	}

	/**
	 * The short form appends the id to a fixed prefix; the long form wraps the id between a prefix
	 * and ".html".
	 */
	public static String getRecordUrl(int id, boolean shortUrl) {
		if(shortUrl) return StringUtil.concatInt("http://yamare.co/", id);
		return StringUtil.concatIntWithSuffix("http://www.torvetro.com/modules/torvetro/detail-", id, ".html");
	}

    @Override
    public final void onStop() {
		log("onStop");
		// The dialog is dismissed and dropped only when it is showing; a dialog that is not
		// showing stays referenced.
		if(progressDialog!=null){
			if(progressDialog.isShowing()){
	            progressDialog.dismiss();
	            progressDialog= null;
	        }
		}
		if(thumbKeeper!=null){
            TrackStore.log("ThumbnailKeeper setStop");
            // The worker is told to stop first. Every cached bitmap value is then set to null and
            // a collection is requested, so thumbnails are released while the activity is stopped;
            // onResume builds a new keeper.
            thumbKeeper.thread.setStop();
            thumbKeeper.thread= null;
            TrackStore.log("freeAllCacheData");
            int i1= 0;
            if(thumbKeeper.cache!=null){
                for(Map.Entry e: (Set<Map.Entry>)thumbKeeper.cache.entrySet()){
                    e.setValue(null);
                    i1++;
                }
                TrackStore.log(i1+" Bitmaps reference set null.");
                System.gc();
            }
            thumbKeeper= null;
        }
        if(routeMapKeeper!=null){
            TrackStore.log("RouteMapKeeper setStop");
            // Released the same way as the thumbnail keeper, through its own queue and bitmap
            // cache.
            routeMapKeeper.thumbQueue.setStop();
            routeMapKeeper.thumbQueue= null;
            TrackStore.log("freeAllCacheData");
            int i1= 0;
            if(routeMapKeeper.bitmapCache!=null){
                for(Map.Entry e: (Set<Map.Entry>)routeMapKeeper.bitmapCache.entrySet()){
                    e.setValue(null);
                    i1++;
                }
                TrackStore.log(i1+" Bitmaps reference set null.");
                System.gc();
            }
            routeMapKeeper= null;
        }
        currentCache= null;
        log("isShutdownProcess="+shutdownProcess);
        // Cache cleanup of the track directory starts only when shutdownProcess was set before
        // stopping.
        if(shutdownProcess) {
            File trackDir= TrackStore.getTrackDir(this);
            new CacheCleanThread(1, trackDir).start();
        }
		super.onStop();
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
	    super.onCreateOptionsMenu(menu);
	    // Item id 1 here is the same id handled by case 1 in onOptionsItemSelected.
	    menu.add(0 , 1, 0, R.string.menu_etc).setIcon(android.R.drawable.ic_menu_preferences);
	    return true;
	}

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
        case 1:
        	startActivity(new Intent(this, GpxManageSettingAct.class));
    		break;
    	}
        // Returns true for every item, including ids that no case matched.
        return true;
    }

	@Override
	public final void onDestroy() {
		log("onDestroy");
		super.onDestroy();
	}

	@Override
	public final void onResume() {
		super.onResume();
		log("onResume");
        // The keepers are built only when missing, which happens on the first resume and after
        // onStop has released them.
        if(thumbKeeper==null){
        	thumbKeeper= new ThumbnailKeeper(this,new Handler(), new TorvetroListTask(this, 0));
        	TrackStore.log("ThumbnailKeeper start");
        	thumbKeeper.trackDir= TrackStore.getTrackDir(this);
        	// Thumbnails go in "yr_th" under the track directory, which is created before the
        	// worker starts.
        	thumbKeeper.thumbDir= new File(thumbKeeper.trackDir, "yr_th");
        	thumbKeeper.thumbDir.mkdirs();
        	thumbKeeper.thread.start();
        }
        if(routeMapKeeper==null){
            routeMapKeeper= new TorvetroRenderer(this, new Handler(), new TorvetroListTask(this, 1));
            // The marker comes from the "XY" extra and stays 0,0 when that extra was absent.
            routeMapKeeper.markerY= pointY;
            routeMapKeeper.markerX= pointX;
            TrackStore.log("RouteMapKeeper start");
            routeMapKeeper.file= TrackStore.getTrackDir(routeMapKeeper.activity);
            routeMapKeeper.thumbQueue.start();
        }
        // Set again on every resume because onStop nulled it.
        currentCache= thumbKeeper;

        if(detailId>0){
        	downloadRecord(detailId);
        }else{
            ((Button)findViewById(R.id.btnKrMode)).setText(R.string.yrx_btnmode1);
        	refreshVisibleItems();
            log("seqImageLoad:"+seqImageLoad);
		    // When seqImageLoad is set, a list task with mode 2 is posted to run 2000 ms later.
		    if(seqImageLoad){
		    	new Handler().postDelayed(
			    		new TorvetroListTask(this, 2),2000);
		    }
        }
	}

	/**
	 * The record goes to "rc_<id>" in the track directory, for example "rc_42". The progress
	 * dialog is shown before the task starts, and onStop dismisses it if it is still showing.
	 */
	public final void downloadRecord(int id) {
        File dir= TrackStore.getTrackDir(this);
		File file= new File(dir, StringUtil.concatInt("rc_", id));
	    progressDialog= BookmarkStorage.createProgressDialog(this, getString(R.string.yra_prg1));
		progressDialog.show();

		int mode=1;
        new BackgroundTask3(id,mode,this,file).start();
	}

	/**
	 * Synchronized on the activity. Child i maps to item first+i, so with first 10 and 6 children,
	 * items 10 to 15 are refreshed.
	 */
	public final synchronized void refreshVisibleItems() {
		if(isFinishing()) return;
	    if(listView==null || currentCache==null || itemList.isEmpty()) return;
	
	    final int first= listView.getFirstVisiblePosition();
	    final int cnt= listView.getChildCount();
	    for(int i=0; i<cnt; i++){
	        View v= listView.getChildAt(i);
	        TorvetroItem it= (TorvetroItem)itemList.get(first+i);
	        ImageView iv= (ImageView)v.findViewById(R.id.yr_img1);

	        final Bitmap bitmap= currentCache.getBitmapFor(it);
	        // With no bitmap yet, the row shows the keeper's default bitmap and is hidden. When a
	        // bitmap later arrives, that hidden state triggers a 500 ms fade from 0.3 to full, so
	        // only newly loaded images fade in.
	        if(bitmap==null){
	        	currentCache.recycle(it);
	            iv.setImageBitmap( currentCache.getBitmap() );
	            iv.setVisibility(View.INVISIBLE);
	        }else{
	        	if(iv.getVisibility()==View.INVISIBLE){
	        		Animation anim= new AlphaAnimation(0.3f, 1.0f);
	        		anim.setDuration(500);
	        		iv.setAnimation(anim);
	        	}
	            iv.setImageBitmap(bitmap);
	            iv.setVisibility(View.VISIBLE);
	        }

	        // The summary is computed once and cached on the item; if the route keeper has none
	        // yet, the next refresh asks again.
	        if(it.summary==null){
    			Pair summary= routeMapKeeper.getSummary(it);
    			if(summary!=null) it.summary= formatDistanceTime(summary);
	        }
	        TextView tv= (TextView)v.findViewById(R.id.yr_ltext2);
			if(it.summary!=null){
	        	tv.setText(it.summary);
        		tv.setVisibility(View.VISIBLE);
			} else tv.setVisibility(View.GONE);

			tv= (TextView)v.findViewById(R.id.yr_ltext1);
			// Selected takes priority over pinned, and pinned over the default white.
			if(selectedId!=null && selectedId==it.id){
				tv.setTextColor(colorBlue);
			} else if (favIds.contains((it.id))) {
				tv.setTextColor(colorGray);
	        }else{
	    		tv.setTextColor(Color.WHITE);
	        }

	    }
	}

	/**
	 * The pair's second value is the distance and its first value is the duration in seconds. For
	 * example, 3600 becomes Date(3600000) formatted in UTC; a zero or negative duration leaves
	 * only the distance after the prefix.
	 */
	public final String formatDistanceTime(Pair summary) {
		String text= GeoUtil.formatDistance(((Integer)summary.second));
		int duration= ((Integer)summary.first);
		if(duration>0) text= StringUtil.joinWith(text,", ",lapTimeFormat.format(new Date(duration*1000)));
		return getString(R.string.yra_disttime_prefix) +text;
	}

	public final void startRequest() {
		TorvetroListTask task= new TorvetroListTask(this, 3);
		log("doTorvetroRequest");
		// Cleared before the task starts, so it reads false for as long as the request is running.
		requestCompleted= false;
		((TextView)findViewById(R.id.txtKrTitle)).setVisibility(View.VISIBLE);
		new BackgroundTask2(this,this, task, 6).start();
	}

	/**
	 * Each id is followed by a comma in set iteration order, for example {3, 8} gives "3,8,"; the
	 * parser in onCreate tolerates the trailing comma. commit writes synchronously.
	 */
	public static void savePinnedIds(final Context c, final HashSet list) {
		final StringBuilder tsv= new StringBuilder();
		Iterator i= list.iterator();
		while(i.hasNext()){
			tsv.append(i.next()).append(",");
		}
		String str= tsv.toString();
		SharedPreferences.Editor editor= c.getSharedPreferences("YRST2", 0).edit();
		editor.putString("PT", str);
		editor.commit();
        log("saved."+ str);
	}

	/**
	 * "FAV" holds one "id<TAB>name" line per favorite. Empty lines and lines with no tab are
	 * skipped; a bad id is skipped in release builds but rethrown when debug is set.
	 */
	public static ArrayList loadFavorites(final Context c) {
		ArrayList list=new ArrayList();
		String cont= c.getSharedPreferences("YRST2", 0).getString("FAV", null);
		String[] idArray, fields;
		if(cont!=null) idArray= cont.split("\n");
		else idArray= new String[0];
		for(String t: idArray){
			 if("".equals(t)) continue;
			fields= t.split("\t");
			if(fields.length<=1) continue;
			try {
				Integer id= Integer.valueOf(fields[0]);
				String name= fields[1];
				list.add(new Pair(id,name));
			} catch(Exception e){if(debug) throw new RuntimeException(e);}
		}
		return list;
	}

    /**
     * Writes the format loadFavorites reads; for example Pair(5, "Home") becomes "5\tHome\n".
     */
    public static void saveFavorites(final Context c, final ArrayList list) {
    	StringBuilder tsv= new StringBuilder();
		for(Object t: list){
			Pair p=(Pair)t;
			tsv.append(p.first).append("\t").append((String)p.second).append("\n");
		}
		String str= tsv.toString();
		SharedPreferences.Editor editor= c.getSharedPreferences("YRST2", 0).edit();
		editor.putString("FAV", str);
		editor.commit();
        log("saved."+ str);
    }

	public static void exportGpx(Activity a, String fileTitle, String fileDesc, int id, File file) {
		int linesMiu= SettingsStore.getMabiDefault(a);
		// For example, with a default of 100, id 50 gives 0 lines and id 150 gives 100.
		int lines= (id<=linesMiu? 0: linesMiu);
		// The start preference comes from "LCYRLS" and defaults to 0.
		int startPref= SettingsStore.getStartPrefs(a).getInt("LCYRLS",0);

		GpxManageAct.showTrackSettingDialog(a,null,
			new String[]{fileTitle,fileDesc,null, String.valueOf(id),"1", String.valueOf(lines),
				null,"0", String.valueOf(0),null, String.valueOf(0), String.valueOf(0),
				String.valueOf(-1)}, false,false,
			startPref, true, null, new RouteApi(a, 13, file));
	}

	/**
	 * Reloads favorites from preferences on every call and returns the first index whose id
	 * matches, or -1.
	 */
	public static int indexOfFavorite(Context c, Integer id) {
		ArrayList favorites= loadFavorites(c);
		for(int i=0; i<favorites.size(); i++){
			Pair p=(Pair)favorites.get(i);
			if(((Integer)p.first).equals(id)) return i;
		}
		return -1;
	}

	public final void updateTitle(){
		// The suffix is "(n+)" while loading is incomplete and "(n)" once isComplete is set; with
		// a null itemList, as in detail mode, there is no suffix.
		String suffix= (itemList==null? "": " ("+itemList.size()+(isComplete? "":"+")+")");
		String lt;
		// An empty token shows the name. A numeric token above zero shows the yla_recid label, so
		// "123" gives that label while "abc" or "0" is shown as it stands.
		if(TextUtils.isEmpty(token)){
			lt= name;
		}else{
			int recId= 0;
			try {
				recId= Integer.parseInt(token);
			} catch(NumberFormatException e){}
			lt= (recId>0? getString(R.string.yla_recid, String.valueOf(recId)): token);
		}
		setTitle(getString(R.string.yra_title,lt)+suffix  +" | "+getString(R.string.app_name));
	}
}
