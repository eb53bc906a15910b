/*
 * An immutable record. end minus start is the leg's point count, so start 3 and end 7 cover points
 * 3 to 6.
 */
package app.ui;

/**
 * One leg of a GeoMeasure route, kept in GeoMeasure.segments under its end point count: its points
 * are start..end-1, and lastEnd is the point count when the leg was last closed.
 */
public final class TrackSegment {
    public final int start;
    public final int end;
    public final int lastEnd;

    public TrackSegment(int start, int end, int lastEnd) {
        this.start = start;
        this.end = end;
        this.lastEnd = lastEnd;
    }
}
