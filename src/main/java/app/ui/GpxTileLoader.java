/*
 * Provides a track bitmap for trackId. It checks the in-memory cache first, then gets a GPX file,
 * either the supplied one or a fresh download saved as "rg_000". A PNG disk cache is named from
 * the MD5 of the track URL with an "rmy_" or "rm_" prefix. Results go into infoCache and into
 * bitmapCache under the id plus "y" or "n", and onDone is posted to the renderer's handler. onDone
 * is posted only on a memory hit or once a GPX file is in hand.
 */
package app.ui;

import android.graphics.Bitmap;

import com.selrovio.chizroid.TorvetroListAct;

import java.io.File;

// 非同期でGPXをfetch→描画→キャッシュ→UI反映
public final class GpxTileLoader
implements Runnable {
    public final TorvetroRenderer loader;
    public final int trackId;
    public final boolean isMyTrack;
    public final Runnable onDone;
    public final File gpxFile;

    public GpxTileLoader(TorvetroRenderer addTrackCore, int trackId, boolean isMyTrack, Runnable task, File file) {
        this.loader = addTrackCore;
        this.trackId = trackId;
        this.isMyTrack = isMyTrack;
        this.onDone = task;
        this.gpxFile = file;
    }

    @Override
    public final void run() {
        TorvetroRenderer addTrackCore = this.loader;
        int n = this.trackId;
        boolean bl = this.isMyTrack;
        // An in-memory bitmap short-circuits all file and network work.
        if (addTrackCore.getCachedBitmap(n, bl) != null) {
            TrackStore.logTorvetro("use onmemory cache");
            addTrackCore.handler.post(this.onDone);
            return;
        }
        try {
            String url = "http://www.torvetro.com/modules/torvetro/track-" + n + ".gpx";
            TrackStore.logTorvetro("url(" + n + ")=" + url);
            if (url == null) {
                return;
            }
            File file3 = this.gpxFile;
            Bitmap bitmap = null;
            // A supplied file that no longer exists is dropped, and no download is tried for it. A
            // download happens only when no file was supplied at all.
            if (file3 != null) {
                if (file3.exists()) {
                    TrackStore.logTorvetro("reuse GPX:" + file3.getAbsolutePath());
                } else {
                    file3 = null;
                }
            } else {
                TrackStore.logTorvetro("GET " + url);
                byte[] bytes = ImageLoader2.fetchBytes(url);
                TrackStore.logTorvetro(" ->finish");
                if (bytes != null) {
                    // Every download is written to the same name, so each one replaces the last.
                    file3 = new File(addTrackCore.file, "rg_000");
                    BookmarkStorage.writeBytesToFile(file3, bytes, false);
                    TrackStore.logTorvetro("saved:" + file3.getAbsolutePath());
                } else {
                    file3 = null;
                }
            }
            // Mine and other tracks get separate PNGs. For example, track 42 as mine becomes
            // "rmy_" plus the hex MD5 of its URL.
            File file2 = new File(addTrackCore.file, (bl ? "rmy_" : "rm_") + AppUtil.toHex(BookmarkStorage.md5Bytes(url)));
            Bitmap cachedBitmap;
            if (file2.exists()) {
                cachedBitmap = BookmarkStorage.decodeBitmap(BookmarkStorage.readFileBytes(file2));
            } else {
                cachedBitmap = null;
            }
            if (file3 != null) {
                TileInfo2 tileInfo = new TileInfo2();
                // With a cached PNG, drawTrack is still called with tileInfo and true as its last
                // argument. Its return value is dropped and the cached bitmap is used instead.
                if (cachedBitmap == null) {
                    bitmap = TorvetroRenderer.drawTrack(addTrackCore, file3, tileInfo, bl, false);
                } else {
                    TorvetroRenderer.drawTrack(addTrackCore, file3, tileInfo, bl, true);
                    TrackStore.logTorvetro("used bmpcache:" + file2.getAbsolutePath());
                    bitmap = cachedBitmap;
                }
                addTrackCore.infoCache.put(n, tileInfo);
                if (bitmap != null) {
                    // The memory key is the track id plus "y" or "n". For example, track 42 as
                    // mine gives "42y".
                    addTrackCore.bitmapCache.put(n + (bl ? "y" : "n"), bitmap);
                }
                // onDone is posted even when no bitmap was produced.
                addTrackCore.handler.post(this.onDone);
            }
            // A newly drawn bitmap is saved as PNG only when no disk cache existed.
            if (cachedBitmap == null && bitmap != null) {
                BookmarkStorage.writeBytesToFile(file2, BookmarkStorage.bitmapToPng(bitmap), false);
                TrackStore.logTorvetro("saved:" + file2.getAbsolutePath());
            }
            // When a GPX file was used but no bitmap came out, the blank PNG is written to the disk
            // cache. Later runs that have the GPX read it as the cached bitmap and skip drawing.
            if (bitmap == null && file3 != null) {
                TrackStore.logTorvetro("Failed:" + url);
                BookmarkStorage.writeBytesToFile(file2, BookmarkStorage.bitmapToPng(addTrackCore.blankBitmap), false);
                TrackStore.logTorvetro("saved:" + file2.getAbsolutePath());
                Bitmap blank = addTrackCore.blankBitmap;
                addTrackCore.bitmapCache.put(n + (bl ? "y" : "n"), blank);
            }
        }
        catch (Exception exception) {
            if (TorvetroListAct.debug) {
                throw new RuntimeException(exception);
            }
        }
    }
}
