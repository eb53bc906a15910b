/*
 * Handles the confirm button of the map settings dialog. It turns the checked radio button into a
 * map-mode number and saves the traffic, SFM, relief-shading and relief-level preferences. It
 * calls changeMapMode only when the mode or another setting that affects the map differs. After
 * that it aborts tileSourceSettings if present, updates the cached relief value, refreshes the
 * zoom controls and overlay when mapType is 0, and dismisses the dialog.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;

public final class SettingsApplyListener implements DialogInterface.OnClickListener {

	public final MainAct activity;
	public final RadioGroup mapModeGroup;
	public final CheckBox trafficCheck;
	/**
	 * The traffic checkbox state when the dialog opened. The preference is written only when the
	 * current state differs from it.
	 */
	public final boolean initialTraffic;
	public final CheckBox flagCheck;
	public final CheckBox sfmCheck;

	public SettingsApplyListener(final MainAct activity, final RadioGroup mapModeGroup, final CheckBox trafficCheck, final boolean initialTraffic, final CheckBox flagCheck, final CheckBox sfmCheck) {

		super();
		this.activity = activity;
		this.mapModeGroup = mapModeGroup;
		this.trafficCheck = trafficCheck;
		this.initialTraffic = initialTraffic;
		this.flagCheck = flagCheck;
		this.sfmCheck = sfmCheck;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		int newMapMode;
		int checkedId = this.mapModeGroup.getCheckedRadioButtonId();
		if (checkedId == R.id.mapmode_gnormal) {
			newMapMode = 2;
		} else if (checkedId == R.id.mapmode_gsatelite) {
			newMapMode = 3;
		} else if (checkedId == R.id.mapmode_ynormal) {
			newMapMode = 4;
		} else if (checkedId == R.id.mapmode_external) {
			newMapMode = 7;
		} else if (checkedId == R.id.mapmode_wmt) {
			newMapMode = 8;
		} else if (checkedId == R.id.mapmode_gsivector) {
			newMapMode = 9;
		} else if (checkedId == R.id.mapmode_osm) {
			newMapMode = 10;
		} else {
			// Any id not listed above, including -1 when nothing is checked, gives mode 0.
			newMapMode = 0;
		}

		boolean trafficChecked = trafficCheck.isChecked();
		boolean trafficChangeRequire = false;
		if (trafficChecked != this.initialTraffic) {
			Context ctx = this.activity.getApplicationContext();
			int[] as = SettingsStore.atIntervals;
			SharedPreferences.Editor trEd = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
			trEd.putBoolean("PGUTRAF2", trafficChecked);
			trEd.apply();
			// A traffic change forces a map redraw only in modes 2 and 3. For example, toggling
			// traffic in mode 8 saves PGUTRAF2 but does not by itself call changeMapMode.
			if ((newMapMode == 2)
					|| (newMapMode == 3)) {
				trafficChangeRequire = true;
			}
		}
		MainAct.logDebug("trafficChangeRequire=" + trafficChangeRequire);

		boolean flagChecked = flagCheck.isChecked();

		boolean sfmChecked = sfmCheck.isChecked();

		// SFM is written to the start preferences every time, whether or not it changed.
		SharedPreferences.Editor keepEd = SettingsStore.getStartPrefs(this.activity).edit();
		keepEd.putBoolean("SFM", sfmChecked);
		keepEd.apply();

		// The shading choice is read from CommonGraphics.reliefEnabled and compared with the
		// stored PK_CUHS value, which is written only when the two differ.
		boolean shaChecked = CommonGraphics.reliefEnabled;
		boolean shaChanged = shaChecked != SettingsStore.isCuhs(this.activity);
		if (shaChanged) {
			SharedPreferences.Editor shaEd = PreferenceManager.getDefaultSharedPreferences(this.activity).edit();
			shaEd.putBoolean("PK_CUHS", shaChecked);
			shaEd.apply();
		}

		// Mode 7 always calls changeMapMode, even when it is already the current mode. The other
		// modes need a change of mode, compass flag, traffic or shading.
		if (newMapMode != this.activity.lastDisplayState
				|| newMapMode == 7
				|| flagChecked != MainAct.compassInitialized
				|| trafficChangeRequire
				|| shaChanged) {

			// lastDisplayState is updated before changeMapMode, so the next comparison uses the
			// new mode.
			this.activity.lastDisplayState = newMapMode;
			boolean forceDownloadOnceAfterModeChange = false;
			this.activity.changeMapMode(newMapMode, flagChecked, forceDownloadOnceAfterModeChange);
		}

		if (this.activity.tileSourceSettings != null) {
			this.activity.tileSourceSettings.abort();
		}
		// The relief level is always saved to RELIEFF and copied into SettingsStore.cachedReliefF,
		// whether or not the map mode changed.
		int reliefValue = CommonGraphics.reliefLevel;
		SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(this.activity).edit();
		ed.putInt("RELIEFF", reliefValue);
		ed.apply();

		SettingsStore.cachedReliefF = reliefValue;
		if (this.activity.mapType == 0) {
			this.activity.updateZoomControls();
			this.activity.refreshOverlay();
		}
		dialog.dismiss();
	}

}
