/*
 * Handles a choice in a photo menu built by PhotoGalleryClickListener. When hasOffset is set, item
 * positions shift down by one, so the first item maps to -1 and makes this photo the bookmark's
 * active one. Items 0, 1 and 2 then open the image viewer, show EXIF data and open a confirmation
 * dialog. The menu is closed first in every case.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;

import java.io.File;
import java.util.ArrayList;

public final class ConfirmDialogClickListener implements DialogInterface.OnClickListener {
    public final PhotoGalleryClickListener owner;
    public final boolean hasOffset;
    public final int index;
    public final String path;

    public ConfirmDialogClickListener(PhotoGalleryClickListener owner, boolean hasOffset, int startIndex, String path) {
        this.owner = owner;
        this.hasOffset = hasOffset;
        this.index = startIndex;
        this.path = path;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (this.hasOffset) {
            // Example: with hasOffset, tapping item 0 gives -1 and tapping item 3 gives 2. Without
            // it, positions are used as they come.
            which--;
        }
        Activity activity = this.owner.activity;
        // -1 is the extra leading item: make this photo the bookmark's active one
        if (which == -1) {
            int index = this.index;
            // oldIndex is updated even when the bookmark is not found below.
            BookmarkAct.oldIndex = index;
            ArrayList list = BookmarkEntry.loadRecords(activity);
            // The bookmark is located by the owner's itemId as a timestamp. It is parsed, given
            // the photo index in flagsInt and written back at the same position.
            int pos = BookmarkEntry.indexOfTimestamp(list, this.owner.itemId);
            if (pos >= 0) {
                BookmarkEntry entry = new BookmarkEntry();
                entry.parseLine((String) list.get(pos));
                entry.flagsInt = index;
                list.set(pos, entry.toRawString());
                BookmarkEntry.saveRawList(activity, list);
                BookmarkAct.logDebug("saved jhs.activePhotoIndex=" + index);
                // Only a MainAct host also gets its in-memory list patched at the same position
                // and refreshed, without reloading storage.
                if (activity instanceof MainAct) {
                    MainAct act = (MainAct) activity;
                    act.bookmarkList.set(pos, entry.toRawString());
                    act.refreshSafely();
                    return;
                }
                return;
            }
            return;
        }
        if (which == 0) {
            AppUtil.openImageViewer(activity, new File(this.path), null, null);
        } else if (which == 1) {
            AppUtils.showExifDialog(activity, this.path, true);
        } else if (which == 2) {
            // The confirmation's OK button leads to DialogClickListener 5, which receives this
            // listener and so its path.
            new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.dialog_confirm).setMessage(R.string.bdcx_desc1).setPositiveButton(R.string.dialog_ok, new DialogClickListener(5, this)).setNegativeButton(R.string.dialog_cancel, new BookmarkDialogClick(24)).show();
        }
    }
}
