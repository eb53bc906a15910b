/*
 * One listener class for two buttons: kind 0 opens the tile-map chooser, and any other kind starts
 * playback.
 */
package app.geojson;

import android.view.View;

import com.selrovio.chizroid.gles20.GlesMapAct;

import app.ui.TileMapUtil;

/**
 * The 3D map's buttons: kind 0 (map layer) lets the user pick a tile map and reopens the 3D map
 * on it at the same level; kind 1 (VR) opens the VR view of this map.
 */
public final class ButtonClickListener implements View.OnClickListener {
    public final GlesMapAct activity;
    public final int kind;

    public ButtonClickListener(GlesMapAct activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onClick(View v) {
        if (kind == 0) {
            // The MapTask carries the current layerZoom, so the map reopens at the level it shows
            // now.
            TileMapUtil.showTileMapListDialog(activity, true, new MapTask(activity, activity.mapConfig.layerZoom, 1));
        } else {
            GlesMapAct.startPlaybackActivity(activity, activity.getIntent(), false);
        }
    }
}
