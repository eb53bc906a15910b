/*
 * One public int key with no behaviour, 0 until a caller sets it.
 */
package records;

/**
 * An entry ordered by ItemComparator(4).
 */
public final class Record {
    public int order;
}
