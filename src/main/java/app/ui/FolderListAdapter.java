/*
 * Turns the host's folderItems list into rows for a list view that uses one row layout, and reads
 * that list from the host on every call so that changes there show on the next redraw. A null
 * entry is drawn as an up-arrow row, and any other entry shows its key, with a folder icon only
 * when it is enabled. Registered observers are kept in a set, but this class never calls them.
 */
package app.ui;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.selrovio.chizroid.R;

import java.util.ArrayList;
import java.util.HashSet;

public final class FolderListAdapter implements ListAdapter {

	public final HashSet observers;

	public final FolderListCommon host;

	public FolderListAdapter(FolderListCommon host)
	{
		super();
		this.host = host;
		observers = new HashSet();
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public int getCount() {
		ArrayList items = host.folderItems;
		// A null list counts as zero rows. getItem, getView and isEnabled do not check for null,
		// so they depend on the list never asking for a position while the count is zero.
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return host.folderItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is used as the id, which is why hasStableIds returns false.
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final FolderListCommon host = this.host;
		// There is only one view type, so any recycled row can be reused as it is.
		if (convertView == null)
			convertView = host.activity.getLayoutInflater().inflate(R.layout.folderlist_row, parent, false);

		PrefEntry pe = (PrefEntry) host.folderItems.get(position);
		TextView txt1 = (TextView)convertView.findViewById(R.id.txtFolderlist_r1);

		// A null entry is the row that leads up to the parent folder
		if (pe == null) {
			txt1.setText("\u2191");
			txt1.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		} else {
			txt1.setText(pe.key);
			txt1.setCompoundDrawablesWithIntrinsicBounds(pe.enabled ? R.drawable.ic_folder : 0, 0, 0, 0);
		}

		return convertView;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isEmpty() {
		return getCount() == 0;
	}

	@Override
	public boolean isEnabled(int position) {
		final FolderListCommon host = this.host;
		PrefEntry pe = (PrefEntry) host.folderItems.get(position);
		// The parent row is always clickable. A disabled entry also becomes clickable whenever
		// host.headerMode is nonzero.
		return pe == null || pe.enabled || host.headerMode != 0;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		observers.add(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		observers.remove(observer);
	}
}
