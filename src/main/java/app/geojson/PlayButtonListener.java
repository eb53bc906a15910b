/*
 * Toggles track playback on the GL map from a play button. During playback it asks the player to
 * stop in place, runs STOP_PLAYBACK at once and shows the play icon. When idle it starts a
 * TrackPlayer on the overlay's rings and colors, hides the zoom controls and shows the pause icon.
 */
package app.geojson;

import android.util.SparseArray;
import android.view.View;
import android.widget.Button;

import com.selrovio.chizroid.R;
import com.selrovio.chizroid.gles20.GlesMapAct;

import java.util.HashSet;

import app.dispatch.MapCallback;
import app.ui.DispatchTask3;

public final class PlayButtonListener implements View.OnClickListener {

    public final GlesMapAct activity;
    public final int layerStackOffset;
    public final Button buttong;

    public PlayButtonListener(final GlesMapAct activity, final int layerStackOffset, final Button buttong) {
        this.activity = activity;
        this.layerStackOffset = layerStackOffset;
        this.buttong = buttong;
    }

    @Override
    public final void onClick(final View v) {
        // The DispatchTask3 built from the stop action and MapCallback 24 is handed to each new
        // player.
        MapCallback endCallback = new MapCallback(24, this);
        MapAction stopAction = new MapAction(activity, MapAction.STOP_PLAYBACK);

        int newRes;
        if(activity.playback != null) { // playing: stop it
            // keepPosition and stopRequested are set before STOP_PLAYBACK clears the reference, so
            // the running player still sees them.
            activity.playback.keepPosition = true;
            activity.playback.stopRequested = true;
            stopAction.run();
            newRes = R.drawable.play_start;
        } else { // playback==null
            SparseArray overlays = GeoJsonDrawer.trackOverlays;
            // Overlays are keyed by layerStackOffset - 1; for example, offset 1 reads key 0. With
            // no overlay the click does nothing and the icon stays as it is.
            PolylinePaintHolder holder = (overlays == null) ? null : (PolylinePaintHolder) overlays.get(layerStackOffset - 1);
            if(holder == null) {
                return;
            }

            activity.playback = new TrackPlayer(
              activity,
              activity.mapView.mapState,
              holder.ringStarts, holder.ringEnds, holder.vertexColors,
              new MapHost(activity),
              new DispatchTask3(stopAction, endCallback)
            );
            activity.playback.start();

            // hide the controls during playback, remembering the ones already hidden
            HashSet<Integer> ids = activity.tileKeys;
            // tileKeys is cleared, then filled with the controls that are already invisible, so
            // STOP_PLAYBACK shows again only the ones hidden here.
            ids.clear();
            for(int rid : GlesMapAct.zoomControlIds) {
                View cView = activity.findViewById(rid);
                if(cView.getVisibility() == View.INVISIBLE) {
                    ids.add(rid);
                } else {
                    cView.setVisibility(View.INVISIBLE);
                }
            }

            newRes = R.drawable.play_pause;
        }
        buttong.setBackgroundResource(newRes);
    }
}
