/*
 * Radio group listener with two roles chosen by mode. In mode 0 the target is a View array of at
 * least two entries, and it shows exactly one of them depending on whether the auto zoom radio is
 * checked. Any other mode casts the target to TrackTaskRunnable and runs it on every change.
 */
package app.ui;

import android.view.View;
import android.widget.RadioGroup;

import com.selrovio.chizroid.R;

public final class RadioGroupListener implements RadioGroup.OnCheckedChangeListener {
    public final int mode;
    public final Object target;

    public RadioGroupListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (mode) {
            case 0:
                View[] views = (View[]) this.target;

                views[0].setVisibility((checkedId == R.id.radCzZoomModeAuto) ? View.GONE :
                        View.VISIBLE);
                // views[1] is set from views[0]'s new visibility, so the two are always opposite;
                // checking radCzZoomModeAuto hides views[0] and shows views[1].
                views[1].setVisibility((views[0].getVisibility() != View.GONE) ? View.GONE :
                        View.VISIBLE);
                break;
            default:
                ((TrackTaskRunnable) this.target).run();
                break;
        }
    }
}
