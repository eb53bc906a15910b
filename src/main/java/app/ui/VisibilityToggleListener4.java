/*
 * Reacts only to later check changes, so the layout's starting visibility must already match the
 * check box's initial state.
 */
package app.ui;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

/**
 * CheckBoxの状態に応じて、レイアウトのVisibilityを切り替えるリスナー。
 * mode 0 では非チェック時に GONE、それ以外では INVISIBLE にする。
 */
public final class VisibilityToggleListener4 implements CompoundButton.OnCheckedChangeListener {
	public final int mode;
	public final LinearLayout layout;

	public VisibilityToggleListener4(LinearLayout layout, int mode) {
		super();
		this.mode = mode;
		this.layout = layout;
	}

	@Override
	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// GONE frees the layout's space so neighbours shift, while INVISIBLE keeps it reserved and
		// surrounding views stay put.
		switch (mode) {
		case 0:
			layout.setVisibility(isChecked ? View.VISIBLE
					: View.GONE);
			break;
		default:
			layout.setVisibility(isChecked ? View.VISIBLE
					: View.INVISIBLE);
			break;
		}
	}
}
