/*
 * Parses one comma-separated track-list line into a TrackId that holds only its trimmed first
 * column.
 */
package denpa;

import android.text.TextUtils;

/**
 * One track of the signal-coverage provider's track list (DenpaMapUtil.fetchPoints): a line
 * "id[,more columns]", of which only the id is kept; PosLoadThread then asks for the points of the
 * ids that its cache lacks.
 */
public final class TrackId {
    public String id;

    public static TrackId parse(String line) {
        // "12, 3,x" gives "12", and a line with no comma is taken whole; a line whose first column
        // is blank, such as " ,5", throws IllegalArgumentException.
        String id = TextUtils.split(line, ",")[0].trim();
        if (id.isEmpty()) {
            throw new IllegalArgumentException("no track id: " + line);
        }
        TrackId trackId = new TrackId();
        trackId.id = id;
        return trackId;
    }
}
