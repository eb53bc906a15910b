/*
 * Carries one step of a map center animation and, when run, calls animateCenter on the view type
 * selected by mode. The new center is computed from the stored origin, size and a scale table
 * indexed by level. Each call passes level minus one, so the view can schedule the next step until
 * the levels run out.
 */
package app.ui;

import android.view.View;

import com.selrovio.chizroid.CyberJpMapView;
import com.selrovio.chizroid.ExternalMapView;
import com.selrovio.chizroid.TileMapView;
import com.selrovio.chizroid.YahooMapView;

public final class MapRenderTask implements Runnable {
	public final View view;
	public final int originX;
	public final int width;
	/**
	 * Read from the end: level must be between 1 and scales.length so the index below stays in
	 * range.
	 */
	public final float[] scales;
	public final int level;
	public final int originY;
	public final int height;
	public final double latitude;
	public final double longitude;
	public final int mode;

	public MapRenderTask(View v, int x, int w, float[] s, int l, int y, int h, double lat, double lon, int mode) {
		this.mode = mode;
		view = v;
		originX = x;
		width = w;
		scales = s;
		level = l;
		originY = y;
		height = h;
		latitude = lat;
		longitude = lon;
	}

	// Runs the next animation step on the map view type selected by mode, one level lower.
	@Override
	public final void run() {
		// Modes 0 to 2 pick a specific view class, and any other value falls to the last one. For
		// a table of length 5 at level 5, the center is origin + size × scales[0].
		switch (mode) {
			case 0:
				((CyberJpMapView) view).animateCenter((int) (originX + width * scales[scales.length - level]), (int) (originY + height * scales[scales.length - level]), width, height, level - 1, latitude, longitude, scales);
				break;

			case 1:
				((ExternalMapView) view).animateCenter((int) (originX + width * scales[scales.length - level]), (int) (originY + height * scales[scales.length - level]), width, height, level - 1, latitude, longitude, scales);
				break;

			case 2:
				((TileMapView) view).animateCenter((int) (originX + width * scales[scales.length - level]), (int) (originY + height * scales[scales.length - level]), width, height, level - 1, latitude, longitude, scales);
				break;

			default:
				((YahooMapView) view).animateCenter((int) (originX + width * scales[scales.length - level]), (int) (originY + height * scales[scales.length - level]), width, height, level - 1, latitude, longitude, scales);
				break;
		}
	}
}
