/*
 * Sorts Waypoint objects by Manhattan distance from a fixed origin, comparing originX with lat and
 * originY with lon.
 */
package app.ui;

import java.util.Comparator;

public final class DistanceComparator implements java.util.Comparator {

	public final float originX;
	public final float originY;

	public DistanceComparator(float f, float f1) {
		originX = f;
		originY = f1;
	}

	@Override
	public final int compare(Object obj, Object obj1) {
		Waypoint waypoint = (Waypoint)obj;
		Waypoint waypoint1 = (Waypoint)obj1;
		double d = waypoint.lat;
		double d1 = originX;
		// Sum of absolute differences, e.g. origin 35,139 and point 35.5,139.2 give 0.7.
		double d2 = Math.abs(d - d1) + Math.abs(waypoint.lon - (double)originY);
		double d3 = waypoint1.lat;
		d = Math.abs(d3 - d1) + Math.abs(waypoint1.lon - (double)originY);
		if (d2 > d)
			return 1;
		if (d2 < d)
			return -1;
		return 0;
	}
}
