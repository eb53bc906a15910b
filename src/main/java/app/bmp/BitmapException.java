/*
 * Unchecked exception thrown when a bitmap file cannot be opened for pixel access.
 */
package app.bmp;

public final class BitmapException extends RuntimeException {

    public BitmapException(String message) {
        super(message);
    }
}
