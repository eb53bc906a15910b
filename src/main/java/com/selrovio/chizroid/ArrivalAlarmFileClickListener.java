/*
 * Opens a command list dialog when the file icon of ArrivalAlarmList2Act is clicked, with items
 * taken from the arrivalalarm_filecmd string array.
 */
package com.selrovio.chizroid;

import android.app.AlertDialog;
import android.view.View;

/*
 * ArrivalAlarmList2Actのファイルアイコンクリック
 */
final class ArrivalAlarmFileClickListener implements View.OnClickListener {

    final ArrivalAlarmList2Act activity;

    ArrivalAlarmFileClickListener(ArrivalAlarmList2Act activity) {
        this.activity = activity;
    }

    public final void onClick(View v) {

        String[] listItems = activity.getResources().getStringArray(R.array.arrivalalarm_filecmd);

        // The selection handler gets this listener, whose activity field holds the list screen,
        // and the items appear in array order.
        new AlertDialog.Builder(activity).
                setItems(listItems, new AlarmDialogClickListener(this)).show();

    }

}
