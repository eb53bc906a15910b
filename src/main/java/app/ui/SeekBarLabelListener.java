/*
 * Every progress change rewrites the label. In any mode other than 0 it also stores progress in a
 * static TileMapUtil field, so the setting changes while the bar moves rather than on release.
 * Touch start and stop do nothing.
 */
package app.ui;

import android.app.Activity;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selrovio.chizroid.R;

/**
 * Updates a label whenever a SeekBar value changes.
 * Mode 0 shows the marker scale, mode 1 the relief level, any other mode the base map alpha.
 */
public final class SeekBarLabelListener implements SeekBar.OnSeekBarChangeListener {
    public final int mode;
    public final Activity activity;
    public final TextView label;

    /**
     * mode picks the branch in onProgressChanged; activity is used only to format the label
     * strings.
     */
    public SeekBarLabelListener(int mode, Activity activity, TextView label) {
        this.mode = mode;
        this.activity = activity;
        this.label = label;
    }

    // Per-mode touch tracking hooks; currently empty.
    private void onMarkerScaleTrackingStart(SeekBar bar) {}

    private void onMarkerScaleTrackingStop(SeekBar bar) {}

    private void onReliefTrackingStart(SeekBar bar) {}

    private void onReliefTrackingStop(SeekBar bar) {}

    private void onAlphaTrackingStart(SeekBar bar) {}

    private void onAlphaTrackingStop(SeekBar bar) {}

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        switch (mode) {
            case 0:
                // The bar counts tenths: progress 15 is shown as 1.5.
                String markerScaleDisp = activity.getString(R.string.gju_markerscale, ((float)progress) / 10);
                label.setText(markerScaleDisp);
                break;
            case 1:
                // The field is static, so the value is shared by every user of TileMapUtil.
                // fromUser is not checked, so changes made from code also write it.
                TileMapUtil.reliefLevel = progress;
                String txt = activity.getString(R.string.tmu_relief_seek, progress);
                label.setText(txt);
                break;
            default:
                // As with reliefLevel, progress goes straight into the static alpha field with no
                // scaling.
                TileMapUtil.baseMapAlpha = progress;
                String txt2 = activity.getString(R.string.tmlx_txtWmt_seek, progress);
                label.setText(txt2);
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
    }
}
