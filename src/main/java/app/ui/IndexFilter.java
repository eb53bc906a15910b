/*
 * A single-method test that decides whether an int index is accepted.
 */
package app.ui;

public interface IndexFilter {
    boolean accepts(int index);
}
