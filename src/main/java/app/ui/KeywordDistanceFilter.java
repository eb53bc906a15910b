/*
 * Decides whether a waypoint matches a search keyword. A keyword such as 500m+, 2km- or 300- is
 * parsed once into a distance and a direction and compared with the distance from the reference
 * point; any other keyword, or a distance of 0, falls back to a substring search of name and
 * comment.
 */
package app.ui;

import android.location.Location;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class KeywordDistanceFilter {

    public final String keyword;
    public final float lon;
    public final float lat;
    public int distanceMeter;

    public final float[] results = new float[3];
    public boolean matchOver;
    /**
     * Digits, an optional km or m unit (meters when absent), then a required + or - at the end.
     */
    public static final Pattern reKeywordDist = Pattern.compile("^([0-9]+)(km|m){0,1}(\\+|\\-)$");

    public KeywordDistanceFilter(String keyword, float lon, float lat) {
        this.keyword = keyword;
        this.lon = lon;
        this.lat = lat;

        Matcher reMatch = null;
        BookmarkStorage.logBookmarkDebug("kw=" + keyword);
        reMatch = reKeywordDist.matcher(keyword);
        BookmarkStorage.logBookmarkDebug("gc=" + reMatch.groupCount()); // 組の数
        if (reMatch.find()) {
            if (reMatch.groupCount() == 3) // 組の数
            {
                // A digit run too long for an int makes parseInt throw from the constructor.
                // Example: 2km+ gives 2000 with matchOver true.
                int distMeter = Integer.parseInt(reMatch.group(1));
                distanceMeter = distMeter * ("km".equals(reMatch.group(2)) ? 1000 : 1);
                String c = reMatch.group(3);
                this.matchOver = "+".equals(c);
                BookmarkStorage.logBookmarkDebug("distMeter=" + distanceMeter
                        + ",matchOver=" + matchOver);
            }
        }
    }

    public final boolean matches(Waypoint rg1) {
        // distanceMeter stays 0 when the keyword did not parse, and also for 0m+, so both search
        // text.
        if (distanceMeter == 0) {
            return rg1.name.contains(this.keyword)
                    || rg1.comment.contains(this.keyword);
        }

        boolean ok = true;
        // A reference point of exactly 0,0 counts as unset, and then no waypoint matches a
        // distance keyword.
        if (!(lon == 0.0f && lat == 0.0f)) {
            Location.distanceBetween(rg1.lat, rg1.lon, lat, lon,
                    results);
            // 超えているかどうか
            int dist = (int) (results[0] + 0.5);
            // The distance is first rounded to whole meters: 1499.6 becomes 1500, which satisfies
            // both 1500m- and 1500m+.
            ok = matchOver ? (dist >= distanceMeter)
                    : (dist <= distanceMeter);
        } else {
            ok = false;
        }
        return ok;

    }
}
