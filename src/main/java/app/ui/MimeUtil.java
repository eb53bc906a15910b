/*
 * Maps a file name to a MIME type through Android's extension table, and falls back to a generic
 * binary type when the table has none.
 */
package app.ui;

import android.webkit.MimeTypeMap;
import java.util.Locale;

/** The MIME type of a file by its name's extension. */
public class MimeUtil {
    public static String getMimeType(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // Only the text after the last dot counts, lowered: "Map.Tar.GZ" gives "gz", and a name
        // without a dot gives an empty extension.
        String ext = dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return type != null ? type : "application/octet-stream";
    }
}
