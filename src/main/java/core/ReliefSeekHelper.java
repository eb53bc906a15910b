package core;

import android.app.Activity;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import app.ui.CommonGraphics;
import app.ui.SettingsStore;

import com.selrovio.chizroid.R;

/**
 * Binds the relief slider of the map dialogs (txtRelief_seek, mapmode_relief_seek) to the working
 * relief level CommonGraphics.reliefLevel. The dialog's own OK or dismiss listener saves it.
 */
public final class ReliefSeekHelper implements SeekBar.OnSeekBarChangeListener {
    public final Activity activity;
    public final TextView label;
    public final int levelText;
    public final int offText;

    public ReliefSeekHelper(Activity activity, TextView label, int levelText, int offText) {
        this.activity = activity;
        this.label = label;
        this.levelText = levelText;
        this.offText = offText;
    }

    /** Starts from the saved level; shortLabel only tells the compact dialog from the full one. */
    public static void setup(Activity activity, View view, int levelText, int offText, boolean shortLabel) {
        int level = SettingsStore.getReliefF(activity);
        CommonGraphics.reliefLevel = level;
        CommonGraphics.reliefEnabled = level > 0;
        TextView label = (TextView) view.findViewById(R.id.txtRelief_seek);
        SeekBar bar = (SeekBar) view.findViewById(R.id.mapmode_relief_seek);
        ReliefSeekHelper helper = new ReliefSeekHelper(activity, label, levelText, offText);
        helper.showLevel(level);
        bar.setProgress(level);
        bar.setOnSeekBarChangeListener(helper);
    }

    public final void showLevel(int level) {
        label.setText(level > 0 ? activity.getString(levelText, level) : activity.getString(offText));
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        CommonGraphics.reliefLevel = progress;
        CommonGraphics.reliefEnabled = progress > 0;
        showLevel(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
    }
}
