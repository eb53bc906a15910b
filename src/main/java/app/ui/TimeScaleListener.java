/*
 * Drives the GPX time-scale seek bar. Each change stores the percentage in the shared static
 * GpxManageAct.timeScale and shows it with the matching duration.
 */
package app.ui;

import android.app.Activity;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selrovio.chizroid.GpxManageAct;
import com.selrovio.chizroid.R;

public final class TimeScaleListener implements SeekBar.OnSeekBarChangeListener {
    public final TextView label;
    public final Activity activity;
    public final int maxScale;

    public TimeScaleListener(int maxScale, Activity activity, TextView textLabel) {
        this.label = textLabel;
        this.activity = activity;
        this.maxScale = maxScale;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        GpxManageAct.timeScale = progress;
        // The duration is maxScale times progress over 100 in integer math, so maxScale 3600 at 25
        // gives 900.
        String dur = TrackPointInfo.formatDuration( this.maxScale * progress / 100, false );
        String msg = this.activity.getString( R.string.gma_timescale, new Object[]{
            dur,
            Integer.valueOf(GpxManageAct.timeScale)
        } );
        this.label.setText( msg );
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        // Moves focus to the label when dragging starts.
        this.label.requestFocus();
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {}
}
