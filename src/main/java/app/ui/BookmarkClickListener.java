/*
 * Handles the buttons of one bookmark row: action picks the behaviour, and the clicked view's tag
 * carries the BookmarkEntry. Actions 0 to 5 jump to the spot, delete, toggle checked, toggle
 * destination, toggle an arrival alarm, or offer open-in-map choices; any other value opens the
 * editor. Edits are written into the activity's raw bookmarkList, found by micro-degree
 * coordinates, then saved and followed by refreshes. The list dialog's adapter is notified while
 * dialogState is set.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import actions.BookmarkAction;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;
import app.dispatch.DispatchTask;

import java.util.Collections;
import java.util.List;

public final class BookmarkClickListener implements View.OnClickListener {
    public final int action;
    public final BookmarkRowAdapter panel;

    public BookmarkClickListener(BookmarkRowAdapter bookmarkRowAdapter, int i) {
        this.action = i;
        this.panel = bookmarkRowAdapter;
    }

    @Override
    public final void onClick(View view) {
        TrackTabDialog trackTabDialog;
        BookmarkRowAdapter bookmarkRowAdapter = this.panel;
        int i = this.action;
        int i2 = 0;
        int i3 = 1;
        if (i == 0) {
            BookmarkEntry tag = (BookmarkEntry) view.getTag();
            // Posts the entry's position to the activity, then closes the list dialog if it is
            // open.
            bookmarkRowAdapter.activity.postTrackPosition(tag.lon, tag.lat, true);
            trackTabDialog = BookmarkEntry.dialogState;
            if (trackTabDialog != null) {
                trackTabDialog.adlg.dismiss();
            }
        } else if (i == i3) {
            BookmarkEntry tag2 = (BookmarkEntry) view.getTag();
            // Deletion goes by the exact stored line, and the list is then reloaded from storage
            // so bookmarkList matches what was saved.
            BookmarkEntry.deleteRecords(bookmarkRowAdapter.activity, Collections.singletonList(tag2.rawLine));
            MainAct mainAct = bookmarkRowAdapter.activity;
            mainAct.bookmarkList = BookmarkEntry.loadRecords(mainAct);
            bookmarkRowAdapter.activity.refreshSafely();
            // Any arrival alarm at the same coordinates is removed along with the bookmark and
            // reported in a short toast (duration 0 is LENGTH_SHORT).
            if (YtlogObserver.hasAlarmAt(bookmarkRowAdapter.activity, tag2.lat, tag2.lon)) {
                YtlogObserver.removeAlarmAt(bookmarkRowAdapter.activity, tag2.lat, tag2.lon);
                Toast.makeText(bookmarkRowAdapter.activity, R.string.ba_arralarm_reset, 0).show();
            }
            trackTabDialog = BookmarkEntry.dialogState;
            if (trackTabDialog != null) {
                BookmarkRowAdapter bookmarkRowAdapter2 = trackTabDialog.trackAdapter;
                // The index comes from this adapter's items and is applied to the dialog adapter's
                // flags and items.
                int indexOf = bookmarkRowAdapter.items.indexOf(tag2);
                if (indexOf >= 0) {
                    // drop the flag of the removed row and shift the rest down
                    boolean[] zArr = new boolean[(bookmarkRowAdapter2.checkedFlags.length - 1)];
                    while (true) {
                        boolean[] zArr2 = bookmarkRowAdapter2.checkedFlags;
                        if (i2 >= zArr2.length - 1) {
                            break;
                        }
                        // For flags [a, b, c, d] and index 1 the copy gives [a, c, d]: slots
                        // before the index copy straight across, later ones take their right
                        // neighbour.
                        if (i2 >= indexOf) {
                            zArr[i2] = zArr2[i2 + 1];
                        } else {
                            zArr[i2] = zArr2[i2];
                        }
                        i2++;
                    }
                    bookmarkRowAdapter2.checkedFlags = zArr;
                    bookmarkRowAdapter2.items.remove(indexOf);
                    bookmarkRowAdapter2.textCache.clear();
                    bookmarkRowAdapter2.notifyObservers();
                } else {
                    bookmarkRowAdapter2.getClass();
                }
                // The entry's timestamp is also dropped from the dialog's timeFlags before the
                // lists are refreshed.
                BookmarkEntry.dialogState.timeFlags.remove(tag2.timestamp);
                BookmarkEntry.refreshLists(bookmarkRowAdapter.activity);
            }
        } else {
            Waypoint waypoint = null;
            if (i == 2) {
                BookmarkEntry tag3 = (BookmarkEntry) view.getTag();
                tag3.checked = !tag3.checked;
                bookmarkRowAdapter.activity.clearTrackNames();
                // Checking an entry clears its destination mark (groupIdByte 1), so a row is never
                // both checked and the destination; action 3 does the reverse.
                if (tag3.checked && 1 == tag3.groupIdByte) {
                    tag3.groupIdByte = 0;
                }
                // The raw line is rebuilt before the lookup so the stored list receives the new
                // state; if no line matches the coordinates, nothing is saved or refreshed.
                tag3.rawLine = tag3.toRawString();
                int indexOfLatLon = BookmarkEntry.indexOfLatLon(bookmarkRowAdapter.activity.bookmarkList, tag3.lonMicro, tag3.latMicro);
                if (indexOfLatLon >= 0) {
                    bookmarkRowAdapter.activity.bookmarkList.set(indexOfLatLon, tag3.rawLine);
                    BookmarkEntry.saveRawList(bookmarkRowAdapter.activity, bookmarkRowAdapter.activity.bookmarkList);
                    bookmarkRowAdapter.activity.refreshSafely();
                    bookmarkRowAdapter.activity.refreshOverlay();
                    if (BookmarkEntry.dialogState != null) {
                        bookmarkRowAdapter.notifyObservers();
                    }
                }
            } else if (i == 3) {
                BookmarkEntry tag4 = (BookmarkEntry) view.getTag();
                // groupIdByte 1 marks the destination; setting it also unchecks the entry, while
                // clearing it leaves checked as it was.
                if (tag4.groupIdByte == 1) {
                    tag4.groupIdByte = 0;
                } else {
                    tag4.groupIdByte = (byte) 1;
                    tag4.checked = false;
                }
                tag4.rawLine = tag4.toRawString();
                // The previous destination is read from the stored line at selectedIndex2; a
                // negative value skips this step.
                int i4 = bookmarkRowAdapter.activity.selectedIndex2;
                if (i4 >= 0) {
                    // only one destination at a time: clear the previous one
                    BookmarkEntry bookmarkEntry = new BookmarkEntry();
                    bookmarkEntry.parseLine((String) bookmarkRowAdapter.activity.bookmarkList.get(i4));
                    if (bookmarkEntry.groupIdByte == 1) {
                        bookmarkEntry.groupIdByte = 0;
                        bookmarkRowAdapter.activity.bookmarkList.set(i4, bookmarkEntry.toRawString());
                        String valueOf = String.valueOf(bookmarkEntry.lonMicro);
                        String valueOf2 = String.valueOf(bookmarkEntry.latMicro);
                        // Displayed rows are matched by comparing micro-degree coordinates as
                        // strings, so every shown row at that spot loses the mark as well.
                        for (BookmarkEntry bookmarkEntry2 : (List<BookmarkEntry>) bookmarkRowAdapter.items) {
                            if (bookmarkEntry2 != null && valueOf.equals(String.valueOf(bookmarkEntry2.lonMicro)) && valueOf2.equals(String.valueOf(bookmarkEntry2.latMicro))) {
                                bookmarkEntry2.groupIdByte = 0;
                            }
                        }
                    }
                }
                int indexOfLatLon2 = BookmarkEntry.indexOfLatLon(bookmarkRowAdapter.activity.bookmarkList, tag4.lonMicro, tag4.latMicro);
                if (indexOfLatLon2 >= 0) {
                    bookmarkRowAdapter.activity.bookmarkList.set(indexOfLatLon2, tag4.rawLine);
                    BookmarkEntry.saveRawList(bookmarkRowAdapter.activity, bookmarkRowAdapter.activity.bookmarkList);
                    bookmarkRowAdapter.activity.refreshSafely();
                    bookmarkRowAdapter.activity.refreshOverlay();
                    MainAct mainAct = bookmarkRowAdapter.activity;
                    // The toast text follows the new state: the "set" text when groupIdByte is now
                    // 1, the "reset" text otherwise.
                    Toast.makeText(mainAct,
                            tag4.groupIdByte == 1 ? mainAct.getString(R.string.ba_t_destin_set, tag4.name)
                            : mainAct.getString(R.string.ba_t_destin_reset, tag4.name), 0).show();
                    if (BookmarkEntry.dialogState != null) {
                        bookmarkRowAdapter.notifyObservers();
                    }
                }
            } else if (i == 4) {
                BookmarkEntry tag5 = (BookmarkEntry) view.getTag();
                // Toggle: if there is no alarm at the spot, one is registered under the entry's
                // name with latitude before longitude, and a DispatchTask is passed for the
                // follow-up.
                if (!YtlogObserver.hasAlarmAt(bookmarkRowAdapter.activity, tag5.lat, tag5.lon)) {
                    double d = tag5.lon;
                    double d2 = tag5.lat;
                    YtlogObserver.registerAlarm(bookmarkRowAdapter.activity, tag5.name, d2, d, null, new DispatchTask(this, tag5, 21, false));
                } else {
                    YtlogObserver.removeAlarmAt(bookmarkRowAdapter.activity, tag5.lat, tag5.lon);
                    if (BookmarkEntry.dialogState != null) {
                        // Removal clears the row's flag at its position in items, and only while
                        // the list dialog is open.
                        bookmarkRowAdapter.checkedFlags[bookmarkRowAdapter.items.indexOf(tag5)] = false;
                        bookmarkRowAdapter.notifyObservers();
                    }
                }
            } else if (i == 5) {
                BookmarkEntry tag6 = (BookmarkEntry) view.getTag();
                double d = tag6.lon;
                double d2 = tag6.lat;
                // The bookmark_openmap array supplies the choices; the listener receives
                // longitude, latitude and the entry to act on the pick.
                String[] stringArray = bookmarkRowAdapter.activity.getResources().getStringArray(R.array.bookmark_openmap);
                new AlertDialog.Builder(bookmarkRowAdapter.activity).setTitle(tag6.name).setItems(stringArray, new DialogClickListener6(this, d, d2, tag6)).show();
            } else if (BookmarkEntry.dialogState != null) {
                BookmarkEntry tag7 = (BookmarkEntry) view.getTag();
                // Entries whose groupId is -10 skip loading a stored waypoint and are edited with
                // null; a loaded waypoint takes the groupId as its sortKey.
                if (tag7.groupId != -10) {
                    waypoint = BookmarkStorage.loadBookmark(tag7.groupId, bookmarkRowAdapter.activity, tag7.name);
                    if (waypoint != null) {
                        waypoint.sortKey = tag7.groupId;
                    }
                }
                BookmarkAction bookmarkAction = new BookmarkAction(3);
                bookmarkAction.entry = tag7;
                bookmarkAction.dialog = BookmarkEntry.dialogState.adlg;
                BookmarkEditor.editBookmarkByName(bookmarkRowAdapter.activity, tag7.timestamp, tag7.name, waypoint, new MultiCallback(9, this), bookmarkAction);
            }
        }
    }
}
