/*
 * Runs one of two photo-related updates, chosen by mode. Mode 0 loads a scaled icon for a photo id
 * and posts it to the UI thread through a DispatchTask. The other mode applies a changed id and
 * flags pair, reached through a chain of owners, to MainAct's bookmark list and refreshes the map.
 * The photoId and index fields mean a photo id and list position in mode 0, and a new id and flags
 * value in the other mode.
 */
package app.ui;

import android.graphics.Bitmap;

import com.selrovio.chizroid.DispSettingAct;
import com.selrovio.chizroid.MainAct;

import java.util.List;

public final class PhotoUpdateTask implements Runnable {
    public final int mode;
    public final Object owner;
    public final long photoId;
    public final int index;

    public PhotoUpdateTask(Object object, long j, int i, int i2) {
        this.mode = i2;
        this.owner = object;
        this.photoId = j;
        this.index = i;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                long j = this.photoId;
                int i = this.index;
                MainAct mainAct = (MainAct) this.owner;
                if (mainAct != null) {
                    try {
                        // A photo id already present in syncMap is skipped, so nothing is decoded
                        // for it.
                        if (!mainAct.syncMap.containsKey(j)) {
                            List photoList = MyLocDialog.listPhotoPaths(mainAct, j);
                            // An out-of-range index falls back to the first path: index 5 with
                            // three paths picks 0. The empty check follows, so get is never
                            // reached on an empty list.
                            int photoIndex = i >= 0 && i < photoList.size() ? i : 0;
                            if (photoList.isEmpty()) {
                                CommonGraphics.logDebug("updatePhoto: bitmap is null");
                                return;
                            }
                            String str = (String) photoList.get(photoIndex);
                            if (str == null) {
                                CommonGraphics.logDebug("updatePhoto: bitmap is null");
                                return;
                            }
                            CommonGraphics.logDebug("bmppath=" + str);
                            // Icon size in pixels is the configured size times the screen density,
                            // used for both width and height.
                            int j2 = (int) (DispSettingAct.getPhotoIconSize(mainAct) * MainAct.densityScale);
                            Bitmap decodeScaledBitmap = CommonGraphics.decodeScaledBitmap(j2, j2, str, false);
                            // The Pair carries the requested index i and the bitmap to the
                            // UI-thread task of type 26.
                            Pair photo = new Pair(i, decodeScaledBitmap);
                            if (mainAct.syncMap != null) {
                                mainAct.runOnUiThread(new app.dispatch.DispatchTask(this, photo, 26, false));
                                break;
                            }
                        }
                    } catch (Exception e) {
                        // Any exception while listing or decoding ends the task with nothing
                        // posted.
                        return;
                    }
                }
                break;
            default:
                TimedOwner timedOwner = ((PathListLoaderThread) ((app.dispatch.UiTask) ((DialogClickDispatcher) this.owner).data).owner).listener;
                int oldFlags = timedOwner.index;
                long newId = this.photoId;
                int newFlags = this.index;
                long oldId = timedOwner.timestamp;
                // The stored pair lives in timedOwner's timestamp and index; if both match, there
                // is nothing to save.
                if (oldId == newId && oldFlags == newFlags) {
                    BookmarkEntry.logDebug("Not changed");
                    return;
                }
                BookmarkEntry.logDebug("changed.(" + oldId + "," + oldFlags + ") -> (" + newId + "," + newFlags + ")");
                MainAct mainAct2 = (MainAct) timedOwner.owner.third;
                // The bookmark is looked up by the new id; if none matches, the change is dropped.
                int indexOfTimestamp = BookmarkEntry.indexOfTimestamp(mainAct2.bookmarkList, newId);
                if (indexOfTimestamp >= 0) {
                    BookmarkEntry bookmarkEntry = new BookmarkEntry();
                    bookmarkEntry.parseLine((String) mainAct2.bookmarkList.get(indexOfTimestamp));
                    // The map only moves to the bookmark's position when the id changed, not when
                    // only the flags did.
                    if (oldId != newId) {
                        double d = bookmarkEntry.lon;
                        ((MainAct) timedOwner.owner.third).postTrackPosition(bookmarkEntry.lat, d, true);
                    }
                    bookmarkEntry.flagsInt = newFlags;
                    // The edited entry is written back as a raw line and the whole list saved
                    // before the screen, photo cache and map mode are refreshed.
                    mainAct2.bookmarkList.set(indexOfTimestamp, bookmarkEntry.toRawString());
                    BookmarkEntry.saveRawList(mainAct2, mainAct2.bookmarkList);
                    mainAct2.refreshSafely();
                    mainAct2.clearPhotoBitmapCache();
                    mainAct2.updateMapMode(true);
                    return;
                }
                return;
        }
    }
}
