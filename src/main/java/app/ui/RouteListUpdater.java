/*
 * Copies a freshly loaded route list into MainAct's fields, then has the activity show its jump
 * history. Exceptions are swallowed unless debug mode is on.
 */
package app.ui;

import com.selrovio.chizroid.MainAct;

import java.util.ArrayList;

/**
 * Applies a loaded route list to MainAct. entries must hold at least routeNames.length items, each
 * an Pair whose second is a RouteState.
 */
public final class RouteListUpdater implements Runnable {
    public final MainAct activity;
    public final int routeCount;
    public final String[] routeNames;
    public final ArrayList routeList;
    public final ArrayList entries;

    public RouteListUpdater(MainAct activity, int routeCount, String[] routeNames, ArrayList routeList, ArrayList entries) {
        this.activity = activity;
        this.routeCount = routeCount;
        this.routeNames = routeNames;
        this.routeList = routeList;
        this.entries = entries;
    }

    @Override
    public void run() {
        try {
            String[] fNames2 = routeNames;
            MainAct act = activity;

            act.routeCount = routeCount;

            // A selected index at or past the new count falls back to 0; for example, 5 with a
            // routeCount of 3 becomes 0.
            if (act.selectedRouteIndex >= act.routeCount) {
                act.selectedRouteIndex = 0;
                GeoUtil.logGeo("selectedRouteDistRank=0");
            }

            act.jumpHistLines = fNames2;
            act.itemList = routeList;
            // The bookmark list is rebuilt from scratch with each entry's bounds, one per route
            // name, so it stays aligned with jumpHistLines.
            act.jumpHistBookmarks.clear();
            for (int i = 0; i < fNames2.length; i++) {
                RouteState rs = (RouteState) ((Pair) entries.get(i)).second;
                act.jumpHistBookmarks.add(rs.bounds);
            }
            // jd stays -1 when there are no entries or no bookmark list; otherwise it is the index
            // of the bookmark matching the first entry's bounds, looked up by longitude and
            // latitude in micro units.
            int jd = -1;
            if (!entries.isEmpty() && act.bookmarkList != null) {
                BookmarkEntry bounds = ((RouteState) ((Pair) entries.get(0)).second).bounds;
                jd = BookmarkEntry.indexOfLatLon(act.bookmarkList, bounds.lonMicro, bounds.latMicro);
            }
            act.showJumpHistory(jd);
            GeoUtil.logGeo("setJHD:" + jd);

        } catch (Exception e) {
            // デバッグ時のみ例外を再送出する
            if (MainAct.debugMode) throw e;
        }
    }
}
