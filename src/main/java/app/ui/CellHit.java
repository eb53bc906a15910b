/*
 * Mutable holder for three public int values.
 */
package app.ui;

public final class CellHit {
    public int first;
    public int second;
    public int third;
}
