/*
 * Declares a checked exception that adds no state to Exception.
 */
package app.bookmark.sync;

public final class CloudException extends Exception {
}
