/*
 * Asks the user to confirm deleting one bookmark. A click opens an alert titled with the
 * bookmark's name, and the OK button passes this whole listener to DialogClickListener(6, ...), so
 * that handler can read every stored field.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;

public final class BookmarkDeleteListener implements View.OnClickListener {
    /**
     * Only bookmark and activity are read by the click itself; the other fields are kept for the
     * OK handler, which receives this object.
     */
    public final Waypoint bookmark;
    public final Activity activity;
    public final int mode;
    public final boolean withPhotos;
    public final MainAct mainAct;
    public final AlertDialog dialog;
    public final actions.BookmarkAction listener;

    @Override
    public final void onClick(View view) {
        int msgId;
        // Categories 1 and 2 each get their own message string; every other value, including 0 and
        // negatives, gets the general one.
        if (bookmark.category == 1)
            msgId = R.string.ba_del_dm_sound;
        else if (bookmark.category == 2)
            msgId = R.string.ba_del_dm_photo;
        else
            msgId = R.string.ba_del_dm;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(bookmark.name);
        builder.setMessage(msgId);
        builder.setPositiveButton(R.string.dialog_ok, new DialogClickListener(6, this));
        builder.setNegativeButton(R.string.dialog_cancel, new DialogClickListener5(2));
        builder.show();
    }

    public BookmarkDeleteListener(Waypoint bookmark, Activity activity, int mode, boolean withPhotos,
                                  MainAct mainAct, AlertDialog dialog, actions.BookmarkAction listener) {
        this.bookmark = bookmark;
        this.activity = activity;
        this.mode = mode;
        this.withPhotos = withPhotos;
        this.mainAct = mainAct;
        this.dialog = dialog;
        this.listener = listener;
    }
}
