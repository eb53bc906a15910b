/*
 * Runs one background job on its own thread, chosen by kind, with payload cast to the type that
 * job expects. The jobs are: pruning stale files, recursive deletion of a work directory, decoding
 * an image at a size that depends on zoom, running a plain Runnable, polling thumbnail loading for
 * a list dialog, fetching comments, and loading saved track overlays and style id sets into static
 * drawer fields. Anything that touches views is passed back through a handler post or
 * runOnUiThread. The object keeps no state beyond its two constructor values, so each instance
 * serves one job.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.widget.CommentLoadOrTrackSave;

import app.dispatch.UiTask;
import app.geojson.GeoJsonDrawer;
import app.geojson.GlUtils;
import app.geojson.PolylinePaintHolder;

import com.selrovio.chizroid.GDriveImporter;
import com.selrovio.chizroid.ImageViewView;
import com.selrovio.chizroid.SdCardManageAct;
import com.selrovio.chizroid.TorvetroListAct;
import com.selrovio.chizroid.gles20.GlesMapAct;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import torvetro.CommentList;
import torvetro.TorvetroApi;

public final class BackgroundWorker extends Thread {
	/**
	 * Selects the branch in run: 0 prunes files, 1 deletes a directory, 2 rescales an image, 3
	 * runs a Runnable, 4 polls thumbnails, 5 loads comments, and any other value loads tracks.
	 */
	public final int kind;
	/**
	 * Input to the job; its required type depends on kind, and the wrong type fails with
	 * ClassCastException at the first cast.
	 */
	public final Object payload;

	public BackgroundWorker(int k, Object p) {
		kind = k;
		payload = p;
	}

	@Override
	public final void run() {
		switch (kind) {
			case 0:
				// Delete files older than one hour
				long threshold = System.currentTimeMillis() - 3600000;
				for (File todel : BookmarkStorage.listFilesInPath((String) payload, AppUtil.defaultListener)) {
					if (todel.lastModified() < threshold) {
						todel.delete();
					}
				}
				break;

			case 1:
				// Removes the owner's work directory with its contents, then logs the path.
				BookmarkStorage.deleteRecursively(new File(((ExitAfterToastRunnable) payload).owner.workDir));
				GDriveImporter.logDebug("delR:" + ((ExitAfterToastRunnable) payload).owner.workDir);
				break;

			case 2:
				((ImageZoomRunnable) payload).view.handler.post(new ProgressBarToggleRunnable(this, 0));
				// The view's invalidateTask monitor is held for the whole search, so other code
				// synchronizing on it waits until decoding ends.
				synchronized (((ImageZoomRunnable) payload).view.invalidateTask) {
					int bitmapwidth = (((ImageZoomRunnable) payload).view.imageSize.first);
					int bitmapheight = (((ImageZoomRunnable) payload).view.imageSize.second);
					// Tries ever smaller scales, zsr = zoomLevel / 10 / zsrinv with zsrinv at 1,
					// 1.2, 1.4 and so on up to just under 10; for example, zoomLevel 20 gives 2.0,
					// 1.67, 1.43 and so on, and the first size that fits within sourceSize is
					// decoded.
					for (float zsrinv = 1f; zsrinv < 10f; zsrinv += 0.2f) {
						float zsr = (float) ((double) ((((ImageZoomRunnable) payload).view.zoomLevel) / 10f) / zsrinv);
						try {
							ImageViewView.debugLog("zsr:" + zsr);
							int newsizeW = (int) (bitmapwidth * zsr);
							int newsizeH = (int) (bitmapheight * zsr);
							ImageViewView.debugLog("newSizeWH=" + newsizeW + "," + newsizeH);
							if (newsizeW <= ((((ImageZoomRunnable) payload).view.sourceSize).first) && newsizeH <= ((((ImageZoomRunnable) payload).view.sourceSize).second)) {
								Bitmap nb;
								// A 90 or 270 degree EXIF rotation stores the image sideways, so width
								// and height are swapped for decoding.
								int exifOrientation = GeoJsonUtil.readExifOrientation((((ImageZoomRunnable) payload).view.imagePath));
								if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90 || exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
									nb = CommonGraphics.decodeScaledBitmap(newsizeH, newsizeW, ((ImageZoomRunnable) payload).view.imagePath, false);
								} else {
									nb = CommonGraphics.decodeScaledBitmap(newsizeW, newsizeH, ((ImageZoomRunnable) payload).view.imagePath, false);
								}
								((ImageZoomRunnable) payload).view.offsetX *= zsr;
								((ImageZoomRunnable) payload).view.offsetY *= zsr;
								((ImageZoomRunnable) payload).view.handler.post(new BitmapUpdater(this, nb, zsrinv));
								// Leaves only the for loop, so the closing progress toggle is
								// still posted.
								break;
							} else {
								ImageViewView.debugLog("too big. SKIP");
							}
						} catch (OutOfMemoryError e) {
							// After running out of memory, a collection is requested and the loop
							// moves on to the next smaller scale.
							ImageViewView.debugLog("OOM");
							System.gc();
						}
					}
				}
				((ImageZoomRunnable) payload).view.handler.post(new ProgressBarToggleRunnable(this, 1));
				break;

			case 3:
				((Runnable) payload).run();
				break;

			case 4:
				boolean isAllLoaded;
				// Repeats passes until every entry's key is in the cache, sleeping 500 ms after
				// each incomplete pass.
				do {
					isAllLoaded = true;
					// 降順
					for (int i = ((List<ImageView>) ((TorvetroListAct) payload).list).size() - 1; i >= 0; i--) {
						// Stops as soon as the dialog is null or no longer showing; these early
						// returns skip the "loaded" log.
						if ((((TorvetroListAct) payload).alertDialog) == null || !(((TorvetroListAct) payload).alertDialog).isShowing()) {
							return;
						}

						ImageView iv = (((List<ImageView>) ((TorvetroListAct) payload).list).get(i));
						ButtonItem btag = (ButtonItem) (iv.getTag());
						final String key = (btag.key);
						final Button button = (btag.button);
						if (((TorvetroListAct) payload).thumbKeeper == null) {
							return;
						}
						// A cached key gets a BookmarkConfirmTask on the UI thread again on every
						// pass.
						if (((((TorvetroListAct) payload).cache).get(key)) != null) {
							((TorvetroListAct) payload).runOnUiThread(new BookmarkConfirmTask(this, key, iv, button, 9));
						} else {
							ThumbnailKeeper thumbnailKeeper = (((TorvetroListAct) payload).thumbKeeper);
							DispatchTask dispatchTask = new DispatchTask(this, 24, key);
							LoaderThread queueRunner = (thumbnailKeeper.thread);
							if (queueRunner != null) {
								// A key not yet cached is queued for loading. The pass counts as
								// incomplete even without a loader thread, so polling goes on
								// until the dialog closes.
								queueRunner.enqueue(0, key, new UiTask(thumbnailKeeper, key, dispatchTask, 20));
							}
							isAllLoaded = false;
						}
					}
					if (isAllLoaded) {
						TorvetroListAct.log("loaded");
					} else {
						SystemClock.sleep(500);
					}
				} while (!isAllLoaded);
				break;

			case 5:
				try {
					try {
						// The comment fetch is a blocking call made on this worker thread.
						CommentList cl = ((TorvetroApi) (((CommentLoadOrTrackSave) payload).apiClient)).getComments((((CommentLoadOrTrackSave) payload).b));
						Dialog dialog = (Dialog) ((CommentLoadOrTrackSave) payload).progressDialog;
						// The result is delivered only while the progress dialog is still showing.
						if (dialog != null && dialog.isShowing()) {
							((Activity) ((CommentLoadOrTrackSave) payload).activity).runOnUiThread(new DispatchTask(this, 27, cl));
						}
					} catch (Exception e) {
						// On failure, DialogDismissTask 0 is posted, and then the finally block
						// also posts DialogDismissTask 1.
						TorvetroListAct.log(e.getMessage());
						((Activity) ((CommentLoadOrTrackSave) payload).activity).runOnUiThread(new DialogDismissTask(this, 0));
					}
				} finally {
					((Activity) ((CommentLoadOrTrackSave) payload).activity).runOnUiThread(new DialogDismissTask(this, 1));
				}
				break;

			default:
				if (MapOverlay.geoJsonLoader != null) {
					if (MapOverlay.geoJsonLoader.loading) {
						GeoJsonDrawer.log("wait for stop...");
						// Waits at most 20 × 500 ms, that is 10 s, for the loader to stop.
						for (int i = 0; i < 20 && MapOverlay.geoJsonLoader.loading; i++) {
							SystemClock.sleep(500);
						}
					}
					if (MapOverlay.geoJsonLoader.loading) {
						// If it is still loading, this throws on the worker thread before the
						// overlay map is replaced.
						throw new IllegalStateException("geoJson still loading");
					}
					GeoJsonDrawer.trackOverlays = new SparseArray<>();
					Activity mapActivity = ((GeoJsonDrawer) payload).mapActivity;
					File baseDirFile = new File(SdCardManageAct.getSdTrackPath(mapActivity), "pdfprint");
					File trkPointDir = new File(baseDirFile, "trkpoint");
					List<Integer> tmp1;
					List<Integer> tmp2;
					List<Integer> tmp3;
					// i runs from 28 down to -1, so files named 29 down to 0 are read, each stored
					// under key i: file "5" goes to key 4 and file "0" to key -1.
					for (int i = 28; i >= -1; i--) {
						int slot = i + 1;
						File trackFile = new File(trkPointDir, String.valueOf(slot));
						if (trackFile.exists()) {
							tmp1 = new ArrayList<>();
							tmp2 = new ArrayList<>();
							tmp3 = new ArrayList<>();
							String trackStr = BookmarkStorage.readFileString(trackFile);
							for (String s : trackStr.split("\n")) {
								if (TextUtils.isEmpty(s)) {
									// The first empty line ends parsing, and any lines after it
									// are ignored.
									break;
								}
								// lat,lon as GlUtils.writeTrackPoints writes them
								String[] sp2 = s.split(",");
								// The second field goes to ringStarts, the first to ringEnds, and
								// an optional third to the flag list.
								int seqx = Integer.parseInt(sp2[1]);
								int seqy = Integer.parseInt(sp2[0]);
								tmp1.add(seqx);
								tmp2.add(seqy);
								if (sp2.length > 2) {
									int trkflag = Integer.parseInt(sp2[2]);
									tmp3.add(trkflag);
								}
							}
							int[] nstarts = new int[tmp1.size()];
							int[] nends = new int[tmp2.size()];
							int[] colors = new int[tmp3.size()];
							for (int ii = 0; ii < nstarts.length; ii++) {
								nstarts[ii] = tmp1.get(ii);
								nends[ii] = tmp2.get(ii);
							}
							for (int k = 0; k < colors.length; k++) {
								colors[k] = tmp3.get(k);
							}
							final PolylinePaintHolder traceTarget = new PolylinePaintHolder();
							traceTarget.ringStarts = nstarts;
							traceTarget.ringEnds = nends;
							// Colors are used only when every parsed line had a third field; with
							// 10 points and 9 flags, vertexColors stays unset.
							if (colors.length == nstarts.length) {
								traceTarget.vertexColors = colors;
							}
							traceTarget.viewport = (new SunTimes(0, nstarts, nends));
							// メタファイル
							File m = new File(trkPointDir, (slot + ".m"));
							if (m.exists()) {
								Waypoint route = new Waypoint();
								try {
									Waypoint.parseTsv(route, BookmarkStorage.readFileString(m));
									// The route is kept only when the parsed lon is nonzero; parse
									// exceptions leave it unset.
									if ((route.lon) != 0) {
										traceTarget.route = route;
									}
								} catch (Exception e) {
								}
							}

							final Paint paint = new Paint();
							// A nonzero route category overrides the color configured for this
							// index.
							if (((traceTarget.route) != null) && ((traceTarget.route.category) != 0)) {
								paint.setColor(traceTarget.route.category);
							} else {
								paint.setColor(SettingsStore.getTrackLineColor(mapActivity, i));
							}
							paint.setAlpha(255);
							// Width is the configured width × 2 / 2.75 × 0.8, so a setting of 2.75
							// gives 1.6.
							paint.setStrokeWidth(2f * ((SettingsStore.getTrackLineWidth(mapActivity, i)) / 2.75f) * 0.8f);
							traceTarget.basePaint = paint;

							traceTarget.initStrokePaint();

							GeoJsonDrawer.trackOverlays.put(i, traceTarget);
							GlUtils.logDebug("loaded TRK:" + i + "(" + nstarts.length + ")");
						}
					}
					final List<PaintConfig> tmp5 = GeoJsonUtil.getSelectedGeoJsons(mapActivity);
					// Both sets are cleared before refilling, so ids no longer selected drop out.
					GeoJsonDrawer.bitmapIconIds.clear();
					GeoJsonDrawer.labelOnlyIds.clear();
					if (tmp5.size() > 0) {
						for (PaintConfig c : tmp5) {
							// dashed entries go to bitmapIconIds and rounded ones to labelOnlyIds;
							// an entry can be in both.
							if (c.dashed) {
								GeoJsonDrawer.bitmapIconIds.add(c.id);
							}
							if (c.rounded) {
								GeoJsonDrawer.labelOnlyIds.add(c.id);
							}
						}
					}
					// Set only after overlays and id sets are built; it is not set when
					// geoJsonLoader is null or loading throws.
					GeoJsonDrawer.mapReady = true;
				}
		}
	}
}
