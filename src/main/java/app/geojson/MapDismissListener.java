package app.geojson;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.selrovio.chizroid.gles20.GlesMapAct;

import java.util.ArrayList;
import java.util.Collection;

import app.ui.CellSourceParser;
import app.ui.GeoUtil;
import app.ui.ImageLoader2;
import app.ui.TileMapUtil;

public final class MapDismissListener implements DialogInterface.OnDismissListener {

    public final GlesMapAct activity;

    public MapDismissListener(final GlesMapAct activity) {
        this.activity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface v) {
        final int rV = activity.pendingRequest;
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        ed.putString("GLES_RA", String.valueOf(rV));
        ed.apply();
        final SharedPreferences sP = activity.getSharedPreferences("STRT", 0);
        // The default is true, so with nothing stored only a false pendingFlag counts as a change.
        final boolean b = sP.getBoolean("GRUHS", true);
        if(b!=activity.pendingFlag) {
            SharedPreferences.Editor ed2 = activity.getSharedPreferences("STRT", 0).edit();
            ed2.putBoolean("GRUHS", activity.pendingFlag);
            ed2.apply();
            if(activity.pendingFlag) {
                // Turning the flag on selects the tile map found for this path and uses its id as
                // tileVersion; turning it off uses -2.
                CellSourceParser cI = TileMapUtil.findTileMapByPath(activity, "/cyberjapandata.gsi.go.jp/xyz/hillshademap/");
                activity.mapView.mapState.tileVersion = cI.id;
            } else {
                activity.mapView.mapState.tileVersion = -2;
            }
            TileRenderer renderer = activity.mapView.mapState;
            if(renderer.tileImageLoader != null) {
                renderer.tileImageLoader.clearQueue();
                ImageLoader2.recycleBitmaps(renderer.tileImageLoader.bitmapCache);
            }
            if(renderer.textureMap != null) {
                // Texture ids are collected before the map is cleared, skipping 0, which names no
                // texture. Deletion is queued with queueEvent because dismiss listeners run on the
                // UI thread, where no GL context is current.
                final ArrayList<Integer> ic = new ArrayList<>();
                for(Texture tx : (Collection<Texture>) renderer.textureMap.values()) {
                    if(tx.textureId != 0) ic.add(tx.textureId);
                }
                renderer.textureMap.clear();
                if(ic.size() > 0) {
                    final int[] p = GeoUtil.toIntArray(ic);
                    activity.mapView.queueEvent(new GlDeleteTask("glDeleteTextures:" + p.length, p, 0));
                }
            }
            activity.mapView.mapState.requestRepaint();
        }
        activity.updateCopyrightText();
    }
}
