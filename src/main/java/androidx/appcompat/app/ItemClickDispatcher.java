/*
 * Routes item taps by kind. Kind 2 either toggles a bookmark's map mark, by editing, saving and
 * reloading the stored record list, or centres the map and closes the dialog. Kind 4 passes the
 * item's text to a view intent. Every other kind opens the item's text as a file path in the image
 * viewer.
 */
package androidx.appcompat.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import app.ui.AppUtil;
import app.ui.BookmarkEntry;
import app.ui.TrackTabDialog;
import app.ui.Waypoint;

import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.MainAct;

import java.io.File;
import java.util.ArrayList;

/**
 * Item taps of several lists; kind picks the list. 1 (bookmark editor's photo gallery) and 3 (the
 * photo gallery of a point) open the tapped photo in the image viewer, 2 (the bookmark lists of the
 * map marker dialog) jumps the map to the tapped bookmark, or, when the press went down on the
 * check box side of the row (dialogState.isVisible_), marks or unmarks it on the map (a record built
 * as BookmarkAct.markGroup builds one, with the group's pin), and 4 (a list
 * of links) opens the tapped link.
 */
public final class ItemClickDispatcher implements AdapterView.OnItemClickListener {
    public final Object owner;
    public final Object target;
    public final int kind;

    public ItemClickDispatcher(Object owner, Object target, int kind) {
        this.owner = owner;
        this.target = target;
        this.kind = kind;
    }

    /**
     * Sets the same fields, with kind and target in swapped argument order.
     */
    public ItemClickDispatcher(Object owner, int kind, Object target) {
        this(owner, target, kind);
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        Context context = parent.getContext();
        switch (kind) {
            case 2: {
                // Header rows have no item.
                if (!(item instanceof Waypoint)) {
                    return;
                }
                Waypoint wp = (Waypoint) item;
                MainAct mainAct = (MainAct) target;
                TrackTabDialog state = BookmarkEntry.dialogState;
                if (state != null && state.isVisible_) {
                    ArrayList records = BookmarkEntry.loadRecords(mainAct);
                    // A record at the same latitude and longitude means the bookmark is already
                    // marked, so it is removed; otherwise a new record is built. createRecord
                    // takes the longitude first, while indexOfPosition takes the latitude first.
                    int index = BookmarkEntry.indexOfPosition(records, wp.lat, wp.lon);
                    if (index >= 0) {
                        records.remove(index);
                    } else {
                        records.add(BookmarkEntry.createRecord(mainAct, wp.lon, wp.lat, wp.name, wp.comment,
                                wp.category, wp.time.getTime(), 0, wp.subType,
                                BookmarkAct.getGroupColor(mainAct, wp.sortKey), false, wp.iconId,
                                false, wp.groupId, wp.groupOrder, wp.pointType, wp.sortKey));
                    }
                    // The list is saved before bookmarkList is reloaded from storage, so the map
                    // draws from what was written.
                    BookmarkEntry.saveRawList(mainAct, records);
                    // timeFlags records, under the bookmark's time, whether it is marked now: true
                    // after an add, false after a removal.
                    state.timeFlags.put(wp.time.getTime(), index < 0);
                    mainAct.bookmarkList = BookmarkEntry.loadRecords(mainAct);
                    BookmarkEntry.refreshLists(mainAct);
                    mainAct.refreshOverlay();
                    return;
                }
                // Outside the mark mode the tap is a jump: the map centres on the point, and the
                // dialog closes if there is one.
                mainAct.postTrackPosition(wp.lat, wp.lon, true);
                if (state != null && state.adlg != null) {
                    state.adlg.dismiss();
                }
                return;
            }
            case 4:
                // The item's string form is parsed as a URI and shown by whichever app handles
                // ACTION_VIEW.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.valueOf(item))));
                return;
            // Kinds 1 and 3, and any other kind, reach here.
            default:
                AppUtil.openImageViewer(context, new File(String.valueOf(item)), null, null);
        }
    }
}
