/*
 * Handles the zoom-factor dialog's button. An entered value that parses and differs from oldZoom
 * is stored as text under GLES_ZF in the default preferences. The activity then relaunches its own
 * intent through launchChild with code 103 and finishes.
 */
package app.geojson;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.selrovio.chizroid.gles20.GlesMapAct;

public final class ZoomDialogListener implements DialogInterface.OnClickListener {
	public final GlesMapAct activity;
	public final EditText input;
	public final float oldZoom;

	public ZoomDialogListener(GlesMapAct activity, EditText input, float oldZoom) {
		this.activity = activity;
		this.input = input;
		this.oldZoom = oldZoom;
	}


	@Override
	public final void onClick(DialogInterface dialog, int which) {
		final GlesMapAct act = activity;
		final EditText input = this.input;
		try {
			float fInputZoom = Float.parseFloat(input.getText().toString());
			if (fInputZoom != oldZoom) {
				// String.valueOf stores the float form, so input 2 is saved as 2.0. Input that
				// does not parse as a float changes nothing.
				CharSequence value = String.valueOf(fInputZoom);
				SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(act).edit();
				ed.putString("GLES_ZF", value.toString());
				ed.apply();
				// 設定反映のため画面を開き直す
				Intent intent = act.getIntent();
				act.launchChild(intent, 103);
				act.finish();
			}
		} catch (NumberFormatException e) {
			// ignore
		}
	}
}
