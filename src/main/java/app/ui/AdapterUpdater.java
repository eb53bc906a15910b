package app.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.viewpager.widget.PagerAdapter;

import com.selrovio.chizroid.BookmarkAct;

/**
 * The pager adapter of the tabbed list screens; kind picks the screen: 1 is BookmarkAct, one page
 * per group tab (groupIndexToId), each a ListView filled by BookmarkAct.setupListAdapter.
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
		BookmarkAct act = (BookmarkAct) activity;
		return act.groupIndexToId == null ? 0 : act.groupIndexToId.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		BookmarkAct act = (BookmarkAct) activity;
		int gid = (Integer) act.groupIndexToId.get(position);
		ListView lv = new ListView(act);
		act.viewsByGroup.put(gid, lv);
		act.setupListAdapter(gid, null, lv);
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
		return POSITION_NONE;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return (CharSequence) ((BookmarkAct) activity).groupNames.get(position);
	}
}
