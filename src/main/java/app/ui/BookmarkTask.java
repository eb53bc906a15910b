/*
 * Runs one of two follow-ups from a confirmation step on the bookmark screen, chosen by mode. Both
 * reach the BookmarkAct through the owner's source, a PickListener whose d field leads to it. Mode
 * 0 asks for a number in a dialog, and any other mode sends files over Bluetooth using the owner's
 * progress dialog and argument.
 */
package app.ui;

import android.app.AlertDialog;
import android.widget.EditText;

import com.selrovio.chizroid.BluetoothAct;
import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.R;

import java.io.File;
import java.util.ArrayList;

public final class BookmarkTask implements Runnable {
    public final int mode;
    public final ConfirmState owner;
    public final File outFile;
    public final ArrayList items;
    public final ArrayList selected;

    public BookmarkTask(ConfirmState owner, File outFile, ArrayList items, ArrayList selected, int i) {
        this.mode = i;
        this.owner = owner;
        this.outFile = outFile;
        this.items = items;
        this.selected = selected;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                BookmarkAct act = (BookmarkAct) ((BookmarkTaskRunnable) ((androidx.appcompat.app.PickListener) this.owner.source).d).owner.owner;
                EditText input = new EditText(act);
                input.setHint(R.string.ba_bt_resize_h);
                // Input type 2 is the plain number class, so the field accepts digits only; the
                // typed value is handed with this task to DialogClickListener3 in mode 4 when OK
                // is pressed.
                input.setInputType(2);
                new AlertDialog.Builder((BookmarkAct) ((BookmarkTaskRunnable) ((androidx.appcompat.app.PickListener) this.owner.source).d).owner.owner)
                        .setIcon(android.R.drawable.ic_menu_gallery)
                        .setTitle(R.string.ba_bt_resize_t)
                        .setMessage(R.string.ba_bt_resize_m)
                        .setView(input)
                        .setPositiveButton(R.string.dialog_ok, new DialogClickListener3(this, 4, input))
                        .show();
                break;
            default:
                // Besides outFile, items and the selection, the call passes the owner's argument
                // as a String, the source's c field as a File, and a trailing 0.
                BluetoothAct.sendFiles((BookmarkAct) ((BookmarkTaskRunnable) ((androidx.appcompat.app.PickListener) this.owner.source).d).owner.owner,
                        this.owner.progress,
                        this.outFile,
                        (String) this.owner.argument,
                        (File) ((androidx.appcompat.app.PickListener) this.owner.source).c,
                        this.items,
                        this.selected,
                        0);
                break;
        }
    }
}
