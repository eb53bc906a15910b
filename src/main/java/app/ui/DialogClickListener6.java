/*
 * Handles dialog clicks in one of two ways, chosen by the constructor that built it. Mode 0 reads
 * a shortcut name from an EditText. It then either warns that the name is empty or opens a
 * single-choice shortcut type dialog whose OK button carries the name onward. Mode 1 dismisses the
 * dialog and sends the stored coordinates to a map or navigation app, picked by the index of the
 * clicked item.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;

/**
 * Mode 0 handles the shortcut name dialog, any other mode opens a bookmark in a map app.
 */
public final class DialogClickListener6 implements AlertDialog.OnClickListener {
    /**
     * Set only by the constructor, 0 for the shortcut dialog and 1 for the app choice; it decides
     * how owner and input are cast in onClick.
     */
    public final int mode;
    public final Object owner;
    public final Object input;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                BookmarkAct act = (BookmarkAct) owner;
                EditText shortcutNameEdit = (EditText) input;
                String shortName = shortcutNameEdit.getText().toString();
                // Only an exactly empty string is rejected; a name made of spaces passes.
                if ("".equals(shortName)) {
                    AlertDialog.Builder alertDlgBuilder = new AlertDialog.Builder(act);
                    alertDlgBuilder.setTitle("");
                    alertDlgBuilder.setMessage(R.string.ba_invalid_shortcutname);
                    // BookmarkMapListener gets the same name in both branches, and only its third
                    // argument differs: 0 here, 1 below.
                    alertDlgBuilder.setPositiveButton(R.string.dialog_ok, new BookmarkMapListener(this, shortName, 0));
                    alertDlgBuilder.show();
                } else {
                    // Reset to 0 so it matches the item checked initially in the list shown next.
                    BookmarkAct.pendingIndex = 0;
                    String[] shct_labels = act.getResources().getStringArray(R.array.shortcut_type);
                    new AlertDialog.Builder(act)
                            .setIcon(android.R.drawable.ic_menu_more)
                            .setTitle(R.string.ba_shortcut_dt)
                            .setSingleChoiceItems(shct_labels, 0, new BookmarkDialogClick(22))
                            .setPositiveButton(R.string.dialog_ok, new BookmarkMapListener(this, shortName, 1))
                            .show();
                }
                return;
            default:
                dialog.dismiss();
                BookmarkClickListener listener = (BookmarkClickListener) owner;
                // which is the picked item's index: 0 calls openMapApp with the named maps package
                // at zoom 18, 1 sends to Navicon with the entry's name, and any other index calls
                // openMapApp with a null package.
                if (which == 0) {
                    GeoUtil.openMapApp(listener.panel.activity, "com.google.android.apps.maps", latitude, longitude, 18);
                } else {
                    MainAct act2;
                    if (which == 1) {
                        act2 = listener.panel.activity;
                        String name = ((BookmarkEntry) input).name;
                        AppUtil.sendToNavicon(act2, latitude, longitude, name);
                    } else {
                        act2 = listener.panel.activity;
                        String str2 = null;
                        GeoUtil.openMapApp(act2, str2, latitude, longitude, 18);
                    }
                }
                return;
        }
    }

    /**
     * Mode 0 constructor: owner is the BookmarkAct and input is the name field.
     */
    public DialogClickListener6(BookmarkAct act, EditText shortcutNameEdit, double latitude, double longitude) {
        owner = act;
        input = shortcutNameEdit;
        this.latitude = latitude;
        this.longitude = longitude;
        mode = 0;
    }

    /**
     * Mode 1 constructor: owner must be a BookmarkClickListener and input a BookmarkEntry. That
     * caller passes the entry's longitude as latitude and its latitude as longitude, which is the
     * (lon, lat) order that openMapApp and sendToNavicon take.
     */
    public DialogClickListener6(BookmarkClickListener safeDismiss, double latitude, double longitude, BookmarkEntry safeDismiss2) {
        mode = 1;
        owner = safeDismiss;
        this.latitude = latitude;
        this.longitude = longitude;
        input = safeDismiss2;
    }



    /**
     * Passed unchanged as the first coordinate argument to openMapApp and sendToNavicon.
     */
    public final double latitude;
    public final double longitude;
}
