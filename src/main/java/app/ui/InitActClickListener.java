/*
 * Dialog button handler that acts on its host activity according to kind: it either confirms a
 * result or starts one of two setup activities.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.selrovio.chizroid.TorvetroInitAct;
import com.selrovio.chizroid.TorvetroInitAct2;

public final class InitActClickListener implements DialogInterface.OnClickListener {

  public final int kind;
  public final Activity activity;

  public InitActClickListener(Activity _act,
                              int _kind){
    kind = _kind;
    activity = _act;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which){
    Activity act = activity;

    // Kind 0 only sets RESULT_OK and does not finish the activity. Kind 1 opens TorvetroInitAct2,
    // and any other kind opens TorvetroInitAct.
    switch(kind){

      case 0:
        // Only the result is set, so the host decides when to finish.
        act.setResult(Activity.RESULT_OK);
        break;

      case 1: {
        boolean debug = TorvetroInitAct2.debug;
        // The new activity starts on top of the host, which stays open beneath it.
        act.startActivity(new Intent(act, TorvetroInitAct2.class));
        break;
      }

      default: {
        boolean debug = TorvetroInitAct.debug;
        act.startActivity(new Intent(act, TorvetroInitAct.class));
        break;
      }
    }
  }
}
