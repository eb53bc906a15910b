/*
 * A plain mutable holder with no logic; the scoring code fills in and compares its fields
 * directly.
 */
package app.ui;

/**
 * A track point that GeoUtil.selectTrackCandidate weighs against another: the base track (first)
 * or a loaded track (second). The lower score wins.
 */
public final class TrackCandidate {
    public int trackIndex;
    public int pointIndex;
    public int score;
    public int lat;
    public int lon;
    public boolean useSecond;
}
