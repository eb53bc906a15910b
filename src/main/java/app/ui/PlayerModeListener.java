/*
 * Picks the track's coordinate arrays by index, then either starts a player on the map or passes
 * the first point to the 3D map's GPX saver. Latitudes and longitudes are parallel int arrays
 * scaled by a million.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.Toast;

import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;
import com.selrovio.chizroid.gles20.GlesMapAct;

/**
 * The player-mode list of the track menu (MenuItemListener 12), as OptionClickListener2 4 is for
 * the track description's button: item 0 plays the track at index (-1 the current track) on the
 * map, item 1 opens it in the 3D map when its first point lies in Japan.
 */
public final class PlayerModeListener implements DialogInterface.OnClickListener {
    public final MenuItemListener owner;
    public final int index;
    public final MainAct activity;

    public PlayerModeListener(MenuItemListener owner, int index, MainAct activity) {
        this.owner = owner;
        this.index = index;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // The list is closed before acting, so it is gone by the time playback or the 3D map
        // starts.
        dialogInterface.dismiss();
        MainAct mainAct = this.activity;
        // Index -1 reads the base arrays; index 0 and above read the cached lists at that index.
        int[] lats = index >= 0 ? (int[]) mainAct.cachedPageLists.get(index) : mainAct.baseLats;
        int[] lons = index >= 0 ? (int[]) mainAct.cachedIndexLists.get(index) : mainAct.baseLons;
        // Track numbers are one higher than indexes, so the current track (-1) is number 0 and
        // cached track 0 is number 1.
        int trackNo = index + 1;
        if (which == 0) {
            // The new player replaces whatever activeTrackPoint held and starts at once.
            mainAct.activeTrackPoint = TrackPlayer.create(mainAct, trackNo);
            mainAct.activeTrackPoint.start();
        } else if (which == 1) {
            // isInJapan takes longitude first. Only point 0 is checked, so the track needs at
            // least one point.
            if (GeoUtil.isInJapan(lons[0], lats[0])) {
                // Example: a stored 35500000 becomes 35.5 degrees.
                GlesMapAct.saveGpxInBackground(mainAct, lats[0] / 1000000.0f, lons[0] / 1000000.0f, trackNo);
            } else {
                Toast.makeText(mainAct, R.string.ma_t_3dmap_japanonly, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
