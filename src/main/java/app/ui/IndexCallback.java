/*
 * Callback interface that hands over a chosen int index.
 */
package app.ui;

public interface IndexCallback {
    void onIndexSelected(int index);
}
