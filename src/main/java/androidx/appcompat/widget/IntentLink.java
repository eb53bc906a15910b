/*
 * A plain holder that is filled while an intent is parsed; its fields stay 0 or null until they
 * are set.
 */
package androidx.appcompat.widget;

import java.util.List;

/**
 * What TrackStore reads from an intent that opens the app: the zoom level index (zoomIndex), the
 * map mode (mapMode), the position to show (position, a Waypoint) and, for a bookmark or track
 * file, its points (points).
 */
public final class IntentLink {
    public int zoomIndex;
    public int mapMode;
    public Object position;
    public List points;
}
