/*
 * Shows group names in a list and, when the activity's navMode is 0, a per-group count beside each
 * name. Each count is read through TrackStore.readKukanListSize and cached by list position. A
 * negative count leaves the count cell blank and starts one background RadioFilterWorker.
 * invalidateCounts empties the cache and notifies the observers this adapter keeps itself, which
 * makes the list redraw and read the counts again.
 */
package app.ui;

import android.app.Activity;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selrovio.chizroid.GpxManageAct;
import com.selrovio.chizroid.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public final class BookmarkGroupAdapter extends BaseAdapter {

	public final Activity context;
	public final ArrayList groupNames;
	public final LayoutInflater inflater;
	public final GpxManageAct activity;
	/**
	 * Maps list position to the count read for that group. Negative counts are cached too, so
	 * readKukanListSize is not called again for that position until invalidateCounts runs.
	 */
	public final HashMap countCache = new HashMap();
	public final HashSet observers = new HashSet();
	/**
	 * Set to true when a RadioFilterWorker is started. While it is true, getView starts no further
	 * worker.
	 */
	public boolean loading;

	public BookmarkGroupAdapter(
			final GpxManageAct activity,
			Activity context,
			ArrayList groupList) {
		super();

		this.activity = activity;

		this.context = context;
		this.groupNames = groupList;

		this.inflater = (LayoutInflater)
				context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Dropping the cache first means the getView calls caused by onChanged read every count again
	 * instead of reusing stale values.
	 */
	public void invalidateCounts() {
		this.countCache.clear();

		Iterator ob = this.observers.iterator();
		while(ob.hasNext()) {
			DataSetObserver o = (DataSetObserver)(ob.next());
			o.onChanged();
		}
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		this.observers.add(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		this.observers.remove(observer);
	}

	@Override
	public int getCount() {
		return groupNames.size();
	}

	@Override
	public Object getItem(int position) {
		// The item is the boxed position itself. The group name comes from groupNames at the same
		// index.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rv = convertView;
		if (rv == null) {
			rv = inflater.inflate(R.layout.bookmark_grouprow, parent,false);
		}
		String groupName = (String) groupNames.get(position);


		TextView tvCol1 = (TextView) rv.findViewById(R.id.bkgroupName);
		tvCol1.setText(groupName);

		TextView tvCol2 = (TextView) rv.findViewById(R.id.bkgroupCnt);
		// Outside navMode 0 the count view is set to GONE, so the name can use the whole row.
		if (this.activity.navMode == 0) {
			if (position == this.activity.groupPosition) {
				tvCol1.setTextColor(Color.GREEN);
				tvCol2.setTextColor(Color.GREEN);
			} else {
				tvCol1.setTextColor(Color.WHITE);
				tvCol2.setTextColor(Color.WHITE);
			}

			Integer cc = (Integer) countCache.get(position);
			if (cc == null) {
				// positionToId is read by the same index as groupNames.
				int baseId = ((Integer)this.activity.positionToId.get(position)).intValue();

				cc = TrackStore.readKukanListSize(this.context, baseId);

				countCache.put(position, cc);
			}

			int coutNum = cc.intValue();
			// A count of 0 is still shown as "0". A negative count uses INVISIBLE rather than
			// GONE, so the row layout keeps the same width.
			if (coutNum >= 0) {
				tvCol2.setText(String.valueOf(cc));
				tvCol2.setVisibility(View.VISIBLE);
			} else {
				tvCol2.setText("");
				tvCol2.setVisibility(View.INVISIBLE);

				// At most one count worker runs at a time, and none starts while loadMode is
				// nonzero. This class never clears loading.
				if (!loading && this.activity.loadMode == 0) {
					loading = true;
					RadioFilterWorker in = new RadioFilterWorker(position, 1, this);
					in.start();
				}
			}

		} else {
			tvCol2.setVisibility(View.GONE);
		}
		return rv;
	}

}
