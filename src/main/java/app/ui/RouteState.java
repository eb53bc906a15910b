/*
 * Plain mutable holder of route points, indexes, counters and integer latitude and longitude
 * bounds; selectedIndex starts at -1.
 */
package app.ui;

import java.util.ArrayList;

public final class RouteState {
    public ArrayList points;
    public int selectedIndex = -1;
    public int segmentIndex;
    public int pointCount;
    public int flags;
    public int minLat;
    public int minLon;
    public int maxLat;
    public int maxLon;
    public BookmarkEntry bounds;
}
