/*
 * Runnable whose kind picks one of two jobs. Kind 0 shows a multi-choice dialog for choosing what
 * to send over Bluetooth. Any other kind turns a waypoint into several coordinate texts and hands
 * them to a ViewUpdateTask on the UI thread. All fields are plain Objects, cast as each branch
 * needs them.
 */
package app.ui;

import android.app.AlertDialog;

import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;

public final class DialogOrRouteTask
implements Runnable {
    public final int kind;
    public final Object data;
    public final Object checked;
    public final Object extra2;
    public final Object extra3;
    public final Object extra4;
    public final Object owner;
    public final Object extra1;

    @Override
    public final void run() {
        switch (this.kind) {
            default: {
                Waypoint waypoint = (Waypoint)this.data;
                // Builds the coordinates in DMS and in the formatLatLon form. UTM and MGRS start
                // empty.
                String string = GeoUtil.formatDms(waypoint.lat) + "," + GeoUtil.formatDms(waypoint.lon);
                String string2 = AppUtils.formatLatLon(waypoint.lat, waypoint.lon);
                String string3 = "";
                String string4 = "";
                // If either conversion throws IllegalArgumentException, the values not yet
                // computed stay empty and the view update still goes ahead.
                try {
                    string3 = GeoJsonUtil.toUtmString(waypoint.lat, waypoint.lon);
                    string4 = GeoJsonUtil.toMgrsString(waypoint.lat, waypoint.lon, false);
                }
                catch (IllegalArgumentException illegalArgumentException) {}
                // The declination is negated and rounded to two decimals. For example, 7.456
                // becomes "-7.46".
                String string5 = String.format("%.2f", Float.valueOf(-CompassController.computeMagneticDeclination(waypoint.lat, waypoint.lon, 10.0)));
                ((MainAct)((MyLocDialog)this.owner).urlGroupIds).runOnUiThread(new ViewUpdateTask(this, string, string3, string4, string2, string5));
                return;
            }
            case 0: {
                // A CheckedItemListener with code 2 receives toggles on the checked array. OK and
                // Cancel get DialogActionListener codes 1 and 0.
                new AlertDialog.Builder(((BluetoothTransfer)this.owner).activity).setTitle(R.string.gma_bt_send_dt).setMultiChoiceItems((String[])this.data, (boolean[])this.checked, new CheckedItemListener(2, this)).setPositiveButton(R.string.dialog_ok, new DialogActionListener(this, 1)).setNegativeButton(R.string.dialog_cancel, new DialogActionListener(this, 0)).show();
            }
        }
    }

    /**
     * Arguments arrive as owner, data, checked array, four extras and the kind last.
     */
    public DialogOrRouteTask(Object object, Object object2, Object object3, Object object4, Object object5, Object object6, Object object7, int n) {
        this.kind = n;
        this.owner = object;
        this.data = object2;
        this.checked = object3;
        this.extra1 = object4;
        this.extra2 = object5;
        this.extra3 = object6;
        this.extra4 = object7;
    }
}
