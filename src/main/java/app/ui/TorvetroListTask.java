/*
 * Runs one of several follow-up steps on a TorvetroListAct, chosen by kind. Kinds 0 and 1 both
 * redraw the visible rows. Kind 2 continues sequential loading only while the header view is on
 * screen. Any other kind closes the screen when the list is empty, and otherwise notifies the
 * adapter's observers and refreshes the title.
 */
package app.ui;

import android.database.DataSetObserver;
import android.view.View;

import com.selrovio.chizroid.TorvetroListAct;

import java.util.HashSet;

public final class TorvetroListTask implements Runnable {

    public final int kind;
    public final TorvetroListAct activity;

    public TorvetroListTask(TorvetroListAct activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                int colorGray = TorvetroListAct.colorGray;
                activity.refreshVisibleItems();
                break;
            case 1:
                int colorGrayCopy = TorvetroListAct.colorGray;
                activity.refreshVisibleItems();
                break;
            case 2:
                View headerView = activity.headerView;
                if (headerView != null && headerView.isShown()) {
                    TorvetroListAct.log("cont seqLoad");
                    new BackgroundWorker(4, activity).start();
                }
                break;
            case 3:
            default:
                if (activity.itemList.isEmpty()) {
                    activity.finish();
                } else {
                    // The observers are called here one by one, so each registered observer gets
                    // onChanged before the title is updated.
                    for (DataSetObserver o : (HashSet<DataSetObserver>) activity.adapter.observers) {
                        o.onChanged();
                    }
                    activity.updateTitle();
                }
                break;
        }
    }
}
