/*
 * Click listener for MainAct buttons and pin colour buttons, in which kind chooses the action; the
 * two-argument constructor always gives kind 2.
 */
package app.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;
import com.selrovio.chizroid.TorvetroListAct;

public final class MainButtonClickListener implements View.OnClickListener {
    public final boolean flag;
    public final Activity ownerRef;
    public final int kind;

    public MainButtonClickListener(MainAct act, boolean flag, int kind) {
        this.kind = kind;
        this.ownerRef = act;
        this.flag = flag;
    }

    public MainButtonClickListener(Activity act, boolean flag) {
        this.kind = 2;
        this.flag = flag;
        this.ownerRef = act;
    }

    @Override
    public final void onClick(View v) {
        MainAct act;
        boolean flag = this.flag;

        switch (this.kind) {
            case 0:
                // With the flag, the tag of yrecButton2 is opened as a URI through a chooser;
                // without it, the id stored on yrecButton1 opens TorvetroListAct for a result.
                act = (MainAct) this.ownerRef;
                if (flag) {
                    String url = (String) act.yrecButton2.getTag();
                    if (url != null) {
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent("android.intent.action.VIEW");
                        intent.setData(uri);
                        try {
                            // A missing handler is ignored, so the click then does nothing.
                            act.startActivity(Intent.createChooser(intent, null));
                        } catch (ActivityNotFoundException ignored) {
                        }
                    }
                } else {
                    Integer ptid = (Integer) act.yrecButton1.getTag();
                    MainAct.logDebug("ptid=" + ptid);
                    // Nothing starts when yrecButton1 has no tag; otherwise the three button tags
                    // go in as extras, and request code 14 identifies the result.
                    if (ptid != null) {
                        Intent yml = new Intent(act, TorvetroListAct.class);
                        yml.putExtra("I", ptid);
                        yml.putExtra("N", (String) act.yrecButton2.getTag());
                        yml.putExtra("XY", (String) act.yrecButton3.getTag());
                        act.startActivityForResult(yml, 14);
                    }
                }
                return;
            case 1:
                act = (MainAct) this.ownerRef;
                // The flag picks menu command 26; otherwise command 22 runs.
                int n = flag ? 26 : 22;
                act.handleMenuCommand(n);
                return;
            default:
                Activity activity = this.ownerRef;
                if (flag) {
                    // The toast only informs the user; the colour picker still opens.
                    Toast.makeText(activity, R.string.be_t_iconchangegrp, Toast.LENGTH_LONG).show();
                }
                ImageButton pinButton = (ImageButton) v;
                // The button tag is a Pair whose second value is the current colour as an Integer.
                Pair pinInfo = (Pair) pinButton.getTag();
                int currentColor = (Integer) pinInfo.second;

                // The two callbacks are separate PinButtonBinder instances for the same button and
                // pair.
                ColorPickerDialog colorDialog = new ColorPickerDialog(
                    activity,
                    new PinButtonBinder(pinButton, pinInfo),
                    currentColor,
                    new PinButtonBinder(pinButton, pinInfo)
                );
                colorDialog.show();
        }
    }
}
