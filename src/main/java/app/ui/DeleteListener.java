/*
 * Handles clicks on bookmark rows whose view tag is a String[] with the name at index 1: mode 0
 * opens a rename prompt, any other mode asks to confirm deletion, and both pass this listener to
 * the dialog callbacks.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.selrovio.chizroid.R;

public final class DeleteListener implements View.OnClickListener {
   public final int mode;

   public final Activity activity;
   public final AlertDialog dialog;
   public final Runnable action;

   public DeleteListener(Activity ac, AlertDialog ad, Runnable run, int i5) {
      this.mode = i5;
      this.activity = ac;
      this.dialog = ad;
      this.action = run;
   }

   @Override
   public final void onClick(View view) {
      switch(this.mode) {
      case 0:
         String[] tag = (String[])view.getTag();
         EditText ed = new EditText(this.activity);
         ed.setText(tag[1]);
         AlertDialog ad = (new AlertDialog.Builder(this.activity)).setIcon(R.drawable.ball_y_s).setTitle(R.string.prompt_editbookmark_name).setView(ed).setPositiveButton(R.string.dialog_ok, new MultiActionClickListener2(this, ed, tag, 13)).setNegativeButton(R.string.dialog_cancel, new ChoiceClickListener(16)).show();
         // Input type 1 is plain text and IME option 6 is the Done action; the editor listener is
         // attached after show so it can be given the dialog that is now showing.
         ed.setInputType(1);
         ed.setImeOptions(6);
         ed.setOnEditorActionListener(new InputActionListener(this, ad, ed, tag, 4));
         break;
      default:
         String[] deleteTag = (String[])view.getTag();
         AlertDialog.Builder ad2 = new AlertDialog.Builder(this.activity);
         // The confirmation is titled with the name; DialogClickListener3 with code 29 receives
         // the whole tag.
         ad2.setTitle(deleteTag[1]);
         ad2.setMessage(R.string.ba_del_dm);
         ad2.setPositiveButton(R.string.dialog_ok, new DialogClickListener3(this, 29, deleteTag));
         ad2.setNegativeButton(R.string.dialog_cancel, new ChoiceClickListener(17));
         ad2.show();
      }
   }
}
