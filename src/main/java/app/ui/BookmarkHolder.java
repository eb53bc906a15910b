/*
 * One click-listener class serves many buttons of the bookmark screen. The kind fixed at
 * construction picks the branch in onClick, and each branch reads or changes fields of the shared
 * BookmarkAct. The batch branches turn the positions in batchSelection into items and hand them
 * on, together with a DispatchTask2 that carries this holder and finishes the batch. The search
 * branches switch searchMode and the drawer adapter, so leaving a search (the default branch)
 * resets the mode and reloads the groups.
 */
package app.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.R;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The buttons of BookmarkAct; kind is the button: 0 recent in the drawer, 1 group filter, 2 group
 * drawer, 3 group menu, 4 and 5 batch mode on and off, 6 select all, 7 move, 8 mark and 9 delete
 * the batch selection, 10 the option menu, 11 leave the drawer search. DispatchTask2 13 and 14
 * finish a batch move or delete and a batch mark.
 */
public final class BookmarkHolder implements View.OnClickListener {
    public final BookmarkAct activity;
    public final int kind;

    public BookmarkHolder(BookmarkAct activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        BookmarkAct act = activity;
        switch (kind) {
            case 0: {
                // The recent bookmarks, newest first, take the drawer like a keyword search.
                ArrayList labels = new ArrayList();
                ArrayList entries = new ArrayList();
                // labels and entries are filled in step, so row i of the drawer's labels matches
                // entry i of cachedList, which pairs the item's index with its tag.
                for (Object o : BookmarkAct.loadRecent(act, true, true)) {
                    TaggedValue item = (TaggedValue) o;
                    labels.add(item.tag);
                    entries.add(new Pair(item.index, item.tag));
                }
                // searchMode 2 marks the recent list, and the default branch sets it back to 0;
                // the cancel button is shown and the recent and filter buttons are hidden, so
                // cancel is the way out.
                act.searchMode = 2;
                act.cachedList = entries;
                act.drawerAdapter = new BookmarkGroupAdapter2(act, act, labels);
                act.drawerList.setAdapter(act.drawerAdapter);
                act.findViewById(R.id.btnBkNdSearchCancel).setVisibility(View.VISIBLE);
                act.findViewById(R.id.btnBkNdRecent).setVisibility(View.GONE);
                act.findViewById(R.id.chkBkNdGroupFilter).setVisibility(View.GONE);
                break;
            }
            case 1: {
                // The filter mode cycles and wraps to 0 after the last icon; with 3 icons it runs
                // 0, 1, 2, 0. The button's tag carries the new mode, and notifyDataSetChanged
                // makes the drawer rebind its rows.
                act.filterMode = (act.filterMode + 1) % BookmarkAct.trackIcons.length;
                ImageButton filter = (ImageButton) v;
                filter.setTag(act.filterMode);
                filter.setImageResource(BookmarkAct.trackIcons[act.filterMode]);
                act.drawerAdapter.notifyDataSetChanged();
                break;
            }
            case 2:
                act.drawerLayout.openDrawer(act.drawerPanel);
                break;
            case 3:
                BookmarkAct.showGroupMenu(act, act.groupIndex);
                break;
            case 4:
            // The on and off buttons both go through the same menu action 5.
            case 5:
                act.handleMenu(5);
                break;
            case 6:
                // Every row whose Waypoint has a non-empty name is added by position; null rows
                // and rows with empty names stay unselected. refreshList then redraws with the new
                // selection.
                for (int i = 0; i < act.items.size(); i++) {
                    Waypoint pos = (Waypoint) act.items.get(i);
                    if (pos != null && !"".equals(pos.name)) {
                        act.batchSelection.add(i);
                    }
                }
                act.refreshList();
                break;
            case 7: {
                // moveToGroup moves the bookmarks themselves, as the item menu's move hands them.
                ArrayList chosen = new ArrayList();
                // The selection holds list positions as Integers, and each is turned into its item
                // in the selection's iteration order.
                for (Iterator it = act.batchSelection.iterator(); it.hasNext(); ) {
                    chosen.add(act.items.get((Integer) it.next()));
                }
                BookmarkAct.moveToGroup(act, chosen, new DispatchTask2(13, this));
                break;
            }
            case 8: {
                ArrayList posList = new ArrayList();
                for (Iterator it = act.batchSelection.iterator(); it.hasNext(); ) {
                    posList.add(act.items.get((Integer) it.next()));
                }
                // The records are loaded fresh and passed to markGroup; they are saved, and become
                // markedList, only when markGroup reports at least one change.
                ArrayList records = BookmarkEntry.loadRecords(act);
                if (act.markGroup(posList, act.groupId, records) > 0) {
                    BookmarkEntry.saveRawList(act, records);
                    act.markedList = records;
                }
                // DispatchTask2 14 runs synchronously here to end the batch, and only then are all
                // lists refreshed.
                new DispatchTask2(14, this).run();
                act.refreshAllLists();
                break;
            }
            case 9:
                // confirmDelete receives the position set itself rather than the items, along with
                // DispatchTask2 13 to finish the batch.
                BookmarkAct.confirmDelete(act, act.batchSelection, new DispatchTask2(13, this));
                break;
            case 10:
                act.openOptionsMenu();
                break;
            // Kind 11 and any other unlisted kind land here: the search text is cleared,
            // searchMode goes back to 0 and loadGroups reloads the groups.
            default: {
                ((EditText) act.findViewById(R.id.edtBkNdSearch)).setText("");
                act.searchMode = 0;
                act.loadGroups();
                break;
            }
        }
    }
}
