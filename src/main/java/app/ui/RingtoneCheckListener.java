/*
 * Handles a check box in an alarm dialog. Checking it copies the dialog's range and optional
 * spoken text into static fields of YtlogObserver, closes the dialog and opens the system ringtone
 * picker. Unchecking it clears the pick button's tag and disables the button.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;

public final class RingtoneCheckListener implements CompoundButton.OnCheckedChangeListener {

  public final EditText numberInput;
  public final CheckBox useTextCheck;
  public final EditText textInput;
  public final AlertDialog dialog;
  public final Activity activity;
  public final ImageButton pickButton;

  public RingtoneCheckListener(EditText _num, CheckBox _flag, EditText _txt, AlertDialog _dlg, Activity _act, ImageButton _btn){
    pickButton = _btn;
    activity = _act;
    dialog = _dlg;
    textInput = _txt;
    useTextCheck = _flag;
    numberInput = _num;
  }

  @Override
  public final void onCheckedChanged(CompoundButton button, boolean isChecked){
    if(isChecked){
      // The range is reset to 0 first, so a blank or non-numeric entry leaves 0 rather than the
      // previous value.
      YtlogObserver.alarmRange = 0;
      try {
        YtlogObserver.alarmRange = Integer.parseInt(numberInput.getText().toString());
      }catch(NumberFormatException ex){}

      // The spoken text stays empty unless its own check box is ticked.
      YtlogObserver.alarmSpeakWord = "";
      if(useTextCheck.isChecked()){
        YtlogObserver.alarmSpeakWord = textInput.getText().toString();
      }

      YtlogObserver.soundPlaying = true;
      dialog.dismiss();

      Intent pick = new Intent("android.intent.action.RINGTONE_PICKER");
      // The picked ringtone comes back to the activity's onActivityResult with request code 106.
      activity.startActivityForResult(pick, 106);

    }else{
      View pickView = pickButton;
      pickView.setTag(null);
      pickView.setEnabled(false);
    }
  }
}
