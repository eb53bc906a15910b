/*
 * UI-side steps of a BackgroundTask4 for a TorvetroListAct preview. Kind 0 only resets the
 * callback button to the first save label. Any other kind, while host.alertDialog is showing,
 * fades in the item's cached route image, fills the distance and time line from the item summary,
 * shows the creator label with its row, and enables the save button with that row as its tag when
 * the target file exists. The task's loosely typed fields are cast per step: callback to Button,
 * host to TorvetroListAct, data to TorvetroItem and target to File.
 */
package app.ui;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrovio.chizroid.R;
import com.selrovio.chizroid.TorvetroListAct;

import java.io.File;

import app.ui.DialogUtil;
import torvetro.TorvetroItem;

public final class TorvetroPreviewRunnable implements Runnable {
    public final int kind;
    public final BackgroundTask4 task;

    public TorvetroPreviewRunnable(BackgroundTask4 task, int kind) {
        this.kind = kind;
        this.task = task;
    }

    public final void run() {
        switch (this.kind) {
            case 0:
                ((Button) this.task.callback).setText(R.string.yrrx_savegpx1);
                break;
            default:
                BackgroundTask4 task = this.task;
                TorvetroListAct host = (TorvetroListAct) task.host;
                Dialog dlg = host.alertDialog;
                // If the dialog is gone or hidden, no view is updated.
                if (dlg != null && dlg.isShowing()) {
                    // Alpha fades from 0.3 to full over 500 ms as the image appears.
                    AlphaAnimation fadeIn = new AlphaAnimation(0.3f, 1.0f);
                    fadeIn.setDuration(500);
                    // In this step task.activity holds the preview ImageView, and task.data holds
                    // the TorvetroItem.
                    ImageView iv = (ImageView) task.activity;
                    iv.setAnimation(fadeIn);
                    TorvetroRenderer keeper = host.routeMapKeeper;
                    TorvetroItem itm = (TorvetroItem) task.data;
                    Bitmap bmp = keeper.getCachedBitmap(itm.id, true);
                    iv.setImageBitmap(bmp);
                    iv.setVisibility(0);
                    Pair pair = host.routeMapKeeper.getSummary(itm);
                    // The distance and time line is only set when a summary exists; otherwise it
                    // keeps its previous text.
                    if (pair != null) {
                        ((TextView) host.headerView.findViewById(R.id.yrd_disttime)).setText(host.formatDistanceTime(pair));
                    }
                    TileInfo2 info = (TileInfo2) host.routeMapKeeper.infoCache.get(itm.id);
                    // Without info for the item, neither the creator line nor the save button
                    // changes.
                    if (info != null) {
                        String text = DialogUtil.appendAndFinish(new StringBuilder()
                                .append(TextUtils.isEmpty(info.label) ? "" : DialogUtil.appendLabel(new StringBuilder(), info.label, " "))
                                .append("("), info.row, ")");
                        ((TextView) host.headerView.findViewById(R.id.yrd_gpxcreator)).setText(text);
                        ((TextView) host.headerView.findViewById(R.id.yrd_gpxcreator)).setVisibility(0);
                        // The button is relabelled, tagged with info.row and enabled only when the
                        // target file exists.
                        if (((File) task.target).exists()) {
                            Button btn = (Button) task.callback;
                            btn.setText(R.string.yrrx_savegpx2);
                            btn.setTag(Integer.valueOf(info.row));
                            btn.setEnabled(true);
                        }
                    }
                }
                break;
        }
    }
}
