/*
 * Click listener for a panel with two roles. Mode 0 reads the panel's latitude and longitude,
 * shows a progress dialog and starts a RouteThread with those coordinates and the dialog. Any
 * other mode tears the panel down: it detaches it from the activity, clears its range, hides and
 * drops its finish and cancel buttons, and redraws the overlay.
 */
package app.ui;

import android.view.View;

import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;

public final class TrackDialogClickListener implements View.OnClickListener {
    public final int mode;
    public final PdfPrintUtil panel;
    public final MainAct activity;

    public TrackDialogClickListener(
            PdfPrintUtil panel, MainAct activity, int mode) {
        this.mode = mode;
        this.panel = panel;
        this.activity = activity;
    }

    @Override
    public final void onClick(View anchor) {
        switch (this.mode) {
            case 0: {
                PdfPrintUtil mzr = this.panel;
                float lat = mzr.latitude;
                float lon = mzr.longitude;
                MainAct mainAct = this.activity;

                DetachSafeProgressDialog progressDlg;

                progressDlg = BookmarkStorage.createProgressDialog(mainAct,
                        mainAct.getString(R.string.yrrx_savegpx1));
                progressDlg.show();

                new RouteThread(mainAct, lat, lon, progressDlg).start();
                break;
            }
            default: {
                MainAct mapview = this.activity;
                PdfPrintUtil mzr = this.panel;
                mapview.printUtil = null;
                mzr.rangeSize = null;
                // The buttons are hidden before their references are nulled, since afterwards
                // nothing here could reach them to hide them.
                mzr.finishButton.setVisibility(View.GONE);
                mzr.cancelButton.setVisibility(View.GONE);
                mzr.finishButton = null;
                mzr.cancelButton = null;
                mapview.refreshOverlay();
                break;
            }
        }

    }
}
