/*
 * Handles dialog clicks for many screens through one listener, picking the action by kind and
 * casting target and data to whatever that kind expects. Kind 0 maps a gallery selection to a
 * numeric id and photo order and posts a PhotoUpdateTask. Kinds 1 to 3 store the chosen row as a
 * view tag and rebuild summary labels, and kind 4 deletes a file. Kinds 5 to 9 set a tag, set
 * button labels, save the play speed or start a background save. Any other kind opens target as a
 * URI. A kind paired with the wrong argument types fails with ClassCastException at click time.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.TextView;
import android.widget.Toast;

import com.selrovio.chizroid.GpxManageSettingAct;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;

import java.io.File;
import java.util.ArrayList;


import app.ui.DialogUtil;

public final class DialogClickDispatcher implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;
    public final Object data;

    /**
     * Differs from the other constructor only in parameter order and in data's declared type; both
     * fill the same three fields.
     */
    public DialogClickDispatcher(int kind, KeyEvent.Callback callback, Object target) {
        this.kind = kind;
        this.target = target;
        this.data = callback;
    }

    public DialogClickDispatcher(Object data, int kind, Object target) {
        this.kind = kind;
        this.target = target;
        this.data = data;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        Object target = this.target;
        Object data = this.data;
        switch (this.kind) {
            case 0:
                {
                    // The position indexes the path list held in taskHolder.primary, so the
                    // gallery and that list must be in the same order.
                    int position = ((Gallery) target).getSelectedItemPosition();
                    AppUtils.logPhoto("sel=" + position);
                    app.dispatch.UiTask taskHolder = (app.dispatch.UiTask) data;
                    String path = (String) ((ArrayList) taskHolder.primary).get(position);
                    String fileName = path.substring(path.lastIndexOf(File.separator) + 1);
                    // baseName is the file name up to its first dot, so a name without a dot makes
                    // substring throw.
                    String baseName = fileName.substring(0, fileName.indexOf("."));
                    MyLocDialog.debugLog("find:" + path + ":" + baseName);
                    String prefix;
                    // For example, /x/123_3.jpg gives baseName 123_3 and prefix /x/123, while
                    // /x/123.jpg gives the same prefix through the dot branch.
                    if (baseName.contains("_")) {
                        prefix = path.substring(0, path.lastIndexOf("_"));
                    } else {
                        prefix = path.substring(0, path.lastIndexOf("."));
                    }
                    String firstPath = androidx.fragment.app.StringBuildSteps.concat(prefix, ".jpg");
                    // Photos of one entry are stored as prefix.jpg, prefix_2.jpg ... prefix_20.jpg
                    long[] selection;
                    // order counts only the files that exist before the selected one. If
                    // prefix.jpg and prefix_3.jpg exist but prefix_2.jpg does not, selecting
                    // prefix_3.jpg starts at order 1, skips 2 and yields order 1.
                    lookup: {
                        int order;
                        if (DialogUtil.fileExists(firstPath)) {
                            if (path.equals(firstPath)) {
                                MyLocDialog.debugLog(" ->" + firstPath + ",order=0");
                                // The unsuffixed first photo uses the whole baseName as its id and
                                // order 0.
                                selection = new long[]{Long.valueOf(baseName), 0};
                                break lookup;
                            }
                            order = 1;
                        } else {
                            order = 0;
                        }
                        // If the path matches none of the names checked, for example a suffix
                        // above 20, selection stays null and nothing is posted.
                        selection = null;
                        for (int number = 2; number <= 20; number++) {
                            String candidate = DialogUtil.builderOf(prefix, "_").append(String.valueOf(number)).append(".jpg").toString();
                            if (DialogUtil.fileExists(candidate)) {
                                if (path.equals(candidate)) {
                                    MyLocDialog.debugLog(" ->" + candidate + ",order=" + order);
                                    // The id is the part of baseName before its last underscore,
                                    // so 123_3 gives 123; a non-numeric part throws
                                    // NumberFormatException.
                                    selection = new long[]{Long.valueOf(baseName.substring(0, baseName.lastIndexOf("_"))), order};
                                    break;
                                }
                                order++;
                            }
                        }
                    }
                    if (selection != null) {
                        long regdate = selection[0];
                        int order = (int) selection[1];
                        AppUtils.logPhoto("selectedRegdate=" + regdate + ",selectedOrder=" + order);
                        PathListLoaderThread owner = (PathListLoaderThread) taskHolder.owner;
                        // The update is posted to the UI thread only when the owner has a listener
                        // and an activity.
                        if (owner.listener != null) {
                            Activity activity = owner.activity;
                            if (activity != null) {
                                activity.runOnUiThread(new PhotoUpdateTask(this, regdate, order, 1));
                            }
                        }
                    }
                    return;
                }
            case 1:
                {
                    ((View) target).setTag(which);
                    // The target's tag is set first, so the row just chosen is read back through
                    // the button tags that index the second and sixth arrays.
                    OptionClickListener views = (OptionClickListener) data;
                    ((TextView) views.third)
                            .setText(((Activity) views.first)
                            .getString(R.string.sa_childlevel_l1,
                            ((String[]) views.second)[((Integer) ((Button) views.fourth).getTag()).intValue()],
                            ((String[]) views.sixth)[((Integer) ((Button) views.fifth).getTag()).intValue()]));
                    ((TextView) views.dialog)
                            .setText(((Activity) views.first)
                            .getString(R.string.sa_childlevel_l2,
                            ((String[]) views.second)[((Integer) ((Button) views.fourth).getTag()).intValue()],
                            ((String[]) views.sixth)[((Integer) ((Button) views.act).getTag()).intValue()]));
                    dialogInterface.dismiss();
                    return;
                }
            case 2:
                {
                    ((View) target).setTag(which);
                    // Cases 2 and 3 do the same for a single label, differing only in the string
                    // resource used.
                    SingleChoiceOpener views = (SingleChoiceOpener) data;
                    views.label.setText(views.activity.getString(R.string.sa_childlevel_l1,
                            views.values[((Integer) views.firstButton.getTag()).intValue()],
                            views.choices[((Integer) views.secondButton.getTag()).intValue()]));
                    dialogInterface.dismiss();
                    return;
                }
            case 3:
                {
                    ((View) target).setTag(which);
                    SingleChoiceOpener views = (SingleChoiceOpener) data;
                    views.label.setText(views.activity.getString(R.string.sa_childlevel_l2,
                            views.values[((Integer) views.firstButton.getTag()).intValue()],
                            views.choices[((Integer) views.secondButton.getTag()).intValue()]));
                    dialogInterface.dismiss();
                    return;
                }
            case 4:
                {
                    // The message depends on whether the delete succeeded, and the menu stack is
                    // rebuilt in both cases.
                    int messageId = ((File) target).delete() ? R.string.gma_t_deleted : R.string.fu_deleteerror;
                    MainAct mainAct = (MainAct) data;
                    Toast.makeText(mainAct, messageId, 1).show();
                    AppUtil.rebuildMenuStack(mainAct);
                    return;
                }
            case 5:
                {
                    // The row clicked is ignored; the value comes from the static index
                    // TileMapUtil.spareValue and must parse as an int.
                    Integer value = Integer.parseInt(((String[]) ((ClickHandler) data).host)[TileMapUtil.spareValue]);
                    ((View) target).setTag(value);
                    return;
                }
            case 6:
                {
                    dialogInterface.dismiss();
                    // For example, the entry 1.5 becomes the label x1.5; the format keeps one
                    // decimal place.
                    float factor = Float.parseFloat(((String[]) target)[which]);
                    ((OptionDialogListener) data).button.setText("x".concat(String.format("%1.1f", Float.valueOf(factor))));
                    return;
                }
            case 7:
                {
                    dialogInterface.dismiss();
                    // For example, the entry 300 becomes the label 300m/h.
                    int speed = Integer.parseInt(((String[]) target)[which]);
                    ((OptionDialogListener) data).button.setText(speed + "m/h");
                    return;
                }
            case 8:
                {
                    // The speed saved is the playSpeeds entry at TrackPlayer.baseDelay, not the
                    // row clicked, and the text view is then refreshed from it.
                    String speed = GpxManageSettingAct.playSpeeds[TrackPlayer.baseDelay];
                    MainAct mainAct = (MainAct) target;
                    int[] intervals = SettingsStore.atIntervals;
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mainAct).edit();
                    editor.putString("PK_PLAYSPEED", speed);
                    editor.apply();
                    TrackPlayer.showPlaySpeed(mainAct, (TextView) data);
                    return;
                }
            case 9:
                {
                    Activity activity = (Activity) ((ChizTask) ((androidx.appcompat.app.CloudLayerEraseListener) data).task).first;
                    // The progress dialog is handed to BackgroundTask kind 13, which is started at
                    // once.
                    DetachSafeProgressDialog progress = DialogUtil.showProgress(activity, R.string.yrrx_savegpx1, activity);
                    new BackgroundTask(this, 13, progress).start();
                    return;
                }
            default:
                {
                    // target must be a URI string. If no activity handles the VIEW intent,
                    // startActivity throws ActivityNotFoundException.
                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.setData(Uri.parse((String) target));
                    ((Activity) data).startActivity(intent);
                    return;
                }
        }
    }
}
