/*
 * Holds per-layer zoom settings and redraw bookkeeping; the layer-id constructor picks a zoomBase
 * index from a view's zoomLevels table and a zoomMin to zoomMax range.
 */
package app.ui;

import com.selrovio.chizroid.CyberJpMapView;
import com.selrovio.chizroid.YahooMapView;

public final class MapLayerParams {
    public int lastZoom = -1;
    public int lastTile;
    public int zoomBase;
    public int zoomMin;
    public int zoomMax;
    public boolean dirty;

    public MapLayerParams() {
    }

    /**
     * Ids 0 and 4 each get their own base and range, every other id shares the third set, and
     * lastTile starts at -4 only on this path.
     */
    public MapLayerParams(int layerId) {
        if (layerId == 0) {
            zoomBase = ArrayUtil.indexOfInt(CyberJpMapView.zoomLevels, 13);
            zoomMin = 6;
            zoomMax = 11;
        } else if (layerId == 4) {
            zoomBase = ArrayUtil.indexOfInt(YahooMapView.zoomLevels, 14);
            zoomMin = 5;
            zoomMax = 7;
        } else {
            zoomBase = ArrayUtil.indexOfInt(CyberJpMapView.zoomLevels, 15);
            zoomMin = 1;
            zoomMax = 6;
        }
        dirty = false;
        lastTile = -4;
    }
}
