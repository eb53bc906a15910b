/*
 * Dismiss listener that reports a closed dialog to CyberJpMapView with the owning GeoMeasure's
 * activity. Both branches of the kind switch make the same call, so kind does not change the
 * outcome.
 */
package app.ui;

import android.content.DialogInterface;

import com.selrovio.chizroid.CyberJpMapView;

public final class DismissHandler implements DialogInterface.OnDismissListener {

    public final int kind;
    public final GeoMeasure owner;

    public DismissHandler(GeoMeasure owner, int i) {
        this.kind = i;
        this.owner = owner;
    }

    @Override
    public final void onDismiss(DialogInterface arg0) {
        switch (this.kind) {
            case 0:
                CyberJpMapView.onDialogDismissed(this.owner.activity);
                return;
            default:
                CyberJpMapView.onDialogDismissed(this.owner.activity);
                return;
        }
    }
}
