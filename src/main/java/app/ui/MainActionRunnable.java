/*
 * Runs one of five actions on an Activity, chosen by mode: showing a toast or dialog, starting a
 * camera capture into a temporary photo file, or starting an image pick. Any mode above 4 shows an
 * error toast unless the activity is finishing. The capture path may first start CompassService,
 * depending on a stored preference.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.selrovio.chizroid.CompassService;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;

import java.io.File;

public final class MainActionRunnable implements Runnable {
   public final int mode;
   public final Activity activity;

   public MainActionRunnable(Activity activity, int mode) {
      super();
      this.mode = mode;
      this.activity = activity;
   }

   @Override
   public final void run() {
      Activity activity = this.activity;
      AlertDialog.Builder builder;
      switch(this.mode) {
      default:
         // A finishing activity gets no toast.
         if(!activity.isFinishing()) {
            Toast.makeText(activity, R.string.scma_set_err, 1).show();
         }
         break;
      case 0:
         builder = new AlertDialog.Builder(activity).setIcon(17301583).setTitle(R.string.ba_photo_picker_exifdesc_t);
         DialogClickListener5 closeListener = new DialogClickListener5(25);
         builder.setMessage(R.string.ba_photo_picker_exifdesc_m).setPositiveButton(R.string.dialog_close, closeListener).show();
         break;
      case 1:
         Toast.makeText(activity, R.string.be_t_iconchangegrp, 1).show();
         break;
      case 2:
         builder = new AlertDialog.Builder(activity);
         builder.setTitle(R.string.cjmv_fixzoom_dt);
         builder.setMessage(R.string.cjmv_fixzoom_dm);
         DialogClickListener5 okListener = new DialogClickListener5(21);
         builder.setPositiveButton(R.string.dialog_ok, okListener);
         // The negative button's listener receives this runnable; the positive one does not.
         DialogClickListener neverListener = new DialogClickListener(14, this);
         builder.setNegativeButton(R.string.dialog_never, neverListener);
         builder.show();
         break;
      case 3:
         File photoFile = MyLocDialog.tempPhotoFile(activity);
         if(photoFile.exists()) {
            // The temp file is deleted and recreated empty, so no earlier capture remains in it
            // when the camera starts.
            photoFile.delete();
         }

         BookmarkStorage.writeStringToFile(photoFile, "", false, false);
         // When PHOTOWD is set, the compass service is started in mode "a1" with a new
         // CompassController before the camera opens.
         if(SettingsStore.getStartPrefs(activity).getBoolean("PHOTOWD", false)) {
            CompassService.startMode = "a1";
            CompassService.compassTracker = new CompassController(activity);
            activity.startService(new Intent(activity, CompassService.class));
         }

         Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
         // From SDK 23 the file is attached through AppUtils; older versions pass a plain file Uri
         // as the output extra.
         if(AppUtils.isSdk23Plus()) {
            AppUtils.attachFileUri(activity, intent, photoFile, "output", null);
         } else {
            intent.putExtra("output", Uri.fromFile(photoFile));
         }

         intent.putExtra("return-data", true);
         // The request code is 10 when started from MainAct and 107 from any other activity.
         activity.startActivityForResult(intent, activity instanceof MainAct?10:107);
         break;
      case 4:
         MyLocDialog.startImagePick(activity);
      }

   }
}
