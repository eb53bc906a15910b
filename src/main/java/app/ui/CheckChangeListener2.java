/*
 * Reacts to a compound button change in one of two ways. Kind 0 finds which import-type radio is
 * checked, shows the matching label and hides the extra layout for the third type. Kind 1
 * recolours a map's label and adds or removes that map's id in the comma-joined disabled list
 * stored under DMID in the EXMM preferences. It then sets ExternalMapUtil.disabledMapIds to null.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;

import java.util.ArrayList;
import java.util.Set;
import java.util.List;

public final class CheckChangeListener2 implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final KeyEvent.Callback target;
    public final TextView label;
    public final Object layout;

    public CheckChangeListener2(View view, TextView tv, LinearLayout ll) {
        this.kind = 0;
        this.target = view;
        this.label = tv;
        this.layout = ll;
    }

    public CheckChangeListener2(TextView view, MainAct act, String layout) {
        this.kind = 1;
        this.label = view;
        this.target = act;
        this.layout = layout;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        switch (this.kind) {
            case 0: {
                int[] inputTypes = app.ui.BookmarkImporter.bmimTypeIds;
                // idx indexes the three-entry label array below and the suffix array, so
                // checkedRadioIndex has to return 0, 1 or 2 here.
                int idx = app.ui.BookmarkImporter.checkedRadioIndex((View)this.target, inputTypes);
                int[] labels = new int[]{R.string.bmim_type1, R.string.bmim_type2, R.string.bmim_type3};
                int labelId = labels[idx];
                String[] suffixes = app.ui.BookmarkImporter.fileSuffixes;
                String suffix = suffixes[idx];
                this.label.setText(labelId);

                // 8 and 0 are View.GONE and View.VISIBLE, so the layout is shown for every type
                // except the third.
                int vis = (idx == 2) ? 8 : 0;
                ((LinearLayout) this.layout).setVisibility(vis);
                break;
            }
            default: {
                // The label gets one text colour when checked and another when unchecked.
                int idx = isChecked ? -1 : -7829368;
                this.label.setTextColor(idx);

                MainAct act = (MainAct) this.target;
                SharedPreferences prefs = act.getSharedPreferences("EXMM", Context.MODE_PRIVATE);
                // The stored list is copied into a new ArrayList, so it can be edited before it is
                // joined back together.
                List<String> disabledSet = ExternalMapUtil.getDisabledMapIds(act);
                ArrayList<String> list = new ArrayList<>(disabledSet);
                String key = (String) this.layout;
                int pos = list.indexOf(key);
                // The list changes only on a real state change. Unchecking adds the key if it is
                // absent, and checking removes it if it is present, so a repeated event neither
                // duplicates nor fails.
                if (pos < 0 && !isChecked) {
                    list.add(key);
                } else if (pos >= 0 && isChecked) {
                    list.remove(pos);
                }
                SharedPreferences.Editor editor = prefs.edit();
                String joined = TextUtils.join(",", list);
                editor.putString("DMID", joined);
                // commit writes synchronously, so the stored DMID value is already updated when
                // the static field is cleared on the next line.
                boolean committed = editor.commit();
                ExternalMapUtil.disabledMapIds = null;
            }
        }
    }
}
