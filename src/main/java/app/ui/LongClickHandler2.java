/*
 * Long-press handler with two roles chosen by mode. Mode 0 works on a ColorPickerDialog: the
 * pressed swatch's colour is toggled in the favourites, and a task is queued on the picker
 * activity's UI thread. Any other mode works on DispSettingAct. There the last touch point is
 * scaled by the display density and hit-tested against the stored layout rectangles to find the
 * pressed display function. A settings dialog for that function then opens: a single choice
 * through DispSettingAct.showChoiceDialog, a list that leads to further listeners, or a custom
 * view for the altitude chart.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.selrovio.chizroid.DispSettingAct;
import com.selrovio.chizroid.R;

import java.util.Iterator;

public final class LongClickHandler2 implements View.OnLongClickListener
{
    /**
     * 0 selects the colour favourite toggle; every other value selects the display settings path.
     */
    public final int mode;
    /**
     * A ColorPickerDialog in mode 0 and a DispSettingAct otherwise; the cast in onLongClick throws
     * if the two do not match.
     */
    public final Object owner;
    public LongClickHandler2(int mode, Object owner)
    {
        this.mode = mode;
        this.owner = owner;
    }
    @Override
    public final boolean onLongClick(final View view)
    {
        switch (this.mode) {
            case 0: {
                // toggle the colour as a favourite
                final short short1 = Short.parseShort((String)view.getTag());
                final ColorPickerDialog colorPickerDialog = (ColorPickerDialog)this.owner;
                int n;
                if (!colorPickerDialog.favorites.contains(short1)) {
                    colorPickerDialog.favorites.add(short1);
                    n = R.string.bcpd_t_registered;
                }
                else {
                    // The Object cast boxes the short so that remove(Object) deletes the value; on
                    // a List without the cast, the short would widen to int and remove by index.
                    colorPickerDialog.favorites.remove((Object)short1);
                    n = R.string.bcpd_t_canceled;
                }
                Toast.makeText(colorPickerDialog.activity, n, Toast.LENGTH_SHORT).show();
                // Task code 25 is queued only after the favourites have changed and the toast is
                // shown.
                colorPickerDialog.activity.runOnUiThread(new DispatchTask2(25, this));
                // Returning true consumes the long press, so no normal click follows it.
                return true;
            }
            default: {
                final DispSettingAct act = (DispSettingAct)this.owner;
                AppUtil.checkVbdi4App(act);
                // Pixel touch coordinates are divided by the density before the hit test, e.g. 300
                // px at density 2.0 gives 150.
                final int curX = (int)(act.lastTouchX / act.displayDensity);
                final int curY = (int)(act.lastTouchY / act.displayDensity);
                DispSettingAct.logDebug("LC:curX=" + curX + ",curY=" + curY);
                // find the function whose area contains the touch point
                int func = 0;
                final Iterator<int[]> iterator = DispSettingAct.layoutRects.iterator();
                while (iterator.hasNext()) {
                    final int[] array = iterator.next();
                    // Each rectangle is {func, left, top, right, bottom}. The test is strict, so a
                    // touch exactly on an edge misses, and the first listed rectangle that
                    // contains the point wins.
                    if (array[1] < curX && array[2] < curY && array[3] > curX && array[4] > curY) {
                        func = array[0];
                        break;
                    }
                }
                DispSettingAct.logDebug("func=" + func);
                // Shared OFF/ON labels and their stored values 0 and 1 for the two-state settings
                // below.
                final String[] array2 = { "OFF", "ON" };
                final String[] array3 = { "0", "1" };
                if (func == 1) {
                    // The scale bar setting adds a third choice with stored value 2 beside OFF and
                    // ON.
                    DispSettingAct.showChoiceDialog(act, PathUtil.DialogUtil.concat("F", func), act.getString(R.string.sa_mapview_showscalebar_t), new String[] { "OFF", "ON", act.getString(R.string.dsa_scalebar_2) }, new String[] { "0", "1", "2" }, 1, new androidx.emoji2.text.FollowUpRunnable(5));
                }
                else if (func == 2) {
                    // Functions 2, 25, 21, 19 and 60 first show a list of sub-settings. For 25, 21
                    // and 19 the listener also receives the OFF/ON arrays and a group index of 0,
                    // 1 or 2.
                    new AlertDialog.Builder(act).setTitle("").setItems(new String[] { act.getString(R.string.bsa_cat_fontsize), act.getString(R.string.sa_latlonbox_t), act.getString(R.string.sa_latlonboxalt_t) }, new SettingsClickListener(act, 0)).show();
                }
                else if (func == 25) {
                    new AlertDialog.Builder(act).setTitle("").setItems(new String[] { act.getString(R.string.bsa_cat_fontsize) + "(1)", act.getString(R.string.bsa_cat_fontsize) + "(2)", act.getString(R.string.tdx_showtrackname), act.getString(R.string.dsa_scrollingsimple_t), act.getString(R.string.dsa_buttontransparent) }, new DispSettingClickListener2(act, array2, array3, 0)).show();
                }
                else if (func == 21) {
                    new AlertDialog.Builder(act).setTitle("").setItems(new String[] { act.getString(R.string.bsa_cat_fontsize), act.getString(R.string.bsa_bookmark_showdesc_t), act.getString(R.string.dsa_buttontransparent), act.getString(R.string.dsa_shortmes), act.getString(R.string.dsa_scrollingsimple_t), act.getString(R.string.dsa_straightangle), act.getString(R.string.dsa_bk_arrivaltime_t), act.getString(R.string.dsa_bk_showicon_at_label) }, new DispSettingClickListener2(act, array2, array3, 1)).show();
                }
                else if (func == 5) {
                    DispSettingAct.showChoiceDialog(act, PathUtil.DialogUtil.concat("F", func), act.getString(R.string.bsa_bookmark_photosize_t), act.getResources().getStringArray(R.array.thumbsize_key), act.getResources().getStringArray(R.array.thumbsize_value), 2, new androidx.emoji2.text.FollowUpRunnable(14));
                }
                else if (func == 17) {
                    // The same strings serve as labels and stored values here, so OFF is stored as
                    // the text OFF; functions 11 and 10 share one array in the same way.
                    final String[] array4 = { "OFF", "20", "25", "30", "35", "40", "45", "50", "55", "60", "65", "70", "75", "80", "90", "100", "110", "120" };
                    DispSettingAct.showChoiceDialog(act, PathUtil.DialogUtil.concat("F", func), act.getString(R.string.bsa_bookmark_thumbsize_t), array4, array4, 5, new androidx.emoji2.text.FollowUpRunnable(15));
                }
                else if (func == 19) {
                    new AlertDialog.Builder(act).setTitle("").setItems(new String[] { act.getString(R.string.bsa_cat_fontsize), act.getString(R.string.dsa_fontsizechlid), act.getString(R.string.dsa_jumphist_label), act.getString(R.string.dsa_jumphist_skiplabel) }, new DispSettingClickListener2(act, array2, array3, 2)).show();
                }
                else if (func == 60) {
                    new AlertDialog.Builder(act).setTitle("").setItems(new String[] { act.getString(R.string.mnx_dispsetting), act.getString(R.string.tdx_lineset_width) }, new SettingsClickListener(act, 1)).show();
                }
                else if (func == 8) {
                    DispSettingAct.showChoiceDialog(act, PathUtil.DialogUtil.concat("F", func), act.getString(R.string.bmdx_8), array2, array3, 1, new androidx.emoji2.text.FollowUpRunnable(18));
                }
                else if (func == 9) {
                    DispSettingAct.showChoiceDialog(act, PathUtil.DialogUtil.concat("F", func), act.getString(R.string.gmsa_showdesc2_t), array2, array3, 1, new androidx.emoji2.text.FollowUpRunnable(19));
                }
                else if (func == 11) {
                    final String[] array5 = { "2", "4", "6", "8", "10", "12", "14", "16", "18", "20", "22", "24", "26", "28", "30" };
                    // Function 11 is the only choice here that passes no follow-up runnable.
                    DispSettingAct.showChoiceDialog(act, PathUtil.DialogUtil.concat("F", func), act.getString(R.string.dsa_stackbuttonspc), array5, array5, 2, null);
                }
                else if (func == 10) {
                    final String[] array6 = { "0", "1", "2", "4", "6", "8", "10" };
                    DispSettingAct.showChoiceDialog(act, PathUtil.DialogUtil.concat("F", func), act.getString(R.string.sa_trackguidearrow_displaysec_t), array6, array6, 2, new androidx.emoji2.text.FollowUpRunnable(20));
                }
                else if (func == 53) {
                    DispSettingAct.showChoiceDialog(act, PathUtil.DialogUtil.concat("F", func), act.getString(R.string.dsa_showmenu), array2, array3, 1, new SettingsTask(act, 0));
                }
                else if (func == 14) {
                    DispSettingAct.showChoiceDialog(act, PathUtil.DialogUtil.concat("F", func), act.getString(R.string.gmsa_showPrevNextButton_t), array2, array3, 1, new androidx.emoji2.text.FollowUpRunnable(21));
                }
                else if (func == 65) {
                    // Function 65 only shows a notice and changes nothing.
                    Toast.makeText(act, R.string.dsa_t_notyet_slopeviewmode_button, Toast.LENGTH_LONG).show();
                }
                else if (func == 34) {
                    final View inflate = act.getLayoutInflater().inflate(R.layout.altchart_conf, null);
                    // The stored indices below pick which radio button starts checked: setting 34
                    // defaults to 4, and settings 36 and 63 default to 0. Each must stay within
                    // its array (0 to 4, or 0 to 1), or the lookup throws.
                    final int[] array7 = { R.id.radDsa_alt0, R.id.radDsa_alt1, R.id.radDsa_alt2, R.id.radDsa_alt3, R.id.radDsa_alt4 };
                    final int[] array8 = { R.id.radDsa_alt_distrange0, R.id.radDsa_alt_distrange1 };
                    final int[] array9 = { R.id.radDsa_alt_altrange0, R.id.radDsa_alt_altrange1 };
                    ((RadioButton)inflate.findViewById(array7[DispSettingAct.getIntSetting(act, 34, 4)])).setChecked(true);
                    ((RadioButton)inflate.findViewById(array8[DispSettingAct.getIntSetting(act, 36, 0)])).setChecked(true);
                    ((RadioButton)inflate.findViewById(array9[DispSettingAct.getIntSetting(act, 63, 0)])).setChecked(true);
                    final EditText editText = (EditText)inflate.findViewById(R.id.edtDsa_alt_distrangeKm);
                    final int b = DispSettingAct.getIntSetting(act, 37, 0);
                    String text;
                    // A stored 0 is shown as an empty field rather than the digit 0.
                    if (b == 0) {
                        text = "";
                    }
                    else {
                        text = String.valueOf(b);
                    }
                    editText.setText(text);
                    final EditText editText2 = (EditText)inflate.findViewById(R.id.edtDsa_alt_altrangeMeter);
                    final int b2 = DispSettingAct.getIntSetting(act, 64, 0);
                    String text2;
                    if (b2 == 0) {
                        text2 = "";
                    }
                    else {
                        text2 = String.valueOf(b2);
                    }
                    editText2.setText(text2);
                    ((TextView)inflate.findViewById(R.id.txtDsa_alt_distrange)).setText(act.getString(R.string.accx_title2) + "(X)");
                    ((TextView)inflate.findViewById(R.id.txtDsa_alt_altrange)).setText(act.getString(R.string.accx_title2) + "(Y)");
                    // OK hands the radio id arrays, the inflated view and both fields to
                    // DispSettingConfirmListener to read the choices back; Cancel uses
                    // DialogClickListener5 with code 25.
                    new AlertDialog.Builder(act).setTitle(R.string.tdx_showchart).setView(inflate).setPositiveButton(R.string.dialog_ok, new DispSettingConfirmListener(act, array7, inflate, array8, editText, array9, editText2)).setNegativeButton(R.string.dialog_cancel, new DialogClickListener5(25)).show();
                }
                else if (func == 15) {
                    DispSettingAct.showChoiceDialog(act, PathUtil.DialogUtil.concat("F", func), act.getString(R.string.sa_compass_showcompassbutton_t), array2, array3, 1, new SettingsTask(act, 1));
                }
                else if (func == 16) {
                    DispSettingAct.showChoiceDialog(act, PathUtil.DialogUtil.concat("F", func), act.getString(R.string.sa_mapview_showchildbutton_t), array2, array3, 1, new SettingsTask(act, 2));
                }
                else if (func == 18) {
                    DispSettingAct.showChoiceDialog(act, PathUtil.DialogUtil.concat("F", func), act.getString(R.string.dsa_left_padding), array2, array3, 1, new SettingsTask(act, 3));
                }
                else if (func == 56) {
                    DispSettingAct.showChoiceDialog(act, PathUtil.DialogUtil.concat("F", func), act.getString(R.string.tmex_czoom), new String[] { "OFF", act.getString(R.string.dsp_zoombox_stat1), act.getString(R.string.dsp_zoombox_stat2) }, new String[] { "0", "1", "2" }, 1, new androidx.emoji2.text.FollowUpRunnable(22));
                }
                else if (func == 33) {
                    DispSettingAct.showChoiceDialog(act, PathUtil.DialogUtil.concat("F", func), act.getString(R.string.dsa_zoomcontrol), array2, array3, 1, new SettingsTask(act, 4));
                }
                // Returning false leaves the long press unconsumed, even when a dialog was opened.
                return false;
            }
        }
    }
}
