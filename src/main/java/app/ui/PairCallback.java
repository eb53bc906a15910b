/*
 * Callback that receives a left and a right list together.
 */
package app.ui;

import java.util.ArrayList;

public interface PairCallback {
    void accept(ArrayList leftList, ArrayList rightList);
}
