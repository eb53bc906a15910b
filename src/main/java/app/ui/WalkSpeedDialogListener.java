/*
 * Handles a choice from a list dialog owned by a GeoMeasure, always dismissing the dialog first.
 * For kind 0, item 0 saves without the record flag, and item 1 opens an edit box prefilled with
 * walkSpeedMetersPerHour whose OK goes to DialogClickListener3 kind 19. For any other kind, only
 * item 0 acts, saving with the record flag. Both save calls pass a factor of 1.0.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.selrovio.chizroid.R;

public final class WalkSpeedDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final GeoMeasure owner;

    public void onClick(DialogInterface dialog, int which) {
        boolean record = false;
        switch (this.kind) {
            case 0:
                dialog.dismiss();
                if (which == 0) {
                    GeoMeasure.saveToFile(this.owner, record, 1.0f);
                } else if (which == 1) {
                    final TextView etText = new EditText(this.owner.activity);
                    etText.setText(String.valueOf(this.owner.walkSpeedMetersPerHour));
                    new AlertDialog.Builder(this.owner.activity).setTitle(R.string.sa_measure_walk_speed_t).setMessage(R.string.sa_measure_walk_speed_s).setView(etText).setPositiveButton(R.string.dialog_ok, new DialogClickListener3(this, 19, etText)).show();
                }
                return;
            default:
                dialog.dismiss();
                if (which == 0) {
                    record = true;
                    GeoMeasure.saveToFile(this.owner, record, 1.0f);
                    return;
                }
                return;
        }
    }


    public WalkSpeedDialogListener(GeoMeasure geoMeasure, int i) {
        this.kind = i;
        this.owner = geoMeasure;
    }
}
