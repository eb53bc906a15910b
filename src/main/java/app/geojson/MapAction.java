/*
 * Runnable that performs one action on the 3D map activity, chosen by the code given at
 * construction. It can stop playback and restore the controls, request a repaint, or open the GL
 * settings screen. Any other code opens a dialog for editing the zoom factor.
 */
package app.geojson;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.selrovio.chizroid.R;
import com.selrovio.chizroid.gles20.GlesMapAct;
import com.selrovio.chizroid.gles20.GlesSettingAct;

import app.ui.SettingsStore;
import app.ui.DialogChoiceListener;

public final class MapAction implements Runnable {

    public static final int STOP_PLAYBACK = 0;
    public static final int REPAINT_MAP = 1;
    private static final int HUD_PREFS = 2;
    /**
     * Codes 0 to 2 are the named constants, and any other value falls through to the zoom-factor
     * dialog.
     */
    public final int action;

    public final GlesMapAct activity;

    public MapAction(GlesMapAct activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        final GlesMapAct activity = this.activity;
        switch (action) {
            case STOP_PLAYBACK:
                // Clearing playback lets PlayButtonListener start a new player. Controls listed in
                // tileKeys were already hidden before playback began, so they stay hidden.
                activity.playback = null;
                // show again the controls that were visible before playback
                for(int rid : GlesMapAct.zoomControlIds) {
                    if(!(activity.tileKeys.contains(rid))) {
                        activity.findViewById(rid).setVisibility(View.VISIBLE);
                    }
                }
                break;
            case REPAINT_MAP:
                // Any failure during the repaint request is swallowed, for example when mapView is
                // still null.
                try {
                    activity.mapView.mapState.requestRepaint();
                } catch (Exception e) {
                }
                break;
            case HUD_PREFS:
                final Intent iKu = new Intent(activity, GlesSettingAct.class);
                // Request code 101 identifies the settings screen when its result comes back.
                activity.launchChild(iKu, 101);
                break;
            default: {
                    // The field starts with the stored factor and accepts decimal numbers.
                    // ZoomDialogListener receives the field and the old value, and cancel gets a
                    // DialogChoiceListener with code 11.
                    EditText edit = new EditText(activity);
                    final float zf = SettingsStore.getGlesZoom(activity);
                    edit.setText(String.valueOf(zf));
                    edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    AlertDialog.Builder db = new AlertDialog.Builder(activity);
                    db.setTitle(R.string.glsa_zfactor_t);
                    db.setView(edit);
                    db.setMessage(R.string.glsa_zfactor_s);
                    db.setPositiveButton(R.string.dialog_ok, new ZoomDialogListener(activity, edit, zf));
                    db.setNegativeButton(R.string.dialog_cancel, new DialogChoiceListener(11));
                    db.show();
                }
                break;
        }
    }
}
