/*
 * Handles three kinds of check box in an alarm row, each reading its own box's tag. The sound and
 * speech boxes act only when the box state and the stored value disagree, saving through the
 * activity and refreshing the adapter.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.selrovio.chizroid.R;

/**
 * The check boxes of an alarm row; kind picks the box and what its tag holds. 0 is the sound box
 * (a Pair of the alarm and its index in the stored list): checking it opens the ringtone picker,
 * unchecking clears the sound. 1 is the speech box (the alarm): checking it asks for the words,
 * unchecking clears them. 2 is the batch box (the row position), kept in the selected set.
 */
public final class AlarmCheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final ArrivalAlarmAdapter target;
    public final int kind;

    public AlarmCheckedListener(ArrivalAlarmAdapter target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        switch (kind) {
            case 0: {
                Pair tag = (Pair) button.getTag();
                Waypoint wp = (Waypoint) tag.first;
                if (isChecked) {
                    // Checking the box when a sound is already stored does nothing. For the alarm
                    // at index 3, the picker opens with request code 23.
                    if (android.text.TextUtils.isEmpty(wp.photo)) {
                        // The picked sound arrives in onActivityResult under request code 20 + index.
                        target.activity.startActivityForResult(new Intent("android.intent.action.RINGTONE_PICKER"), (Integer) tag.second + 20);
                    }
                } else if (!android.text.TextUtils.isEmpty(wp.photo)) {
                    // Clearing, saving and refreshing happen only when a sound was set, so
                    // unchecking an empty box writes nothing.
                    wp.photo = "";
                    target.activity.updateAlarmAttributes(wp);
                    target.refresh();
                }
                return;
            }
            case 1: {
                Waypoint wp = (Waypoint) button.getTag();
                if (isChecked) {
                    if (android.text.TextUtils.isEmpty(wp.note)) {
                        EditText etv = new EditText(target.activity);
                        // The text box starts with the alarm's name. OK passes wp and the box to
                        // MultiActionClickListener2 kind 1, and Cancel goes to BookmarkDialogClick
                        // 6.
                        etv.setText(wp.name);
                        new AlertDialog.Builder(target.activity)
                                .setTitle(R.string.aala_speakword_dt)
                                .setIcon(R.drawable.edit)
                                .setView(etv)
                                .setPositiveButton(R.string.dialog_ok, new MultiActionClickListener2(this, wp, etv, 1))
                                .setNegativeButton(R.string.dialog_cancel, new BookmarkDialogClick(6))
                                .show();
                    }
                } else if (!android.text.TextUtils.isEmpty(wp.note)) {
                    // Same pattern as the sound box: only a stored note is cleared and saved.
                    wp.note = "";
                    target.activity.updateAlarmAttributes(wp);
                    target.refresh();
                }
                return;
            }
            default: {
                // pos stays an Integer so that remove matches the value; on a list, an int would
                // select remove by index instead.
                Integer pos = (Integer) button.getTag();
                if (isChecked) {
                    target.activity.selectedSet.add(pos);
                } else {
                    target.activity.selectedSet.remove(pos);
                }
            }
        }
    }
}
