/*
 * Prepares one map marker for drawing while holding TileRenderer.tileLock. It settles the marker's
 * draw height and altitude, builds the icon quad, and computes texture and vertex coordinates for
 * its label or bitmap. The texture upload itself is queued on the map view's event queue. Each
 * build step runs only while its target buffer is still null, so repeated runs fill in only what
 * is missing. The task ends by requesting a repaint, and a NullPointerException anywhere abandons
 * the pass silently.
 */
package app.geojson;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.selrovio.chizroid.gles20.GlesMapView;

import view.ViewHolder;
import app.ui.DispatchRunnable;
import app.ui.Waypoint;

public final class MarkerUpdateTask implements Runnable {

	public final TileRenderer renderer;
	public final boolean needsAltitude;
	public final TileMarker marker;
	public final int[] coords;
	public final Waypoint point;
	public final int index;
	public final float scale;
	public final float zoomFactor;
	public final int textureId1;
	public final int textureId2;


	public MarkerUpdateTask(
			TileRenderer renderer,
			boolean needsAltitude,
			TileMarker marker,
			int[] coords,
			Waypoint point,
			int index,
			float scale,
			float zoomFactor,
			int textureId1,
			int textureId2) {
		this.renderer = renderer;
		this.needsAltitude = needsAltitude;
		this.marker = marker;
		this.coords = coords;
		this.point = point;
		this.index = index;
		this.scale = scale;
		this.zoomFactor = zoomFactor;
		this.textureId1 = textureId1;
		this.textureId2 = textureId2;
	}


