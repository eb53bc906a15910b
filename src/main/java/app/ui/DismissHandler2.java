/*
 * Runs a follow-up action when a dialog closes, chosen by type. Type 0 refreshes the map, stops
 * any bookmark location loader, clears the bookmark dialog state and runs the given Runnable. Type
 * 1 reads the track display dialog's widgets into a TrackChart and saves the values to preferences
 * and SettingsStore caches. Any other type posts the Runnable to the activity's UI thread unless
 * GeoJsonUtil.pendingFlag is set. target and action are held loosely typed, and each branch casts
 * them back to what its constructor stored.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.selrovio.chizroid.CyberJpMapView;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;

public final class DismissHandler2 implements DialogInterface.OnDismissListener {
    public final int type;
    /**
     * Either an Activity or the dialog's content View, depending on the constructor; both
     * implement KeyEvent.Callback.
     */
    public final KeyEvent.Callback target;
    /**
     * A Runnable for type 0 and for other types, and the DispSettingClickListener for type 1.
     */
    public final Object action;

    /**
     * With type 0, target must be a MainAct, because onDismiss casts it.
     */
    public DismissHandler2(final int type, final Activity target, final Runnable action) {
        this.type = type;
        this.target = target;
        this.action = action;
    }

    @Override
    public final void onDismiss(final DialogInterface dialogInterface) {
        boolean chk = true;
        switch (this.type) {
            case 0: {
                final MainAct activity = (MainAct) this.target;
                CyberJpMapView.refreshMap(activity);
                // The loader is asked to stop through its flag; if dialogState is already null,
                // reading listener_ throws, and the catch skips straight to clearing it.
                try {
                    final LocationLoaderThread loaderThread = BookmarkEntry.dialogState.listener_;
                    if (loaderThread != null) {
                        loaderThread.stopRequested = true;
                        BookmarkEntry.dialogState.listener_ = null;
                    }
                }
                catch (final NullPointerException ex) {}
                BookmarkEntry.dialogState = null;
                ((Runnable) this.action).run();
                break;
            }
            // Reads the widgets that DispSettingClickListener case 1 sets up, so target must be
            // that inflated disptrack_t4 view.
            case 1: {
                final Context context = ((DispSettingClickListener) this.action).activity;
                final int defaultMode = TrackChart.styleVersion;
                final TrackChart trackChart = new TrackChart();
                final View view = (View) this.target;
                final CompoundButton compoundButton = (CheckBox) view.findViewById(R.id.trackdisp_showelapsedtime);
                final TextView textView = (Button) view.findViewById(R.id.trackdisp_elapsedfact);
                final CompoundButton compoundButton2 = (CheckBox) view.findViewById(R.id.trackdisp_showbatu);
                final TextView textView2 = (Button) view.findViewById(R.id.trackdisp_batu_speed);
                final CompoundButton compoundButton3 = (CheckBox) view.findViewById(R.id.trackdisp_useestimate);
                final CompoundButton compoundButton4 = (CheckBox) view.findViewById(R.id.trackdisp_showsignalon);
                final CompoundButton compoundButton5 = (CheckBox) view.findViewById(R.id.trackdisp_showsignaloff);
                trackChart.loadSettings(context);
                // The position of the checked button in gfButtonIds becomes altMode. 0 shows
                // the track's points only, 1 its line only, 2 both (TrackChart.isPointsVisible, isLineVisible).
                final int indexOfInt = GeoUtil.indexOfInt(TrackChart.gfButtonIds, ((RadioGroup) view.findViewById(R.id.trackdisp_gf)).getCheckedRadioButtonId());
                trackChart.altMode = indexOfInt;
                trackChart.showAltitude = (indexOfInt == 1 || indexOfInt == 2);
                trackChart.showDistance = (indexOfInt == 0 || indexOfInt == 2);
                trackChart.showSpeed = compoundButton.isChecked();
                // the button text has the form "x<factor>"
                trackChart.textScale = Float.parseFloat(textView.getText().toString().substring(1));
                trackChart.showAltLabel = compoundButton2.isChecked();
                final String speedText = textView2.getText().toString();
                // The speed text is cut before its first "m", e.g. "300m/h" as
                // DispSettingClickListener writes it gives 300.
                trackChart.altLimit = Integer.parseInt(speedText.substring(0, speedText.indexOf("m")));
                trackChart.showTimeLine = compoundButton3.isChecked();
                // gridStep is the position of the checked button among gp0 to gp2, the same array
                // DispSettingClickListener indexes to check it.
                trackChart.gridStep = GeoUtil.indexOfInt(new int[] { R.id.trackdisp_gp0, R.id.trackdisp_gp1, R.id.trackdisp_gp2 }, ((RadioGroup) view.findViewById(R.id.trackdisp_gp)).getCheckedRadioButtonId());
                trackChart.showSpeedLine = compoundButton4.isChecked();
                trackChart.showSlope = compoundButton5.isChecked();
                if (((RadioGroup) view.findViewById(R.id.trackdisp_dp)).getCheckedRadioButtonId() != R.id.trackdisp_dp1) {
                    chk = false;
                }
                // showLabels is true only when dp1 is the checked button.
                trackChart.showLabels = chk;
                trackChart.showCourse = ((CheckBox) view.findViewById(R.id.trackdisp_emphasis)).isChecked();
                final boolean showSpeed = trackChart.showSpeed;
                final int altMode = trackChart.altMode;
                final boolean showAltLabel = trackChart.showAltLabel;
                final int altLimit = trackChart.altLimit;
                final boolean showTimeLine = trackChart.showTimeLine;
                final int gridStep = trackChart.gridStep;
                final boolean showSpeedLine = trackChart.showSpeedLine;
                final boolean showSlope = trackChart.showSlope;
                final boolean showLabels = trackChart.showLabels;
                final float textScale = trackChart.textScale;
                final int[] atIntervals = SettingsStore.atIntervals;
                final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                // TCHARTPROP is a comma-separated string whose fields are positional: two leading
                // 1s, showSpeed, altMode, showAltLabel, altLimit, showTimeLine, gridStep,
                // showSpeedLine, showSlope, then either 0,textScale,showCourse or a single 1.
                // Example: all flags on, altMode 2, altLimit 300, gridStep 1, labels shown gives
                // "1,1,1,2,1,300,1,1,1,1,1".
                final StringBuilder sb = new StringBuilder();
                sb.append("1");
                sb.append(",");
                sb.append("1");
                sb.append(",");
                sb.append(showSpeed ? "1" : "0");
                sb.append(",");
                sb.append(altMode);
                sb.append(",");
                sb.append(showAltLabel ? "1" : "0");
                sb.append(",");
                sb.append(altLimit);
                sb.append(",");
                sb.append(showTimeLine ? "1" : "0");
                sb.append(",");
                sb.append(gridStep);
                sb.append(",");
                sb.append(showSpeedLine ? "1" : "0");
                sb.append(",");

                sb.append(showSlope ? "1" : "0");
                sb.append(",");
                // textScale and showCourse are written only when labels are off; with labels on
                // the string ends with the single 1.
                if (!showLabels) {
                    final StringBuilder sb2 = new StringBuilder();
                    sb2.append("0");
                    sb2.append(",");
                    sb2.append(textScale);
                    sb2.append(",");
                    sb2.append(trackChart.showCourse ? "1" : "0");
                    sb.append(sb2.toString());
                }
                else {
                    sb.append("1");
                }
                defaultSharedPreferences.edit().putString("TCHARTPROP", sb.toString()).apply();
                // Each value saved here is also put into its SettingsStore cache, so readers that
                // check the cache first see the new value without reading preferences again.
                final boolean checked = ((CheckBox) view.findViewById(R.id.chkAutoactivatebluetrack)).isChecked();
                context.getSharedPreferences("STRT", 0).edit().putBoolean("ACBTLP2", checked).apply();
                SettingsStore.cachedAutoActivateBlueTrack = checked;
                final String secondsText = ((EditText) view.findViewById(R.id.edtAutoactivatebluetrackSec)).getText().toString();
                // A non-numeric seconds entry throws, leaving both the stored value and its cache
                // unchanged.
                try {
                    final int seconds = Integer.parseInt(secondsText);
                    context.getSharedPreferences("STRT", 0).edit().putInt("ACBTLPS", seconds).apply();
                    SettingsStore.cachedAutoActivateBlueTrackSec = seconds;
                }
                catch (final NumberFormatException ex2) {}
                final boolean checked2 = ((CheckBox) view.findViewById(R.id.trackdisp_transparent)).isChecked();
                PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("PK_LTRANS", checked2).apply();
                SettingsStore.cachedLineTransparent = checked2;
                break;
            }
            // Nothing runs while GeoJsonUtil.pendingFlag is set; otherwise runOnUiThread runs the
            // action at once when already on the UI thread, or posts it.
            default: {
                final Activity activity2 = (Activity) this.target;
                if (!GeoJsonUtil.pendingFlag) {
                    activity2.runOnUiThread((Runnable)this.action);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Used by DispSettingClickListener case 1: target is the dialog's content view, and the
     * listener's activity supplies the Context for saving.
     */
    public DismissHandler2(final DispSettingClickListener listener, final View target) {
        this.type = 1;
        this.action = listener;
        this.target = target;
    }
}
