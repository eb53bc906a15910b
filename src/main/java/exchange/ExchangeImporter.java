/*
 * Downloads a URL's bytes and writes them to a fixed-name file in the app's cache directory,
 * returning that file.
 */
package exchange;

import android.app.Activity;

import app.ui.BookmarkStorage;
import app.ui.ImageLoader2;

import java.io.File;

/**
 * Fetches a file shared through an exchange link (GpxManageAct opens such a link with
 * BackgroundTask 5) into the app's cache, where the track screen opens it.
 */
public final class ExchangeImporter {
    /**
     * Only static methods, so no instance is ever created.
     */
    private ExchangeImporter() {
    }

    /** Downloads url into the cache as "exchange.EXT" and returns that file, or null when nothing came. */
    public static File importUrl(Activity activity, String url, String ext) {
        byte[] data = ImageLoader2.fetchBytes(url);
        if (data == null) {
            return null;
        }
        // The name depends only on ext, so a later import with the same extension overwrites the
        // earlier file.
        File file = new File(activity.getCacheDir(), "exchange." + ext);
        BookmarkStorage.writeBytesToFile(file, data, false);
        return file;
    }
}
