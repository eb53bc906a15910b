/*
 * Handles clicks on the display settings screen by type. Type 0 and the default open SettingAct
 * with different "p0" extras, type 2 asks for a grid transparency number, and type 3 opens a
 * ContentDialog seeded from an int setting. Type 1 builds the track display dialog. That dialog is
 * filled from a freshly loaded TrackChart and SettingsStore caches, several of its listeners share
 * one TrackTaskRunnable, and on dismiss DismissHandler2 reads the same widgets back and saves
 * them.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.selrovio.chizroid.DispSettingAct;
import com.selrovio.chizroid.R;
import com.selrovio.chizroid.SettingAct;

public final class DispSettingClickListener implements View.OnClickListener {
    public final int type;
    /**
     * Serves as Context, layout inflater and dialog owner; DismissHandler2 also reads it when
     * saving the track dialog.
     */
    public final DispSettingAct activity;

    public DispSettingClickListener(final DispSettingAct activity, final int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final void onClick(final View view) {
        final DispSettingAct activity = this.activity;
        switch (this.type) {
            case 0: {
                activity.startActivity(new Intent(activity, SettingAct.class).putExtra("p0", 18));
                break;
            }
            case 1: {
                // trackTask is created right after inflating, so every listener wired below can be
                // handed the same instance.
                final View inflate = activity.getLayoutInflater().inflate(R.layout.disptrack_t4, null);
                final TrackTaskRunnable trackTask = new TrackTaskRunnable(activity, inflate, 4);
                final int trackChartDefaultMode = TrackChart.defaultMode;
                final RadioGroup radioGroup = (RadioGroup)inflate.findViewById(R.id.trackdisp_gf);
                final CompoundButton compoundButton = (CheckBox)inflate.findViewById(R.id.trackdisp_showelapsedtime);
                final Button button = (Button)inflate.findViewById(R.id.trackdisp_elapsedfact);
                final CompoundButton compoundButton2 = (CheckBox)inflate.findViewById(R.id.trackdisp_showbatu);
                final Button button2 = (Button)inflate.findViewById(R.id.trackdisp_batu_speed);
                final CompoundButton compoundButton3 = (CheckBox)inflate.findViewById(R.id.trackdisp_useestimate);
                final CompoundButton compoundButton4 = (CheckBox)inflate.findViewById(R.id.trackdisp_showsignalon);
                final CompoundButton compoundButton5 = (CheckBox)inflate.findViewById(R.id.trackdisp_showsignaloff);
                final TrackChart trackChart = new TrackChart();
                // Every widget below takes its initial state from this TrackChart after
                // loadSettings.
                trackChart.loadSettings(activity);
                // altMode is used directly as an index into gfButtonIds, so it must lie within
                // that array.
                radioGroup.check(TrackChart.gfButtonIds[trackChart.altMode]);
                radioGroup.setOnCheckedChangeListener(new RadioGroupListener(1, trackTask));
                compoundButton.setChecked(trackChart.showSpeed);
                compoundButton.setOnCheckedChangeListener(new CheckVisibilityListener2(button, 0));
                // When their checkbox is off, the factor and speed buttons are INVISIBLE (4)
                // rather than GONE, so they keep their layout space; 0 is VISIBLE.
                button.setVisibility(trackChart.showSpeed ? 0 : 4);
                button.setOnClickListener(new OptionDialogListener(activity, button, 1));
                // These texts, "x" plus one decimal and a number plus "m/h", are the forms
                // DismissHandler2 parses back; e.g. textScale 1.5 shows "x1.5".
                button.setText("x" + String.format("%1.1f", trackChart.textScale));
                compoundButton2.setChecked(trackChart.showAltLabel);
                compoundButton2.setOnCheckedChangeListener(new CheckVisibilityListener2(button2, 1));
                button2.setVisibility(trackChart.showAltLabel ? 0 : 4);
                button2.setOnClickListener(new OptionDialogListener(activity, button2, 2));
                button2.setText(trackChart.altLimit + "m/h");
                compoundButton3.setChecked(trackChart.showTimeLine);
                ((RadioGroup)inflate.findViewById(R.id.trackdisp_gp)).check(new int[] { R.id.trackdisp_gp0, R.id.trackdisp_gp1, R.id.trackdisp_gp2 }[trackChart.gridStep]);
                compoundButton4.setChecked(trackChart.showSpeedLine);
                compoundButton5.setChecked(trackChart.showSlope);
                ((RadioGroup)inflate.findViewById(R.id.trackdisp_dp)).check(trackChart.showLabels ? R.id.trackdisp_dp1 : R.id.trackdisp_dp0);
                // Cached values are used when present; otherwise they are read through
                // getStartPrefs, with defaults false and 2 seconds, and cached.
                final Boolean cachedAutoActivate = SettingsStore.cachedAutoActivateBlueTrack;
                boolean autoActivate;
                if (cachedAutoActivate != null) {
                    autoActivate = cachedAutoActivate;
                }
                else {
                    autoActivate = SettingsStore.getStartPrefs(activity).getBoolean("ACBTLP2", false);
                    SettingsStore.cachedAutoActivateBlueTrack = autoActivate;
                }
                final CompoundButton compoundButton6 = (CheckBox)inflate.findViewById(R.id.chkAutoactivatebluetrack);
                // The listener is attached before setChecked, so it fires whenever setChecked
                // changes the box's state.
                compoundButton6.setOnCheckedChangeListener(new CheckChangeListener3(5, inflate));
                compoundButton6.setChecked(autoActivate);
                final TextView textView = (EditText)inflate.findViewById(R.id.edtAutoactivatebluetrackSec);
                final Integer cachedSeconds = SettingsStore.cachedAutoActivateBlueTrackSec;
                int seconds;
                if (cachedSeconds != null) {
                    seconds = cachedSeconds;
                }
                else {
                    seconds = SettingsStore.getStartPrefs(activity).getInt("ACBTLPS", 2);
                    SettingsStore.cachedAutoActivateBlueTrackSec = seconds;
                }
                textView.setText(String.valueOf(seconds));
                final CheckBox checkBox = (CheckBox)inflate.findViewById(R.id.trackdisp_transparent);
                checkBox.setChecked(SettingsStore.isLineTransparent(activity));
                final CompoundButton compoundButton7 = (CheckBox)inflate.findViewById(R.id.trackdisp_emphasis);
                compoundButton7.setChecked(trackChart.showCourse);
                compoundButton7.setOnCheckedChangeListener(new CheckVisibilityListener(checkBox, trackTask, 3));
                // The emphasis listener was attached after setChecked, so this line sets the
                // initial state itself: the transparency box is GONE (8) while emphasis is checked
                // and VISIBLE otherwise.
                checkBox.setVisibility(compoundButton7.isChecked() ? 8 : 0);
                checkBox.setOnCheckedChangeListener(new CheckChangeListener3(4, trackTask));
                // trackTask runs once, after every widget holds its loaded state.
                trackTask.run();
                final Button[] colorButtons = { (Button)inflate.findViewById(R.id.disptrackset_btncol1), (Button)inflate.findViewById(R.id.disptrackset_btncol2), (Button)inflate.findViewById(R.id.disptrackset_btncol3), (Button)inflate.findViewById(R.id.disptrackset_btncolMeas), (Button)inflate.findViewById(R.id.disptrackset_btncolYtlog) };
                final TextView[] textViews = { (TextView)inflate.findViewById(R.id.disptrackset_col1), (TextView)inflate.findViewById(R.id.disptrackset_col2), (TextView)inflate.findViewById(R.id.disptrackset_col3), (TextView)inflate.findViewById(R.id.disptrackset_colMeas), (TextView)inflate.findViewById(R.id.disptrackset_colYtlog) };
                final Button[] widthButtons = { (Button)inflate.findViewById(R.id.disptrackset_btnwidth1), (Button)inflate.findViewById(R.id.disptrackset_btnwidth2), (Button)inflate.findViewById(R.id.disptrackset_btnwidth3), (Button)inflate.findViewById(R.id.disptrackset_btnwidthMeas), (Button)inflate.findViewById(R.id.disptrackset_btnwidthYtlog) };
                // Five rows, each with a colour button, colour label and width button; rows 0 to 2
                // map to colour indices -1, 0 and 1, and rows 3 and 4 (the Meas and Ytlog buttons)
                // to 1000 and 1001.
                for (int i = 0; i < 5; ++i) {
                    colorButtons[i].setOnClickListener(new ChoiceClickListener2(activity, i, textViews, trackTask));
                    final int measureColorIndex = 1000;
                    int colorIndex;
                    if (i == 3) {
                        colorIndex = measureColorIndex;
                    }
                    else if (i == 4) {
                        colorIndex = 1001;
                    }
                    else {
                        colorIndex = i - 1;
                    }
                    textViews[i].setTextColor(SettingsStore.getTrackLineColor(activity, colorIndex));
                    widthButtons[i].setOnClickListener(new ActionClickListener4(activity, i, trackTask));
                }
                inflate.findViewById(R.id.disptrackset_btnPointSize).setOnClickListener(new ClickHandler(activity, 7, trackTask));
                final View activeTrackLayout = inflate.findViewById(R.id.lldt4ActiveTrack);
                final TextView textView2 = (TextView)inflate.findViewById(R.id.txtShowDt4ActiveTrack);
                ViewUtil.setToggleText(textView2, activity.getString(R.string.bjh_hidedistauto), new TrackTaskRunnable(textView2, activeTrackLayout, 5));
                // The dismiss listener is attached to the shown dialog, so closing it by any
                // means, not only the close button, saves the settings through DismissHandler2.
                new AlertDialog.Builder(activity).setTitle(R.string.gma_setting_dt).setView(inflate).setPositiveButton(R.string.dialog_close, new DialogClickListener5(26)).show().setOnDismissListener(new DismissHandler2(this, inflate));
                break;
            }
            case 2: {
                final EditText text = new EditText(activity);
                // Input type 2 is the number class, so the keyboard offers digits; OK hands the
                // field to DialogClickListener3 with code 11.
                text.setInputType(2);
                text.setText(String.valueOf(DispSettingAct.getGridTransparency(activity)));
                new AlertDialog.Builder(activity).setTitle(R.string.sa_grid_transparent_t).setMessage(R.string.sa_grid_transparent_s).setView(text).setPositiveButton(R.string.dialog_ok, new DialogClickListener3(this, 11, text)).setNegativeButton(R.string.dialog_cancel, new DialogClickListener9(0)).show();
                break;
            }
            case 3: {
                new ContentDialog(activity, new MultiCallback(18, this), DispSettingAct.getIntSetting(activity, 44, -65536)).show();
                break;
            }
            default: {
                activity.startActivity(new Intent(activity, SettingAct.class).putExtra("p0", 3));
                break;
            }
        }
    }
}
