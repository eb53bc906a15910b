/*
 * Callback receiving a chosen item list, its index, a name and a cancel flag.
 */
package app.ui;

public interface ResultCallback {

    void onResult(String[] items, int index, String name, boolean cancel);

}
