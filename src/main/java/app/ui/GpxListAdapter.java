/*
 * ArrayAdapter that draws TimeRecord rows for GpxManageAct. For each row it looks up the attribute
 * strings in dataMap by the record's offsetMs and decodes them with TrackRecord.fromStrings. A
 * record with offsetMs 0 becomes a blank, disabled row. Other rows show name, path, uuid, comment
 * and a time and point-count label, with icon and colors taken from activity state (autoLoaded,
 * gpxMd5Set, removedKeys, pendingKey, batchSelection, batchMode). Observers are held in its own
 * set rather than the base adapter's, so notifyObservers is how they learn of changes.
 */
package app.ui;

import android.database.DataSetObserver;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrovio.chizroid.GpxManageAct;
import com.selrovio.chizroid.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;

import app.ui.DialogUtil;

public final class GpxListAdapter extends ArrayAdapter {

	public final GpxManageAct activity;
    public final LayoutInflater inflater;
    public final ArrayList items;
    /**
     * Keyed by the boxed offsetMs of each TimeRecord, with a String array of track attributes as
     * the value.
     */
    public final LinkedHashMap dataMap;

	public final int COL_DELAY;
	public final int COL_PLAIN;
	public final HashSet observers;

    /**
     * The first activity is kept for its state; the second serves as the Context for the base
     * adapter and the inflater.
     */
    public GpxListAdapter(GpxManageAct gpxmanageact, GpxManageAct gpxmanageact1, ArrayList arraylist, LinkedHashMap linkedhashmap) {
        super(gpxmanageact1, R.layout.gpxkukan_row, arraylist);
		COL_PLAIN = Color.parseColor("#f0a0a0");
		COL_DELAY = Color.parseColor("#c070ff");
		observers = new HashSet();
        activity = gpxmanageact;
        items = arraylist;
        dataMap = linkedhashmap;
        inflater = (LayoutInflater)gpxmanageact1.getSystemService("layout_inflater");
    }

    public final void notifyObservers() {
		Iterator iterator = observers.iterator();
		while (iterator.hasNext()) {
			DataSetObserver datasetobserver2 = (DataSetObserver)iterator.next();
			datasetobserver2.onChanged();
		}
    }

