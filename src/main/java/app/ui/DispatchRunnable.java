/*
 * Each instance carries one deferred job and runs the branch its mode picks. The five-argument
 * constructor takes the mode from the caller, and the four-argument one always sets 2. The primary
 * and secondary ints and the payload mean different things per branch. For the import they are an
 * imported count, a group id and the result text. For the texture they are a width, a height and
 * the source bitmap. For the tile they are two values and a String passed straight to
 * TileRenderer.buildTile.
 */
package app.ui;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLException;

import app.geojson.GlUtils;
import app.geojson.MarkerUpdateTask;
import app.geojson.TileRenderer;

import com.selrovio.chizroid.GpxManageAct;
import com.selrovio.chizroid.R;

import javax.microedition.khronos.opengles.GL10;

/**
 * Runs one of several deferred tasks chosen by mode:
 * 0 finishes a GPX import, 1 uploads a marker label texture, any other mode builds a tile.
 */
public final class DispatchRunnable implements Runnable {
    public final int mode;
    public final Object target;
    public final int primary;
    public final int secondary;
    public final Object payload;

    /**
     * Any mode other than 0 or 1 reaches the tile branch, which casts target to TileRenderer and
     * payload to String.
     */
    public DispatchRunnable(Runnable dismiss, int msgIdx, int msgCnt, Object org, int mode) {
        this.mode = mode;
        this.target = dismiss;
        this.primary = msgIdx;
        this.secondary = msgCnt;
        this.payload = org;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                GpxImportThread safeDismiss = (GpxImportThread) target;
                BookmarkStorage.dismissSafely(safeDismiss.progressListener);
                final int importedN = primary;
                GpxManageAct fileManage = safeDismiss.activity;
                // With nothing imported the group views are left as they are, but the result
                // dialog is still shown.
                if (importedN > 0) {
                    fileManage.currentGroupId = secondary;
                    // Groups are reloaded and the adapter notified before the pager is moved to
                    // groupPosition.
                    fileManage.reloadGroups();
                    fileManage.pagerAdapter.notifyDataSetChanged();
                    fileManage.viewPager.setCurrentItem(fileManage.groupPosition);
                    fileManage.refreshAll();
                }
                new AlertDialog.Builder(safeDismiss.activity)
                        .setTitle(R.string.bfi_importfile)
                        .setMessage((String) payload)
                        .setPositiveButton(R.string.dialog_close, new GpxManageDialogListener(18))
                        .show();
                return;
            case 1:
                try {
                    // The copy is primary by secondary pixels with the source drawn at 0,0. For 64
                    // and 32, a 100×20 source is cut to 64 wide, and the rows it does not paint
                    // stay transparent.
                    Bitmap iconBitmap = Bitmap.createBitmap(primary, secondary, Bitmap.Config.ARGB_4444);
                    Canvas canvas = new Canvas(iconBitmap);
                    canvas.drawBitmap((Bitmap) payload, 0, 0, null);
                    ((MarkerUpdateTask) target).marker.textureId = GlUtils.createTexture(iconBitmap, GL10.GL_LINEAR);
                    TileRenderer.logDebug("LOADED GeoJSON texture: org w,h=" + ((Bitmap) payload).getWidth() + "," + ((Bitmap) payload).getHeight());
                    iconBitmap.recycle();
                } catch (GLException e) {
                    TileRenderer.logDebug("iconLabelTexture ERROR:" + ((MarkerUpdateTask) target).textureId1 + ":" + ((MarkerUpdateTask) target).textureId2 + ":" + primary + ":" + e.toString());
                    // On a GL failure the marker's buffers are nulled while TileRenderer.tileLock
                    // is held.
                    synchronized (TileRenderer.tileLock) {
                        ((MarkerUpdateTask) target).marker.texCoordBuffer = null;
                        ((MarkerUpdateTask) target).marker.altitudeB = null;
                    }
                }
                return;
            default:
                TileRenderer safeDismiss2 = (TileRenderer) target;
                try {
                    TileRenderer.buildTile(safeDismiss2, (String) payload, primary, secondary);
                } catch (Exception e) {
                    // Outside debug mode a failed tile build is swallowed and the run ends
                    // quietly; in debug mode the exception propagates.
                    if (TileRenderer.debugEnabled) {
                        throw e;
                    }
                }
                if (TileRenderer.debugEnabled && safeDismiss2.tileLayers != null && safeDismiss2.tileLayers.length > 0) {
                    // Logs the sizes of the first layer's two queues.
                    TileRenderer.logDebug("gInfoLoaders REMAIN:" + safeDismiss2.tileLayers[0].queues[0].size() + "," + safeDismiss2.tileLayers[0].queues[1].size());
                }
                return;
        }
    }

    public DispatchRunnable(TileRenderer safeDismiss2, String org2, int i, int j) {
        this.mode = 2;
        this.target = safeDismiss2;
        this.primary = i;
        this.secondary = j;
        this.payload = org2;
    }
}
