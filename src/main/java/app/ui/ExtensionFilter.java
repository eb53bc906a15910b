/*
 * Accepts file names by a rule chosen with kind. The File argument is ignored, and every test
 * except kind 7 is case-sensitive.
 */
package app.ui;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;

public final class ExtensionFilter implements FilenameFilter {
    public final int kind;

    public ExtensionFilter(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean accept(File file, String name) {
        switch (this.kind) {
            case 0: return name.endsWith(".gpx") || name.endsWith(".kml");
            case 1:
                if (name.startsWith("kc")) return name.endsWith(".dat"); else return false;
            case 2: return name.endsWith(".chizroid");
            case 3: return name.endsWith(".gj");
            case 4:
                if (name.startsWith("cache_")) return name.endsWith(".tsv"); else return false;
            case 5:
                // Accepts names starting with W, except those starting with WDEF1, WVP or WPNI.
                if (name.startsWith("W") && !name.startsWith("WDEF1") && !name.startsWith("WVP")
                        && !name.startsWith("WPNI")) {
                    return true;
                } else {
                    return false;
                }
            case 6:
                // The name needs no dot and at least two hyphens, since the first and last hyphen
                // positions must differ: "a-b-c" passes, "a-b" fails.
                if (!name.contains(".") && (name.indexOf("-") >= 0) && (name.lastIndexOf("-") >= 0)
                        && (name.lastIndexOf("-") != name.indexOf("-"))) {
                    return true;
                } else {
                    return false;
                }
            case 7: return name.toLowerCase(Locale.ROOT).endsWith(".jpg");
            case 8:
                return true;
        }
        // Kinds other than 0 to 8 accept only names ending in .pr.
        return name.endsWith(".pr");
    }
}
