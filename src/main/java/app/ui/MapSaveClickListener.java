/*
 * Starts a background SaveTrackTask for the track tied to the clicked button. The index in the
 * button's tag chooses between the activity's base arrays and one set of cached lists.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ImageButton;

import com.selrovio.chizroid.MainAct;

public final class MapSaveClickListener implements View.OnClickListener {
    public final ImageButton button;
    public final MainAct act;
    public final int kind;
    public final View view;
    public final Runnable doneTask;
    public final AlertDialog dialog;

    public MapSaveClickListener(final ImageButton button, final MainAct act, int kind, final View view, Runnable doneTask, AlertDialog dialog) {
        this.button = button;
        this.act = act;
        this.kind = kind;
        this.view = view;
        this.doneTask = doneTask;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        // The tag must be a Pair of an Integer index and a String name. A negative index selects
        // the base arrays: -1 takes baseLats, while 2 takes element 2 of each cached list.
        final Pair ipair = (Pair) this.button.getTag();
        final int index = ((Integer) ipair.first).intValue();
        final String name = (String) ipair.second;
        // The button is disabled before the task starts, so repeated taps cannot queue more saves
        // from it.
        this.button.setEnabled(false);
        MainAct tmpAct = this.act;
        int[] lats = index >= 0 ? (int[]) tmpAct.cachedPageLists.get(index) : tmpAct.baseLats;
        tmpAct = this.act;
        int[] lons = index >= 0 ? (int[]) tmpAct.cachedIndexLists.get(index) : tmpAct.baseLons;
        tmpAct = this.act;
        long[] flags1 = index >= 0 ? (long[]) tmpAct.trackBkPointTime.get(index) : tmpAct.trackPointTime;
        tmpAct = this.act;
        int[] flags = index >= 0 ? (int[]) tmpAct.cachedFlagLists.get(index) : tmpAct.layerIndexes;
        tmpAct = this.act;
        byte[] bym = null;
        if (tmpAct.layerStack != null) {
            TrackData[] trackDataArr = this.act.layerStack.segments;
            // Segments are offset by one from the index, so index -1 reads segments[0]. With too
            // few segments the layer bytes stay null.
            if (trackDataArr.length > index + 1) {
                bym = trackDataArr[index + 1].bytes;
            }
        }
        String mapName = tmpAct.currentTitle;
        int modeOveride = tmpAct.sortMode;
        int moiMode = tmpAct.activeIndex;
        // An empty title is replaced by a fixed app name when sortMode is positive, or failing
        // that when activeIndex is positive; otherwise it is left as an empty string.
        if (mapName == null || mapName.length() <= 0) {
            if (modeOveride > 0) {
                mapName = "Yamatabi logger for Android";
            } else if (moiMode > 0) {
                mapName = "Mirudake MyMap for Android";
            } else {
                mapName = "";
            }
        }
        new SaveTrackTask(this.act, name, mapName, lats, lons, flags1, flags, bym, this.act.lastCategory, "", new DeferredAction(index, 1, this, name)).execute(new Void[0]);
    }
}
