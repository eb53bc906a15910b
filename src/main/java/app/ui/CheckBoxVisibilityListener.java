/*
 * Click handler that shows the check box when the two values given at construction are equal, and
 * hides it without leaving layout space otherwise; every click applies the same result.
 */
package app.ui;

import android.view.View;
import android.widget.CheckBox;

public final class CheckBoxVisibilityListener implements View.OnClickListener {
	public final CheckBox checkBox;
	public final int valueA;
	public final int valueB;

	public CheckBoxVisibilityListener(CheckBox checkBox, int valueA, int valueB) {
		this.checkBox = checkBox;
		this.valueA = valueA;
		this.valueB = valueB;
	}

	@Override
	public final void onClick(View view) {
		int visibility = valueA == valueB ? View.VISIBLE : View.GONE;
		checkBox.setVisibility(visibility);
	}
}
