/*
 * Polls a serial-number file at a stored interval. When the number passes the map's startIndex, it
 * reads the new track records, appends them to the map's shared coordinate lists, draws the added
 * segment, and then moves or redraws the map. The newest point is saved in the private preferences
 * file for the watched layer and for slot 0. Static helpers save and read serials and points per
 * zoom level in the same file. The loop ends once another thread sets stopRequested.
 */
package com.selrovio.chizroid.gles20;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.Log;

import app.ui.BookmarkStorage;
import com.selrovio.chizroid.GeoPoint;
import com.selrovio.chizroid.MapOverlayStyle;
import com.selrovio.chizroid.Storage;
import com.selrovio.chizroid.TrackFileAccess;
import com.selrovio.chizroid.YtlogObserver;

import java.io.File;
import java.util.List;

public final class SerialWatcher extends Thread {

    private static void logMsg(final String msg) {
        if (GlesMapAct.debugEnabled) Log.d("**chiz GlYtlogObserver", msg);
    }


    /**
     * Volatile so that a stop request from another thread is seen by the loop without locking. The
     * loop checks it after sleeping and again after reading records.
     */
    volatile boolean stopRequested;
    private GlesMapAct map;
    /**
     * serialFile holds a number that is used as the highest record index to read; trackFile holds
     * the records, which are read by index.
     */
    private File serialFile, trackFile;
    /**
     * Zoom key under which the newest point is saved, in addition to slot 0.
     */
    private int layer;

    public SerialWatcher(final GlesMapAct parent, final int idx) {
        map = parent;
        layer = idx;
        serialFile = new File(YtlogObserver.uploadSdiffPath);
        trackFile = new File(YtlogObserver.uploadDiffPath);
    }

    /**
     * Writes the same serial under the key of every zoom level in GlIntentParser.zoomLevels, so
     * loadSerial returns it for any of those levels. commit writes synchronously.
     */
    public final static void saveSerial(final Context context, final int ser) {
        final SharedPreferences.Editor ed = context.getSharedPreferences("GLYLOBS", Context.MODE_PRIVATE).edit();
        for (final int i : GlIntentParser.zoomLevels) {
            ed.putInt(String.valueOf(i), ser);
        }
        ed.commit();
    }

    /**
     * Stores the point under LX/LY keys for each zoom level and also under slot 0, which
     * loadLastPoint reads. For zoom 12 the keys are LX12 and LY12.
     */
    public final static void savePoint(final Context context, final int x, final int y) {
        final SharedPreferences.Editor ed = context.getSharedPreferences("GLYLOBS", Context.MODE_PRIVATE).edit();
        for (final int i : GlIntentParser.zoomLevels) {
            ed.putInt("LX" + i, x);
            ed.putInt("LY" + i, y);
        }
        ed.putInt("LX0", x);
        ed.putInt("LY0", y);
        ed.commit();
    }

    /**
     * Updates a single zoom slot; run() calls this once for its layer and once for slot 0.
     */
    private final static void savePointAt(final Context context, final int zl, final int x, final int y) {
        final SharedPreferences.Editor ed = context.getSharedPreferences("GLYLOBS", Context.MODE_PRIVATE).edit();
        ed.putInt("LX" + zl, x);
        ed.putInt("LY" + zl, y);
        ed.commit();
    }

    /**
     * Returns {x, y} from slot 0, or {0, 0} when no point has been saved.
     */
    public final static int[] loadLastPoint(final Context context) {
        final SharedPreferences sp = context.getSharedPreferences("GLYLOBS", Context.MODE_PRIVATE);
        return new int[]{sp.getInt("LX0", 0), sp.getInt("LY0", 0)};
    }

    /**
     * The key is the zoom as decimal text; a result of -1 means no serial has been saved for that
     * zoom.
     */
    public static int loadSerial(final Context context, final int zoom) {
        final SharedPreferences sp = context.getSharedPreferences("GLYLOBS", Context.MODE_PRIVATE);
        return sp.getInt(String.valueOf(zoom), -1);
    }

    @Override
    public final void run() {
        logMsg("GlYtlogObserver start");
        final GlesMapAct p = map;
        // Polling interval in milliseconds, read once per thread, so a changed preference takes
        // effect only on the next start.
        final int sleep = Storage.getYtgUpdate(p);
        final Paint paint = new Paint();
        paint.setColor(Storage.getLineColor(p, -1));
        paint.setAlpha(255);
        // One opaque paint is built per run and reused for every appended segment; its width is
        // the configured line width divided by 2.75.
        paint.setStrokeWidth(Storage.getLineWidth(p, -1) / 2.75f);
        while (!stopRequested) {
            SystemClock.sleep(sleep);
            // Checked again after sleeping, so a stop requested during the sleep exits without
            // touching the map.
            if (stopRequested) break;
            // An unreadable file, empty content or non-numeric content skips this round, and
            // polling continues.
            if (!serialFile.canRead()) continue;
            final String line = BookmarkStorage.readFileString(serialFile);
            if ("".equals(line)) continue;
            int i, c;
            try {
                c = Integer.parseInt(line);
            } catch (NumberFormatException e) {
                continue;
            }
            if (p == null) continue;
            i = p.startIndex;
            // Records are read only when the received number exceeds startIndex. For example,
            // startIndex 5 and file value 8 read records 5, 6 and 7.
            if (i >= c) continue;
            logMsg("serial updated. main=" + i + ",recv=" + c);
            final List<Integer> px = p.trackXs, py = p.trackYs;
            // Size before appending, so drawTrackLine receives the index of the first new point.
            final int prev = px.size();
            // Both lists are appended under the lock of trackXs, which is shared with the map, so
            // their indices stay paired.
            synchronized (px) {
                for (i++; i <= c; i++) {
                    final GeoPoint point = TrackFileAccess.readRecord(trackFile, i - 1);
                    px.add(point.x);
                    py.add(point.y);
                }
                logMsg("drawPoints:" + px.size());
            }
            if (stopRequested) break;
            p.drawTrackLine(prev, paint);
            // After the loop i equals c + 1, so startIndex becomes c.
            p.startIndex = i - 1;
            // i is reused here as the index of the newest point.
            i = px.size() - 1;
            int x = px.get(i), y = py.get(i);
            // Saving the point in slot 0 as well lets loadLastPoint return it.
            savePointAt(p, layer, x, y);
            savePointAt(p, 0, x, y);
            p.setMapOffset(x, y);
            // While scrolling is locked, the map is only redrawn and does not move to the new
            // point.
            if (!MapOverlay.scrollLocked) {
                p.moveMapTo(x, y, true);
            } else {
                p.redrawMap();
            }
        }
        logMsg("GlYtlogObserver stop");
    }
}
