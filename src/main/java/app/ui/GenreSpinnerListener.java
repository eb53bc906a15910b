/*
 * Reacts to the genre spinner of a group list dialog by turning the chosen entry into a filter
 * mode and filter text on the dialog state. It then refreshes the list through updateList and
 * saves both values to the preferences file named GLS plus the dialog mode.
 */
package app.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

public final class GenreSpinnerListener implements AdapterView.OnItemSelectedListener {
    public final GroupListDialog state;
    public final Spinner spinner;
    public final String[] options;
    public final Activity activity;
    public final MyLocDialog callback;

    public GenreSpinnerListener(GroupListDialog state, Spinner sp, String[] opts, Activity act, MyLocDialog cb) {
        this.state = state;
        this.spinner = sp;
        this.options = opts;
        this.activity = act;
        this.callback = cb;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        int idx = this.spinner.getSelectedItemPosition();
        String sel = this.options[idx];
        GroupListDialog state = this.state;
        // Mode 3 is the default and index 0 gives 0. For dialog mode 1 the last three entries give
        // 2, 1 and 4, so with five options indices 4, 3 and 2 give 2, 1 and 4 while index 1 stays
        // 3. Otherwise only the last entry gives 4.
        state.filterMode = 3;
        int type = state.mode;
        if(idx == 0) {
            state.filterMode = 0;
        } else if(type == 1) {
            if(idx == this.options.length - 1) {
                state.filterMode = 2;
            } else if(idx == this.options.length - 2) {
                state.filterMode = 1;
            } else if(idx == this.options.length - 3) {
                state.filterMode = 4;
            }
        } else if(idx == this.options.length - 1) {
            state.filterMode = 4;
        }

        // Only mode 3 keeps text, taken as the label before its last " (", so "Alps (12)" gives
        // "Alps".
        state.filterText = state.filterMode == 3? sel.substring( 0, sel.lastIndexOf( " (" ) ) : "";
        int mode = state.filterMode;
        MyLocDialog cb = this.callback;
        Activity act = this.activity;
        state.updateList( act, mode, sel, cb );
        SharedPreferences.Editor opts = act.getSharedPreferences( "GLS" + type, 0 ).edit();
        opts.putInt( "p1", state.filterMode );
        opts.putString( "p2", state.filterText );
        opts.apply();
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {}
}
