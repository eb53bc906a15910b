/*
 * Runs one of two background jobs, picked by the constructor used. Mode 0 looks up a map tile
 * through an ImageLoader2. If the tile is at zoom 18, neither lookup finds it and the map is
 * online, its URL is added to the loader's shared ignored set. Mode 1 fetches tile metadata
 * through YahooImageLoader and stores it in that loader's metaCache under the key. The owner field
 * holds whichever loader built the task, and run casts it back according to mode.
 */
package app.ui;

import com.selrovio.chizroid.CyberJpMapView;
import com.selrovio.chizroid.MainAct;

import java.util.Date;
import java.util.Map;

public final class CacheTask implements Runnable {

	public final int mode;

	public final Thread owner;

	public final int tileX;

	public final int tileY;

	public final String key;

	public final int zoom;

	public CacheTask(ImageLoader2 i2, int zoom, int tileX, int tileY, String key) {
		this.mode = 0;
		this.owner = i2;
		this.zoom = zoom;
		this.tileX = tileX;
		this.tileY = tileY;
		this.key = key;
	}

	// Mode 1 keeps fetchMetadata's argument order in zoom, tileX and tileY: tile x, tile y, zoom.
	public CacheTask(YahooImageLoader il, int tileX, int tileY, int xPos, int yPos, int zoom, String key) {
		this.mode = 1;
		this.owner = il;
		this.zoom = tileX;
		this.tileX = tileY;
		this.tileY = zoom;
		this.key = key;
	}

	@Override
	public final void run() {
		switch (this.mode) {
		case 0: {
			ImageLoader2 il2 = (ImageLoader2)this.owner;
			CacheTask self = this;
			// The task does nothing when the loader has no cache or the tile's zoom is no longer
			// the current level or either neighbouring level. A task queued before the user
			// changed zoom therefore just ends.
			if (il2.imageCache != null && (self.zoom == il2.currentZoom || self.zoom == CyberJpMapView.lowerZoom || self.zoom == CyberJpMapView.upperZoom)) {
				// Both lookups get the same epoch Date, passed in as their time argument.
				Date when = new Date(0L);
				// A zoom-18 tile found by neither lookup is remembered while the map is online.
				if (ImageLoader2.getCachedMapImage(self.tileX, self.tileY, self.zoom, 1, when) == null
						&& il2.getMapImage(self.tileX, self.tileY, self.zoom, 1, when) == null && self.zoom == 18
						&& !SettingsStore.isMapViewOffline(MainAct.appContext)) {
					// The lock is taken on the set itself, so concurrent tasks adding to it do not
					// interleave.
					synchronized(il2.ignoredUrls) {
						il2.ignoredUrls.add(ImageLoader2.buildTileUrl(self.tileX, self.tileY, self.zoom, 1));
					}
				}

				ImageLoader2.logDebug("cached:" + self.key);
			}
			break;
		}
		default: {
			Date date = YahooImageLoader.epochDate;
			YahooImageLoader loader = (YahooImageLoader)this.owner;
			// The fields are passed in the order they were stored, so fetchMetadata receives the
			// constructor's tileX, tileY and zoom arguments unchanged.
			String metadata = YahooImageLoader.fetchMetadata(this.zoom, this.tileX, this.tileY, date);
			if (metadata != null) {
				Map map = loader.metaCache;
				// A metadata result is dropped if the loader has no metaCache.
				if (map != null) {
					map.put(this.key, metadata);
					YahooImageLoader.log("metadata (" + this.zoom + " " + this.tileX + " " + this.tileY + ")=" + metadata);
				}
			}
			break;
		}
		}
	}
}
