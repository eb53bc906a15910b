/*
 * Callback that hands over an ArrayList of items once they are loaded.
 */
package app.ui;

import java.util.ArrayList;

public interface ListCallback {
    void onItemsLoaded(ArrayList items);
}
