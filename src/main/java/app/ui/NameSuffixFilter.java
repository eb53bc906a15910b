/*
 * A FilenameFilter that picks files by the ending of their names; only the name is lowered, never
 * the suffix.
 */
package app.ui;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;

/**
 * Accepts the file names that end with the given lower-case suffix, in any case ("gpx" accepts
 * "a.GPX").
 */
public final class NameSuffixFilter implements FilenameFilter {
    public final String suffix;

    public NameSuffixFilter(String suffix) {
        this.suffix = suffix;
    }

    @Override
    public boolean accept(File dir, String name) {
        // Locale.ENGLISH keeps the lowering independent of the device language. A suffix with
        // upper-case letters can never match, and "gpx" without a dot also accepts "xgpx".
        return name.toLowerCase(Locale.ENGLISH).endsWith(suffix);
    }
}
