/*
 * Orders waypoints by their distance from a fixed target. It uses the sum of the absolute latitude
 * and longitude differences in degrees, not a true geographic distance.
 */
package app.ui;

import java.util.Comparator;

public final class DistanceComparator2 implements Comparator {

    public final double targetX;
    public final double targetY;

    public DistanceComparator2(double targetX, double targetY) {
        this.targetX = targetX;
        this.targetY = targetY;
    }

    @Override
    public final int compare(Object first, Object second) {
        Waypoint point1 = (Waypoint) first;
        Waypoint point2 = (Waypoint) second;
        double lat1 = point1.lat;
        double deltaLat1 = targetX - lat1;
        double absDeltaLat1 = Math.abs(deltaLat1);

        double lon1 = point1.lon;
        double deltaLon1 = targetY - lon1;
        double absDeltaLon1 = Math.abs(deltaLon1);

        // Example: for target (35, 139) and point (36, 137.5), the sum is 1 + 1.5 = 2.5.
        double distance1 = absDeltaLat1 + absDeltaLon1;

        double lat2 = point2.lat;
        double deltaLat2 = targetX - lat2;
        double absDeltaLat2 = Math.abs(deltaLat2);

        double lon2 = point2.lon;
        double deltaLon2 = targetY - lon2;
        double absDeltaLon2 = Math.abs(deltaLon2);

        double distance2 = absDeltaLat2 + absDeltaLon2;

        // Nearer points sort first. Equal sums return 0, so a stable sort keeps those points in
        // their input order.
        if (distance1 > distance2) {
            return 1;
        } else if (distance1 < distance2) {
            return -1;
        } else {
            return 0;
        }
    }
}
