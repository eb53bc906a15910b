package androidx.appcompat.widget;

import java.util.List;

/**
 * What TrackStore reads from an intent that opens the app: the zoom level index (a), the map mode
 * (b), the position to show (c, a Waypoint) and, for a bookmark or track file, its points (d).
 */
public final class IntentLink {
    public int a;
    public int b;
    public Object c;
    public List d;
}
