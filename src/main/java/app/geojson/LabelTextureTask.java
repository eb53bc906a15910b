/*
 * Draws one or two lines of label text into a square bitmap and uploads it as the marker's
 * texture. MarkerUpdateTask sizes the bitmap and queues this task. If the upload fails, it resets
 * the two marker fields whose null state lets the next MarkerUpdateTask pass retry.
 */
package app.geojson;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLES20;
import android.opengl.GLException;
import android.text.TextUtils;

// タグ等のテクスチャ生成（GLスレッド実行）
public final class LabelTextureTask implements Runnable {
	public final MarkerUpdateTask owner;
	public final int width;
	public final int height;
	public final String text;
	public final float baseline;
	public final String subText;

	public LabelTextureTask(MarkerUpdateTask owner, int width, int height, String text, float baseline, String subText) {
		this.owner = owner;
		this.width = width;
		this.height = height;
		this.text = text;
		this.baseline = baseline;
		this.subText = subText;
	}


	@Override
	public final void run() {
		try {
			// テキスト描画
			final Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
			final Canvas c = new Canvas(b);
			final TileRenderer tr = owner.renderer;
			// Enabled markers get black text outlined in their lastFrame color, and disabled ones
			// get white text with an opaque blue outline.
			tr.fillPaint.setColor(owner.marker.enabled ? 0xFF000000 : 0xFFFFFFFF);
			tr.strokePaint.setColor(owner.marker.enabled ? owner.marker.lastFrame : 0xFF0000FF);
			c.drawText(text, 0, baseline, tr.fillPaint);
			// The stroke is drawn after the fill so the outline sits on top of the glyphs.
			c.drawText(text, 0, baseline, tr.strokePaint);
			// 2行目（標高）を表示
			if (!TextUtils.isEmpty(subText)) {
				c.drawText(subText, 0, baseline * 2, tr.fillPaint);
				c.drawText(subText, 0, baseline * 2, tr.strokePaint);
			}
			// テクスチャ生成
			owner.marker.textureId = GlUtils.createTexture(b, GLES20.GL_LINEAR);
			b.recycle();
			// タイムスタンプ更新
			if (owner.marker.enabled) owner.marker.lastUpdateTime = System.currentTimeMillis();
		} catch (GLException e) {
			TileRenderer.logDebug("iconLabelTexture ERROR:" + owner.textureId1 + ":" + text + ":" + width + ":" + e.toString());
			// The fields are cleared under tileLock, the same lock MarkerUpdateTask holds while it
			// tests them.
			synchronized (TileRenderer.tileLock) {
				owner.marker.texCoordBuffer = null; // 次のループで再生成を試みる
				owner.marker.altitudeB = null;
			}
		}
	}
}
