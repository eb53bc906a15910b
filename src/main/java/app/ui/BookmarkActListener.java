/*
 * Routes several callback interfaces for a bookmark screen into one BookmarkAct, with kind
 * choosing what accept does. Selecting a ViewPager page selects the group at that position.
 * handleRect fits a rectangle to the left drawer. The two onResult overloads reload stored data
 * into the activity and redraw its lists.
 */
package app.ui;

import android.graphics.Rect;

import androidx.viewpager.widget.ViewPager;

import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.R;

import java.util.ArrayList;
import java.util.HashMap;

public final class BookmarkActListener implements RectHandler, ViewPager.OnPageChangeListener, BookmarkCallback3, ResultCallback2, HashMapCallback {

  public final int kind;
  public final BookmarkAct activity;

  public BookmarkActListener(BookmarkAct _act,
                             int _kind){
    kind = _kind;
    activity = _act;
  }

  @Override
  public final void onPageScrollStateChanged(int pos){
  }

  @Override
  public final void onPageSelected(int position){
    BookmarkAct.logDebug("onPageSelected:" + position);
    activity.selectGroup(position, true);
  }

  @Override
  public final void onPageScrolled(int pos, float offset, int offsetPixels){
  }

  @Override
  public final void handleRect(int id, Rect rect){
    rect.right = 0;
    ViewUtil.adjustRectForView(activity.findViewById(R.id.left_drawer), rect);
  }

  @Override
  public final void accept(double lon, double lat, String str, int indexHint, long regDate, short category, boolean flag, boolean flag2, String str2, short extraShort, int extraInt1, int extraInt2){
    BookmarkAct act = activity;
    switch(kind){
      case 2: {
        // Kind 2 only refreshes the list and ignores every argument.
        int max = BookmarkAct.pendingCode;
        act.refreshList();
        break;
      }

      default:
        // Any other kind finds the stored record whose timestamp equals regDate and rewrites it
        // with its type set to indexHint. A negative index means no record matched, and nothing is
        // saved.
        ArrayList lines = BookmarkEntry.loadRecords(act);
        int bjIndex = BookmarkEntry.indexOfTimestamp(lines, regDate);

        BookmarkAct.logDebug("bjIndex=" + bjIndex + ",regDate=" + regDate);

        if(bjIndex >= 0) {
          BookmarkEntry entry = new BookmarkEntry();
          entry.parseLine((String) lines.get(bjIndex));

          // The byte cast keeps only the low 8 bits, so an indexHint of 300 is stored as 44.
          entry.type = (byte) indexHint;

          lines.set(bjIndex, entry.toRawString());
          BookmarkEntry.saveRawList(act, lines);

          BookmarkAct.logDebug("newType=" + indexHint + ",saved");
        }
        break;
    }
  }

  @Override
  public final void onResult(CoordinateText ct) {
    BookmarkAct act = activity;
    // Leaving search mode reloads the groups first, so the list is rebuilt against the full group
    // set before the item named by latLabel is selected.
    if(act.searchMode != 0) {
      act.searchMode = 0;
      act.loadGroups();
    }

    act.markedList = BookmarkEntry.loadRecords(act);
    act.refreshList();
    act.selectItemByName(ct.latLabel);
  }

  @Override
  public final void onResult(HashMap data){
    BookmarkAct act = activity;
    // The meta map is saved before loadGroups so the groups are rebuilt from the new data. The
    // adapter is notified before setCurrentItem so the pager knows the new page count when it
    // moves to groupIndex.
    BookmarkStorage.saveMetaMap(act, data, false);
    act.loadGroups();
    act.pagerAdapter.notifyDataSetChanged();
    act.refreshAllLists();
    act.viewPager.setCurrentItem(act.groupIndex);
  }
}
