/*
 * Long-press handler for menu buttons whose tag holds an Integer item id: inside a MainAct it
 * toggles that id in the saved menu id list, reloads the list, and colours the button green if the
 * id is now saved or white if not.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;

import com.selrovio.chizroid.MainAct;

import java.util.ArrayList;

public final class ButtonTagLongClickListener implements View.OnLongClickListener {

    public final boolean onLongClick(View v) {
        int itemId = ((Integer) v.getTag()).intValue();
        Context ctx = v.getContext();
        if (ctx instanceof MainAct) {
            MainAct act = (MainAct) ctx;
            AppUtil.toggleMenuId(act, itemId);
            ArrayList savedIds = AppUtil.loadMenuIds(act);
            Button btn = (Button) v;
            btn.setTextColor(savedIds.contains(Integer.valueOf(itemId))
                    ? Color.GREEN : Color.WHITE);
            return true;
        }
        // The long press is consumed even when the context is not a MainAct, and then nothing
        // changes.
        return true;
    }
}