    @Override
    public View getView(int i, View view, ViewGroup viewgroup) {
    	View view1 = view;
        if (view1 == null)
            view1 = inflater.inflate(R.layout.gpxkukan_row, viewgroup, false);
        TextView textview = (TextView)view1.findViewById(R.id.gpxkukan_ltext1);
        TextView textview1 = (TextView)view1.findViewById(R.id.gpxkukan_ltext2);
        TextView textview2 = (TextView)view1.findViewById(R.id.gpxkukan_ltext3);
        TextView textview3 = (TextView)view1.findViewById(R.id.gpxkukan_ltext4);
        TextView svTextView = (TextView)view1.findViewById(R.id.gpxkukan_ltext5);
        GpxManageAct gpxmanageact1 = activity;
		// Reapplied on every bind, including recycled views; the last three views all take the B2
		// setting.
		ViewUtil.setTextSafe(textview, SettingsStore.getFsTrkT2(gpxmanageact1));
		ViewUtil.setTextSafe(textview1, SettingsStore.getFsTrkD2(gpxmanageact1));
		ViewUtil.setTextSafe(textview2, SettingsStore.getFsTrkB2(gpxmanageact1));
		ViewUtil.setTextSafe(textview3, SettingsStore.getFsTrkB2(gpxmanageact1));
		ViewUtil.setTextSafe(svTextView, SettingsStore.getFsTrkB2(gpxmanageact1));

        CheckBox checkbox = (CheckBox)view1.findViewById(R.id.chkBatch);
        ImageView imageview = (ImageView)view1.findViewById(R.id.gpxkukan_img1);
        // 長押し操作領域
		ImageView longtap = (ImageView)view1.findViewById(R.id.gpxkukan_imgLongTapArea);

		TimeRecord timerecord = (TimeRecord)items.get(i);
        // offsetMs 0 marks a placeholder row: texts are cleared, the icon is hidden but keeps its
        // space (INVISIBLE), and the checkbox and long-tap area are removed (GONE).
        if (timerecord.offsetMs == 0L) {
            textview.setText("");
            textview1.setText("");
            textview2.setText("");
            textview3.setText("");
            svTextView.setText("");
            imageview.setVisibility(4);
            checkbox.setVisibility(8);
            longtap.setVisibility(8);
        } else {
            imageview.setVisibility(0);
            longtap.setVisibility(0);
            Long long1 = timerecord.offsetMs;
            // A key missing from dataMap yields null attribs, which is passed to fromStrings
            // unchanged.
            String attribs[] = (String[])dataMap.get(long1);
            TrackRecord decoded = TrackRecord.fromStrings(attribs);
            if (GpxManageAct.debugEnabled) {
            	GpxManageAct.logDebug("key=" + activity.dateFormat.format(new Date(timerecord.offsetMs)) + ",attrib=" + Arrays.toString(attribs));
            }
            imageview.setImageResource(R.drawable.ic_track_gray);
            GpxManageAct gpxmanageact2;
            // The red icon is used when the category is in autoLoaded, or when it is in gpxMd5Set and
            // not excluded. trackSet may be null.
            if (activity.autoLoaded.containsKey(decoded.category)) {
                imageview.setImageResource(R.drawable.ic_track_r);
            } else {
            	gpxmanageact2 = activity;
            	if (gpxmanageact2.gpxMd5Set != null && gpxmanageact2.gpxMd5Set.contains(decoded.category)) {
            		GpxManageAct gpxmanageact3 = activity;
            		if (!gpxmanageact3.removedKeys.contains(decoded.category)) {
            			imageview.setImageResource(R.drawable.ic_track_r);
            		}
            	}
            }
            textview.setText(decoded.name);
            String s2 =  activity.pendingKey;
            int textColor;
            if (s2 != null && s2.equals(decoded.category)) {
            	textColor = -16711936;
            } else {
            	textColor = -1;
            }
            textview.setTextColor(textColor);
            if (TextUtils.isEmpty(decoded.path)) {
            	textview1.setText("");
            	textview1.setVisibility(8);
            } else {
                textview1.setText(decoded.path);
                textview1.setVisibility(0);
            }
            if (TextUtils.isEmpty(decoded.uuid)) {
				textview2.setText("");
	            	textview2.setVisibility(8);
            } else {
				textview2.setText(decoded.uuid);
            	textview2.setVisibility(0);
            }
			if (TextUtils.isEmpty(decoded.comment)) {
				svTextView.setText("");
				svTextView.setVisibility(8);
			} else {
				svTextView.setText(activity.getString(R.string.gma_mobileapn, decoded.comment));
				svTextView.setVisibility(0);
			}

			String timestr;

			// A startTime at epoch 0 means there is no time data. Otherwise zoomLevel is added in
			// minutes, e.g. 15 adds 15 × 60000 = 900000 ms to the shown time.
			if (timerecord.startTime.getTime() == 0L) {
				timestr = activity.getString(R.string.gma_notimedata);
			} else {
				int i1 = decoded.zoomLevel;
				if (i1 == 0) {
	        		timestr = activity.dateFormat.format(timerecord.startTime);
	        	} else {
	        		long starttime = timerecord.startTime.getTime();
	        		starttime += (long)i1 * 60000L;
	        		timestr = activity.dateFormat.format(new Date(starttime));
	        	}
			}

			int pointcount = decoded.pointCount;
        	int colorIndex = decoded.colorIndex;
        	String labeldesc;
        	int color;

        	// The arrow form appears only when colorIndex is non-zero and below pointCount: 500
        	// points with colorIndex 200 gives "(500→200)", while colorIndex 600 gives "(500)".
        	if ((colorIndex != 0) && (pointcount > colorIndex)) {
        		labeldesc = timestr + " (" + pointcount + "→" + colorIndex + ")";
        	} else {
        		labeldesc = timestr + " (" + pointcount + ")";
        	}

        	// 遅れがコンフィグされていれば、表示の文字色を変える
        	if (decoded.zoomLevel != 0) {
        		color = COL_DELAY;
        	} else {
        		color = COL_PLAIN;
        	}
        	// A sortOrder other than 0 or 100 extends the label through DialogUtil with " [" and
        	// "%]" around it, and sets COL_DELAY even when zoomLevel is 0.
        	if ((decoded.sortOrder != 0) && (decoded.sortOrder != 100)) {
        		labeldesc = DialogUtil.format(DialogUtil.append(labeldesc, " ["), decoded.sortOrder, "%]");
        		color = COL_DELAY;
        	}
			textview3.setText(labeldesc);
			textview3.setTextColor(color);

			// The listener is replaced before setChecked, so a recycled checkbox's change events
			// are tied to this row index i, not to the row it showed before.
			checkbox.setOnCheckedChangeListener(new BookmarkCheckListener(this, i, 1));
			checkbox.setChecked(activity.batchSelection.contains(i));
			int visible;
			if (activity.batchMode) {
				visible = View.VISIBLE;
			} else {
				visible = View.GONE;
			}
			checkbox.setVisibility(visible);
        }
        return view1;
    }

    @Override
    public boolean isEnabled(int i) {
        boolean flag;
		try {
			if (((TimeRecord)items.get(i)).offsetMs == 0L)
				flag = true;
			else
				flag = false;
		} catch (IndexOutOfBoundsException e) {
			return false;
		}
        return !flag;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver datasetobserver) {
		observers.add(datasetobserver);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver datasetobserver) {
		observers.remove(datasetobserver);
    }
}
