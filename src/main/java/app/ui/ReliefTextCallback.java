/*
 * Runnable that shows a two-item list dialog on the main activity, offering elevation colouring
 * and hillshade. The choice goes to DialogClickListener kind 13 along with this runnable and the
 * index, position, view and flag it holds.
 */
package app.ui;

import android.app.AlertDialog;
import android.widget.TextView;

import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;

public final class ReliefTextCallback implements Runnable {
    public final MainAct act;
    public final int index;
    public final int position;
    public final TextView view;
    public final boolean flag;

    @Override
    public void run() {
        MainAct mainAct = this.act;
        new AlertDialog.Builder(mainAct).setItems(new String[]{mainAct.getString(R.string.tmu_rel_elevcolor), mainAct.getString(R.string.tmu_rel_hillshade)}, new DialogClickListener(13, this)).show();
    }

    public ReliefTextCallback(MainAct act, int index, int position, TextView view, boolean flag) {
        this.act = act;
        this.index = index;
        this.position = position;
        this.view = view;
        this.flag = flag;
    }
}
