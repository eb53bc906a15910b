/*
 * Receives one bookmark's coordinates, name, ordering, flags and display values in a single call.
 */
package app.ui;

public interface BookmarkCallback3 {
    void accept(double lat, double lon, String name, int sort, long createdAt, short refId,
                boolean visible, boolean selected, String note, short brightness,
                int chizType, int elevation);
}
