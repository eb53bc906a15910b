/*
 * Each click walks the level list from the current level in the button's direction and reopens the
 * map at the first usable level. Any direction other than 0 zooms out.
 */
package app.geojson;

import android.view.View;

import com.selrovio.chizroid.gles20.GlesMapAct;

import app.ui.GeoUtil;

/**
 * The 3D map's zoom buttons (direction 0 in, 1 out): the map is reopened at the next level of
 * GlUtils.EGL_ATTRIBS, for a tile layer (types 8 and 9) the next one that layer offers.
 */
public final class ZoomListener implements View.OnClickListener {
    public final GlesMapAct activity;
    public final int level;
    public final int direction;

    public ZoomListener(GlesMapAct activity, int level, int direction) {
        this.activity = activity;
        this.level = level;
        this.direction = direction;
    }

    @Override
    public final void onClick(View v) {
        int[] levels = GlUtils.EGL_ATTRIBS;
        int step = direction == 0 ? 1 : -1;
        boolean layer = activity.mapConfig.layerType == 8 || activity.mapConfig.layerType == 9;
        // The walk stops at either end of the list, so at the outermost level a click does
        // nothing. For a tile layer, levels it lacks are skipped: if it offers 14 and 16 but not
        // 15, zooming in from 14 opens 16.
        for (int i = GeoUtil.indexOfInt(levels, level) + step; i >= 0 && i < levels.length; i += step) {
            if (!layer || GeoUtil.indexOfInt(activity.wmtLayer.zoomLevels, levels[i]) >= 0) {
                new MapTask(activity, levels[i], 1).run();
                return;
            }
        }
    }
}
