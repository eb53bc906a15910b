/*
 * Plain holder pairing a string key and value with an enabled flag.
 */
package app.ui;

public final class PrefEntry {

    public String key;
    public boolean enabled;
    public String value;
}
