/*
 * Two public int keys with no behaviour; both are 0 until a caller sets them.
 */
package ranking;

/**
 * An entry with two sort keys, ordered by ItemComparator(3) and (5).
 */
public final class RankedEntry {
    public int primaryOrder;
    public int secondaryOrder;
}
