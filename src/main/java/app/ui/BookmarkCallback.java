/*
 * Handles two callbacks for the bookmark screen and reaches the BookmarkAct through the holder's
 * owner. accept receives the chosen group names and ids: kind 0 marks the groups, and any other
 * kind gathers their points and sets up an alarm dialog. onResult turns a group id back into its
 * list index and opens that group's menu.
 */
package app.ui;

import android.text.TextUtils;

import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public final class BookmarkCallback implements PairCallback, ResultCallback4 {

    public final int kind; // 0=markGroups, otherwise set an alarm on the groups' points
    public final DialogClickListener3 holder;

    public BookmarkCallback(DialogClickListener3 holder, int kind) {
        this.kind = kind;
        this.holder = holder;
    }

    @Override
    public void accept(ArrayList names, ArrayList groupIds) {
        BookmarkAct bookmarkAct = (BookmarkAct) holder.owner;
        switch (kind) {
            case 0:
                bookmarkAct.markGroups(groupIds);
                return;

            default:
                // Points from every chosen group are merged into one list. If the list is empty,
                // no alarm state is set and no dialog opens.
                ArrayList points = new ArrayList();
                for (Iterator iterator = groupIds.iterator(); iterator.hasNext(); ) {
                    Integer groupId = (Integer) iterator.next();
                    points.addAll(BookmarkStorage.loadPosList(bookmarkAct, groupId.intValue()));
                }
                if (!points.isEmpty()) {
                    // The alarm state is kept in static fields of BookmarkAct, and the two
                    // BookmarkRunnable instances (0 and 1) are the dialog's callbacks.
                    BookmarkAct.alarmList = points;
                    BookmarkAct.alarmGroups = groupIds;
                    BookmarkAct.alarmTitle = bookmarkAct.getString(R.string.ba_t_alarm_set, new Object[]{TextUtils.join(",", names)});
                    YtlogObserver.showAlarmDialog(bookmarkAct, points, true, null, new BookmarkRunnable(this, 0), new BookmarkRunnable(this, 1));
                }
        }
    }

    @Override
    public void onResult(int index, int groupId, String label) {
        BookmarkAct bookmarkAct = (BookmarkAct) holder.owner;
        // Finds the first index whose mapped id equals groupId and opens menu action 3 for it.
        // index and label are not used, and with no match nothing happens.
        Iterator iterator = bookmarkAct.groupIndexToId.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            if (((Integer) entry.getValue()).intValue() != groupId)
                continue;
            BookmarkAct.onGroupMenu(bookmarkAct, (Integer) entry.getKey(), 3);
            break;
        }
    }
}
