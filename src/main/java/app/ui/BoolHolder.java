/*
 * Mutable wrapper around a single public boolean flag that callers read and set directly.
 */
package app.ui;

public final class BoolHolder {
    public boolean enabled;
}
