/*
 * Saves the bookmark dialog's current entries into static fields of BookmarkAct and then launches
 * the system speech recognizer with a free-form language model and a save prompt, using request
 * code 93. The stored title, category, bookmark id, type, memo and tag index are written before
 * the intent starts, so they hold the dialog's state by the time the recognition result comes
 * back.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.R;

public final class BookmarkSpeechListener implements DialogInterface.OnClickListener {

   public final Activity activity;
   public final long bookmarkId;
   public final int categoryId;
   public final int defaultType;
   public final EditText memoField;
   public final EditText titleField;
   public final Button typeButton;
   public final ImageButton tagButton;

   public BookmarkSpeechListener(EditText titleField, int categoryId, long bookmarkId, Button typeButton, int defaultType, EditText memoField, ImageButton tagButton, Activity activity) {
      this.titleField = titleField;
      this.categoryId = categoryId;
      this.bookmarkId = bookmarkId;
      this.typeButton = typeButton;
      this.defaultType = defaultType;
      this.memoField = memoField;
      this.tagButton = tagButton;
      this.activity = activity;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      BookmarkAct.defaultText = this.titleField.getText().toString().trim();
      BookmarkAct.savedCategory = this.categoryId;
      BookmarkAct.lastTime = this.bookmarkId;
      View typeView = this.typeButton;
      // Visibility 0 is View.VISIBLE: only a visible type button supplies its Integer tag as the
      // mode, otherwise the constructor's default type is used.
      if (typeView.getVisibility() == 0) {
         BookmarkAct.savedMode = (Integer)typeView.getTag();
      } else {
         BookmarkAct.savedMode = this.defaultType;
      }

      // Unlike the title, the memo text is stored without trimming.
      BookmarkAct.voiceText = this.memoField.getText().toString();
      BookmarkAct.pendingColor = CommonGraphics.parsePinIndexLenient((String)this.tagButton.getTag());
      Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
      intent.putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form");
      intent.putExtra("android.speech.extra.PROMPT", this.activity.getString(R.string.ba_prompt_speaksave));
      this.activity.startActivityForResult(intent, 93);
   }
}
