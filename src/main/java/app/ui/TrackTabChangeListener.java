/*
 * Fills the "tab5" tab the first time it is selected. It sets up a link and its visibility, then
 * loads the saved track map. If the map is not empty, it shows a progress dialog while
 * NearbyPointsTask runs in the background with an empty name set and an empty point list.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;

public final class TrackTabChangeListener implements TabHost.OnTabChangeListener {
    public final MainAct activity;
    public final View rootView;
    public final MainActAction tracksHolder;
    public final AlertDialog dialog;

    public TrackTabChangeListener(AlertDialog dialog, View rootView, MainAct activity, MainActAction tracksHolder) {
        this.activity = activity;
        this.rootView = rootView;
        this.tracksHolder = tracksHolder;
        this.dialog = dialog;
    }

    @Override
    public final void onTabChanged(String s) {
        // Every tab change is logged, including the ones that return early.
        TrackStore.logTrackDialog("tab:" + s);

        if (!"tab5".equals(s)) {
            return;
        }

        View root = this.rootView;
        LinearLayout root2 = (LinearLayout) root.findViewById(R.id.llDispTracksT5cont);
        // A container that already has children means the tab was filled before. An empty track
        // map leaves the container empty, so the whole setup repeats on the next selection.
        if (root2.getChildCount() > 0) {
            return;
        }

        TextView txtYtgLink = (TextView) root.findViewById(R.id.dispTracksNearYtgLink);

        MainAct mainAct = this.activity;
        ViewUtil.setLinkText(txtYtgLink, mainAct.getString(R.string.dtdu_load_ytg), new BookmarkConfirmTask(mainAct, root, tracksHolder, dialog, 3));

        // The link is shown only when com.selrovio.ytlog_g is installed at version code 801 or
        // later.
        int visibility = AppUtil.isPackageAtLeast(801, mainAct, "com.selrovio.ytlog_g") ? View.VISIBLE : View.GONE;
        txtYtgLink.setVisibility(visibility);

        LinearLayout root4 = root2;
        MainAct mainAct2 = mainAct;

        LinkedHashMap trackMap = TrackStore.loadTrackMap(mainAct2);
        // The link and its visibility are set before this check, so they stay in place even when
        // there are no tracks.
        if (trackMap.isEmpty()) return;

        HashSet names = new HashSet();
        ArrayList pointList = new ArrayList();


        String format = mainAct2.getString(R.string.yrrx_savegpx1);

        app.ui.DetachSafeProgressDialog ipd = BookmarkStorage.createProgressDialog(mainAct2, format);
        ipd.show();

        BookmarkStorage.runInBackground(new NearbyPointsTask(
                mainAct2, names, ipd, format,
                trackMap, pointList,
                root, root4,
                tracksHolder,
                dialog
        ));
    }
}
