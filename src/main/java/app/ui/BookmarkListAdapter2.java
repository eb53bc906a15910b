/*
 * Renders each Waypoint of a bookmark group as a list row and keeps its own set of data observers.
 * getView picks a compact or full layout from a cached preference, then fills the title, position,
 * time, address, distance, comment, media tag, pin icon, thumbnails and batch checkbox. Missing
 * address, distance or thumbnail data is not computed here. For the group the activity is showing,
 * the waypoint is put into a loader's ConcurrentHashMap or a delayed task is posted, and the row
 * shows a loading text. refresh() rebuilds the index of marked positions and then calls every
 * registered observer.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.dispatch.DispatchTask;

import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

public final class BookmarkListAdapter2 extends ArrayAdapter {
    public final BookmarkAct activity;
    public final LayoutInflater inflater;

	/**
	 * Backing list shared with the ArrayAdapter superclass; a null element is the add-bookmark
	 * row, and an element with an empty name is a blank placeholder row.
	 */
	public ArrayList items;
	/**
	 * Group id this adapter shows; compared with activity.groupId to decide whether loads are
	 * queued.
	 */
	public final int currentIndex;
	/**
	 * Lookup over activity.markedList by position: findRecordIndex gives the index into that list,
	 * or a negative value when the waypoint is not marked. refresh() replaces it rather than
	 * updating it.
	 */
	public MyLocDialog bookmarkIndex;
	/**
	 * Observers are kept here instead of in the base adapter, so only refresh() notifies them.
	 */
	public final HashSet observers = new HashSet();
	/**
	 * One parser object is shared by all getView calls instead of one per row.
	 */
	public final BookmarkEntry geoCache = new BookmarkEntry();
	public final int highlightColor;
	public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * act supplies markedList and the other activity state; context goes to the superclass and to
	 * the inflater lookup. The superclass and items hold the same waypoints list.
	 */
	public BookmarkListAdapter2(BookmarkAct act, BookmarkAct context, ArrayList waypoints, int displayGroupId){
	    super(context, R.layout.bookmark_row, waypoints);
	    this.activity = act;
	    this.items = waypoints;
		this.currentIndex = displayGroupId;

	    inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    highlightColor = Color.parseColor("#FF69B4");
	    
	    bookmarkIndex = new MyLocDialog(act.markedList);
	}

	// rebuilds the marked-item index and notifies the observers
	public void refresh(){
		// Built before the observers run, so rows redrawn in response already see the new marks.
		bookmarkIndex = new MyLocDialog(activity.markedList);
		
		for(Object obj : observers){
			((DataSetObserver)obj).onChanged();
		}
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        
        ThumbnailHolder holder = null;  
        // A recycled view carries its ThumbnailHolder as its tag; only a fresh inflate creates
        // one.
        if (v == null) {
            v = inflater.inflate(R.layout.bookmark_row, null);
            holder = new ThumbnailHolder(v, 20);
            v.setTag(holder);
		}else{
	        holder = (ThumbnailHolder)v.getTag();
		}
        
		TextView text1 = (TextView) v.findViewById(R.id.ltext1);
		TextView text4 = (TextView) v.findViewById(R.id.ltext4);
		TextView text5 = (TextView) v.findViewById(R.id.ltext5);
		TextView text6 = (TextView) v.findViewById(R.id.ltext6);

		TextView text2,
		text3;
		ImageView iv_alarmindicator;
		// The line-reduce preference is read from SharedPreferences only while the static cache is
		// null; after that, every row uses the cached value until something clears it.
		Boolean cached = SettingsStore.cachedLineReduce;
		boolean lineReduce;
		if(cached!=null){
			lineReduce = cached.booleanValue();
		}else{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
			lineReduce = prefs.getBoolean("PK_BOOKMARK_LINE_REDUCE", false);

			SettingsStore.cachedLineReduce = lineReduce;
		}
		// Compact mode takes the h variants of the second and third lines and of the alarm icon,
		// and hides lin3. Full mode shows lin3 and hides the h variants, undoing what a recycled
		// compact row left behind.
		if(lineReduce){
			text2 = (TextView) v.findViewById(R.id.ltext2h);
			text3 = (TextView) v.findViewById(R.id.ltext3h);
			iv_alarmindicator = (ImageView) v.findViewById(R.id.imgLongTapAreaH);						
			LinearLayout lin3 = (LinearLayout) v.findViewById(R.id.lin3);
			lin3.setVisibility(View.GONE);
		}else{
			text2 = (TextView) v.findViewById(R.id.ltext2);
			text3 = (TextView) v.findViewById(R.id.ltext3);
			iv_alarmindicator = (ImageView) v.findViewById(R.id.imgLongTapArea);
			LinearLayout lin3 = (LinearLayout) v.findViewById(R.id.lin3);
			lin3.setVisibility(View.VISIBLE);
			TextView text2h = (TextView) v.findViewById(R.id.ltext2h);
			text2h.setVisibility(View.GONE);
			TextView text3h = (TextView) v.findViewById(R.id.ltext3h);
			text3h.setVisibility(View.GONE);
			View imgLongTapAreaH = v.findViewById(R.id.imgLongTapAreaH);
			imgLongTapAreaH.setVisibility(View.GONE);
		}

		ImageView iv = (ImageView) v.findViewById(R.id.img1);
		TextView text_middle = (TextView) v.findViewById(R.id.ltext_middle);
		ViewUtil.applyFontSize(text1, SettingsStore.getFsizeTitle2(activity));
	    ViewUtil.applyFontSize(text2, SettingsStore.getFsizePosition2(activity));
		ViewUtil.applyFontSize(text3, SettingsStore.getFsizePosition2(activity));
		ViewUtil.applyFontSize(text_middle, SettingsStore.getFsizeDesc2(activity));
		ViewUtil.applyFontSize(text4, SettingsStore.getFsizeDesc2(activity));
		ViewUtil.applyFontSize(text5, SettingsStore.getFsizePosition2(activity));
		ViewUtil.applyFontSize(text6, SettingsStore.getFsizePosition2(activity));
		
		CheckBox chk =(CheckBox)v.findViewById(R.id.chkBatch);
		boolean displayingCurrent;
        Waypoint w;
		// Address, distance and thumbnail loads are requested only while the activity is showing
		// this adapter's group.
		if(currentIndex==activity.groupId){
			displayingCurrent=true;
		}else{
			displayingCurrent=false;
		}

		w = (Waypoint) items.get(position);
		if(w==null){
			// a null entry is the "add bookmark" row
			text1.setText(R.string.dialog_bookmark_add);
			text1.setTextColor(Color.WHITE);
			text1.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
			text2.setText(BookmarkAct.formatPosition(activity,activity.dummyItem));
			text3.setText("");
			text4.setVisibility(View.GONE);
			// The add row takes its address and distance from activity.dummyItem. When one is
			// missing, a DispatchTask or DispatchTask2 is posted after 1000 ms, but only for the
			// current group.
			if(activity.showAddress){
				if(activity.dummyItem.extra!=null) text_middle.setText(activity.dummyItem.extra);
				else{
					text_middle.setText(R.string.ba_address_loading);
					if(displayingCurrent) activity.handler.postDelayed(new DispatchTask(this, text_middle, 14, false),1000);
				}
			}else{
				text_middle.setVisibility(View.GONE);
			}
			if(activity.showDistance){
				if(activity.dummyItem.tag!=null) text5.setText(activity.dummyItem.tag);
				else{
					text5.setText(R.string.ba_address_loading);
					if(displayingCurrent) activity.handler.postDelayed(new DispatchTask2(24, this),1000);
				}
			}else{
				text5.setVisibility(View.GONE);
			}
			text6.setVisibility(View.GONE);
			iv.setImageResource(android.R.drawable.ic_input_add);
			iv.setPadding(0,4,0,0);
			iv.setVisibility(View.VISIBLE);
			
			ImageView imgThumb = (ImageView)v.findViewById(R.id.img_thumb);
			imgThumb.setImageDrawable(null);
			imgThumb.setVisibility(View.GONE);

			chk.setVisibility(View.GONE);
			iv_alarmindicator.setVisibility(View.VISIBLE);
			
			return v;
		}

		// An empty name marks a placeholder row: it gets no position, no loads, no icon and no
		// checkbox, and isEnabled reports it as disabled.
		boolean isDummyRecord = "".equals(w.name);
			
		// Example: if markedList holds this waypoint's position at entry 3, alarmed is true and
		// entry 3 is parsed; a groupIdByte of 1 then turns the title pink.
		int alarmedIndex = bookmarkIndex.findRecordIndex(w.lat, w.lon);
		boolean alarmed = alarmedIndex>=0?true:false;
		boolean hprivate = false;
		if(alarmed){
			String his = (String)(activity.markedList.get(alarmedIndex));
			geoCache.parseLine(his);
			if(geoCache.groupIdByte==1) hprivate=true;
		}

		text1.setText(w.name);
		String text1Color;
		String sq = activity.searchQuery;
		// Title colour priority: a name equal to the search query gives green, otherwise a parsed
		// groupIdByte of 1 gives pink, else white.
		if(sq!=null && sq.equals(w.name)) text1Color="#00ff00";
		else if(hprivate) text1Color = "#FF69B4";
		else text1Color = "#ffffff";
		
		text1.setTextColor(Color.parseColor(text1Color));
		if(isDummyRecord){
			text2.setText("");
		}else{
			text2.setText(BookmarkAct.formatPosition(activity,w));
		}
		if(w.time!=null){
			String dstring = dateFormat.format(w.time);
			text3.setText(dstring);
		}else{
			text3.setText("");
		}
		// A cached w.extra is shown directly. Otherwise, in the current group, the waypoint is
		// mapped to this row's TextView in the address loader's map.
		if(activity.showAddress){
			if(w.extra!=null) text_middle.setText(w.extra);
			else{
				if(isDummyRecord){ 
					text_middle.setText("");
				}else if(displayingCurrent){
					text_middle.setText(R.string.ba_address_loading);
					BookmarkAct.logDebug("query:"+position);
					LocationLoaderThread loader = activity.addressLoader;
					if(loader!=null){ 
						ConcurrentHashMap locationCache = (ConcurrentHashMap)loader.imageCache;
						if(locationCache!=null) locationCache.put(w, text_middle);
					}
				}else{
					text_middle.setText("");
				}
				
			}
		}else{
			text_middle.setVisibility(View.GONE);
		}
		// Distance follows the same pattern, except that the map value is a placeholder Integer 0
		// instead of a view.
		if(activity.showDistance){
			if(w.tag!=null) text5.setText(w.tag);
			else{
				if(isDummyRecord){
					text5.setText("");
				}else if(displayingCurrent){
					text5.setText(R.string.ba_address_loading);
					BookmarkAct.logDebug("query:"+position);
					LocationLoaderThread loader = activity.distanceLoader;
					if(loader!=null){ 
						ConcurrentHashMap dataCache = (ConcurrentHashMap)loader.imageCache;
						if(dataCache!=null) dataCache.put(w, Integer.valueOf(0));
					}
				}else{
					text5.setText("");
				}

			}
		}else{
			text5.setVisibility(View.GONE);
		}
		if(w.comment!=null && w.comment.length()!=0){
			text4.setText(w.comment);
			text4.setVisibility(View.VISIBLE);
		}else{
			text4.setVisibility(View.GONE);
		}
		// Category 1 tags the row with sound and category 2 with photo; category 2 is also the
		// only one that enables thumbnails below.
		if(w.category==1){
			text6.setText(R.string.ba_withsound);
			text6.setVisibility(View.VISIBLE);
		}else if(w.category==2){
			text6.setText(R.string.ba_withphoto);
			text6.setVisibility(View.VISIBLE);
		}else{
			text6.setVisibility(View.GONE);
		}
		if(isDummyRecord){
			iv.setVisibility(View.INVISIBLE);

			text1.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
		}else{
			String[] gentries=(String[])activity.groupMap.get(currentIndex);
			short defaultIconId=0;
			if(gentries!=null) defaultIconId = CommonGraphics.parsePinIndex(gentries[2]);
			// An iconId of -1 falls back to the group's pin, parsed from entry 2 of its groupMap
			// array, or to 0 when the group has no entry. For example, iconId -1 with a parsed pin
			// of 5 shows pinDrawableIds[5].
			int iconIndex = w.iconId!=-1?w.iconId:defaultIconId;
			iv.setImageResource(CommonGraphics.pinDrawableIds[iconIndex]);
			iv.setPadding(0,13,0,0);
			iv.setVisibility(View.VISIBLE);
			
			// The check mark beside the title shows that the position is in markedList.
			text1.setCompoundDrawablesWithIntrinsicBounds(alarmed?R.drawable.checkedmark:0, 0, 0, 0);
		}

		// photo thumbnails
		if(activity.showThumbs && w.category==2 && activity.thumbLoader!=null){
			ArrayList photos = activity.thumbLoader.getCachedPhotos(w);
			// Cached photos are shown at once. Otherwise the thumbnails keep their space as
			// INVISIBLE, and in the current group the waypoint is queued.
			if(photos!=null){
				activity.showThumbnails(v, holder, photos);
			}else{
				if(displayingCurrent){
					ConcurrentHashMap imgCache = activity.thumbLoader.textCache;
					if(imgCache!=null) imgCache.put(w, Integer.valueOf(0));
				}
				holder.setThumbsVisibility(View.INVISIBLE);
			}
		}else{
			holder.setThumbsVisibility(View.GONE);
		}

		if(isDummyRecord){
			chk.setVisibility(View.GONE);
			iv_alarmindicator.setVisibility(View.GONE);
		}else{

		// The listener for this position is attached before setChecked, so a change fired by
		// setChecked on a recycled view reaches this row's listener, not the previous row's.
		chk.setOnCheckedChangeListener(new BookmarkCheckListener(this,position,0));
	    chk.setChecked(activity.batchSelection.contains(position));

	    chk.setVisibility(activity.batchMode?View.VISIBLE:View.GONE);

	    iv_alarmindicator.setVisibility(View.VISIBLE);

		}

		return v;
	}

    @Override  
    public void registerDataSetObserver(DataSetObserver dataSetObserver){
    	observers.add(dataSetObserver);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver dataSetObserver){
    	observers.remove(dataSetObserver);
    }
    
    @Override
    public boolean isEnabled(int position){
	    Waypoint w = (Waypoint) items.get(position);
		if(w==null) return !activity.batchMode;
	    return !"".equals(w.name);
    }

};
