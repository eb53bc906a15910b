package app.ui;

import java.io.IOException;

/**
 * Unchecked wrapper for an IOException.
 */
public final class WrappedIOException extends RuntimeException {
    /**
     * Keeps the IOException as the cause so callers can get it back with getCause().
     */
    public WrappedIOException(IOException cause)
    {
        super(cause);
    }
}
