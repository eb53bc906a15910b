/*
 * Handles clicks on the alarm list screen, with the constructor's mode choosing the action: a
 * file-command menu, group choice, sort choice, toggling batch mode, select-all, batch edit or
 * batch removal of the selected rows. Most branches only build a dialog and pass this listener to
 * its click handler, which carries the work on from there.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;

import com.selrovio.chizroid.ArrivalAlarmList2Act;
import com.selrovio.chizroid.DispSettingAct;
import com.selrovio.chizroid.R;

import java.util.ArrayList;

public final class ArrivalAlarmClickListener implements View.OnClickListener {
    public final ArrivalAlarmList2Act activity;
    public final int mode;

    public ArrivalAlarmClickListener(ArrivalAlarmList2Act act, int mode) {
        this.mode = mode;

        this.activity = act;
    }

    @Override
    public final void onClick(View view) {
        ArrivalAlarmList2Act act = this.activity;
        switch (mode) {
        case 0:
            String[] listItems = act.getResources().getStringArray(R.array.arrivalalarm_filecmd);
            new AlertDialog.Builder(act).setItems(listItems, new DialogClickListener(0, this)).show();
            return;

        case 1:
            // グループを選択させる
            int glsize = act.groupList.size();
            String[] chitems = new String[glsize + 1];

            for (int i = 0; i < act.groupList.size(); i++) {
                chitems[i] = (String) act.groupList.get(i);
            }
            chitems[glsize] = act.getString(R.string.dialog_cancel);

            new AlertDialog.Builder(act)
                .setTitle(R.string.btnBkGroup)
                .setItems(chitems, new DialogClickListener3(this, 0, chitems))
                .show();
            return;

        case 2:
            DispatchTask2 dt2 = new DispatchTask2(1, this);
            act = this.activity;
            String[] citems = act.getResources().getStringArray(R.array.aal_sortmode);

            DispSettingAct.showChoiceDialog(act, "F28",
                    act.getString(R.string.ba_menu_listreverse),
                    citems, new String[]{"0", "1", "2"}, 0,
                    dt2);
            return;

        // Modes 3 and 4 both just toggle batch mode.
        case 3:
            act.toggleBatchMode();
            return;

        case 4:
            act.toggleBatchMode();
            return;

        case 5: {
            int totalAlarmCount = act.alarmList.size();
            // Works as a select-all toggle: when every row is already selected the selection is
            // cleared, otherwise every index from 0 to size - 1 is added.
            if (act.selectedSet.size() == totalAlarmCount) {
                act.selectedSet.clear();
            } else {
                for (int i = 0; i < act.alarmList.size(); i++) act.selectedSet.add(i);
            }
                act.refreshRowViews();
            return;
        }

        case 6: {
            // 設定変更
            ArrayList<Waypoint> selectedItems = new ArrayList<>(act.selectedSet.size());
            for (int idx : act.selectedSet)
                selectedItems.add(act.alarmList.get(idx));

            // An empty selection does nothing. Otherwise the first index returned by the
            // selection's iterator and the current position are committed synchronously to the
            // "AAL2A" preferences before the batch edit dialog opens.
            if (!selectedItems.isEmpty()) {
                int advanceSec = act.currentPos;

                int gpsPos = (Integer) act.selectedSet.iterator().next();
                SharedPreferences prefWork = act.getSharedPreferences("AAL2A", Activity.MODE_PRIVATE);
                SharedPreferences.Editor wkede = prefWork.edit();
                wkede.putInt("p1", gpsPos);
                wkede.putInt("p3", advanceSec);
                wkede.commit();

                act.setAlarmFlag(act, true);

                act.batchList = selectedItems;
                act.showBatchEditDialog(act, selectedItems, null, new DispatchTask2(3, this));
            }
            return;
        }

        default:
            // The removal confirmation appears only when something is selected, and its message
            // includes the selected count.
            if (!act.selectedSet.isEmpty()) {
                String msg = act.getString(R.string.aal2_batchremove_dt, act.selectedSet.size());
                new AlertDialog.Builder(act)
                        .setTitle(R.string.dialog_confirm)
                        .setMessage(msg)
                        .setPositiveButton(R.string.dialog_ok, new DialogClickListener(1, this))
                        .setNegativeButton(R.string.dialog_cancel, new BookmarkDialogClick(5))
                        .show();
            }
        }
    }
}
