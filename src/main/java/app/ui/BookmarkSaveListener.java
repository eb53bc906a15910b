/*
 * Handles the buttons of a bookmark-save dialog. Variant 0 saves the bookmark, and any other
 * variant posts a follow-up task to the UI thread. When saving, it reads the owner's checkbox,
 * comment text, attribute map, coordinates, time and mode flags at click time. It adds the name,
 * path, index and flags captured at construction, plus the static BookmarkAct.oldIndex, and passes
 * them all to one static save call.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.CheckBox;

import com.selrovio.chizroid.BookmarkAct;

import java.util.LinkedHashMap;

public final class BookmarkSaveListener implements DialogInterface.OnClickListener {

    public final BookmarkAddClickListener owner;
    public final String bookmarkName;
    public final String bookmarkPath;
    public final int index;
    public final short flags;
    public final int variant;

    public BookmarkSaveListener(BookmarkAddClickListener owner, String name, String path, int index, short flags, int variant) {
        this.variant = variant;
        this.owner = owner;
        this.bookmarkName = name;
        this.bookmarkPath = path;
        this.index = index;
        this.flags = flags;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The variant is fixed at construction and alone decides whether this click saves or
        // defers.
        switch (this.variant) {
            case 0: {
                BookmarkAddClickListener owner = this.owner;
                CheckBox appendCheckBox = owner.checkBox;
                ExifWriter extras = owner.exifWriter;
                // The text is read when the button is pressed, so edits made while the dialog was
                // open are included.
                String commentText = owner.extraText.getText().toString();
                LinkedHashMap attributes = owner.attributes;
                int savedGroupId = BookmarkAct.oldIndex;
                BookmarkAct.saveBookmarkEntry(owner.activity, this.bookmarkName, this.bookmarkPath, owner.lat, owner.lon, this.index, owner.timeMillis, owner.position, appendCheckBox, extras, owner.editMode, owner.viewOnly, owner.callback, commentText, attributes, this.flags, savedGroupId);
                return;
            }
            default: {
                BookmarkAddClickListener owner2 = this.owner;
                // Other variants save nothing here. They post DispatchTask2 with code 18 and this
                // listener to the activity's UI thread.
                owner2.activity.runOnUiThread(new DispatchTask2(18, this));
                return;
            }
        }
    }
}
