/*
 * Plain holder of two filter conditions with no behaviour of its own.
 */
package filter;

/**
 * The conditions of the Torvetro record list (preferences "YRCOND"): records without images left
 * out, and the genre ids left out.
 */
public final class SelectionState {
    public boolean excludeEmpty;
    public Object excludedIds;
}
