/*
 * Accepts file names that contain the keyword, lower-casing the name under English locale rules so
 * the device language cannot change the match.
 */
package app.ui;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;

public final class NameContainsFilter implements FilenameFilter
{
    public final String keyword;

    public NameContainsFilter(String keyword)
    {
        this.keyword = keyword;
    }

    @Override
    public final boolean accept(final File file, final String s)
    {
        // The keyword itself is not lower-cased, so it must already be lower case to match.
        return s.toLowerCase(Locale.ENGLISH).contains(this.keyword);
    }
}
