/*
 * Rewrites the save-path text from the current state of both radio groups and toggles the hint
 * layout. Both groups are read fresh on every call, so the result is the same whichever group
 * fired the change.
 */
package app.ui;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.selrovio.chizroid.R;

public final class CacheSavingPathUpdater implements RadioGroup.OnCheckedChangeListener {
    public final View view;
    public final Activity activity;
    public final RadioGroup typeGroup;
    public final String gccText;
    public final String defaultText;
    public final RadioGroup gcyGroup;
    public final String gcyText;
    public final String gcyExtraText;
    public final LinearLayout hintLayout;

    public CacheSavingPathUpdater(View view, Activity activity, RadioGroup typeGroup, String gccText, String defaultText, RadioGroup gcyGroup, String gcyText, String gcyExtraText, LinearLayout hintLayout) {
        this.view = view;
        this.activity = activity;
        this.typeGroup = typeGroup;
        this.gccText = gccText;
        this.defaultText = defaultText;
        this.gcyGroup = gcyGroup;
        this.gcyText = gcyText;
        this.gcyExtraText = gcyExtraText;
        this.hintLayout = hintLayout;
    }

    @Override
    public final void onCheckedChanged(RadioGroup arg0, int arg1) {
        TextView pathView = (TextView) this.view.findViewById(R.id.mapmode_savepath);
        String typeText = this.typeGroup.getCheckedRadioButtonId() == R.id.cachem_gcc2 ? this.gccText : this.defaultText;
        boolean gcySelected = this.gcyGroup.getCheckedRadioButtonId() == R.id.cachem_gcy2;
        // The second and third format arguments both follow the gcy group. With cachem_gcy2
        // checked they become gcyText and gcyExtraText; otherwise both fall back to defaultText.
        Object[] args = {typeText, gcySelected ? this.gcyText : this.defaultText,
                this.gcyGroup.getCheckedRadioButtonId() == R.id.cachem_gcy2 ? this.gcyExtraText : this.defaultText};
        pathView.setText(this.activity.getString(R.string.ma_mapcachesaving, args));
        // 0 is View.VISIBLE and 8 is View.GONE. The hint is therefore hidden only when cachem_gcc2
        // and cachem_gcy2 are both checked.
        this.hintLayout.setVisibility((this.typeGroup.getCheckedRadioButtonId() != R.id.cachem_gcc2 || this.gcyGroup.getCheckedRadioButtonId() != R.id.cachem_gcy2) ? 0 : 8);
    }
}
