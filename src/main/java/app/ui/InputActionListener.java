/*
 * Editor-action handler for single-line input dialogs: when the expected IME action id arrives, it
 * reads the EditText and performs a rename or a search chosen by the action code. Codes 0 and 2
 * rename a group through BookmarkAct or GpxManageAct on Go. Code 1 renames a map and refills the
 * import dialog on Done. Code 3 starts a place-name search on Search, and any other code renames
 * an MBTiles file on Done and reopens its dialog.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.GpxManageAct;
import com.selrovio.chizroid.MainAct;

public final class InputActionListener implements TextView.OnEditorActionListener {

    public final int action;
    /**
     * extra is a String[] of names for the rename codes, whose first element is the old name for
     * codes 1 and default, or the CheckBox for code 3.
     */
    public final Object target, extra;     //BookmarkAct
                            //ToolbarClickListener
                            //GpxManageAct
                            //MainAct
                            //DeleteListener
    public final EditText input;
    public final AlertDialog dialog;

    /**
     * Used where the target is an activity and extra is an array of names.
     */
    public InputActionListener(Activity activity, String[] asNames, EditText aInput, AlertDialog aDialog, int aAction) {
        action = aAction;
        target = activity;
        extra = asNames;
        input = aInput;
        dialog = aDialog;
    }

    public InputActionListener(Object loader, AlertDialog aDialog, EditText aInput, Object o, final int aAction) {
        action = aAction;
        target = loader;
        dialog = aDialog;
        input = aInput;
        extra = o;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch( action ){
        case 0:
            if (actionId == 2 /*go*/) {
                String sPara = input.getText().toString();
                BookmarkAct.renameGroup((BookmarkAct) target, (String[]) extra, sPara);
                dialog.dismiss();
            }
        break;
        case 1:
            if (actionId == 6 /*done*/) {
                dialog.dismiss();

                String newName = input.getText().toString();
                // An empty name only closes the dialog and renames nothing.
                if( !"".equals(newName) ) {
                    ToolbarClickListener p = ((ToolbarClickListener)target);
                    String mName = ((String[])extra)[0];
                    MainAct c = p.activity;

                    ExternalMapUtil.renameMap(c, mName, newName);
                    ExternalMapUtil.fillImportDialog(c, p.dialog, p.view);
                }
            }
            break;
        case 2:
            if (actionId == 2 /*go*/) {
                String sPara = input.getText().toString();
                GpxManageAct.renameGroup((GpxManageAct) target, (String[]) extra, sPara);
                dialog.dismiss();
            }
            break;
        case 3: {
            if (actionId == 3 /*search,検索キー*/) {
                dialog.dismiss();
                String sAddressWord = input.getText().toString();
                // The checkbox state is read when the search key is pressed, not when the listener
                // was built.
                CheckBox cbInside = (CheckBox) extra;
                MainAct c = (MainAct)target;
                MainAct.startChimeiSearch(c, sAddressWord, cbInside.isChecked());
            }
        }
        break;
        default:
            if (actionId == 6 /*done*/) {
                dialog.dismiss();

                String newName = input.getText().toString();
                // As in code 1, an empty name leaves the file and its dialog untouched.
                if( !"".equals(newName) ) {
                    DeleteListener p = ((DeleteListener)target);

                    AppUtil.renameMbtiles(p.activity, ((String[])extra)[0], newName);

                    // The owning list dialog is closed and a fresh one is shown so the new name
                    // appears, with p.action passed through unchanged.
                    p.dialog.dismiss();
                    AppUtil.showMbtilesDialog(p.activity, false, p.action);
                }
            }
            break;
        }
        //常に処理済みとして返す
        return true;
    }
}
