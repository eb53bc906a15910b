/*
 * A checked exception whose message is the API's error code.
 */
package api;

/**
 * An error answer ("err": 1) of a web API, carrying its error code as the message.
 */
public final class ApiException extends Exception {
    public ApiException(String errcode) {
        super(errcode);
    }
}
