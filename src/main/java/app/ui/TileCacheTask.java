/*
 * Refetches one tile through ImageLoader2.getMapImage when its layer is still in use and its cache
 * time is missing or over a day old. It then posts the bitmap and its Date to the owner's UI
 * handler as a UiTask with code 5.
 */
package app.ui;

import android.graphics.Bitmap;

import com.selrovio.chizroid.CyberJpMapView;

import java.util.Date;

import app.dispatch.UiTask;

// 타일 이미지를 다시 읽어 하루 이상 지난 캐시를 갱신합니다.
public final class TileCacheTask implements Runnable {
    public final ImageLoader2 owner;
    public final int layerType;
    public final int variant;
    public final int tileX;
    public final int tileY;
    public final String cacheKey;
    public final Runnable onDone;

    public TileCacheTask(ImageLoader2 owner, int layerType, int variant, int tileX, int tileY, String cacheKey, Runnable onDone) {
        this.owner = owner;
        this.layerType = layerType;
        this.variant = variant;
        this.tileX = tileX;
        this.tileY = tileY;
        this.cacheKey = cacheKey;
        this.onDone = onDone;
    }

    @Override
    public void run() {
        // In use means equal to the current, lower or upper zoom, or to the overlay zoom when
        // variant is not 1; without an image cache nothing happens.
        if (owner.imageCache != null && (layerType == owner.currentZoom || layerType == CyberJpMapView.lowerZoom || layerType == CyberJpMapView.upperZoom || (variant != 1 && layerType == CyberJpMapView.overlayZoom))) {
            Long ts = (Long) owner.cacheTimes.get(ImageLoader2.makeTileKey(tileX, tileY, layerType, variant));
            // 최근 하루 이내의 캐시는 갱신하지 않습니다.
            if (ts == null || ts < System.currentTimeMillis() - 86400000L) {
                Date dt = new Date(0L);
                Bitmap albm = owner.getMapImage(tileX, tileY, layerType, variant, dt);
                // A null bitmap posts nothing.
                if (albm != null) {
                    owner.uiHandler.post(new UiTask(this, albm, dt, 5));
                }
            }
        }
    }
}
