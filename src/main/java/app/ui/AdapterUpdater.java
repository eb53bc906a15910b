/*
 * Each page is a fresh ListView registered with the activity under its group id, so the activity
 * can reach that page's list later. Every lookup goes through the activity's position-to-id list
 * for the screen's kind.
 */
package app.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.viewpager.widget.PagerAdapter;

import com.selrovio.chizroid.ArrivalAlarmList2Act;
import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.GpxManageAct;
import com.selrovio.chizroid.R;

import java.util.ArrayList;

/**
 * The pager adapter of the tabbed list screens; kind picks the screen: 1 is BookmarkAct, one page
 * per group tab (groupIndexToId), each a ListView filled by BookmarkAct.setupListAdapter; 0 is
 * ArrivalAlarmList2Act (groupIndexMap, loadGroupAdapter) and 2 is GpxManageAct (positionToId,
 * bindTrackList).
 */
public final class AdapterUpdater extends PagerAdapter {
	public final Activity activity;
	public final int kind;

	public AdapterUpdater(Activity activity, int kind) {
		this.activity = activity;
		this.kind = kind;
	}

	@Override
	public int getCount() {
		if (kind == 0) {
			ArrivalAlarmList2Act act = (ArrivalAlarmList2Act) activity;
			// A null list or map counts as no pages.
			return act.groupIndexMap == null ? 0 : act.groupIndexMap.size();
		}
		if (kind == 2) {
			GpxManageAct act = (GpxManageAct) activity;
			return act.positionToId == null ? 0 : act.positionToId.size();
		}
		BookmarkAct act = (BookmarkAct) activity;
		return act.groupIndexToId == null ? 0 : act.groupIndexToId.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ListView lv = new ListView(activity);
		if (kind == 0) {
			ArrivalAlarmList2Act act = (ArrivalAlarmList2Act) activity;
			// The position maps to a group id; the cast requires the stored values to be Integers.
			int gid = (Integer) act.groupIndexMap.get(position);
			act.listViews.put(gid, lv);
			ArrayList list = act.loadGroupAdapter(gid, null, lv);
			// Only the current group's page becomes the activity's active list and view.
			if (gid == act.currentGroup) {
				act.alarmList = list;
				act.listView = lv;
			}
		} else if (kind == 2) {
			GpxManageAct act = (GpxManageAct) activity;
			int gid = (Integer) act.positionToId.get(position);
			act.listViews.put(gid, lv);
			act.bindTrackList(lv, gid);
		} else {
			BookmarkAct act = (BookmarkAct) activity;
			int gid = (Integer) act.groupIndexToId.get(position);
			act.viewsByGroup.put(gid, lv);
			act.setupListAdapter(gid, null, lv);
		}
		// The pager expects instantiateItem to add the view itself. Returning that same view pairs
		// with the identity check in isViewFromObject.
		container.addView(lv);
		return lv;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager recreate every page on notifyDataSetChanged, so pages
		// follow group ids that moved after groups were added or removed.
		return POSITION_NONE;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		if (kind == 0) {
			ArrivalAlarmList2Act act = (ArrivalAlarmList2Act) activity;
			int gid = (Integer) act.groupIndexMap.get(position);
			// Group id -1 has no entry in groupNames and uses a fixed string; other groups take
			// element 0 of their String[] entry.
			return gid == -1 ? act.getString(R.string.ba_groupname_sh) : ((String[]) act.groupNames.get(gid))[0];
		}
		if (kind == 2) {
			return (CharSequence) ((GpxManageAct) activity).groupNameList.get(position);
		}
		return (CharSequence) ((BookmarkAct) activity).groupNames.get(position);
	}
}
