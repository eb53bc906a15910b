/*
 * Declares a callback receiving a request code, a result code and an error message.
 */
package app.ui;

public interface ResultCallback4 {
    void onResult(int requestCode, int resultCode, String errorMessage);
}
