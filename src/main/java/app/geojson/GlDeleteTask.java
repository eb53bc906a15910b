/*
 * Deletes a batch of OpenGL names in one call: textures when mode is 0 and buffers for any other
 * value, logging the label first. It must run where the GL context is current.
 */
package app.geojson;

import android.opengl.GLES20;

// GL使用のリソースオブジェクト一括削除
public final class GlDeleteTask implements Runnable {
	public final String label;
	public final int[] ids;
	// - 0:texture それ以外:buffer
	public final int mode;


	public GlDeleteTask(String label, int[] ids, int mode) {
		this.mode = mode;
		this.label = label;
		this.ids = ids;
	}


	@Override
	public final void run() {
		switch (mode) {
		case 0:
			TileRenderer.logDebug(label);
			GLES20.glDeleteTextures(ids.length, ids, 0);
			break;
		default:
			TileRenderer.logDebug(label);
			GLES20.glDeleteBuffers(ids.length, ids, 0);
		}
	}
}
