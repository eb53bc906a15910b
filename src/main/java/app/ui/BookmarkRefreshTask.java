/*
 * Runs one of three follow-up actions for a bookmark screen, chosen by the kind given at
 * construction and applied through the listener's activity and bookmark. Kind 0 leaves any search
 * mode and refreshes the lists and drawer, kind 1 marks the listener's bookmark in the current
 * group and saves it, and any other kind shows a short toast with the bookmark's name.
 */
package app.ui;

import android.content.Context;
import android.widget.Toast;

import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.R;

import java.util.ArrayList;
import java.util.Collections;

public final class BookmarkRefreshTask implements Runnable {
    public final BookmarkMenuListener host;
    public final int kind;

    public BookmarkRefreshTask(BookmarkMenuListener activity, int kind) {
        this.kind = kind;
        this.host = activity;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        BookmarkMenuListener menu = this.host;
        switch (kind) {
            case 0: {
                BookmarkAct ba = menu.act;
                int searchMode = ba.searchMode;
                // Groups are reloaded only when leaving a nonzero search mode, but the lists and
                // drawer are refreshed in both cases.
                if (searchMode != 0) {
                    ba.searchMode = 0;
                    ba.loadGroups();
                }
                ba.refreshAllLists();
                menu.act.drawerAdapter.refresh();
                break;
            }
            case 1: {
                Waypoint bookmark = menu.bookmark;
                ArrayList list_temp = BookmarkEntry.loadRecords(menu.act);
                int maxCount = menu.act.markGroup(Collections.singletonList(bookmark), menu.act.groupId, list_temp);
                // The return of markGroup is used as a count of changes: only a positive count
                // writes list_temp back, makes it the activity's marked list and redraws the
                // current adapter, so an unchanged list is never rewritten.
                if (maxCount > 0) {

                    BookmarkEntry.saveRawList(menu.act, list_temp);
                    BookmarkAct ba = menu.act;
                    ba.markedList = list_temp;
                    ba.currentAdapter.refresh();
                }
                break;
            }
            default: {
                Waypoint bookmark = menu.bookmark;
                Context context = menu.act;
                String message = context.getString(R.string.ma_t_alarm_set, bookmark.name);
                Toast.makeText(context, message, 0).show();
                break;
            }
        }
    }
}
