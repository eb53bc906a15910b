/*
 * A ListView whose rows the user can reorder by long-pressing one and dragging it. ACTION_DOWN in
 * onTouchEvent stores a copy of the event, and onItemLongClick uses its coordinates to pick the
 * row, snapshot it into the floating dragView and add that to the window. While dragging is set,
 * each ACTION_MOVE moves the held row's entries in the adapter's three parallel collections to the
 * row under the finger, moves the image and calls item_snap to scroll near the top or bottom edge.
 * ACTION_UP, CANCEL or OUTSIDE removes the image and clears adapter.hiddenPosition.
 */
package com.selrovio.chizroid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewManager;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import app.ui.FloatingImageView;
import app.ui.GroupSortAdapter;

public class DragListView extends ListView implements AdapterView.OnItemLongClickListener{
	public GroupSortAdapter adapter;
	public final FloatingImageView dragView;
	public MotionEvent downEvent;//ACTION_DOWNのイベントを保持しておく
	public boolean dragging = false;

	public DragListView(Context context, AttributeSet attrs){
		super(context, attrs);
		dragView = new FloatingImageView(context);
		// The list listens to its own long clicks, so a long press is what starts a drag.
		setOnItemLongClickListener(this);
	}

	@Override
	public final void setAdapter(ListAdapter adapter){
		if(adapter instanceof GroupSortAdapter){
			super.setAdapter(adapter);
			this.adapter = (GroupSortAdapter)adapter;
		}else{
			throw new RuntimeException("\u5f15\u6570adapter\u304cDragListAdapter\u30af\u30e9\u30b9\u3067\u306f\u3042\u308a\u307e\u305b\u3093\u3002");
		}
	}

	@Override
	public final boolean onItemLongClick(AdapterView ad, View view, int position, long id){
		MotionEvent downEvent = this.downEvent;
		// A long click with no stored ACTION_DOWN is not consumed and starts no drag.
		if(downEvent == null) return false;
		dragging = false;
		final int x = (int) downEvent.getX(), y = (int) downEvent.getY();
		// The row is taken from the stored down coordinates, not from the position argument; a
		// point on no row gives a negative value and the click is left unconsumed.
		position = pointToPosition((int) downEvent.getX(), (int) downEvent.getY());
		if(position < 0) return false;
		// The move handler reads hiddenPosition as the source row of each shift.
		adapter.hiddenPosition = position;
		//getChildAt()はListViewの子要素(リストの現在表示している要素)のみ返す。リストの全て要素を返すわけではない。
		view = getChildAt(position - getFirstVisiblePosition());

		FloatingImageView fview = dragView;
		final ViewManager manager = fview.windowManager;
		// An image still on screen is removed first, so the same view is never added to the window
		// twice.
		if(fview.dragging)//すでにドラッグ表示されていれば、一旦クリアする
			if(fview.dragging){
				manager.removeView(fview);
				fview.dragging = false;
			}

		fview.touchOffsetX = x;
		fview.touchOffsetY = y;
		view.getLocationOnScreen(fview.location);
		// The bitmap matches the row's size and view.draw paints the row into it, giving a static
		// copy that can follow the finger.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), FloatingImageView.bitmapConfig);
		Canvas canvas = new Canvas();
		canvas.setBitmap(bitmap);
		view.draw(canvas);
		fview.setImageBitmap(bitmap);
		fview.setBackgroundColor(FloatingImageView.overlayColor);

		fview.updatePosition(x, y);
		manager.addView(fview, fview.layoutParams);
		fview.dragging = true;

		// Redraws the visible rows so the adapter sees the new hiddenPosition.
		invalidateViews();
		dragging = true;
		return true;
	}