	@Override
	public final void run() {
		try {
			synchronized (TileRenderer.tileLock) {
				// 標高値取得
				final TileMarker marker = this.marker;
				final int[] coords = this.coords;
				final TileRenderer r = renderer;
				int altitudeVal = 0;
				// For a marker within 0.66 screen sizes of coords, altitudeDraw takes the highest
				// altitude reported at the marker pixel. Integer.MIN_VALUE means nothing was found
				// and leaves altitudeDraw as it is.
				if (needsAltitude && marker.isNear(coords, r.viewWidth, r.viewHeight, 0.66f)) { // 近傍判定
					final int maxAltitude = r.maxAltitudeAt(0f, 1f, marker.pixelX, marker.pixelY);
					if (maxAltitude > Integer.MIN_VALUE) {
						marker.altitudeDraw = maxAltitude;
						if (TileRenderer.debugEnabled) TileRenderer.logDebug("  ALT=" + marker.altitudeDraw);
					}
				}

				final Waypoint point = this.point;
				// ##################################################
				// 属性値配列から対象の属性値だけ抽出する
				// ##################################################
				if (marker.altitude == null && !TextUtils.isEmpty(point.tag)) {
					try {
						// The tag is split on commas and index picks the element, so "10,250,7"
						// with index 1 gives 250. A missing element or a non-number leaves
						// altitudeVal at 0.
						final String[] tags = point.tag.split(",");
						final String tag = tags[index];
						altitudeVal = Integer.parseInt(tag);
					} catch (Exception e) {
						if (TileRenderer.debugEnabled) e.printStackTrace();
					}
				}

				// ##################################################
				// Altitude 確定
				// ##################################################
				if (r.isNavigating) {
					// While navigating, altitudeDraw is raised halfway toward the zoom's altitude
					// limit but never lowered. A limit of 1000 with draw height 200 gives 600,
					// while a limit of 100 keeps 200.
					final float altLimit = r.zoomToAltitude(r.zoomState.zoom, r.isNavigating);
					final float newAltitude = (altLimit + marker.altitudeDraw) / 2f;
					marker.altitudeDraw = (int) Math.max(marker.altitudeDraw, newAltitude);
				}
				if (!marker.altitudeFixed) { // 既に決定されていればスキップ
					if (marker.isNear(coords, r.viewWidth, r.viewHeight, 0.66f)) { // 近傍判定
						final Integer altitudeFix = r.altitudeSource.getAltitudeAt(marker.pixelX, marker.pixelY);
						if (altitudeFix != null) {
							marker.altitude = altitudeFix;
							marker.altitudeFixed = true;
							TileRenderer.logDebug("alt fixed:" + altitudeFix);
						}
					}
				}
				if (marker.altitude == null) { // 確定値がなければ属性値を設定
					marker.altitude = altitudeVal;
				}

				// ##################################################
				// IconVertexData 生成
				// ##################################################
				final Bitmap bitmap = marker.bitmap;
				final boolean contentEmpty = (marker.pointBuffer == null && marker.altitudeC == null);
				// The icon quad is built once, only for markers with no bitmap and an iconId other
				// than 32767. Negative ids look up vertex data by the point's comment, and others
				// look it up by iconId.
				if (point.iconId != 32767 && contentEmpty && bitmap == null) {
					final VertexData v;
					if (point.iconId < 0) {
						v = (VertexData) renderer.geoIconTextureMap.get(point.comment);
					} else {
						v = (VertexData) renderer.iconTextureMap.get(point.iconId);
					}
					// Quad height is scale times zoomFactor, scaled by type/usage, and the x
					// offset scales that by stride/type. For example, scale 10, zoomFactor 2, type
					// 32, usage 32 and stride 16 give outerH 20 and outerD 10. So x runs from -10
					// to 10, with depth from 0 to scale.
					final float cmpScl = scale * zoomFactor;
					final float outerH = cmpScl * v.type / v.usage;
					final float outerD = outerH * v.stride / v.type;
					final float z = scale + 0f;
					final float[] data = new float[]{
							-outerD, -0f, z,
							-outerD, -0f, 0,
							outerH - outerD, 0, z,
							outerH - outerD, 0, 0,
					};
					marker.pointBuffer = GlUtils.toFloatBuffer(data);
				}

				// ##################################################
				// タグ情報ラベル
				// ##################################################
				if (needsAltitude && marker.texCoordBuffer == null && marker.altitudeB == null) {
					// This block runs only while texCoordBuffer and altitudeB are both null, which
					// is the state LabelTextureTask restores after a failed upload.
					if (bitmap == null) {
						String tag = point.name;
						String subTag = null; // 標高を表示
						if (marker.enabled) {
							Integer altitude;
							// A rank of -1000 means no stored value, so the altitude source is
							// asked instead. A result of null or -1000 leaves the label with one
							// line.
							if (point.rank != -1000) {
								altitude = point.rank; // DEM5A高値を優先表示
								TileRenderer.logDebug("alt DEM5 exist");
							} else {
								altitude = renderer.altitudeSource.getAltitudeAt(marker.pixelX, marker.pixelY);
							}
							if (altitude != null && altitude != -1000) {
								subTag = "▲" + altitude + "m";
							}
						}
						final float w1 = renderer.fillPaint.measureText(tag);
						final float width = TextUtils.isEmpty(subTag) ? w1 : Math.max(w1, renderer.fillPaint.measureText(subTag));
						// The square texture side is the next power of two strictly above the
						// larger of the padded width and the label height. 100 px gives 128, and exactly 128 px gives 256.
						final float labelH = (renderer.labelTextSize + renderer.labelGap + 1.2f * renderer.density) * (TextUtils.isEmpty(subTag) ? 1 : 2);
						final int pow2Width = (int) Math.pow(2, 1 + (int) (Math.log(Math.max(width + renderer.labelGap, labelH)) / Math.log(2)));
						final float baseline = renderer.labelTextSize;
						//
						final ViewHolder mapHolder = renderer.viewHolder;
						// The texture is drawn later on the GL side, but the coordinates below are
						// computed now from the same sizes, so the two must stay in step.
						final Runnable labelCmd = new LabelTextureTask(this, pow2Width, pow2Width, tag, baseline, subTag);
						((GlesMapView) mapHolder.view).queueEvent(labelCmd);
						// テクスチャ座標確定
						final float w = width + renderer.labelGap;
						final float h = baseline + renderer.labelGap + 1.2f * renderer.density;
						final float s = pow2Width;
						final float sw = w / s;
						final float sh = h / s * (TextUtils.isEmpty(subTag) ? 1 : 2);
						final float[] data = new float[]{
								0, 0,
								0, sh,
								sw, 0,
								sw, sh
						};
						marker.texCoordBuffer = GlUtils.toFloatBuffer(data);
						// クリッピング確定
						final float rs = scale / 1.5f;
						// The half width keeps the label's w/h ratio at a per-line height of
						// scale/1.5, widened by zoomFactor. labelOffset is set to 1.2 times scale.
						final float w2 = zoomFactor * rs / h * w / 2f;
						marker.labelOffset = 0f + scale * 1.2f;
						final float h2 = rs * (TextUtils.isEmpty(subTag) ? 1 : 2);
						final float[] data2 = new float[]{
								-w2, -0f, h2 + 0,
								-w2, -0f, 0,
								w2, 0, h2 + 0,
								w2, 0, 0
						};
						marker.vertexBuffer = GlUtils.toFloatBuffer(data2);
					} else {
						// ##################################################
						// ビットマップからテクスチャを作成
						// ##################################################
						final int pow2Width = (int) Math.pow(2, 1 + (int) (Math.log(Math.max(bitmap.getWidth(), bitmap.getHeight())) / Math.log(2)));
						final ViewHolder mapHolder = renderer.viewHolder;
						final Runnable textureCmd = new DispatchRunnable(this, pow2Width, pow2Width, bitmap, 1);
						((GlesMapView) mapHolder.view).queueEvent(textureCmd);
						// テクスチャ座標確定
						final float w = bitmap.getWidth();
						final float h = bitmap.getHeight();
						final float s = pow2Width;
						final float sw = w / s;
						final float sh = h / s;
						final float[] data = new float[]{
								0, 0,
								0, sh,
								sw, 0,
								sw, sh,
						};
						marker.texCoordBuffer = GlUtils.toFloatBuffer(data);
						// クリッピング
						final float iconScl = (scale * zoomFactor);
						final float w2 = (iconScl / h) * w / 2f;
						marker.labelOffset = 0f;
						final float h2 = scale;
						final float[] data2 = new float[]{
								-w2, -0f, h2 + 0,
								-w2, -0f, 0,
								w2, 0, h2 + 0,
								w2, 0, 0
						};
						marker.vertexBuffer = GlUtils.toFloatBuffer(data2);
					}
				}
			}
			// 再描画要求
			renderer.requestRepaint();
		} catch (NullPointerException e) {
			// 参照先が破棄済みの場合は無視
		}
	}
}
