/*
 * Mutable holder that pairs a text label with an integer index.
 */
package app.ui;

public final class LabelIndex
{
    public String label;
    public int index;
}
