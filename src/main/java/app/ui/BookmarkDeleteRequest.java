/*
 * Runnable that carries one of four deferred actions, chosen by kind, with its arguments kept in
 * the untyped slots first, second and third plus the integer number. Kind 0 opens a Bluetooth send
 * confirmation. Kind 1 closes a dialog and posts a waypoint message to MainAct. Kind 2 checks that
 * a recent track still matches a stored copy before posting it. The default kind builds the area
 * overlay of a CacheCapacityHelper: it scans a storage folder chosen by number, turns each cell
 * summary into an AreaItem with a tile range, then sorts, colours and publishes the items and
 * hands the outcome to a UiTask on the UI thread. The casts in run hold only when the slot layout
 * matches the kind.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Toast;

import app.ui.SortComparator;
import app.geojson.AltitudeTileLoader;
import com.selrovio.chizroid.BluetoothAct;
import com.selrovio.chizroid.FileLib;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public final class BookmarkDeleteRequest implements Runnable
{
    /**
     * Selects the branch in run; any value other than 0, 1 or 2 runs the overlay build.
     */
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final int number;

    /**
     * The slot layout run expects: first is the Activity in both cases; kind 0 needs a String in
     * second and a File in third, and kind 2 an AlertDialog in second and a RecentTrack in third.
     */
    public BookmarkDeleteRequest(Activity activity, Object second, Object third, int number, int kind)
    {
        this.kind = kind;
        this.first = activity;
        this.second = second;
        this.third = third;
        this.number = number;
    }

    /**
     * Overlay build: first holds the helper, second the progress dialog and third the listener,
     * whose own third field must be the MainAct that run uses; number selects the data folder.
     */
    public BookmarkDeleteRequest(AutoHideCloseListener listener, CacheCapacityHelper helper, int number, DetachSafeProgressDialog progress)
    {
        this.kind = 3;
        this.third = listener;
        this.first = helper;
        this.number = number;
        this.second = progress;
    }

    /**
     * Kind 1: number is placed ahead of the waypoint name in the posted message.
     */
    public BookmarkDeleteRequest(AlertDialog dialog, int number, Waypoint waypoint, MainAct act)
    {
        this.kind = 1;
        this.first = dialog;
        this.number = number;
        this.second = waypoint;
        this.third = act;
    }

    @Override
    public final void run()
    {
        switch (this.kind) {
            case 0: {
                final File file = (File)this.third;
                BluetoothAct.showSendConfirm((Activity)this.first, (String)this.second, file, this.number);
                break;
            }
            case 1: {
                ((AlertDialog)this.first).dismiss();
                // Example: number 4 and waypoint Summit give 4, a tab, then Summit, which is
                // posted with code 1.
                final String string = String.valueOf(this.number) + "\t" + ((Waypoint)this.second).name;
                ((MainAct)this.third).setMessageAndRefresh(string, 1);
                break;
            }
            case 2: {
                boolean b = true;
                // Number 5 skips the modification check and posts the track at once.
                if (this.number != 5) {
                    b = false;
                }
                final MainAct mainAct = (MainAct)this.first;
                // The stored record is looked up by trackId. A missing record leaves b2 false and
                // ends in the track-modified path below, even when number is 5.
                final String[] array = (String[])TrackStore.loadTrackMap(mainAct).get(((RecentTrack)this.third).trackId);
                boolean b2 = false;
                if (array != null) {
                    final String s = array[6];
                    // The message text is groupId, a comma, then field 6 of the stored record.
                    final String string2 = String.valueOf(((RecentTrack)this.third).groupId) + "," + s;
                    if (b) {
                        mainAct.setMessageAndRefresh(string2, 17);
                        break;
                    }
                    // Look for a stored track identical to this one
                    final Iterator<RecentTrack> iterator = RecentTrack.load(mainAct, true).iterator();
                    while (iterator.hasNext()) {
                        final RecentTrack recentTrack = iterator.next();
                        // A track counts as unchanged only when lastPos, groupId and trackId all
                        // equal this request's track; the first such match ends the scan.
                        if (recentTrack.lastPos != ((RecentTrack)this.third).lastPos || recentTrack.groupId != ((RecentTrack)this.third).groupId || recentTrack.trackId != ((RecentTrack)this.third).trackId) {
                            continue;
                        }
                        TrackStore.logDebug("NotMod:" + recentTrack.name + ":" + recentTrack.groupId);
                        b2 = true;
                        break;
                    }
                    if (b2) {
                        mainAct.setMessageAndRefresh(string2, 17);
                    }
                }
                // When no match is found, the user is warned, the dialog held in second is closed
                // and menu command 28 runs.
                if (!b2) {
                    Toast.makeText(mainAct, R.string.dtdu_t_trackmodified, Toast.LENGTH_LONG).show();
                    ((AlertDialog)this.second).dismiss();
                    mainAct.handleMenuCommand(28);
                }
                break;
            }
            default: {
                ((CacheCapacityHelper)this.first).state.x = this.number;
                // The start time is taken just after state.x records the requested source number,
                // and it times the scan for state.tag.
                final long currentTimeMillis = System.currentTimeMillis();
                final CacheCapacityHelper helper = (CacheCapacityHelper)this.first;
                final MainAct mainAct2 = (MainAct)((AutoHideCloseListener)this.third).third;
                final int number = this.number;
                final ArrayList<AreaItem> list = new ArrayList<AreaItem>();
                final String storagePath = CacheCapacityHelper.getStoragePath(mainAct2);
                final FileLib fileLib = new FileLib();
                // buildSummaryList fills this list; 500 is only its initial capacity.
                final ArrayList<CellHit> summaries = new ArrayList<CellHit>(500);
                // stays true when the summary could not be built
                boolean b3;
                // Number picks the folder and the scan options. 1 and 2 read D and Y under the
                // storage path; 3, 7 and 8 read WDEF1, WPNI1 and WVP1; 6 reads A under the
                // altitude cache. Any other value yields an empty overlay that still counts as a
                // success.
                if (number != 1 && number != 2) {
                    if (number != 3 && number != 7 && number != 8) {
                        if (number == 6) {
                            final String s1 = PathUtil.DialogUtil.appendAll(new StringBuilder().append(AltitudeTileLoader.getSdCacheDir(mainAct2)), File.separator, "A");
                            helper.state.y = 10;
                            b3 = true;
                            try {
                                // A FormatException leaves b3 true, yet any summaries added before
                                // the throw are still turned into items below.
                                CacheCapacityHelper.buildSummaryList(fileLib, mainAct2, s1, false, true, true, 10, summaries);
                                b3 = false;
                            }
                            catch (FormatException ex2) {}
                            final Iterator<CellHit> iterator4 = summaries.iterator();
                            while (iterator4.hasNext()) {
                                final CellHit pixelCoords = iterator4.next();
                                CacheCapacityHelper.logDebug(number + ":x,y,count=" + pixelCoords.first + "," + pixelCoords.second + "," + pixelCoords.third);
                                final AreaItem areaItem = new AreaItem(pixelCoords.first, pixelCoords.second, pixelCoords.third);
                                areaItem.range = CacheCapacityHelper.computeTileRange(pixelCoords.first, pixelCoords.second, helper.state.y);
                                list.add(areaItem);
                            }
                        }
                        else {
                            b3 = false;
                        }
                    }
                    else {
                        String s2 = null;
                        if (number == 3) {
                            s2 = PathUtil.DialogUtil.appendAll(PathUtil.DialogUtil.builderOf(storagePath), File.separator, "WDEF1");
                        }
                        else if (number == 7) {
                            s2 = PathUtil.DialogUtil.appendAll(PathUtil.DialogUtil.builderOf(storagePath), File.separator, "WPNI1");
                        }
                        else if (number == 8) {
                            s2 = PathUtil.DialogUtil.appendAll(PathUtil.DialogUtil.builderOf(storagePath), File.separator, "WVP1");
                        }
                        // Unlike sources 1 and 2, this folder path is given a trailing separator.
                        final String dir = PathUtil.DialogUtil.builderOf(s2).append(File.separator).toString();
                        helper.state.y = 10;
                        b3 = true;
                        try {
                            CacheCapacityHelper.buildSummaryList(fileLib, mainAct2, dir, false, false, false, 10, summaries);
                            b3 = false;
                        }
                        catch (FormatException ex3) {}
                        final Iterator<CellHit> iterator5 = summaries.iterator();
                        while (iterator5.hasNext()) {
                            final CellHit pixelCoords2 = iterator5.next();
                            CacheCapacityHelper.logDebug(number + ":x,y,count=" + pixelCoords2.first + "," + pixelCoords2.second + "," + pixelCoords2.third);
                            final AreaItem areaItem2 = new AreaItem(pixelCoords2.first, pixelCoords2.second, pixelCoords2.third);
                            areaItem2.range = CacheCapacityHelper.computeTileRange(pixelCoords2.first, pixelCoords2.second, helper.state.y);
                            list.add(areaItem2);
                        }
                    }
                }
                else {
                    String s3 = null;
                    if (number == 1) {
                        s3 = PathUtil.DialogUtil.appendAll(PathUtil.DialogUtil.builderOf(storagePath), File.separator, "D");
                    }
                    else if (number == 2) {
                        s3 = PathUtil.DialogUtil.appendAll(PathUtil.DialogUtil.builderOf(storagePath), File.separator, "Y");
                    }
                    // Only source 2 uses level 11 and the true flag; source 1 uses level 10. The
                    // level also goes into state.y for the range computation.
                    final boolean b4 = number == 2;
                    final PointDistance state = helper.state;
                    int y;
                    if (number == 2) {
                        y = 11;
                    }
                    else {
                        y = 10;
                    }
                    state.y = y;
                    b3 = true;
                    try {
                        CacheCapacityHelper.buildSummaryList(fileLib, mainAct2, s3, true, b4, false, y, summaries);
                        b3 = false;
                    }
                    catch (FormatException ex4) {}
                    final Iterator<CellHit> iterator6 = summaries.iterator();
                    while (iterator6.hasNext()) {
                        final CellHit pixelCoords3 = iterator6.next();
                        final AreaItem areaItem3 = new AreaItem(pixelCoords3.first, pixelCoords3.second, pixelCoords3.third);
                        SunTimes range;
                        if (number == 2) {
                            // pixel bounds of the tile from the per-level tile size
                            final int y2 = helper.state.y;
                            // Example: with level entries 256 wide and 256 high, cell (3, 5) spans
                            // x 768 to 1024 and y 1536 down to 1280; the y pair lists the larger
                            // bound first.
                            final float n = YahooImageLoader.tileWidths[y2];
                            final float n2 = YahooImageLoader.tileHeights[y2];
                            final int b5 = pixelCoords3.first;
                            final int b6 = pixelCoords3.second;
                            range = new SunTimes(0, new int[] { (int)(b5 * n), (int)((b5 + 1) * n) }, new int[] { (int)((b6 + 1) * n2), (int)(b6 * n2) });
                        }
                        else {
                            range = CacheCapacityHelper.computeTileRange(pixelCoords3.first, pixelCoords3.second, helper.state.y);
                        }
                        areaItem3.range = range;
                        list.add(areaItem3);
                    }
                }
                // The new array replaces helper.areas under helper.lock, so a reader holding the
                // lock sees either the old array or the complete new one.
                synchronized (helper.lock) {
                    helper.areas = new AreaItem[list.size()];
                    list.toArray(helper.areas);
                }
                // A null tag (the elapsed seconds) marks a failed build. Otherwise the value is the elapsed
                // time in whole seconds, truncated.
                if (b3) {
                    helper.state.tag = null;
                }
                else {
                    // Example: a scan that took 2,750 ms stores 2.
                    helper.state.tag = (int)((System.currentTimeMillis() - currentTimeMillis) / 1000L);
                }
                final CacheCapacityHelper cacheCapacityHelper = (CacheCapacityHelper)this.first;
                // Items are sorted with SortComparator 23 before colouring, so the tier an item
                // gets depends on its place in that order.
                Arrays.sort(cacheCapacityHelper.areas, new SortComparator(23));
                final AreaItem[] array3 = cacheCapacityHelper.areas;
                final int length2 = array3.length;
                int n3 = 0;
                int n4 = 0;
                // n4 becomes the total count over all items; with no items, both loops do nothing.
                while (n3 < length2) {
                    n4 += array3[n3].count;
                    ++n3;
                }
                // colour each item by the share of the total still remaining
                int remaining = n4;
                for (int k = 0; k < array3.length; ++k) {
                    final AreaItem areaItem4 = array3[k];
                    // Each tier compares the count still unassigned before this item with 80, 60
                    // and 30 percent of the total. Example: counts 50, 30, 20 (total 100). The
                    // first item sees 100 > 80 and gets the red paints; the second sees 50, above
                    // 30 but not above 60, and gets yellow; the third sees 20 and gets blue.
                    if (remaining > n4 * 0.8) {
                        areaItem4.fillPaint = cacheCapacityHelper.redFillPaint;
                        areaItem4.paint = cacheCapacityHelper.redPaint;
                        areaItem4.color = -65536;
                        areaItem4.textColor = -1;
                    }
                    else if (remaining > n4 * 0.6) {
                        areaItem4.fillPaint = cacheCapacityHelper.darkRedFillPaint;
                        areaItem4.paint = cacheCapacityHelper.magentaPaint;
                        areaItem4.color = -65536;
                        areaItem4.textColor = -1;
                    }
                    else if (remaining > n4 * 0.3) {
                        areaItem4.fillPaint = cacheCapacityHelper.yellowFillPaint;
                        areaItem4.paint = cacheCapacityHelper.yellowPaint;
                        areaItem4.color = -256;
                        areaItem4.textColor = -16777216;
                    }
                    else {
                        areaItem4.fillPaint = cacheCapacityHelper.blueFillPaint;
                        areaItem4.paint = cacheCapacityHelper.cyanPaint;
                        areaItem4.color = -16711681;
                        areaItem4.textColor = -16777216;
                    }
                    // The subtraction comes after colouring, so with a positive total the first
                    // item always lands in the top tier.
                    remaining -= areaItem4.count;
                }
                final CacheCapacityHelper loadedHelper = (CacheCapacityHelper)this.first;
                // The helper is marked loaded and set as the map's area overlay before the UiTask
                // is queued, with b3 telling it whether the scan failed and 6 selecting its
                // action.
                loadedHelper.state.flag = true;
                ui.MapState.areaOverlay = loadedHelper;
                ((MainAct)((AutoHideCloseListener)this.third).third).runOnUiThread(new UiTask(this, b3, 6));
                break;
            }
        }
    }
}
