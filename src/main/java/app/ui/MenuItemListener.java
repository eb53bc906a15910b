/*
 * Carries out the menu action picked from a track-point dialog on MainAct, mapping the clicked row
 * through actions to an action code. Codes 2, 7, 8 and 11 to 15 act on MainAct state: send a
 * message, set the elapsed-time base, register a bookmark at a point, show direction, stop or
 * choose a player mode, export a tour, and step the play speed. Codes 3 to 6, 9 and 10 throw
 * IllegalStateException, and other codes do nothing. When useList is set, point data comes from
 * the cached per-list arrays at listIndex; otherwise it comes from MainAct's base arrays.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.CyberJpMapView;
import com.selrovio.chizroid.GpxManageSettingAct;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;

import app.ui.DialogUtil;

public final class MenuItemListener implements DialogInterface.OnClickListener {
    public final String filePath;
    public final String title;
    public final String name;
    public final MainActClickListener owner;
    public final int[] actions;
    public final boolean useList;
    public final int listIndex;
    public final int index;
    public final int trackIndex;

    public MenuItemListener(MainActClickListener owner, int[] actions, int index, String name, int trackIndex,
            boolean useList, int listIndex, String title, String filePath) {
        this.owner = owner;
        this.actions = actions;
        this.index = index;
        this.name = name;
        this.trackIndex = trackIndex;
        this.useList = useList;
        this.listIndex = listIndex;
        this.title = title;
        this.filePath = filePath;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // which indexes actions, so the dialog rows must be in the same order as this array.
        int action = this.actions[which];
        if (action == 3) {
            throw new IllegalStateException("func3 deleted");
        }
        if (action == 4) {
            throw new IllegalStateException("func4 deleted");
        }
        if (action == 2) {
            int index = this.index;
            // Builds index,name, or just ,name when index is negative; for example, 3 and A give
            // 3,A, sent with code 17.
            String message = DialogUtil.builderOf(index >= 0 ? String.valueOf(index) : "", ",").append(this.name).toString();
            this.owner.owner.setMessageAndRefresh(message, 17);
            return;
        }
        if (action == 5) {
            throw new IllegalStateException("func5 deleted");
        }
        if (action == 6) {
            throw new IllegalStateException("func6 deleted");
        }
        if (action == 7) {
            int trackIndex = this.trackIndex;
            // A negative trackIndex makes code 7 do nothing; code 8 below follows the same rule.
            if (trackIndex >= 0) {
                MainAct mainAct = this.owner.owner;
                int elapsedSec = mainAct.trackPointDesc[trackIndex].elapsedSec;
                mainAct.layerStack.elapseBase = elapsedSec;
                mainAct.layerStack.relativeTime = true;
                MainAct.logDebug("elapse time base=" + this.trackIndex + "," + elapsedSec);
                int i = 0;
                MainAct current;
                // Marks every point's timeMark as L except those marked -, then refreshes the
                // overlay once after the loop.
                while (true) {
                    current = this.owner.owner;
                    TrackPointInfo[] layers = current.trackPointDesc;
                    if (i >= layers.length) {
                        break;
                    }
                    TrackPointInfo layer = layers[i];
                    if (!"-".equals(layer.timeMark)) {
                        layer.timeMark = "L";
                    }
                    i++;
                }
                current.refreshOverlay();
                Toast.makeText(MainAct.appContext, R.string.ma_t_elapsebase_change, 0).show();
                return;
            }
        } else if (action == 8) {
            int trackIndex = this.trackIndex;
            if (trackIndex >= 0) {
                // Stored coordinates are integers in millionths of a degree, so 35681236 becomes
                // 35.681236.
                float lat = (this.useList ? ((int[]) this.owner.owner.cachedPageLists.get(this.listIndex))[trackIndex]
                        : this.owner.owner.baseLats[trackIndex]) / 1E06F;
                float lon = (this.useList ? ((int[]) this.owner.owner.cachedIndexLists.get(this.listIndex))[trackIndex]
                        : this.owner.owner.baseLons[trackIndex]) / 1E06F;
                MainAct mainAct = this.owner.owner;
                double latitude = lat;
                double longitude = lon;
                // Longitude comes first here and in the register dialog call.
                mainAct.postTrackPosition(longitude, latitude, true);
                int groupId = SettingsStore.getLastBookmarkGroupId(this.owner.owner);
                MainAct current = this.owner.owner;
                BookmarkAct.showRegisterDialog(current, MainAct.mainHandler, this.title, "", groupId, longitude, latitude,
                        0L, 0, false, current.bookmarkListener, true, (short) -1);
                return;
            }
        } else {
            if (action == 9) {
                throw new IllegalStateException("func9 deleted");
            }
            if (action == 10) {
                throw new IllegalStateException("func10 deleted");
            }
            if (action == 11) {
                MainAct mainAct = this.owner.owner;
                MapState.showDirection = true;
                mainAct.showTrackPointDesc(-1);
                CyberJpMapView.refreshMap(mainAct, false);
                return;
            }
            if (action == 12) {
                MainAct mainAct = this.owner.owner;
                TrackPlayer player = mainAct.activeTrackPoint;
                // An idle player is stopped and cleared without offering modes; otherwise a dialog
                // of player modes opens.
                if (player != null && !player.running) {
                    player.stopped = true;
                    mainAct.activeTrackPoint = null;
                    return;
                }
                // -1 tells the player to use the base track instead of a cached list.
                int playIndex = this.useList ? this.listIndex : -1;
                String[] modes = mainAct.getResources().getStringArray(R.array.player_mode);
                new AlertDialog.Builder(mainAct).setTitle(R.string.ma_trackdesc_player)
                        .setItems(modes, new PlayerModeListener(this, playIndex, mainAct)).show();
                return;
            }
            if (action == 13) {
                // The export takes all four arrays from one source, either the cached lists at
                // listIndex or the base arrays, so their indexes line up.
                if (this.useList) {
                    MainAct mainAct = this.owner.owner;
                    AppUtil.exportTourToGoogleEarth(mainAct, this.filePath,
                            (int[]) mainAct.cachedPageLists.get(this.listIndex),
                            (int[]) this.owner.owner.cachedIndexLists.get(this.listIndex),
                            (long[]) this.owner.owner.trackBkPointTime.get(this.listIndex),
                            (int[]) this.owner.owner.cachedFlagLists.get(this.listIndex));
                    return;
                }
                MainAct mainAct = this.owner.owner;
                AppUtil.exportTourToGoogleEarth(mainAct, this.filePath, mainAct.baseLats, mainAct.baseLons,
                        mainAct.trackPointTime, mainAct.layerIndexes);
                return;
            }
            if (action == 14 || action == 15) {
                Activity activity = this.owner.owner;
                boolean stepDown = action == 14;
                int currentDelay = TrackPlayer.pollDelay;
                String[] speeds = GpxManageSettingAct.playSpeeds;
                // Finds the saved speed's index in playSpeeds and moves it one step; code 14 steps
                // down and code 15 steps up, so index 4 becomes 3 or 5.
                int speedIndex = ArrayUtil.indexOfString(String.valueOf(SettingsStore.getPlaySpeed(activity)), speeds)
                        + (stepDown ? -1 : 1);
                // Steps that fall outside indexes 0 to 11 change nothing.
                if (speedIndex >= 0 && speedIndex < 12) {
                    String speed = speeds[speedIndex];
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                    editor.putString("PK_PLAYSPEED", speed);
                    editor.apply();
                    activity.runOnUiThread(new DispatchTask(15, activity, speed));
                    // The poll delay is 2000 divided by the speed, so speed 4 gives 500.
                    TrackPlayer.pollDelay = 2000 / Integer.parseInt(speed);
                }
            }
        }
    }
}
