/*
 * Loads a track's points in the background and writes them as a TSV file at the upload path for
 * the callback to consume. doInBackground first tries the per-category cache file; on a hit it
 * copies that file over the upload TSV and does no processing. Otherwise it changes the shared
 * point list in a fixed order: simplification, altitude change, time scaling, time shift. It then
 * writes the TSV and copies it into the cache. onPreExecute shows a progress dialog only when work
 * is configured, and onPostExecute dismisses it, shows any error toast and calls the callback.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.selrovio.chizroid.R;
import com.selrovio.chizroid.SdCardManageAct;

import app.ui.PathUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
   Callback: onPreExecute, doInBackground, onPostExecute
 */
public final class AsyncLoadTask extends AsyncTask {

	public static final IndexedAction SHARED_ACTION = new IndexedAction(4);

	/**
	 * Resource id of a toast shown in onPostExecute; 0 means no toast.
	 */
	public int errorMessageRes = 0;

	public final Activity activity;
	public final TrackRecord settings;
	public List points;
	public DetachSafeProgressDialog progressDialog;
	public boolean succeeded;
	public final DownloadCallback callback;
	public final int mabikiCount;
	public final String altAdjustMode;

	/**
	 * Settings fields are reused by role: colorIndex is the simplification count, description the
	 * altitude mode, category the cache name, sortOrder the time scale in percent, zoomLevel the
	 * time shift in minutes, and name the track name.
	 */
	public AsyncLoadTask(final Activity activity, final String[] lineArray,
							final List points, final DownloadCallback callback) {
		this.activity = activity;
		settings = TrackRecord.fromStrings(lineArray);
		this.points = points;
		this.callback = callback;

		GpxUtil.logDebug("mabiki: Apply custom");
		this.mabikiCount = settings.colorIndex;
		GpxUtil.logDebug("mabiki=" + mabikiCount);

		GpxUtil.logDebug("requireGeoidAdjust: Apply custom");
		this.altAdjustMode = settings.description;
		GpxUtil.logDebug("altAdjustMode=" + altAdjustMode);

	}

	/**
	 * Returns true only when a setting differs and the cache file was actually deleted. A tscale
	 * of 0 counts as 100, so old 0 and new 100 do not expire the cache.
	 */
	public static boolean expireCacheIfNeeded(final Context context, final String name,
						  final int mabiki, final int mabikiNew,
						  final String altMode, final String altModeNew,
						  final int tshift, final int tshiftNew,
						  final int tscale, final int tscaleNew) {

		if (mabiki != mabikiNew || !altMode.equals(altModeNew)
			|| tshift != tshiftNew || (tscale==0?100:tscale) != (tscaleNew==0?100:tscaleNew)) {

			final File f = cacheFile(context, name);
			String msgDebug = "expireCacheIfNeed: file='" + f.getAbsolutePath() + "':";
			final boolean result = f.delete();
			msgDebug += (result ? "deleted" : "not deleted");
			GpxUtil.logDebug(msgDebug);
			return result;
		}

		return false;
	}

	public static File cacheFile(final Context context, final String name) {
		final String sdPath = SdCardManageAct.getSdTrackPath(context);
		// For example, name "walk" gives "<track path>/cache_walk.tsv", so each category has one
		// cache file.
		return new File(PathUtil.toBuilder(sdPath).append(File.separator).append("cache_").append(name).append(".tsv").toString());
	}

	@Override
	public final void onPreExecute() {
		super.onPreExecute();

		final String altAdjustMode = this.altAdjustMode;  // 0 or 1 or 2
		final int mabiki = this.mabikiCount;

		// Both a nonzero count and a mode other than "1" pick prepare1, only the count picks
		// prepare2, and only the mode picks prepare3. With no work, progressDialog stays null, and
		// that null is what onPostExecute passes to dismissSafely.
		if (mabiki != 0 || !"1".equals(altAdjustMode)) {
			final Activity act = this.activity;
			final String msg = (mabiki != 0 && !"1".equals(altAdjustMode)) ?
				act.getString(R.string.gpxu_prepare1, mabiki) :
				( mabiki != 0 ? act.getString(R.string.gpxu_prepare2, mabiki) :
				  act.getString(R.string.gpxu_prepare3));
			progressDialog = BookmarkStorage.createProgressDialog(act, msg);
			progressDialog.show();
		}

	}

