/*
 * Handles the confirm button of the add or edit bookmark dialog. It reads the name, description,
 * category, icon and extra text from the dialog widgets. It then either saves the entry through
 * BookmarkAct.saveBookmarkEntry or, when the name is already taken in the chosen category, opens a
 * second dialog that proposes a numbered name. The constructor only captures the dialog state and
 * all work happens in onClick. Both BookmarkSaveListener instances of the follow-up dialog receive
 * this listener, so they can reach the same captured fields.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;

import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;

public final class BookmarkAddClickListener implements DialogInterface.OnClickListener
{
    /**
     * When true the dialog only shows a bookmark, and onClick returns without saving anything.
     */
    public final boolean viewOnly;
    public final EditText nameText;
    /**
     * Bookmark time in milliseconds; when it is 0, the default name uses the current clock
     * instead.
     */
    public final long timeMillis;
    public final EditText descText;
    public final Button categoryButton;
    /**
     * Fallback category, used only when the category button is hidden; when the button is visible,
     * its Integer tag wins.
     */
    public final int categoryId;
    public final ImageButton iconButton;
    /**
     * Fallback icon, used only when the icon button is hidden; otherwise the button's string tag
     * is parsed.
     */
    public final short iconId;
    public final Activity activity;
    public final double lat;
    public final double lon;
    public final int position;
    public final CheckBox checkBox;
    public final ExifWriter exifWriter;
    public final boolean editMode;
    public final BookmarkCallback3 callback;
    public final EditText extraText;
    public final LinkedHashMap attributes;
    public final Handler handler;
    public final long savedTime;
    public final boolean closeAfter;

    public BookmarkAddClickListener(boolean viewOnly, EditText nameText, long timeMillis, EditText descText, Button categoryButton, int categoryId, ImageButton iconButton, short iconId, Activity activity, double lat, double lon, int position, CheckBox checkBox, ExifWriter exifWriter, boolean editMode, BookmarkCallback3 callback, EditText extraText, LinkedHashMap attributes, Handler handler, long savedTime, boolean closeAfter)
    {
        this.viewOnly = viewOnly;
        this.nameText = nameText;
        this.timeMillis = timeMillis;
        this.descText = descText;
        this.categoryButton = categoryButton;
        this.categoryId = categoryId;
        this.iconButton = iconButton;
        this.iconId = iconId;
        this.activity = activity;
        this.lat = lat;
        this.lon = lon;
        this.position = position;
        this.checkBox = checkBox;
        this.exifWriter = exifWriter;
        this.editMode = editMode;
        this.callback = callback;
        this.extraText = extraText;
        this.attributes = attributes;
        this.handler = handler;
        this.savedTime = savedTime;
        this.closeAfter = closeAfter;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int n)
    {
        if (this.viewOnly) {
            return;
        }
        String string = this.nameText.getText().toString().trim();
        // The name is trimmed first, so a name of only spaces also counts as empty.
        if (string.equals("")) {
            // fall back to the timestamp as the bookmark name
            final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            final long time = this.timeMillis;
            Date date;
            // Example: a timeMillis of 0 formats the present moment, and any other value formats
            // that instant in the device's default time zone.
            if (time != 0L) {
                date = new Date(time);
            }
            else {
                date = new Date();
            }
            string = simpleDateFormat.format(date);
        }
        final String string2 = this.descText.getText().toString();
        int category;
        // 0 is View.VISIBLE. A shown button means the user may have picked another category, which
        // is held in the button's tag.
        if (this.categoryButton.getVisibility() == 0) {
            category = (int)this.categoryButton.getTag();
        }
        else {
            category = this.categoryId;
        }
        short icon;
        if (this.iconButton.getVisibility() == 0) {
            // The tag holds the picked icon as a string and is parsed back to a short.
            icon = CommonGraphics.parsePinIndexLenient((String)this.iconButton.getTag());
        }
        else {
            icon = this.iconId;
        }
        // The duplicate-name check is skipped for category 100000, so such entries go straight to
        // the save below.
        if (category != 100000) {
            final Activity activity = this.activity;
            if (BookmarkStorage.loadBookmark(category, activity, string) != null) {
                // find the first free "name(n)" and offer it instead
                int n2 = 1;
                // Probes name(1), name(2) and so on until loadBookmark returns null. For example,
                // with Camp and Camp(1) stored, Camp(2) is offered. The loop has no upper bound
                // and ends only at a free name.
                while (true) {
                    final StringBuilder sb = new StringBuilder();
                    sb.append(string);
                    sb.append("(");
                    sb.append(n2);
                    sb.append(")");
                    final String string3 = sb.toString();
                    if (BookmarkStorage.loadBookmark(category, activity, string3) == null) {
                        final AlertDialog.Builder alertDialog$Builder = new AlertDialog.Builder(activity);
                        alertDialog$Builder.setTitle(string);
                        alertDialog$Builder.setMessage(activity.getString(R.string.dialog_bookmark_add_duplicate2, new Object[] { string3 }));
                        // Yes passes the numbered name and No passes the original name. Both carry
                        // the description, category and icon already resolved here, and the return
                        // below leaves the save to these listeners.
                        alertDialog$Builder.setPositiveButton(R.string.dialog_yes, new BookmarkSaveListener(this, string3, string2, category, icon, 0));
                        alertDialog$Builder.setNegativeButton(R.string.dialog_no, new BookmarkSaveListener(this, string, string2, category, icon, 1));
                        alertDialog$Builder.show();
                        return;
                    }
                    ++n2;
                }
            }
        }
        final String string4 = this.extraText.getText().toString();
        // BookmarkAct.oldIndex is read at click time rather than at construction, so the static
        // value current at the click is passed on.
        final int old_index = BookmarkAct.oldIndex;
        final CheckBox checkBox = this.checkBox;
        final ExifWriter exifWriter = this.exifWriter;
        final boolean editMode = this.editMode;
        final LinkedHashMap attributes = this.attributes;
        BookmarkAct.saveBookmarkEntry(this.activity, string, string2, this.lat, this.lon, category, this.timeMillis, this.position, checkBox, exifWriter, editMode, this.viewOnly, this.callback, string4, attributes, icon, old_index);
    }
}
