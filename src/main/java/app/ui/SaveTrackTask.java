package app.ui;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.text.format.Time;
import android.widget.Toast;

import com.selrovio.chizroid.R;
import com.selrovio.chizroid.SdCardManageAct;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Saves a track from parallel point arrays. onPreExecute shows a progress dialog. doInBackground
 * writes the points to a temporary measure.txt and parses them back into DateTime points. It then
 * builds a track file with GpxSaveTask.buildTrack and deletes the temporary file. Finally it
 * stores the track attributes under the time key of the last entry in the list from readKukanList.
 * onPostExecute closes the dialog, shows a success or error toast, and runs onSaved only after
 * success.
 */
public final class SaveTrackTask extends AsyncTask {

	public final String extraInfo;
	public final long[] times;
	public final byte[] markers;
	public final String creator;
	public final Activity activity;
	public final String trackName;
	public final String folderName;
	public final int[] xs;
	public final int[] ys;
	public final int[] altitudes;
	public final Runnable onSaved;
	public DetachSafeProgressDialog progressDialog;
	/**
	 * Set only when every step in doInBackground finishes, and read in onPostExecute to choose the
	 * toast.
	 */
	public boolean saved;

	public SaveTrackTask(
			Activity activity,
			String trackName,
			String folderName,
			int[] xs,
			int[] ys,
			long[] times,
			int[] altitudes,
			byte[] markers,
			String extraInfo,
			String creator,
			Runnable onSaved) {
		this.activity = activity;
		this.trackName = trackName;
		this.folderName = folderName;
		this.xs = xs;
		this.ys = ys;
		this.times = times;
		this.altitudes = altitudes;
		this.markers = markers;
		this.onSaved = onSaved;
		this.extraInfo = extraInfo;
		this.creator = creator;
	}

	/**
	 * ys, times and altitudes must be at least as long as xs. markers may be null or shorter,
	 * and missing markers are written as 0.
	 */
	public void writeMeasureFile() {

		Time time = new Time();
		// The time is formatted in UTC and has no spaces, so it stays a single column when split
		// on spaces.
		time.switchTimezone("UTC");
		StringBuilder builder = new StringBuilder();

		// One line per point: x y altitude time marker
		for (int n = 0; n < this.xs.length; ++n) {
			String timeText;
			long timeMs = this.times[n];
			if (timeMs != 0) {
				time.set(timeMs);
				timeText = time.format3339(false);
			} else {
				// A zero time leaves two adjacent spaces. The parser then reads "" in column 3 and
				// leaves timeText null.
				timeText = "";
			}

			byte[] markers = this.markers;
			byte marker = markers != null && markers.length > n ? markers[n] : (byte) 0;

			builder.append(this.xs[n]);
			builder.append(" ");
			builder.append(this.ys[n]);
			builder.append(" ");
			builder.append(this.altitudes[n]);
			builder.append(" ");
			builder.append(timeText);
			builder.append(" ");
			builder.append(marker);
			builder.append("\n");
		}

		File file = new File(SdCardManageAct.getSdTrackPath(this.activity), "measure.txt");
		BookmarkStorage.writeStringToFile(file, builder.toString(), false, false);
		GpxUtil.logDebug("Saved:" + file.getAbsolutePath());
	}

	@Override
	public Object doInBackground(Object[] params) {
		String creator = this.creator;
		Activity activity = this.activity;

		try {
			this.writeMeasureFile();
			File file = new File(SdCardManageAct.getSdTrackPath(activity), "measure.txt");
			// The file is read back and parsed, so the saved points are exactly what was written
			// to the file.
			String[] lines = BookmarkStorage.readFileString(file).split("\n");
			ArrayList points = new ArrayList(lines.length);

			for (int n = 0; n < lines.length; n++) {
				String[] cols = lines[n].split(" ");
				// Lines with fewer than three columns are skipped.
				if (cols.length >= 3) {
					DateTime point = new DateTime();
					point.latE6 = Integer.parseInt(cols[0]);
					point.lonE6 = Integer.parseInt(cols[1]);
					point.altitude = Integer.parseInt(cols[2]);
					point.timeText = null;
					if (cols.length >= 4 && !"".equals(cols[3])) {
						point.timeText = cols[3];
					}
					if (cols.length >= 5) {
						// If the marker does not parse, the point keeps its existing signal value.
						byte marker = point.signal;
						try {
							marker = Byte.parseByte(cols[4]);
						} catch (NumberFormatException e) {
						}
						point.signal = marker;
					}
					points.add(point);
				}
			}

			GpxUtil.logDebug("Loaded. " + points.size() + " points");
			InfoRecord info = new InfoRecord();
			info.name = this.folderName;
			info.memo = this.trackName;
			info.source = TextUtils.isEmpty(creator) ? "" : creator;
			info.extra = this.extraInfo;
			// The array is sized to the parsed points and assigned to info.points in the same
			// step.
			points.toArray(info.points = new DateTime[points.size()]);
			String[] attribs = GpxSaveTask.buildTrack(activity, info, file, 0, 0).toStrings();
			GpxUtil.logDebug("Ytbin saved. attrib=" + Arrays.toString(attribs));
			boolean deleted = file.delete();
			GpxUtil.logDebug("Delete(" + file.getAbsolutePath() + "):" + deleted);
			List tracks = TrackStore.readKukanList(activity, 0);
			// The new track is taken to be the last entry in the list. An empty list throws here,
			// the catch handles it, and the save counts as failed.
			long timeKey = ((TimeRecord) tracks.get(tracks.size() - 1)).offsetMs;
			GpxUtil.logDebug("New timeKey=" + timeKey);
			TrackStore.putEntry(activity, timeKey, attribs);
			this.saved = true;
		} catch (Exception e) {
			GpxUtil.logDebug(e.toString());
		}

		return null;
	}

	@Override
	public void onPostExecute(Object result) {
		// The progress dialog is closed before either toast, whatever the outcome.
		BookmarkStorage.dismissSafely(this.progressDialog);
		Toast toast;
		if (this.saved) {
			String message = this.activity.getString(R.string.gm_t_savetrack_ok, this.trackName);
			toast = Toast.makeText(this.activity, message, 1);
		} else {
			toast = Toast.makeText(this.activity, R.string.gm_t_savetrack_err, 1);
		}

		toast.show();
		if (this.saved) {
			Runnable onSaved = this.onSaved;
			if (onSaved != null) {
				onSaved.run();
			}
		}
	}

	@Override
	public void onPreExecute() {
		super.onPreExecute();
		Activity activity = this.activity;
		// Runs on the UI thread before doInBackground, so progressDialog is set by the time
		// onPostExecute reads it.
		String message = activity.getString(R.string.gpxu_tracksaving);
		DetachSafeProgressDialog dialog = BookmarkStorage.createProgressDialog(activity, message);
		this.progressDialog = dialog;
		dialog.show();
	}
}
