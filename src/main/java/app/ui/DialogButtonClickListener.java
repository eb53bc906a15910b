/*
 * Handles clicks for two listener kinds, chosen by the constructor. Kind 0 sits on a
 * search-history button and opens a dialog to edit the name and coordinate pair stored in the
 * button's tag, unless the flag blocks editing. Kind 1 reads an integer command from the clicked
 * view's tag. It builds a dedicated dialog or action for commands 43, 51, 31, 34, 54 and 49;
 * otherwise, when the flag is set, it dismisses the owning dialog and forwards the command to
 * MainAct. All dedicated branches except command 49 apply only while AppUtil.isRunning is true.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.selrovio.chizroid.DispSettingAct;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;
import com.selrovio.chizroid.SdCardManageAct;
import com.selrovio.chizroid.SettingAct;

import java.io.File;

public final class DialogButtonClickListener implements View.OnClickListener {
    /**
     * For kind 0 it blocks editing with an error toast; for kind 1 it enables the final fallback
     * that forwards the command.
     */
    public final boolean flag;
    public final Activity activity;
    /**
     * Typed as KeyEvent.Callback because it holds either an AlertDialog or an ImageButton, and
     * both implement that interface.
     */
    public final KeyEvent.Callback target;
    /**
     * A CoordinateText for kind 0 and a View for kind 1; for kind 1 it is the layout whose detail
     * area command 49 shows or hides.
     */
    public final Object extra;
    public final int kind;

    public DialogButtonClickListener(MainAct activity, AlertDialog target, View extra, boolean flag) {
        this.kind = 1;
        this.activity = activity;
        this.target = target;
        this.extra = extra;
        this.flag = flag;
    }

    public DialogButtonClickListener(boolean flag, Activity activity, ImageButton target, CoordinateText extra) {
        this.kind = 0;
        this.flag = flag;
        this.activity = activity;
        this.target = target;
        this.extra = extra;
    }

    @Override
    public final void onClick(View v) {
        boolean flag = this.flag;
        Object origin = this.extra;
        Activity activity = this.activity;
        KeyEvent.Callback target = this.target;

        switch (this.kind) {
            case 0:
                // Returns before the tag is read, so no dialog opens while editing is blocked.
                if (flag) {
                    Toast.makeText(activity, R.string.be_searchhist_edit_err, Toast.LENGTH_LONG).show();
                    return;
                }
                ImageButton button = (ImageButton) target;
                CoordinateText pinpoint = (CoordinateText) origin;

                // The tag is a Pair of the name followed by the coordinate string.
                Pair hist = (Pair) button.getTag();
                String histName = (String) hist.first;
                String histCoord = (String) hist.second;

                DispSettingAct.showSettingPairDialog(activity, pinpoint.latLabel, histName, histCoord, new MultiCallback(6, this));
                break;
            default:
                View content;
                // The clicked view must carry an Integer tag that names the command.
                int action = (Integer) v.getTag();
                // Each dedicated branch needs AppUtil.isRunning; when it is false, the command
                // falls through to the flag branch at the end. With the flag set, command 43 is
                // then only dismissed and forwarded as is.
                if ((AppUtil.isRunning && action == 43)) {
                    AlertDialog dialog = (AlertDialog) target;
                    MainAct owner = (MainAct) activity;
                    dialog.dismiss();
                    // Map type 8 forwards the command to MainAct; any other type opens the tile
                    // map list instead.
                    if (owner.mapType == 8) {
                        owner.handleMenuCommand(43);
                    } else {
                        TileMapUtil.showTileMapListDialog(owner, false, new MainActAction(owner, 19));
                    }
                } else if (AppUtil.isRunning && action == 51) {
                    AlertDialog dlg = (AlertDialog) target;
                    // Built before the settings dialog and handed to that dialog's OK handler.
                    DialogActionRunnable task = new DialogActionRunnable((MainAct) activity, dlg, 5);
                    MainAct owner = (MainAct) activity;

                    View root;
                    TextView widthInput;
                    // The palette supplies the colours in S, the widths in K and the text field's
                    // value in i; S and K are indexed in step with the colour and width button id
                    // arrays.
                    BookmarkLabelApplier palette = TileMapUtil.loadReliefSettings(owner);
                    content = owner.getLayoutInflater().inflate(R.layout.vectile_manage, null);
                    widthInput = (EditText) content.findViewById(R.id.edtVecTileRelief);
                    root = content;

                    // The dialog is shown first and its views are filled in afterwards; this works
                    // because root is the same view the dialog displays.
                    new AlertDialog.Builder(owner).setView(root)
                            .setPositiveButton(R.string.dialog_ok, new DialogClickHandler(root, palette, widthInput, owner, task, 3))
                            .setNegativeButton(R.string.dialog_cancel, new SettingDialogClickListener(21))
                            .show();

                    View colorButton;
                    TextView colorLabel;
                    int index;

                    index = 0;
                    while (index < TileMapUtil.colorButtonIds.length) {
                        // Each colour button gets its own index, and its tag and label colour come
                        // from the palette entry at that index.
                        root.findViewById(TileMapUtil.colorButtonIds[index]).setOnClickListener(new ActionClickListener4(owner, root, index, 2));
                        colorButton = root.findViewById(TileMapUtil.colorButtonIds[index]);
                        colorButton.setTag(Integer.valueOf(((int[]) palette.S)[index]));
                        colorLabel = (TextView) root.findViewById(TileMapUtil.colorTextIds[index]);
                        colorLabel.setTextColor(((int[]) palette.S)[index]);
                        index++;
                    }

                    // Eleven width choices, 0 to 10, shared by the click handler of every width
                    // button.
                    String[] widthOptions = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10"};

                    index = 0;
                    while (index < TileMapUtil.widthButtonIds.length) {
                        root.findViewById(TileMapUtil.widthButtonIds[index]).setOnClickListener(new ClickHandler(widthOptions, 14, owner));
                        root.findViewById(TileMapUtil.widthButtonIds[index]).setTag(Integer.valueOf(((int[]) palette.K)[index]));
                        ++index;
                    }

                    widthInput.setText(String.valueOf(palette.i));
                    (root.findViewById(R.id.btnVecTileReset)).setOnClickListener(new AutoHideCloseListener(root, widthInput, owner, 13, false));
                    // The save path shown is the SD cache path with a fixed folder name appended
                    // after the platform separator.
                    String pathInfo = PathUtil.DialogUtil.concat((new StringBuilder()).append(SdCardManageAct.getSdCachePath(owner)), File.separator, "WVP1");
                    ((TextView) root.findViewById(R.id.txtVecTileSavePath)).setText(pathInfo);
                } else if (AppUtil.isRunning && action == 31) {
                    (activity).startActivity(new Intent(activity, SettingAct.class).putExtra("p0", 5));
                } else if (AppUtil.isRunning && action == 34) {
                    new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.msxml_2d)
                            .setMessage(R.string.mlu_ymap_finish_m)
                            .setPositiveButton(R.string.dialog_ok, new ChoiceClickListener(11))
                            .setNegativeButton(R.string.yrrx_browser, new DialogClickListener7((MainAct) activity, 11))
                            .show();
                } else if (AppUtil.isRunning && action == 54) {
                    AlertDialog dialog = (AlertDialog) target;
                    SharedPreferences prefs = SettingsStore.getStartPrefs(activity);

                    EditText alphaInput = new EditText(activity);
                    // Input type 2 is the numeric class, so the keyboard offers digits.
                    alphaInput.setInputType(2);
                    alphaInput.setHint(String.valueOf(0));
                    // Pre-filled with the value stored in the start preferences, or 0 if none is
                    // stored; the title shows the range 0-255.
                    alphaInput.setText(String.valueOf(prefs.getInt("OSHSV2", 0)));

                    (new AlertDialog.Builder(activity))
                            .setTitle((activity)
                                    .getString(R.string.mapmode_relief_seek2, 0)
                                    + "-255")
                            .setView(alphaInput)
                            .setPositiveButton(R.string.dialog_ok, new MultiActionClickListener2(alphaInput, (MainAct) activity, dialog))
                            .setNegativeButton(R.string.dialog_cancel, new ChoiceClickListener(12))
                            .show();
                } else if (action == 49) {
                    // Command 49 does not require AppUtil.isRunning, but nothing happens while
                    // MapOverlay.trailState is null.
                    DenpaMapUtil denpa = MapOverlay.trailState;
                    if (denpa != null) {
                        if (AppUtil.isRunning) {
                            View root;
                            EditText opacityInput;
                            content = (activity).getLayoutInflater().inflate(R.layout.denpa_conf, null);
                            opacityInput = (EditText) content.findViewById(R.id.edtDenpaAlpha);
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                            androidx.recyclerview.widget.LayerSettings settings = denpa.settings;
                            // The dialog icon shows whether the layer is currently enabled.
                            int iconRes = settings.enabled
                                    ? R.drawable.denpa_on
                                    : R.drawable.denpa_off;

                            root = content;

                            builder.setIcon(iconRes)
                                    .setTitle(R.string.menu_etc)
                                    .setView(root)
                                    .setPositiveButton(R.string.dialog_ok, new DialogClickHandler3(content, denpa, opacityInput, (MainAct) activity))
                                    .setNegativeButton(R.string.dialog_cancel, new DialogClickListener5(22))
                                    .show();
                            // These fields are filled after show, from the current layer settings.
                            opacityInput.setText(String.valueOf(settings.alpha));
                            ((CheckBox) root.findViewById(R.id.chkDenpaMyOnly)).setChecked(settings.filterEnabled);
                            // Selections 1 and 2 check their own radio buttons; any other value
                            // falls back to the first button.
                            int yearKind = settings.selection;
                            if (yearKind == 1) {
                                ((RadioButton) root.findViewById(R.id.radDenpa_year1)).setChecked(true);
                            } else if (yearKind == 2) {
                                ((RadioButton) root.findViewById(R.id.radDenpa_year2)).setChecked(true);
                            } else {
                                ((RadioButton) root.findViewById(R.id.radDenpa_year0)).setChecked(true);
                            }
                        } else {
                            ((MainAct) activity).handleMenuCommand(action);
                            // Read after the command has run, so the button icon and the detail
                            // area follow the enabled state as it stands then; the detail area is
                            // hidden when the layer is disabled.
                            boolean on = MapOverlay.trailState.settings.enabled;
                            (((Button) v)).setCompoundDrawablesWithIntrinsicBounds(on ? R.drawable.denpa_on : R.drawable.denpa_off, 0,
                                    R.drawable.longtap, 0);
                            ((View) origin).findViewById(R.id.llndDenpaDetail)
                                    .setVisibility(!on ? View.GONE : View.VISIBLE);
                        }

                    }
                } else if (flag) {
                    ((AlertDialog) target).dismiss();
                    ((MainAct) activity).handleMenuCommand(action);
                }
        }
    }
}
