package app.ui;

/**
 * Simple holder for a pair of int coordinates.
 */
public final class IntPoint {
    /**
     * Both fields default to 0 and are freely mutable; no range is enforced.
     */
    public int x;
    public int y;
}
