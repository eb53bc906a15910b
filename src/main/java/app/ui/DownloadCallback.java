/*
 * Receives a finished download's title, map type, temporary file and elapsed time.
 */
package app.ui;

import java.io.File;

public interface DownloadCallback {
    void onDownloadComplete(String title, String mapType, File tempFile, long elapsedTime);
}
