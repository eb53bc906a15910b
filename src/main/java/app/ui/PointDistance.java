/*
 * Holds a point in integer coordinates and measures distances from it, with results truncated to
 * int. segmentDistance projects the point onto the line through both ends. If the foot falls
 * strictly between the ends on both axes, it returns the perpendicular distance; otherwise it
 * returns the distance to (x1, y1). For example, point (0,2) against (4,4)–(-4,-4) gives slope 1,
 * intercept 0 and foot (1,1), and the distance is 2/√2 ≈ 1.41, which becomes 1.
 */
package app.ui;

public final class PointDistance {
	public int x;
	public int y;
	public boolean flag;
	public Number tag;

	public PointDistance() {
	}

	public int distanceTo(int px, int py) {
		int x = this.x;
		double dx = px - x;
		int y = this.y;
		double dy = py - y;
		return (int) Math.sqrt(dy * dy + dx * dx);
	}

	public int segmentDistance(int x1, int y1, int x2, int y2) {
		float slope = (float) (y1 - y2) / (x1 - x2);
		float intercept = y2 - x2 * slope;
		int y = this.y;
		int x = this.x;
		float denom = slope * slope + 1.0F;
		// Foot of the perpendicular from this point onto the line through both ends
		int footX = (int) ((y * slope + x - slope * intercept) / denom);
		int footY = (int) (footX * slope + intercept);
		double distance;
		if ((x2 < footX && footX < x1 || x2 > footX && footX > x1)
				&& (y2 < footY && footY < y1 || y2 > footY && footY > y1)) {
			distance = Math.abs(y - slope * x - intercept) / Math.sqrt(denom);
		} else {
			double dx = x1 - x;
			double dy = y1 - y;
			distance = Math.sqrt(dy * dy + dx * dx);
		}
		return (int) distance;
	}
}
