/*
 * Serves MainAct as one callback object for three interfaces, with kind choosing the branch in
 * applySelection and handleRect. applySelection reloads the compass drawer's types asynchronously;
 * handleRect splits window insets between view margins and the status-bar handler; accept reports
 * a saved bookmark, finds its group code and jumps the map to it; onResult reloads the bookmark
 * list and refreshes the map.
 */
package app.ui;

import android.graphics.Rect;
import android.widget.Toast;

import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;

import java.util.ArrayList;
import java.util.HashSet;

public final class MainActCallback
        implements BookmarkCallback3, RectHandler, ResultCallback2
{
    public final int kind;
    public final MainAct activity;

    public MainActCallback(MainAct mainAct, int i)
    {
        this.kind = i;
        this.activity = mainAct;
    }

    /**
     * Kind 0 passes code 3 to DispatchRunnable2, kind 1 passes 5 and any other kind 7; resetFirst
     * clears the drawer's key before the reload starts.
     */
    public void applySelection(HashSet types, boolean resetFirst)
    {
        switch (this.kind)
        {
            case 0:
                if (resetFirst)
                    MapOverlay.compassDrawer.resetMabikiKey();
                MapOverlay.compassDrawer.reloadAsync(types, new DispatchRunnable2(3, this));
                return;
            case 1:
                if (resetFirst)
                    MapOverlay.compassDrawer.resetMabikiKey();
                MapOverlay.compassDrawer.reloadAsync(types, new DispatchRunnable2(5, this));
                return;
            default:
                if (resetFirst)
                    MapOverlay.compassDrawer.resetMabikiKey();
                MapOverlay.compassDrawer.reloadAsync(types, new DispatchRunnable2(7, this));
                return;
        }
    }

    @Override
    public void handleRect(int kind, Rect rect)
    {
        MainAct mainAct;

        switch (this.kind)
        {
            case 6:
                // Left and bottom insets become margins of flMain; e.g. rect (24,50,10,30) gives
                // margins (24,0,0,30) and passes on (0,50,10,0).
                Rect rect2 = new Rect(rect.left, 0, 0, rect.bottom);
                mainAct = this.activity;
                ViewUtil.applyMargins(mainAct.findViewById(R.id.flMain), rect2);
                // The caller's Rect is changed in place, so the sides just used as margins are not
                // applied again by applyStatusBarInset.
                rect.bottom = 0;
                rect.left = 0;
                MainAct.applyStatusBarInset(mainAct, rect, kind);
                break;
            case 5:
            case 7:
            case 8:
            default:
                MainAct.applyStatusBarInset(this.activity, rect, kind);
        }
    }

    @Override
    public void accept(double latitude, double longitude, String name,
                       int type,
                       final long id, short scaleX, boolean ok,
                       boolean quiet, String groupName, short width, int viewScale,
                       int mode)
    {
        MainAct act = this.activity;
        if (!quiet)
        {
            String msg = act.getString(R.string.ba_t_saved_first, new Object[] { name, groupName });
            // Duration 0 is Toast.LENGTH_SHORT.
            Toast.makeText(act.getApplicationContext(), msg, 0).show();
        }
        if (type == 2)
        {
            CommonGraphics.cachedPhoto = null;
            BookmarkStorage.runInBackground(new PhotoUpdateTask(act, id, viewScale, 0));
        }
        ArrayList bList = act.bookmarkList;
        byte groupCode = 0;
        // A list loaded here is used only locally; act.bookmarkList stays null.
        if (bList == null)
        {
            MainAct.logDebug("bookmarkJumpedXY == null");
            bList = BookmarkEntry.loadRecords(act);
        }
        // No entry with this timestamp id leaves groupCode at 0.
        int idx = BookmarkEntry.indexOfTimestamp(bList, id);
        if (idx >= 0)
        {
            BookmarkEntry entry = new BookmarkEntry();
            entry.parseLine((String) bList.get(idx));
            groupCode = entry.groupIdByte;
        }
        act.jumpToBookmark(latitude, longitude, name, "", type, id, groupCode,
                scaleX, ok, width, viewScale, mode);
        act.updateMapMode(true);
    }

    @Override
    public void onResult(CoordinateText coordText)
    {
        MainAct act = this.activity;
        // coordText is not read; the list is reread from storage before the refresh and map mode
        // update.
        act.bookmarkList = BookmarkEntry.loadRecords(act);
        act.refreshSafely();
        act.updateMapMode(true);
    }
}
