/*
 * Plain holder of two ints, group and index, with no behaviour.
 */
package exif;

/**
 * An EXIF tag's place, group then index within the group, ordered by ItemComparator(7).
 */
public final class ExifTagFactory {
    public int group;
    public int index;
}
