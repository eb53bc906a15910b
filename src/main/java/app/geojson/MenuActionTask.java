/*
 * Runs one map-screen menu action chosen by mode, mostly by showing a dialog whose answer a
 * separate listener handles. Mode 0 passes a mode-1 instance of this class as the closure for the
 * play-speed choice, so the speed label view is refreshed after a pick.
 */
package app.geojson;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.selrovio.chizroid.DispSettingAct;
import com.selrovio.chizroid.GpxManageSettingAct;
import com.selrovio.chizroid.R;
import com.selrovio.chizroid.gles20.GlesMapAct;

import app.dispatch.MapCallback;
import app.ui.DialogChoiceListener;
import app.ui.DialogClickHandler;
import app.ui.GeoUtil;

public final class MenuActionTask implements Runnable {
	public final int mode;
	public final GlesMapAct activity;
	public final TextView view;


	public MenuActionTask(GlesMapAct activity, TextView view, int mode) {
		this.mode = mode;
		this.activity = activity;
		this.view = view;
	}


	@Override
	public final void run() {
		final TextView view = this.view;
		final GlesMapAct activity = this.activity;
		switch (mode) {
		case 0:
			// The play-speed labels serve as both the shown and the stored values, and the current
			// choice comes from TrackPlayer.defaultPlaySpeed.
			final String title = activity.getString(R.string.gmsa_playspeed_t);
			final String[] labels = GpxManageSettingAct.playSpeeds;
			Runnable closure = new MenuActionTask(activity, view, 1);
			DispSettingAct.showChoiceDialog(activity, "F38", title, labels, labels, TrackPlayer.defaultPlaySpeed, closure);
			break;
		case 1:
			TrackPlayer.showPlaySpeedLabel(activity, view);
			break;
		case 2:
			// カメラ高さ設定取得
			LayoutInflater inflater = activity.getLayoutInflater();
			View dialogRootView = inflater.inflate(R.layout.trackplay_gles_setting, null);

			Spinner spinner = (Spinner) dialogRootView.findViewById(R.id.spiTrackPlay_cameraheight);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, TrackPlayer.speedLabels);
			adapter.setDropDownViewResource(R.layout.myspinner_dropdown_item);
			spinner.setAdapter(adapter);
			// Setting 57 (default 2) is an int matched as text against TrackPlayer.speedLabels.
			// The spinner position therefore depends on GeoUtil.indexOfString finding that text.
			String speed = String.valueOf(DispSettingAct.getIntSetting(activity, 57, 2));
			spinner.setSelection(GeoUtil.indexOfString(speed, TrackPlayer.speedLabels));

			// カメラワーク設定取得
			final String[] cameraLabels = activity.getResources().getStringArray(R.array.gtp_camerawork);
			// Camera work values equal their list positions 0 to 5, and GeoUtil.indexOfInt maps
			// setting 58 (default 0) to a spinner position.
			final int[] valCamera = new int[]{0, 1, 2, 3, 4, 5};
			final Spinner cameraSpinner = (Spinner) dialogRootView.findViewById(R.id.spiTrackPlay_camerawork);
			adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, cameraLabels);
			adapter.setDropDownViewResource(R.layout.myspinner_dropdown_item);
			cameraSpinner.setAdapter(adapter);
			int posCamera = DispSettingAct.getIntSetting(activity, 58, 0);
			cameraSpinner.setSelection(GeoUtil.indexOfInt(valCamera, posCamera));

			// 設定ダイアログ表示
			new AlertDialog.Builder(activity)
					.setTitle(R.string.gtp_camerawork_dt)
					.setView(dialogRootView)
					.setPositiveButton(R.string.dialog_ok, new DialogClickHandler(activity, (Object) spinner, valCamera, cameraSpinner, view, 4))
					.setNegativeButton(R.string.dialog_cancel, new DialogChoiceListener(10))
					.show();
			break;
		case 3:
			// Mode 3 zeroes the loader's nextTrackTime, releases its drawPermit and posts
			// MapCallback 25 to the UI thread. With no loader it does nothing.
			GeoJsonDrawer mapLoader = activity.mapLoader;
			if (mapLoader != null) {
				mapLoader.nextTrackTime = 0;
				mapLoader.drawPermit.release();
				activity.runOnUiThread(new MapCallback(25, this));
			}
			break;
		default:
			// Any other mode offers the two strings tmu_rel_elevcolor and tmu_rel_hillshade as a
			// list, with the pick handled by DialogAnswerListener mode 1.
			AlertDialog alert = new AlertDialog.Builder(activity)
					.setItems(
							new String[]{activity.getString(R.string.tmu_rel_elevcolor),
									activity.getString(R.string.tmu_rel_hillshade)},
							new androidx.preference.DialogAnswerListener(1, this)).create();
			alert.show();
			break;
		}
	}
}
