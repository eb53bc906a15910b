/*
 * Dialog click handler whose action code decides where the clicked index is stored: code 15 stores
 * it in AppUtil.mapState, codes 0 to 14 and 16 to 28 do nothing, and any other code, including
 * negatives such as -1, stores it in DispSettingAct.selectedIndex.
 */
package app.ui;

import android.content.DialogInterface;

import com.selrovio.chizroid.DispSettingAct;

public final class DialogClickListener5 implements DialogInterface.OnClickListener {
    public final int actionCode;

    public DialogClickListener5(int codeIdx) {
        actionCode = codeIdx;
    }

    @Override
    public final void onClick(DialogInterface dialog, int index) {
        switch (actionCode) {
            case 15:
                AppUtil.mapState = index;
                return;
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                // These codes make the click do nothing, so a listener built with one of them,
                // such as a cancel button, leaves all state as it was.
                return;
            default:
                DispSettingAct.selectedIndex = index;
        }
    }
}
