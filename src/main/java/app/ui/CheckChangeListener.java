/*
 * Reacts to checked-state changes in one of two ways chosen by kind. Kind 0 updates a bookmark
 * export form when its type radio changes. Any other kind rebuilds a key list from three
 * checkboxes, saves it and redraws the map. The three widget slots are shared: in kind 0 they hold
 * two radio buttons and an EditText, otherwise three CheckBoxes.
 */
package app.ui;

import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;

import java.util.ArrayList;

public final class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final KeyEvent.Callback host;
    public final Object target;
    public final CompoundButton firstButton;
    public final CompoundButton secondButton;
    /**
     * Typed as TextView so it can hold either the EditText of kind 0 or the CheckBox of the other
     * kind, since both extend TextView.
     */
    public final TextView lastView;

    public CheckChangeListener(KeyEvent.Callback callback, Object obj, CompoundButton compoundButton, CompoundButton compoundButton2, TextView textView, int i) {
        this.kind = i;
        this.host = callback;
        this.target = obj;
        this.firstButton = compoundButton;
        this.secondButton = compoundButton2;
        this.lastView = textView;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        switch (this.kind) {
            case 0:
                // Export type changed: update label, option panels and file suffix
                int[] iArr = BookmarkImporter.bmexTypeIds;
                View view = (View) this.host;
                int iCheckedRadioIndex = BookmarkImporter.checkedRadioIndex(view, iArr);
                // Only three labels exist, so the checked radio index must be between 0 and 2
                // here.
                int[] iArr2 = {R.string.bmex_type1, R.string.bmex_type2, R.string.bmex_type3};
                ((TextView) this.target).setText(iArr2[iCheckedRadioIndex]);
                String str = BookmarkImporter.fileSuffixes[iCheckedRadioIndex];
                // Each option panel is shown only while its radio is checked (0 is visible, 8 is
                // gone).
                view.findViewById(R.id.bmex_llcsv).setVisibility(((RadioButton) this.firstButton).isChecked() ? 0 : 8);
                view.findViewById(R.id.bmex_llzip).setVisibility(((RadioButton) this.secondButton).isChecked() ? 0 : 8);
                EditText editText = (EditText) this.lastView;
                String string = editText.getText().toString();
                int iLastIndexOf = string.lastIndexOf(".");
                // The suffix is swapped only when a dot sits after the first and before the last
                // character. "trip.csv" becomes "trip" plus the new suffix, while ".csv", "trip."
                // and "trip" stay unchanged.
                if (iLastIndexOf > 0 && iLastIndexOf < string.length() - 1) {
                    editText.setText(string.substring(0, iLastIndexOf) + str);
                    return;
                }
                return;
            default:
                // Letters are added in the fixed order D, A, S for the checked boxes. For example,
                // first and third checked gives [D, S].
                ArrayList arrayList = new ArrayList();
                if (((CheckBox) this.firstButton).isChecked()) {
                    arrayList.add("D");
                }
                if (((CheckBox) this.secondButton).isChecked()) {
                    arrayList.add("A");
                }
                if (((CheckBox) this.lastView).isChecked()) {
                    arrayList.add("S");
                }
                DenpaMapUtil denpaMapUtil = (DenpaMapUtil) this.target;
                denpaMapUtil.settings.keyList = arrayList;
                MainAct mainAct = (MainAct) this.host;
                DenpaMapUtil.saveSettings(mainAct, denpaMapUtil.settings);
                // The cache is cleared after saving, so updateMapMode redraws with the new keys
                // rather than stale data.
                denpaMapUtil.clearCache();
                mainAct.updateMapMode(false);
                return;
        }
    }
}
