/*
 * When clicked, opens a choice dialog for the sort order of the arrival alarm list. It passes key
 * F28, the sort mode names, values 0 to 2, default index 0 and an AlarmListTask for the activity
 * to showChoiceDialog.
 */
package com.selrovio.chizroid;

import android.view.View;

import app.ui.AlarmListTask;

/*
 * ArrivalAlarmList2Actの並び順選択
 */
final class SortModeClickListener implements View.OnClickListener {

    final ArrivalAlarmList2Act activity;

    SortModeClickListener(ArrivalAlarmList2Act activity) {
        this.activity = activity;
    }

    public final void onClick(View v) {

        DispSettingAct.showChoiceDialog(activity, "F28", activity.getString(R.string.ba_menu_listreverse),
                activity.getResources().getStringArray(R.array.aal_sortmode),
                new String[]{"0", "1", "2"}, 0, new AlarmListTask(activity, 0));
    }

}
