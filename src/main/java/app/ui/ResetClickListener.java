/*
 * Handles clicks in one of two ways. Kind 0 either warns that a photo blocks the action, or opens
 * the bookmark register dialog for a waypoint, filled with its time and icon and with the checked
 * flag taken from the stored records. Kind 1 asks the user to confirm a reset, with the message
 * chosen by the flag. OK goes to a kind 10 DialogClickListener and Cancel goes to a kind 9
 * DialogClickListener5.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;

import java.util.ArrayList;

public final class ResetClickListener implements View.OnClickListener {
    public final int kind;
    public final boolean flag;
    public final Activity activity;
    public final Object target;

    public ResetClickListener(boolean hasPhoto, Activity activity, Waypoint point) {
        this.kind = 0;
        this.flag = hasPhoto;
        this.activity = activity;
        this.target = point;
    }

    public ResetClickListener(View view, MainAct act, boolean b) {
        this.kind = 1;
        this.activity = act;
        this.flag = b;
        this.target = view;
    }

    @Override
    public final void onClick(View v) {
        switch (this.kind) {
            case 0: {
                Waypoint point = (Waypoint) this.target;
                Activity activity = this.activity;
                if (this.flag) {
                    Toast.makeText(activity, R.string.ma_t_addremphoto_err, Toast.LENGTH_LONG).show();
                } else {
                    // The waypoint time in milliseconds is the key used to find its stored record.
                    long ds = point.time.getTime();
                    ArrayList<String> records = BookmarkEntry.loadRecords(activity);
                    int idx = BookmarkEntry.indexOfTimestamp(records, ds);
                    boolean checked;
                    // With no matching record, the dialog starts unchecked.
                    if (idx < 0) {
                        checked = false;
                    } else {
                        BookmarkEntry entry = new BookmarkEntry();
                        entry.parseLine(records.get(idx));
                        checked = entry.checked;
                    }
                    // Kind 0 needs the activity to be a BookmarkAct, both for its handler and for
                    // the listener built below.
                    Handler handler = ((BookmarkAct) activity).handler;
                    short iconId = point.iconId;
                    BookmarkCallback3 callback = new BookmarkActListener((BookmarkAct) activity, 2);
                    BookmarkAct.showRegisterDialog(activity, handler, "", "", -1, 0.0d, 0.0d, ds, 2, checked, callback, false, iconId);
                }
                break;
            }
            default: {
                AlertDialog.Builder builder = new AlertDialog.Builder((MainAct) this.activity);
                builder.setTitle(R.string.bdx_reset);
                builder.setMessage(this.flag ? R.string.bmjh_reset_dt : R.string.bmjh_reset_dt2);
                builder.setPositiveButton(R.string.dialog_ok, new DialogClickListener(10, this));
                builder.setNegativeButton(R.string.dialog_cancel, new DialogClickListener5(9));
                builder.show();
            }
        }
    }
}
