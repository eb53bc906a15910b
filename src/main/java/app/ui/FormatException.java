/*
 * Checked exception with no message or cause to carry.
 */
package app.ui;

public final class FormatException extends Exception {

	public FormatException() {
        super();
    }
}
