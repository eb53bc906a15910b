package app.dispatch;

import app.ui.BookmarkStorage;
import app.ui.PairCallback;

import com.selrovio.chizroid.BookmarkAct;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Group menu entry 12 of BookmarkAct: the bookmarks of the groups chosen in the group chooser move
 * into the group whose menu was opened. A name the target group already holds stays where it was
 * (BookmarkAct.applyNewNames skips it).
 */
public final class EcBlockGroup implements PairCallback {
    public final BookmarkAct act;
    public final int groupId;

    public EcBlockGroup(BookmarkAct act, int groupId) {
        this.act = act;
        this.groupId = groupId;
    }

    @Override
    public void accept(ArrayList names, ArrayList groupIds) {
        LinkedHashMap meta = BookmarkStorage.loadBookmarkMap(act);
        for (Object id : groupIds) {
            int source = (Integer) id;
            if (source == groupId) continue;
            ArrayList list = BookmarkStorage.loadPosList(act, source);
            // null keeps each bookmark's own name.
            BookmarkAct.newNames = new String[list.size()];
            BookmarkAct.applyNewNames(act, list, source, groupId, false, () -> { }, meta);
        }
        act.reloadGroups();
    }
}
