package core;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import app.ui.CommonGraphics;
import app.ui.ReliefTextCallback;
import app.ui.SettingsStore;
import app.ui.ViewUtil;

import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;

/**
 * Binds the relief slider of the map dialogs (txtRelief_seek, mapmode_relief_seek) to the working
 * relief level CommonGraphics.reliefLevel, which the dialog's own OK or dismiss listener saves.
 * The label names the relief kind, hillshade (CommonGraphics.reliefEnabled, setting PK_CUHS) or
 * elevation colours; a tap on it offers the kind (ReliefTextCallback, DialogClickListener kind 13),
 * which the compact dialog (shortLabel) saves at once and the map-select dialog on OK.
 */
public final class ReliefSeekHelper implements SeekBar.OnSeekBarChangeListener {
    public final MainAct activity;
    public final TextView label;

    public ReliefSeekHelper(MainAct activity, TextView label) {
        this.activity = activity;
        this.label = label;
    }

    public static void setup(MainAct activity, View view, int colourText, int hillshadeText, boolean shortLabel) {
        CommonGraphics.reliefLevel = SettingsStore.getReliefF(activity);
        CommonGraphics.reliefEnabled = SettingsStore.isCuhs(activity);
        CommonGraphics.reliefLabelResId = CommonGraphics.reliefEnabled ? hillshadeText : colourText;
        TextView label = (TextView) view.findViewById(R.id.txtRelief_seek);
        SeekBar bar = (SeekBar) view.findViewById(R.id.mapmode_relief_seek);
        ViewUtil.setLinkText(label, activity.getString(CommonGraphics.reliefLabelResId, CommonGraphics.reliefLevel),
                new ReliefTextCallback(activity, hillshadeText, colourText, label, shortLabel));
        bar.setProgress(CommonGraphics.reliefLevel);
        bar.setOnSeekBarChangeListener(new ReliefSeekHelper(activity, label));
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        CommonGraphics.reliefLevel = progress;
        ViewUtil.setLabelText(label, activity.getString(CommonGraphics.reliefLabelResId, progress));
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
    }
}
