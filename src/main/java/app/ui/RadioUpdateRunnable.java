/*
 * Fills a RadioGroup with capacity options from the list, taking the activity from the target's
 * primary field and the group from its quaternary field. Kind 0 does only that; every other kind
 * then also hides the target's holder view, since 8 is View.GONE. holder.target must be an
 * ActionRunnable or the casts throw.
 */
package app.ui;

import android.view.View;
import android.widget.RadioGroup;

import com.selrovio.chizroid.MainAct;

import java.util.ArrayList;

public final class RadioUpdateRunnable implements Runnable {

    public final int kind;
    public final MultiCallback2 holder;
    public final ArrayList list;

    public RadioUpdateRunnable(MultiCallback2 actionRunnable, ArrayList arrayList, int i) {
        this.kind = i;
        this.holder = actionRunnable;
        this.list = arrayList;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                CacheCapacityHelper.addCapacityOptions((MainAct) ((ActionRunnable) this.holder.target).primary, (RadioGroup) ((ActionRunnable) this.holder.target).quaternary, this.list);
                break;
            default:
                CacheCapacityHelper.addCapacityOptions((MainAct) ((ActionRunnable) this.holder.target).primary, (RadioGroup) ((ActionRunnable) this.holder.target).quaternary, this.list);
                ((View) ((ActionRunnable) this.holder.target).holder).setVisibility(8);
                break;
        }
    }
}
