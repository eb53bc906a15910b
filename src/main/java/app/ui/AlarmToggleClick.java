/*
 * Toggles a location alarm on tap. The check, the registration and the removal all use the same
 * stored latitude and longitude. Only the removal branch resets the button image and hides the
 * label here.
 */
package app.ui;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selrovio.chizroid.R;

public final class AlarmToggleClick implements View.OnClickListener {

	public final Activity activity;
	public final double latitude;
	public final double longitude;
	public final BookmarkEntry alarm;
	public final ImageButton button;
	public final TextView label;

	public AlarmToggleClick(Activity activity, double latitude, double longitude,
							BookmarkEntry alarm, ImageButton button, TextView label) {
		this.activity = activity;
		this.latitude = latitude;
		this.longitude = longitude;
		this.alarm = alarm;
		this.button = button;
		this.label = label;
	}

	@Override
	public final void onClick(View view) {

		boolean hasAlarm = YtlogObserver.hasAlarmAt(this.activity, this.latitude, this.longitude);
		if (!hasAlarm) {

			// This branch does not touch the button or the label. Instead it passes along a
			// DispatchTask2 that holds this listener.
			YtlogObserver.registerAlarm(this.activity, this.alarm.name, this.latitude, this.longitude, null,
					new DispatchTask2(28, this));
		} else {
			YtlogObserver.removeAlarmAt(this.activity, this.latitude, this.longitude);
			this.button.setImageResource(R.drawable.alarm);
			this.label.setVisibility(View.GONE);
		}
	}
}
