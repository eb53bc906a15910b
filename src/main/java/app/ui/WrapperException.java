/*
 * A checked exception that carries another exception as its cause.
 */
package app.ui;

public final class WrapperException extends Exception
{
    public WrapperException(Exception cause){
        super(cause);
    }
}
