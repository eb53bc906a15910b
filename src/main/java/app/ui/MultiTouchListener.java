/*
 * One touch listener whose kind picks both how target is cast and what a touch does; returning
 * true consumes the event. Kind 0 consumes touches while the alarm list is in batch mode, 1 sets
 * the batch loader's flagY, and 2 handles bookmark row taps. Kind 3 feeds a chart's gesture
 * detector and 4 records the last touch point. Kind 5 sets GeoJsonUtil.orderChanged when a press
 * lands in the rightmost rowHeight pixels of the ListView. Any other kind treats target as a
 * SearchResultAdapter.
 */
package app.ui;

import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selrovio.chizroid.ArrivalAlarmList2Act;
import com.selrovio.chizroid.ChartAct;
import com.selrovio.chizroid.DispSettingAct;

public final class MultiTouchListener implements android.view.View.OnTouchListener {

	public final int kind;
	public final Object target;

	public MultiTouchListener(int i, Object obj) {
		kind = i;
		target = obj;
	}

	@Override
	public final boolean onTouch(View view, MotionEvent motionevent) {
		switch (kind) {
			case 0: // '\0'
				ArrivalAlarmList2Act dialoginterface = (ArrivalAlarmList2Act)target;
				return dialoginterface.batchMode;
			case 1: // '\001'
				BatchLoader batchloader = (BatchLoader)target;
				if (!batchloader.flagY)
					batchloader.flagY = true;
				return  false;
			case 2: // '\002'
				int i = motionevent.getAction();
				int clickX = (int)motionevent.getX();
				BookmarkListAdapter bookmarklistadapter = (BookmarkListAdapter)target;
				// Action 0 is ACTION_DOWN and 1 is ACTION_UP. A down to the right of the icon
				// stores the time, and an up within 1500 ms of it dismisses the bookmark dialog
				// and passes the view's tag on. E.g. an up at 1200 ms selects, an up at 2000 ms is
				// ignored.
				if (i == 0 && clickX > bookmarklistadapter.iconSize) {
					bookmarklistadapter.lastUpdated = System.currentTimeMillis();
					return true;
				}
				if (i == 1 && System.currentTimeMillis() < bookmarklistadapter.lastUpdated + 1500L) {
					BookmarkEntry.dialogState.adlg.dismiss();
					String res = (String) view.getTag();
					bookmarklistadapter.activity.setMessageAndRefresh(res, 1);
					return true;
				}
				return false;
			case 3: // '\003'
				ChartAct chartAct = (ChartAct)target;
				chartAct.gestureDetector.onTouchEvent(motionevent);
				return true;
			case 4: // '\004'
				int i_2 = motionevent.getAction();
				int clickX_2 = (int)motionevent.getX();
				DispSettingAct disispsettingact = (DispSettingAct)target;
				disispsettingact.lastTouchX = clickX_2;
				disispsettingact.lastTouchY = (int)motionevent.getY();
				if (i_2 == 0) {
					DispSettingAct.logDebug("curX=" + disispsettingact.lastTouchX + ",curY=" + disispsettingact.lastTouchY);
				}
				return false;
			case 5: // '\005'
				int i_3 = motionevent.getAction();
				int clickX_3 = (int)motionevent.getX();
				if (i_3 == 0) {
					if (clickX_3 > ((ListView)target).getWidth() - GeoJsonUtil.rowHeight)
						GeoJsonUtil.orderChanged = true;
					else
						GeoJsonUtil.orderChanged = false;
				}
				return false;
		}
		// Only views with a non-empty String tag react: a down recolors the text and posts
		// UiUpdateTask kind 2 after 800 ms, and an up restores colorDescription.
		if (!TextUtils.isEmpty((String) view.getTag())) {
			switch (motionevent.getAction() ) {
		        case MotionEvent.ACTION_DOWN:
		        	((TextView)view).setTextColor(0xffff0000);
		        	SearchResultAdapter adapter = (SearchResultAdapter)target;
		        	UiUpdateTask task = new UiUpdateTask(view, 2);
		        	adapter.handler.postDelayed(task, 800L);
		            break;
		        case MotionEvent.ACTION_UP:
		        	((TextView)view).setTextColor(SearchResultAdapter.colorDescription);
		            break;
			}
		}
		return false;
	}
}
