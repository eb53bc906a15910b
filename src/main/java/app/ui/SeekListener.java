/*
 * Handles seek bar changes in one of three ways, chosen by kind. Kinds 0 and 1 format a zoom value
 * into the text of a CheckBox on a DispSettingAct. Any other kind stores the progress on a
 * GlesMapAct, shows it in the label, applies it as the renderer's hill level and asks for a
 * repaint. Touch start and stop do nothing.
 */
package app.ui;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selrovio.chizroid.DispSettingAct;
import com.selrovio.chizroid.R;
import com.selrovio.chizroid.gles20.GlesMapAct;

import app.geojson.TileRenderer;

public final class SeekListener implements SeekBar.OnSeekBarChangeListener {
	public final TextView label;
	public final Activity activity;
	public final int kind;

	public SeekListener(int kind, Activity activity, TextView label) {
		this.kind = kind;
		this.activity = activity;
		this.label = label;
	}

	@Override
	public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
		TextView label2 = label;
		Activity activity2 = activity;
		switch (kind) {
			case 0: {
				// Map zoom is progress/10 + 1, so a progress of 15 shows 2.5.
				String text = ((DispSettingAct) activity2).getString(R.string.sa_mapzoom_t, ((progress / 10.0f) + 1.0f));
				((CheckBox) label2).setText(text);
				break;
			}
			case 1: {
				// Icon zoom is progress/10 with no offset, so a progress of 15 shows 1.5.
				String text2 = ((DispSettingAct) activity2).getString(R.string.dsa_iconzoom_t, (progress / 10.0f));
				((CheckBox) label2).setText(text2);
				break;
			}
			default: {
				GlesMapAct act = (GlesMapAct) activity2;
				// The raw progress is stored and then applied as the relief opacity, followed by a
				// repaint.
				act.pendingRequest = progress;
				String reliefText = act.getString(R.string.mapmode_relief_seek, progress);
				label2.setText(reliefText);
				TileRenderer mapCtrl = act.mapView.mapState;
				mapCtrl.hillLevel = act.pendingRequest;
				mapCtrl.requestRepaint();
				break;
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar bar) {
		// Only an empty default case exists, so starting or stopping a touch has no effect for any
		// kind.
		switch (kind) {
			default:
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar bar) {
		switch (kind) {
			default:
		}
	}
}
