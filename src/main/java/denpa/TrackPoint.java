/*
 * Mutable holder with no behaviour; other code fills and reads its three fields.
 */
package denpa;

/** One point of the radio-signal overlay: its position in the overlay's units and its carrier kind. */
public final class TrackPoint {
    public int x;
    public int y;
    public int kind;
}
