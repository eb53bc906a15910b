/*
 * Plain holder for a route entry, with integer x and y plus path, title, note and url strings.
 */
package app.ui;

public final class RouteInfo {
    public int x, y;
    public String path, title, note, url;
}
