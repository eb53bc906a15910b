/*
 * Polls, on its own thread, a serial count of track records published either by a content provider
 * or in a file. When the count rises past activity.savedLevelOffset, it reads the new records and
 * appends their coordinates to tileXs and tileYs. It then draws the new segment and follows the
 * last point, which it also saves in preferences for its layer and for layer 0. Setting
 * stopRequested ends the loop after the current sleep or batch.
 */
package app.geojson;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.Log;

import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.gles20.GlesMapAct;

import java.io.File;

import app.ui.BookmarkStorage;
import app.ui.DateTimeFields;
import app.ui.MapState;
import app.ui.AppUtils;
import app.ui.SettingsStore;
import app.ui.TrackStore;

public final class YtlogObserver extends Thread {

	public final GlesMapAct activity;
	public final int layerId;
	volatile public boolean stopRequested;
	public final boolean useProvider;
	public File diffFile;
	public File serialFile;

	public final static int DEFAULT_MODE = 0;


	// コンストラクタ
	public YtlogObserver(GlesMapAct activity, int layerId) {
		this.activity = activity;
		this.layerId = layerId;
		// The provider flag is read once here, and in file mode both file paths are fixed at
		// construction.
		useProvider = activity.getSharedPreferences("STRT", Context.MODE_PRIVATE).getBoolean("YTLUC", false);
		if (!useProvider) {
			String[] uploadFiles = app.ui.YtlogObserver.getUploadFiles(activity);
			diffFile = new File(uploadFiles[0]);
			serialFile = new File(uploadFiles[1]);
		}
	}


	public static void log(String msg) {
		if (GlesMapAct.debugLog) Log.d("**chiz GlYtlogObserver", msg);
	}


	// 指定レイヤにのみ保存
	public static void saveLastSerial(Context c, int layerId, int lastSerialX, int lastSerialY) {
		SharedPreferences.Editor ed = c.getSharedPreferences("GLYLOBS", MainAct.MODE_PRIVATE).edit();
		ed.putInt("LX" + layerId, lastSerialX);
		ed.putInt("LY" + layerId, lastSerialY);
		ed.commit();
	}


	/**
	 * Saves one point under each of the first five values of GlUtils.EGL_ATTRIBS used as layer
	 * ids, plus layer 0, in one synchronous commit.
	 */
	public static void saveAllSerial(MainAct mainActivity, int lastSerialX, int lastSerialY) {
		final SharedPreferences.Editor ed = mainActivity.getSharedPreferences("GLYLOBS", MainAct.MODE_PRIVATE).edit();
		for (int i = 0; i < 5; i++) {
			final int layer = GlUtils.EGL_ATTRIBS[i];
			ed.putInt("LX" + layer, lastSerialX);
			ed.putInt("LY" + layer, lastSerialY);
		}
		ed.putInt("LX0", lastSerialX);
		ed.putInt("LY0", lastSerialY);
		ed.commit();
	}


	@Override
	public final void run() {
		log("GlYtlogObserver start");

		final int nap = SettingsStore.getYtgUpdate(activity);
		int recvedSerial;
		int serialStart;
		byte[] baDiff = null;
		DateTimeFields sl;

		final Paint pNew = new Paint();
		pNew.setColor(SettingsStore.getTrackLineColor(activity, -1));
		pNew.setAlpha(0xFF);
		// New segments are drawn fully opaque at the track line width divided by 2.75.
		pNew.setStrokeWidth(SettingsStore.getTrackLineWidth(activity, -1) / 2.75f);

		while (!stopRequested) {
			SystemClock.sleep(nap);
			if (stopRequested) break;

			if (useProvider || serialFile.canRead()) {

				String serialText = useProvider
						? AppUtils.queryString(activity, "content://com.selrovio.ytlog_g.clink2/upload.sdiff")
						: BookmarkStorage.readFileString(serialFile);

				// An empty or non-numeric serial skips this round, as does one that is not above
				// the count already drawn.
				if (!"".equals(serialText)) {
					try {
						recvedSerial = Integer.parseInt(serialText);
					} catch (NumberFormatException e) {
						continue;
					}
					if (activity == null || activity.savedLevelOffset >= recvedSerial) continue;
					log("serial updated. main=" + activity.savedLevelOffset + ",recv=" + recvedSerial);

					// serialStart is taken before the new points are added, so drawTrackLine
					// starts at the first point of this round.
					serialStart = activity.tileXs.size();

					synchronized (activity.tileXs) {
						// Serial c is the record at zero-based position c-1. Going from offset 5
						// to serial 8, records 5, 6 and 7 come from the file, or indices 0, 1 and
						// 2 come from a provider block that starts at the offset.
						final int baDiffOffset = Math.max(activity.savedLevelOffset, 0);
						log("baDiffOffset=" + baDiffOffset);
						if (useProvider) {
							baDiff = AppUtils.queryBytes(activity, "content://com.selrovio.ytlog_g.clink2/upload.diff-" + baDiffOffset);
							if (baDiff != null) {
								if (GlesMapAct.debugLog) {
									log("baDiff:" + baDiff.length);
								}
							} else {
								continue;
							}
						}
						for (int c = activity.savedLevelOffset + 1; c <= recvedSerial; c++) {
							sl = useProvider
									? TrackStore.parseRecordAt(baDiff, c - 1 - baDiffOffset)
									: TrackStore.readRecordAt(c - 1, diffFile);
							// a record holds latitude then longitude; x is the longitude
							activity.tileXs.add(sl.lonE6);
							activity.tileYs.add(sl.latE6);
						}
						log("drawPoints:" + activity.tileXs.size());
					}

					// Stopping here leaves the new points added but not drawn, and
					// savedLevelOffset unchanged.
					if (stopRequested) break;

					activity.drawTrackLine(serialStart, pNew);
					activity.savedLevelOffset = recvedSerial;

					final int lastSerialIdx = activity.tileXs.size() - 1;
					final int lastSerialX = (Integer) activity.tileXs.get(lastSerialIdx);
					final int lastSerialY = (Integer) activity.tileYs.get(lastSerialIdx);
					saveLastSerial(activity, layerId, lastSerialX, lastSerialY);
					saveLastSerial(activity, 0, lastSerialX, lastSerialY);
					activity.mapView.mapState.touchX = lastSerialX;
					activity.mapView.mapState.touchY = lastSerialY;
					// Without direction display the map recenters on the last point. Otherwise
					// only a repaint is requested, and any failure of that is ignored.
					if (!MapState.showDirection) {
						activity.moveMapTo(lastSerialX, lastSerialY, true);
					} else {
						try {
							activity.mapView.mapState.requestRepaint();
						} catch (Exception e) {
							// 再描画失敗は無視
						}
					}
				}
			}
		}

		log("GlYtlogObserver stop");
	}

}
