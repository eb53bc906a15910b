/*
 * Handles check-box toggles for several unrelated screens. The mode chosen at construction decides
 * how the untyped target is cast and used. Modes 0 and 1 update shared selection state, modes 2, 3
 * and the default change other views, and mode 4 runs a stored task.
 */
package app.ui;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import com.selrovio.chizroid.DRadioGroup;
import com.selrovio.chizroid.R;

public final class CheckChangeListener3 implements CompoundButton.OnCheckedChangeListener {
	public final Object target;

	public final int mode;

	public CheckChangeListener3(int mode, Object target) {
		this.mode = mode;
		this.target = target;
	}

	@Override
	public final void onCheckedChanged(CompoundButton self, boolean checked) {
		switch (this.mode) {
			case 0:
				if (checked) {
					// Checking adds the file's path to a shared set and unchecking removes it, so
					// a path appears at most once.
					GeoJsonUtil.selectedTargets.add(((StorageFile)this.target).path);
				} else {
					GeoJsonUtil.selectedTargets.remove(((StorageFile)this.target).path);
				}
				break;
			case 2:
				int parms = checked ? View.GONE : View.VISIBLE;
				((RadioGroup)this.target).setVisibility(parms);
				break;
			case 3:
				// This only clears the other box and never sets it. The two boxes can both be off,
				// but checking this one always forces the other off.
				if (checked) {
					((CheckBox)this.target).setChecked(false);
				}
				break;
			case 4:
				((TrackTaskRunnable)this.target).run();
				break;
			default:
				View root = (View)this.target;
				// The value 4 is View.INVISIBLE, so the two views keep their layout space while
				// hidden.
				int parmss = checked ? View.VISIBLE : 4;
				root.findViewById(R.id.txtAutoactivatebluetrackT).setVisibility(parmss);
				root.findViewById(R.id.llAutoactivatebluetrack).setVisibility(parmss);
				break;
			case 1:
				DRadioGroup par = (DRadioGroup)this.target;
				// The guard keeps the unchecking of the previous button from re-entering here.
				if (!par.updating) {
					par.updating = true;
					if (par.checkedId != -1) {
						par.setChildChecked(par.checkedId, false);
					}
					par.updating = false;
					// The new id is recorded after the old button is cleared. A checkedId of -1
					// means no button was checked, so nothing is cleared.
					par.checkedId = self.getId();
				}
		}
	}
}
