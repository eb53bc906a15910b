/*
 * Builds a list of bookmarks annotated with distance and optional bearing from the current point,
 * then posts it to MainAct through runOnUiThread. Mode 0 resolves the recent-bookmark entries one
 * by one. Any other mode loads every group plus the default list, sorts them with
 * SortComparator(6) and keeps at most 50. Either way a DispatchTask carries the list (19 or 20),
 * and a ClickTask (2 or 3) is posted in finally, even when loading throws.
 */
package app.ui;

import app.dispatch.DispatchTask;

import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.DispSettingAct;
import com.selrovio.chizroid.MainAct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

import app.ui.SortComparator;

public final class MapItemsLoader implements Runnable {

	public final int mode;
	
	public final MainAct activity;
	public final DetachSafeProgressDialog callback;

	public MapItemsLoader(MainAct act, DetachSafeProgressDialog callback, int mode){
		this.mode=mode;
		this.activity=act; 
		this.callback=callback;
	}

	@Override
	public void run(){
		switch(mode){
		case 0:

			MainAct act = activity;
			try {
				boolean db = DispSettingAct.isDescriptionShown(act);
				ArrayList recent = BookmarkAct.loadRecent(act, true, true);
				ArrayList<Waypoint> bmw = new ArrayList<Waypoint>();
				Pair wrapper = new Pair(new HashMap(), new HashMap());

				Waypoint myloc = act.getCurrentPoint();
				for (Object tso : recent) {
					TaggedValue ts = (TaggedValue) tso;
					Waypoint bw;
					// An index of -1 means the entry is looked up in preferences by timestamp;
					// otherwise it is looked up by tag and index through wrapper, whose two maps
					// persist across loop iterations.
					if (ts.index == -1) {
						bw = BookmarkStorage.findBookmarkInPrefs(act, ts.timestamp);
					} else {
						bw = BookmarkStorage.findBookmarkCached(act, ts.tag, ts.index, wrapper);
					}
										
					// Bookmarks without a time are dropped. speed is reused to hold the distance
					// in meters and seq the bearing; bearingDegrees takes longitude before
					// latitude.
					if (bw.time != null) {
						bw.sortKey=ts.index;
						bw.speed=(float)GpxUtil.distanceMeters(myloc.lat, myloc.lon, bw.lat, bw.lon);
						if(db) bw.seq=GeoUtil.bearingDegrees(myloc.lon, myloc.lat, bw.lon, bw.lat);
						bmw.add(bw);
					}
				}

				TrackTabDialog.fillTimeFlags(BookmarkEntry.dialogState, bmw, act.bookmarkList);

				act.runOnUiThread(new DispatchTask(this, bmw, 19, false));
			} finally {
				// Posted after the result task, and also when loading throws.
				act.runOnUiThread(new ClickTask(2, this));
			}
			break;

		default:
		
			act=activity;
			try{
			
			HashMap gentries = BookmarkStorage.loadBookmarkMap(act);
			ArrayList hall = new ArrayList();
			Set set = gentries.keySet();
			for(Object object : set){
				Integer id = (Integer)object;
				ArrayList curList = BookmarkStorage.loadPosList(act,id.intValue());
				for(Object object2 : curList){
					Waypoint w2 = (Waypoint)object2;
					// sortKey records the group id; the default list uses -1.
					w2.sortKey=id.intValue();
					if(w2.time!=null) hall.add(w2);
				}
			}
			
			ArrayList curList = BookmarkStorage.loadDefaultPosList(act);
			for(Object object2 : curList){
				Waypoint w2 = (Waypoint)object2;
				w2.sortKey=-1;
				if(w2.time!=null) hall.add(w2);
			}
			
			BookmarkEntry.logDebug("cnt="+hall.size());
			boolean db = DispSettingAct.isDescriptionShown(act);
			Waypoint myloc = act.getCurrentPoint();
			for(Object object3 : hall){
				Waypoint w = (Waypoint)object3;
				w.speed=(float)GpxUtil.distanceMeters(myloc.lat, myloc.lon, w.lat, w.lon);
				if(db) w.seq=GeoUtil.bearingDegrees(myloc.lon, myloc.lat, w.lon, w.lat);
			}
			
			Collections.sort(hall, new SortComparator(6));
			
			// keep at most 50 items
			ArrayList<Waypoint> bmw = new ArrayList<Waypoint>();
			int count=0;
			for(Object object4 : hall){
				Waypoint w4 = (Waypoint)object4;
				if(count>=50) break; 
				if(w4.time!=null){
					bmw.add(w4);
					count++;
				}
			}
			
			TrackTabDialog.fillTimeFlags(BookmarkEntry.dialogState, bmw, act.bookmarkList);
			
			act.runOnUiThread(new DispatchTask(this, bmw, 20, false));
			}finally{
				act.runOnUiThread(new ClickTask(3, this));
			}
		}
	}
}
