/*
 * Recolors two views when a map-mode radio button is chosen. The checkbox text takes -1 for
 * mapmode_gnormal or mapmode_gsatelite, the label takes -1 for mapmode_cyberjp, and each otherwise
 * falls back to normalColor.
 */
package app.ui;

import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.selrovio.chizroid.R;

public final class MapModeColorListener implements android.widget.RadioGroup.OnCheckedChangeListener {

	public final CheckBox checkBox;
	public final int normalColor;
	public final TextView label;

    public MapModeColorListener(CheckBox checkbox1, int i, TextView textview1) {
    	checkBox = checkbox1;
    	normalColor = i;
    	label = textview1;
    }

    @Override
    public final void onCheckedChanged(RadioGroup radiogroup1, int i) {
        int i2 = normalColor;
        if (i == R.id.mapmode_gnormal || i == R.id.mapmode_gsatelite)
            i2 = -1;
        checkBox.setTextColor(i2);
        int j2 = normalColor;
        if (i == R.id.mapmode_cyberjp)
            j2 = -1;
        label.setTextColor(j2);
    }
}
