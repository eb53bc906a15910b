/*
 * Handles clicks from dialogs shown over MainAct, choosing the action by the type fixed at
 * construction and, for list dialogs, by the clicked index n. Most branches start another screen
 * or system activity; the rest set fields on the activity, save a preference, abort a running
 * batch load or open a follow-up dialog. Every branch returns inside the switch except case 0,
 * which falls through to the alarm-list launch at the end.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.selrovio.chizroid.ArrivalAlarmList2Act;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;
import com.selrovio.chizroid.SdCardManageAct;

public final class DialogClickListener7 implements DialogInterface.OnClickListener{
    /**
     * Selects the branch in onClick; 0 to 14 have their own actions and any other value takes the
     * default branch.
     */
    public final int type;
    public final MainAct activity;

    public DialogClickListener7 ( MainAct activity , int type ) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final void onClick ( final DialogInterface dialog , int n ) {
        Intent intent;
        MainAct mainAct = this.activity;
        switch (type) {
            default: {
                // Any type not listed below lands here: primary storage is turned off, storage is
                // marked as not on the SD card, and then DispatchRunnable2 with code 16 is handed
                // to runInBackground.
                SdCardManageAct.disablePrimaryStorage(mainAct, true);
                BookmarkStorage.setStorageOnSd(mainAct, false);
                BookmarkStorage.runInBackground(new DispatchRunnable2(16, this));
                return;
            }
            case 14: {
                mainAct.startActivity(new Intent(mainAct, SdCardManageAct.class));
                return;
            }
            case 13: {
                mainAct.startActivity(new Intent(mainAct, SdCardManageAct.class));
                return;
            }
            case 12: {
                // The dialog is closed first for every n. Indexes 0 and 1 save the PHOTOWD flag
                // (true only for 1) and reset the camera register date to 0, index 2 leaves the
                // inner switch to pick a photo, and other indexes do nothing.
                dialog.dismiss();
                switch (n) {
                    default: {
                        return;
                    }
                    case 1:
                    case 0: {
                        boolean bl = n == 1;
                        SharedPreferences.Editor editor = SettingsStore.getStartPrefs(mainAct).edit();
                        editor.putBoolean("PHOTOWD", bl);
                        editor.apply();
                        MyLocDialog.setCameraRegistDate(mainAct, 0L);
                        return;
                    }
                    case 2:
                }
                // Reached only with n == 2, since every other inner branch returns.
                MyLocDialog.pickRegistPhoto(mainAct, 0L);
                return;
            }
            case 11: {
                // Opens a fixed web page in whichever app handles ACTION_VIEW for the URL.
                intent = new Intent("android.intent.action.VIEW", Uri.parse("https://map.yahoo.co.jp/promo/yolp/close_information.html/"));
                mainAct.startActivity(intent);
                return;
            }
            case 10: {
                BatchLoader task = mainAct.tileSourceSettings;
                // tileSourceSettings is null when no batch load is running, so there is nothing to abort.
                if (task == null) return;
                task.abort();
                return;
            }
            case 9: {
                intent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
                intent.putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form");
                intent.putExtra("android.speech.extra.PROMPT", mainAct.getString(R.string.prompt_chimeispeak));
                // The recognizer's result returns to MainAct's onActivityResult tagged with
                // request code 3.
                mainAct.startActivityForResult(intent, 3);
                return;
            }
            case 8: {
                mainAct.startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
                return;
            }
            case 7: {
                // For this list dialog n is the chosen row index, stored as is.
                mainAct.shareType = n;
                return;
            }
            case 6: {
                // The same onDone runnable goes to both the OK and Cancel listeners, and the OK
                // listener also receives the flag array that supplies the dialog's initial checks.
                DispatchRunnable2 onDone = new DispatchRunnable2(1, this);
                int[] powersOfTwo = GeoUtil.powersOfTwo;
                Context context = this.activity;
                String[] arrstring = context.getResources().getStringArray(R.array.share_idokeido_opt);
                boolean[] arrbl = SettingsStore.getPsidoKeiFlags(context);
                new AlertDialog.Builder(context).setTitle(R.string.gu_share_idokeidoopt_dt).setMultiChoiceItems(arrstring, arrbl, new CheckedItemListener(1, arrbl)).setPositiveButton(R.string.dialog_ok, new MultiActionClickListener2(context, arrbl, onDone, 8, false)).setNegativeButton(R.string.dialog_cancel, new MultiActionClickListener(0, onDone)).show();
                return;
            }
            case 5: {
                mainAct.showMapSelectDialog(3);
                return;
            }
            case 4: {
                intent = new Intent("android.intent.action.VIEW", Uri.parse("https://market.android.com/details?id=com.katecca.screenofflock"));
                mainAct.startActivity(intent);
                return;
            }
            case 3: {
                mainAct.handleMenuCommand(17);
                return;
            }
            case 2: {
                // flagPending is set before finish() so the flag is already on the activity when
                // its shutdown runs.
                mainAct.flagPending = true;
                mainAct.finish();
                return;
            }
            case 1: {
                // Unlike case 8, this waits for a result under request code 7.
                mainAct.startActivityForResult(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"), 7);
                return;
            }
            case 0: 
        }
        // Only case 0 gets here. The map's current point goes out as float latitude and longitude
        // extras with P6 set, and the result comes back under request code 18.
        Waypoint center = mainAct.getCurrentPoint();
        boolean debug = ArrivalAlarmList2Act.debug;
        intent = new Intent(mainAct, ArrivalAlarmList2Act.class);
        intent.putExtra("P3", (float) center.lat);
        intent.putExtra("P4", (float) center.lon);
        intent.putExtra("P6", true);
        mainAct.startActivityForResult(intent, 18);
        return;
    }
}
