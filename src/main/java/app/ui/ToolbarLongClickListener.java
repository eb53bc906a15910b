package app.ui;

import android.view.View;
import android.widget.Button;

import com.selrovio.chizroid.MainAct;

import java.util.ArrayList;

/**
 * Long-press listener for toolbar buttons. Modes 0 and 1 tag action button A or B with "1" and
 * start a repeating action stepping -1 or +1. Any other mode toggles the menu id held in the
 * pressed button's tag within the saved menu ids, then colours the button by the saved result.
 * Returning true consumes the long press, so Android does not also deliver a normal click.
 */
public final class ToolbarLongClickListener implements View.OnLongClickListener {
    public final int mode;
    public final MainAct activity;

    public ToolbarLongClickListener(MainAct activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final boolean onLongClick(View anchor) {
        switch (this.mode) {
            case 0: {
                MainAct mapview = this.activity;
                mapview.actionButtonA.setTag("1");
                MainAct.startRepeatAction(-1, mapview.actionButtonA, mapview);
                break;
            }
            case 1: {
                MainAct mapview = this.activity;
                mapview.actionButtonB.setTag("1");
                MainAct.startRepeatAction(1, mapview.actionButtonB, mapview);
                break;
            }
            default:
                Integer menuViewId = (Integer) anchor.getTag();
                Button tmp = (Button) anchor;
                MainAct mainAct = this.activity;
                AppUtil.toggleMenuId(mainAct, menuViewId);
                // The ids are reloaded after the toggle, so the colour shows the stored state:
                // opaque green when the id is now included, opaque white when it is not.
                ArrayList<Integer> al = AppUtil.loadMenuIds(mainAct);

                tmp.setTextColor((al.contains(menuViewId)) ? 0xFF00FF00 : 0xFFFFFFFF);
                break;
        }

        return true;
    }
}
