package app.ui;

import com.selrovio.chizroid.TileMapView;

/**
 * Runnable over a ViewClickHandler whose target must be a TileMapView. Mode 0 opens the tile map
 * list dialog for that view's activity and passes a DispatchRunnable2 (code 21) that refers back
 * to this runnable. Any other mode reloads the map.
 */
public final class TileMapRefreshRunnable implements Runnable {
    public final int mode;
    public final ViewClickHandler holder;

    public TileMapRefreshRunnable(ViewClickHandler holder, int mode) {
        this.mode = mode;
        this.holder = holder;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                TileMapView mapview = (TileMapView) holder.target;
                TileMapUtil.showTileMapListDialog(
                        mapview.mainActivity, false, new DispatchRunnable2(21, this));
                break;
            default:
                ((TileMapView) holder.target).reloadMap();
                break;
        }
    }
}
