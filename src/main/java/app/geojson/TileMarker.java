/*
 * Holds per-marker drawing state. MarkerUpdateTask fills its altitudes and buffers under
 * TileRenderer.tileLock, and LabelTextureTask sets textureId and lastUpdateTime after an upload.
 */
package app.geojson;

import android.graphics.Bitmap;

import java.nio.FloatBuffer;

public final class TileMarker {
	public boolean visible;
	public boolean hidden;
	public boolean enabled;
	public int pixelX;
	public int pixelY;
	public Integer altitudeA;
	public Integer altitudeB;
	public Integer altitude;
	public Integer altitudeC;
	public Integer altitudeDraw;
	public boolean  altitudeFixed;
	public Bitmap bitmap;
	public boolean hasBitmap;
	public long lastUpdateTime;
	// アイコン
	public FloatBuffer pointBuffer;
	// 有効時のラベル縁取り色
	public int lastFrame;
	// テクスチャ tag or bitmap
	public int textureId;
	public FloatBuffer texCoordBuffer;
	public FloatBuffer vertexBuffer;
	public float labelOffset;


	// ##################################################
	// 近傍判定
	// ##################################################
	public final boolean isNear(int[] coods, int width, int height, float rate) {
		final int cx = coods[0];
		final int cy = coods[1];
		// The test is a square, strict on both axes, whose half side is rate times the longer
		// screen side. For example, 1080 by 1920 at 0.66 gives 1267 px.
		final int rlim = (int) (Math.max(width, height) * rate);
		// 画面サイズの rate 倍以内は近傍とみなす
		return Math.abs(cx - pixelX) < rlim && Math.abs(cy - pixelY) < rlim;
	}
}