	@Override
	public final Object doInBackground(Object[] params0) {

		final TrackRecord settings = this.settings;
		final Activity act = this.activity;
		final File cache = cacheFile(act, settings.category);

		boolean result;

		// On a cache hit, points is never touched, so onPostExecute reads the start time from the
		// unprocessed list.
		if (cache.canRead()) {
			File srcFile = new File(GpxUtil.uploadTsvPath(act));
			try {
				BookmarkStorage.copyFile(cache, srcFile);
				result = true;
				GpxUtil.logDebug("Copied from cache file:" + cache.getAbsolutePath());
			} catch (IOException e) {
				result = false;
				GpxUtil.logDebug("Failed Copy from cache file:" + cache.getAbsolutePath());
				GpxUtil.logDebug(e.toString());
			}

		} else {
			result = false;
		}

		if (!result) {  // not copied from cache file

			int mabikiCount = this.mabikiCount;
			// Simplification runs first, so the later steps work on the reduced list that replaces
			// points.
			if (mabikiCount > 0) {  //0 is disabled
				DateTimeFields[] dfArray = new DateTimeFields[points.size()];
				for (int idxC=0; idxC < points.size(); idxC++) {
					dfArray[idxC] = (DateTimeFields) points.get(idxC);
				}
				GpxUtil.logDebug("copy to array for mabiki finished");

				final GpxUtil gutil = new GpxUtil();
				List list = gutil.simplifyRoute(dfArray, mabikiCount);
				points = list;
				GpxUtil.logDebug("mabiki finished");
			}

			String altAdjustMode = this.altAdjustMode;

			if("2".equals(altAdjustMode)) {
				// The error is set before the query and cleared only when altitudes come back, so
				// a null result leaves the toast pending.
				this.errorMessageRes = R.string.gma_t_altquery_err;

				List points = this.points;
				final int ptSize = points.size();

				final List lonList = new ArrayList(ptSize);
				final List latList = new ArrayList(ptSize);

				for (final Iterator iter = points.iterator(); iter.hasNext(); ) {
					final DateTimeFields p = (DateTimeFields) iter.next();
					final double x = p.lonE6/1E6F;
					final double y = p.latE6/1E6F;

					lonList.add(x);
					latList.add(y);
				}


				// Results are matched to points by index, and an entry of -1000 leaves that
				// point's altitude unchanged.
				final int[] altArray = AltitudeHelper.queryAltitudes(act, (ArrayList) latList, (ArrayList) lonList, true, false);

				if (altArray != null) {
					for (int idxC=0; idxC < altArray.length; idxC++) {
						final int alt = altArray[idxC];
						if (alt != -1000) {
							DateTimeFields point = (DateTimeFields) points.get(idxC);
							point.altitude = alt;
						}
					}
					GpxUtil.logDebug("alt replace finished");
					this.errorMessageRes = 0;
				}
			} else if ("0".equals(altAdjustMode)) {

				for (Iterator iter = this.points.iterator(); iter.hasNext(); ) {
					final DateTimeFields p = (DateTimeFields) iter.next();
					final int oldAlt = p.altitude;
					final float lat = p.latE6/1E6F;
					final float lon = p.lonE6/1E6F;

					// Grid cell: column x comes from lon*0.5 and row y from 90-lat. Example: lat
					// 35.5, lon 40.3 gives fX 20.15 and fY 54.5, so x=20 and y=54.
					final float fX = lon * 0.5f;
					// Ints are read little-endian from a grid file 181 values wide. For example,
					// x=20 and y=54 give byte offset (54*181+20)*4 = 39176.
					final float fY = (90 - lat) * 1.0f;
					int x = (int) fX;
					int y = (int) fY;

					int[] offs = new int[4];
					RandomAccessFile raf = null;
					try {
						AppUtil.ensureGeoidFile(act);

						final String fname = AppUtil.getGeoidPath(act);
						raf = new RandomAccessFile(new File(fname), "r");

						final int idxMax = Integer.MAX_VALUE;

						final int XX = 181;
						int fp = (y*XX + x)*4;

						raf.seek(fp);
						final int lxby = ((int) AppUtil.readLittleEndianInt(raf, idxMax));
						// Integer.MAX_VALUE is passed as the fallback value, so getting it back
						// means the first read failed, and the point cannot be adjusted.
						if (lxby == idxMax) {
							throw new RuntimeException("Can't read geoid data");
						}

						int ly;
						int lxry;
						int lyry;

						// At the last column (x=180) there is no right neighbour, so the left
						// value is reused.
						if (x < 180) {
							fp += 4;
							raf.seek(fp);
							ly = AppUtil.readLittleEndianInt(raf, lxby);
						} else {
							ly = lxby;
						}

						fp = ((y+1)*XX + x)*4;
						// Past the end of the file there is no lower row, so the upper row's
						// values are reused.
						if (raf.length() > fp) {
							raf.seek(fp);
							lxry = AppUtil.readLittleEndianInt(raf, lxby);
							if (x < 180) {
								fp += 4;
								raf.seek(fp);
								lyry = AppUtil.readLittleEndianInt(raf, ly);
							} else {
								lyry = lxry;
							}
						} else {
							lxry = lxby;
							lyry = ly;
						}

						offs[0] = lxby;
						offs[1] = ly;  // x+1
						offs[2] = lxry;
						offs[3] = lyry;

					} catch (IOException ioe) {
						// The IOException is wrapped and escapes doInBackground, ending the task.
						throw new RuntimeException(ioe);
					} finally {
						if (raf != null) {
							try {
								raf.close();
							} catch (final IOException e) {
							}
						}
					}

					final float xsub = fX - x;
					final float ysub = fY - y;
					float g1 = offs[0] + (offs[1]-offs[0]) * xsub;
					float g2 = offs[2] + (offs[3]-offs[2]) * xsub;

					// Bilinear interpolation: it blends along x within both rows, then between the
					// rows along y.
					float gAll = (float) (g1 + (g2-g1)*ysub);

					final double geoidHeight = gAll / 1000.0F;
					// The value is divided by 1000 and rounded half up before it is subtracted.
					// For example, gAll 36500 gives 36.5, which rounds to 37, so altitude 100
					// becomes 63.
					p.altitude = oldAlt - (int) (geoidHeight + 0.5);

				} //loop points
				GpxUtil.logDebug("geoid adjust finished");
			}	//geoid adjust

			// Adjust time required?
			final int tscale = settings.sortOrder;
			// Times are scaled about the first point, which keeps its time. For example, with
			// scale 50, a first time of 1000 and a point at 5000, the point moves to 1000 +
			// 4000*50/100 = 3000.
			if (tscale != 0 && tscale != 100 && !this.points.isEmpty()) { // valid tscale
				final List points = this.points;
				final DateTimeFields fstPoint = (DateTimeFields) points.get(0);
				final long fstTime = fstPoint.timeMillis;

				for (Iterator iter = this.points.iterator(); iter.hasNext(); ) {
					final DateTimeFields p = (DateTimeFields) iter.next();
					final long oldTime = p.timeMillis;

					p.timeMillis = fstTime + (oldTime - fstTime) * settings.sortOrder / 100;
				}
				GpxUtil.logDebug("tscale:" + settings.sortOrder +  " fin");
			}

			// Adjust time required?
			if (settings.zoomLevel != 0) {
				// Minutes become milliseconds: a zoomLevel of 5 shifts every point by 300000.
				long tshiftMillis = settings.zoomLevel * 60*1000;
				for (Iterator iter = this.points.iterator(); iter.hasNext(); ) {
					final DateTimeFields p = (DateTimeFields) iter.next();
					final long oldTime = p.timeMillis;

					p.timeMillis = oldTime + tshiftMillis;
				}
				GpxUtil.logDebug("tshift:" + tshiftMillis +  " fin");
			}

			
			final List list = this.points;
			final byte[] pre = GpxUtil.creatorPrefix;

			final String sdPath = SdCardManageAct.getSdTrackPath(act);

			boolean initSdCardResult = true;
			if (!PathUtil.exists(sdPath)) {
				GpxUtil.logDebug("initSdCard: Not exist:" + sdPath);
				// If the directory cannot be created, nothing is written and the task counts as
				// failed.
				if (!(new File(sdPath)).mkdirs()) {
					GpxUtil.logDebug("initSdCard: mkdir failed:" + sdPath);
					initSdCardResult = false;
				}
			}

			if (initSdCardResult) {

				final StringBuilder sb = new StringBuilder();
				final int l = list.size();
				// One Waypoint is reused for every point; this works because toTsv is appended
				// right away. Names run p0, p1, and so on.
				Waypoint wp = new Waypoint();

				for (int i=0; i < l; i++) {

					DateTimeFields df = (DateTimeFields) list.get(i);
					wp.name = "p" + String.valueOf(i);
					wp.lat = (float)(df.latE6) / 1E6f;
					wp.lon = (float)(df.lonE6) / 1E6f;
					wp.time = new Date(df.timeMillis);
					wp.rank = df.altitude;
					wp.colorIndex = (byte) df.signal;
					sb.append(wp.toTsv());
				}

				final String recFileName = GpxUtil.uploadTsvPath(act);
				BookmarkStorage.writeStringToFile(new File(recFileName), sb.toString(), false, false);
				GpxUtil.logDebug("copied recfile to SD");

				final String crntTrkPnt = GpxUtil.uploadTsvPath(act);
				GpxUtil.logDebug("chizroid send file=" + crntTrkPnt);

				final File f = new File(crntTrkPnt);

				if (!f.canRead()) {
					GpxUtil.logDebug("file for chizroid can't read:" + crntTrkPnt);
				} else {

					try {
						// The result turns true only here, so a write that cannot be read back
						// still counts as failure.
						BookmarkStorage.copyFile(f, cache);
						result = true;
						GpxUtil.logDebug("Copied to cache file:" + cache.getAbsolutePath());
					} catch (IOException e) {
						result = false;
						GpxUtil.logDebug("Failed Copy to cache file:" + cache.getAbsolutePath());
						GpxUtil.logDebug(e.toString());
					}
				}

			} else {
				result = false;
			}
		} //if (!result)
		succeeded = result;

		return null;
	} //doInBackground

	@Override
	public final void onPostExecute(Object result) {

		final Activity act = this.activity;
		// The dialog is dismissed before anything else, whether or not the task succeeded.
		BookmarkStorage.dismissSafely(progressDialog);

		if (errorMessageRes != 0) {
			Toast.makeText(act, errorMessageRes, Toast.LENGTH_SHORT).show();
		}

		// The callback runs only on success with at least one point; the start time is the first
		// point's timeMillis.
		if (succeeded && callback != null && points.size() > 0) {
			final File tsvGpxFile = new File(GpxUtil.uploadTsvPath(act));
			final String trackName = settings.name;
			final String categoryName = settings.category;
			long startTime = ((DateTimeFields)points.get(0)).timeMillis;
			callback.onDownloadComplete(trackName, categoryName, tsvGpxFile, startTime);
		}

	}

} //.AsyncLoadTask
