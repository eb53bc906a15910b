/*
 * Single-method callback that receives one text value.
 */
package app.ui;

public interface TextCallback {

    void onText(String text);

}
