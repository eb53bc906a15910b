/*
 * Handles taps for two different screens, and the constructor used picks the behaviour: the
 * bookmark constructor sets kind 0 and the MainAct constructor sets kind 1. For kind 0, onClick
 * turns the importer's loaded ids into the group names pre-checked in a GroupListDialog and then
 * shows that dialog. For kind 1, it removes the track named by the tapped view's tag under
 * MainAct.lock and rebuilds the track dialog. It may then ask about the autoload entry, and it
 * runs the supplied Runnable last.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;

// Shared click handler: kind 0 opens the group selection of a bookmark, kind 1 removes the tapped track
public final class BookmarkClickHandler implements View.OnClickListener {
    /**
     * Set once by each constructor; onClick treats 0 as the bookmark branch and every other value
     * as the track branch.
     */
    public final int kind;
    /**
     * The Object fields hold different types per kind: key is a BookmarkImporter for kind 0 but
     * the track key String for kind 1, so each cast in onClick is valid only in its own branch.
     */
    public final Object owner, map;
    public final Object key, action;
    public final android.view.View anchorView;
    public final android.view.KeyEvent.Callback label;

    public BookmarkClickHandler(MainAct act, View view, Runnable runnable, AlertDialog dialog, LinkedHashMap autoLoadMap, String trackKey) {
        this.kind = 1;
        this.anchorView = view;
        this.owner = act;
        this.action = runnable;
        this.label = dialog;
        this.map = autoLoadMap;
        this.key = trackKey;
    }

    public BookmarkClickHandler(BookmarkImporter importer, GroupListDialog groupDialog, BookmarkAct bookmarkAct, TextView textView, View view, EditText editText) {
        this.kind = 0;
        this.key = importer;
        this.owner = groupDialog;
        this.action = bookmarkAct;
        this.label = textView;
        this.anchorView = view;
        this.map = editText;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: {
                ArrayList ids = (ArrayList) ((BookmarkImporter) key).loadedUrls;
                MultiCallback callback = new MultiCallback(7, this);
                GroupListDialog groupDialog = (GroupListDialog) owner;
                BookmarkAct bookmarkAct = (BookmarkAct) action;
                if (ids != null) {
                    HashSet checked = groupDialog.initialChecked;
                    // The set is cleared only when ids is non-null; with null ids the previous
                    // checked set and showLinkedCount stay as they were.
                    checked.clear();
                    Iterator it = ids.iterator();
                    while (it.hasNext()) {
                        int value = ((Integer) it.next()).intValue();
                        int i = 0;
                        // Linear search for the first flags entry equal to the id, whose name at
                        // the same index is checked. Example: flags {3,5,8}, names {A,B,C} and ids
                        // [5,9] give {B}, because 9 matches nothing; duplicate ids collapse in the
                        // HashSet.
                        while (true) {
                            int[] flags = groupDialog.flags;
                            if (i >= flags.length) {
                                break;
                            }
                            if (flags[i] == value) {
                                checked.add(groupDialog.names[i]);
                                break;
                            }
                            i++;
                        }
                    }
                    groupDialog.showLinkedCount = true;
                }
                groupDialog.show(bookmarkAct, null, callback, null, false);
                break;
            }
            default: {
                // The tapped view's tag must be a Pair whose first element is an Integer track id,
                // or the casts throw.
                Pair pair = (Pair) view.getTag();
                int value = ((Integer) pair.first).intValue();
                Activity activity = (MainAct) owner;
                // Returns before any state is touched when the activity is null or finishing.
                if (activity == null || activity.isFinishing()) {
                        break;
                }
                // Removal and the related map state updates run as one block, so no other code
                // synchronized on MainAct.lock runs between them.
                synchronized (MainAct.lock) {
                    ((MainAct) owner).showTrackPointDesc(-1);
                    TrackChart.removeTrack((MainAct) owner, value);
                    ((MainAct) owner).syncBookmarkSkipMode();
                    ((MainAct) owner).pendingTiles.clear();
                }
                // Runs only after the locked block has finished.
                TrackStore.populateTrackDialog((MainAct) owner, anchorView, (Runnable) action, (AlertDialog) label);
                // The yes/no dialog is shown without waiting, so the Runnable below runs before
                // the user answers.
                if (((LinkedHashMap) map).containsKey((String) key)) {
                    new AlertDialog.Builder((MainAct) owner).setIcon(R.drawable.star).setTitle(R.string.dtdu_autoload_dt).setMessage(R.string.dtdu_autoload_dm).setPositiveButton(R.string.dialog_yes, new DialogClickListener(17, this)).setNegativeButton(R.string.dialog_no, new DialogClickListener9(1)).show();
                }
                ((Runnable) action).run();
                break;
            }
        }
    }
}
