/*
 * Single-method interface exposing an int size.
 */
package exif;

/**
 * Something with a size, ordered by ItemComparator(6).
 */
public interface Sized {
    int size();
}
