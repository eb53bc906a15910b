/*
 * Displays the rows of a drag-sortable list inside a group-sort dialog. showSortDialog flattens a
 * LinkedHashMap into three parallel lists that share one index: display labels, full row arrays
 * and integer keys. They keep the map's iteration order. The adapter goes to a DragListView and to
 * the OK button's listener, so the listener works from the same adapter state. Each row can take
 * its text colour from a chosen column of its row array, and one position can be drawn invisible.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selrovio.chizroid.DragListView;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class GroupSortAdapter extends BaseAdapter {

	public final Activity context;
	public final String[] labelsArray;

	public final ArrayList keys;
	public final ArrayList colorRows;
	/**
	 * A position of -1 matches no row, so all rows show until a caller sets one.
	 */
	public int hiddenPosition = -1;
	/**
	 * A null value means every row is drawn white. Otherwise the value names the column holding a
	 * decimal colour integer.
	 */
	public Integer colorIndex;

	public GroupSortAdapter(Activity context, String[] labelsArray, ArrayList sourceRows, ArrayList sourceKeys) {
		super();
		this.context = context;
		this.labelsArray = labelsArray;
		this.colorRows = sourceRows;
		this.keys = sourceKeys;
	}

	@Override
	public final int getCount() {
		return this.labelsArray.length;
	}

	@Override
	public final Object getItem(int position) {
		return this.labelsArray[position];
	}

	@Override
	public final long getItemId(int position) {
		return (long)position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		// Padding is 7 density-independent pixels converted to pixels. With a scale of 2.0 that
		// gives 14.
		int sf = (int)(7.0f * MainAct.densityScale);
		TextView tv;
		// Padding and size are set only on new views. Colour, text and visibility are set on every
		// call because a recycled view still carries the last row's values.
		if (convertView == null) {
			tv = new TextView(this.context);
			tv.setPadding(sf, sf, 0, sf);
			// Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so the text is 20 dp.
			tv.setTextSize(1, 20.0f);
		} else {
			tv = (TextView)convertView;
		}

		if (this.colorIndex != null) {
			String cc = ((String[])this.colorRows.get(position))[this.colorIndex.intValue()];
			// The colour column must hold a decimal integer string; otherwise parseInt throws
			// NumberFormatException.
			tv.setTextColor(Integer.parseInt(cc));
		} else {
			// -1 as an ARGB value is opaque white.
			tv.setTextColor(-1);
		}

		tv.setText(this.labelsArray[position]);
		if (position == this.hiddenPosition) {
			// 4 is View.INVISIBLE and 0 is View.VISIBLE. The hidden row keeps its height, so list
			// positions do not shift.
			tv.setVisibility(4);
		} else {
			tv.setVisibility(0);
		}

		return tv;
	}

	public static void showSortDialog(Activity activity, LinkedHashMap<Integer, String[]> groupMap, int labelIndex, int dialogTitle, Integer size, HashMapCallback mode, DialogActionRunnable callback) {
		int idx = 0;
		// All three collections are sized from the map and filled in one pass, so label i, row i
		// and key i always belong to the same entry.
		String[] labels = new String[groupMap.size()];
		ArrayList colorRows = new ArrayList(groupMap.size());
		ArrayList keys = new ArrayList(groupMap.size());
		Iterator<Map.Entry<Integer, String[]>> iterator = groupMap.entrySet().iterator();

		while(iterator.hasNext()) {
			Map.Entry<Integer, String[]> itexture = iterator.next();
			int k = ((Integer)itexture.getKey()).intValue();
			String[] rows = (String[])itexture.getValue();
			keys.add(k);
			colorRows.add(rows);
			// The labelIndex column of each row array becomes the text shown for that row.
			labels[idx] = rows[labelIndex];
			++idx;
		}

		AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
		dlg.setTitle(R.string.dla_menu_groupsort);
		View dlgview = activity.getLayoutInflater().inflate(R.layout.bookmark_groupedit, (ViewGroup)null);
		dlg.setView(dlgview);
		GroupSortAdapter adapter = new GroupSortAdapter(activity, labels, colorRows, keys);
		// The size argument becomes the colour column. A null, as the track-order menu passes,
		// means white text.
		adapter.colorIndex = size;
		DragListView listview = (DragListView)dlgview.findViewById(R.id.draglist);
		listview.setAdapter(adapter);
		dlg.setPositiveButton(R.string.dialog_ok, new DialogClickListener8(adapter, dialogTitle, mode));
		dlg.setNegativeButton(R.string.dialog_cancel, new BookmarkDialogClick(7));
		// The neutral reset button is added only when a callback is given.
		if (callback != null) {
			DialogClickListener one = new DialogClickListener(19, callback);
			dlg.setNeutralButton(R.string.tsx_default, one);
		}

		AlertDialog dialog = dlg.show();
		DismissHandler3 h = new DismissHandler3(5, listview);
		dialog.setOnDismissListener(h);
	}
}
