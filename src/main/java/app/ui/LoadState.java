/*
 * Mutable holder for an index that starts at -1, a name and an array of lists.
 */
package app.ui;

import java.util.List;

public final class LoadState {
    public short index = -1;
    public String name;
    public List[] lists;
}