	//ドラッグ中は行の入れ替えと画面端でのスクロールを行う
	@Override
	public final boolean onTouchEvent(MotionEvent event){
		boolean processed;//通常のタッチ操作であれば、ListViewのタッチメソッド(スーパークラス)を実行する
		switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				// The previous copy is recycled before a new one is obtained, because the event
				// passed in is reused by the framework.
				if(downEvent != null) downEvent.recycle();
				downEvent = MotionEvent.obtain(event);
				// Returning false here sends the down to ListView, which still needs it to detect
				// the long press and to scroll.
				processed = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if(!dragging){
					processed = false;
					break;
				}
				final int x = (int) event.getX(), y = (int) event.getY();
				int position = pointToPosition(x, y);
				if(position != AdapterView.INVALID_POSITION){
					//ドラッグ開始行と、現在ドラッグしている行を入れ替える
					int sourcePos = adapter.hiddenPosition;//ドラッグ開始行
					String mOneLabel = adapter.labelsArray[sourcePos];
					String[] mOneColorRow = (String[]) adapter.colorRows.get(sourcePos);
					Integer mOneKey = (Integer) adapter.keys.get(sourcePos);
					// Example: source 2 dropped on row 5 copies rows 3, 4 and 5 into 2, 3 and 4,
					// then puts the held row at 5; moving upward shifts the other way.
					if(sourcePos < position){
						for(int i = sourcePos; i < position; i++){
							adapter.labelsArray[i] = adapter.labelsArray[i + 1];
							adapter.colorRows.set(i, adapter.colorRows.get(i + 1));
							adapter.keys.set(i, adapter.keys.get(i + 1));
						}
					}else if(sourcePos > position){
						for(int i = sourcePos; i > position; i--){
							adapter.labelsArray[i] = adapter.labelsArray[i - 1];
							adapter.colorRows.set(i, adapter.colorRows.get(i - 1));
							adapter.keys.set(i, adapter.keys.get(i - 1));
						}
					}
					adapter.labelsArray[position] = mOneLabel;
					adapter.colorRows.set(position, mOneColorRow);
					adapter.keys.set(position, mOneKey);

					// The next move starts from where the row now sits.
					adapter.hiddenPosition = position;//ドラッグ開始行をいったん乗せかえて入れ替える
				}

				FloatingImageView fview = dragView;
				if(fview.dragging){
					int abs_x = x, abs_y = y;
					fview.updatePosition(abs_x, abs_y);
					fview.windowManager.updateViewLayout(fview, fview.layoutParams);
				}

				invalidateViews();

				int ev_y = (int) event.getY();
				int dragview_h = getHeight();
				// Auto-scroll runs on every move during a drag, even when the finger is over no
				// row.
				item_snap(event, ev_y, dragview_h);
				processed = true;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
				if(downEvent != null) downEvent.recycle();
				// Cleared so a later long click without a fresh ACTION_DOWN is ignored.
				downEvent = null;
				if(!dragging){
					processed = false;
					break;
				}
				adapter.hiddenPosition = AdapterView.INVALID_POSITION;//次のinvalidateViewsで再描画させる

				FloatingImageView fview2 = dragView;
				if(fview2.dragging){
					fview2.windowManager.removeView(fview2);
					fview2.dragging = false;
				}

				invalidateViews();

				dragging = false;
				processed = true;
				break;
			default:
				processed = false;
		}
		// Anything this method did not handle goes to the normal ListView handling.
		if(!processed) return super.onTouchEvent(event);
		return processed;
	}

	//アイテムをドラッグしているとき、画面端でスクロールさせる
	private void item_snap(MotionEvent event, int y, int h){
		int speed;
		// Example with h = 900: tab = 225 and fast_area = 100, so y below 100 gives speed -25, y
		// from 100 to 224 gives -8, y above 800 gives 25 and y from 676 to 800 gives 8.
		int center_y = h / 2;
		int center_x = getWidth() / 2;
		int fast_area = h / 9;
		int tab = h / 4;

		// For the first 500 ms after the finger went down the speed is 0, so no scrolling starts.
		if(event.getEventTime() - event.getDownTime() < 500L){
			speed = 0;
		}else if(y < tab){
			//上方向カーソル処理
			speed = y < fast_area ? -25 : -8;
		}else if(y > h - tab){
			//下方向カーソル処理
			speed = y > h - fast_area ? 25 : 8;
		}else{
			return;//通常は速やかにreturnさせる
		}
		int target_pos = pointToPosition(center_x, center_y);
		// If the centre point lands between rows, a second try is made one divider height lower.
		if(target_pos == -1) target_pos = pointToPosition(center_x, getDividerHeight() + center_y);
		View target = getChildAt(target_pos - getFirstVisiblePosition());
		if(target != null){
			// Setting the centre row's top speed pixels higher or lower shifts the content, so a
			// positive speed brings later rows into view.
			setSelectionFromTop(target_pos, target.getTop() - speed);
		}
	}
}
