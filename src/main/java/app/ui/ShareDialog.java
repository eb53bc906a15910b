/*
 * Holds the state for sharing a map image from MainAct and starts that flow. showShareDialog
 * creates a new ShareImageTask on each call. Share type 10 shows an options dialog, whose OK and
 * preview buttons use ConfirmClickListener modes 1 and 0 and whose cancel button does nothing
 * more. Every other type posts ActionRunnable2 mode 17 to the main handler instead.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.View;

import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;

import java.io.File;

import app.ui.StringUtil;

public final class ShareDialog {
    public final MainAct activity;
    public final int shareType;
    public final Waypoint layerSettings;
    public ProgressDialog progressDialog;
    public ShareImageTask shareWorker;
    public File shareFile;
    public String shareTitle;
    public String message;
    public String recipient;
    public boolean closeWhenDone;
    public Overlay shareScreenView;

    /**
     * zoomStep and mapMode are only logged, not stored.
     */
    public ShareDialog(MainAct activity, int shareType, Waypoint layerSettings, int zoomStep, int mapMode) {
        this.activity = activity;
        this.shareType = shareType;
        this.layerSettings = layerSettings;
        GeoUtil.logGeo(StringUtil.buildPrefixed("shareType=", shareType, ",zoom=", zoomStep, ",mapMode=").append(mapMode).toString());
    }

    public final void showShareDialog() {
        this.shareWorker = new ShareImageTask(this);
        // Type 10 needs shareScreenView set before this call; without it the method throws before
        // any dialog is built, though shareWorker has already been replaced.
        if (this.shareType == 10) {
            if (this.shareScreenView == null) {
                throw new IllegalStateException("SHARE_TYPE_SCREEN and shareScreenView is null");
            }

            Activity activity = this.activity;
            View optionsView = activity.getLayoutInflater().inflate(R.layout.sharescreen_option, null);
            (new AlertDialog.Builder(activity)).setIcon(android.R.drawable.ic_dialog_map).setTitle(R.string.gu_screen_dt).setView(optionsView).setPositiveButton(R.string.dialog_ok, new ConfirmClickListener(this, 1)).setNeutralButton(R.string.gu_imgshere_preview, new ConfirmClickListener(this, 0)).setNegativeButton(R.string.dialog_cancel, new GpxManageDialogListener(12)).show();
            return;
        }

        // Other share types skip the options dialog and continue on the main handler.
        MainAct.mainHandler.post(new ActionRunnable2(17, this));
    }
}
