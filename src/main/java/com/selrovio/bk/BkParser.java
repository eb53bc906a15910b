/*
 * Turns the tab-separated text into BkEntry objects in input order. It also stores the resulting
 * list in the given BkDataSet and returns that same list object.
 */
package com.selrovio.bk;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the bookmark distances the phone sends (SwGeoUtil.getRouteLines): one line per bookmark,
 * nearest first, with name, distance in metres, bearing in degrees, latitude and longitude
 * (1e-6 degrees) separated by tabs. Lines with too few fields or bad numbers are skipped.
 */
public final class BkParser {

    public static final class BkEntry {
        public String name;
        public int distance, bearing, latE6, lonE6;

        public int getDistance() {
            return distance;
        }
    }

    public static final class BkDataSet {
        public List<BkEntry> entries;
    }

    public static List<BkEntry> parse(String text, BkDataSet set) {
        List<BkEntry> list = new ArrayList<>();
        for (String line : text.split("\n")) {
            String[] f = line.split("\t");
            // Fields past the fifth are ignored; an empty line splits into one field and is
            // skipped here.
            if (f.length < 5) continue;
            // One bad number drops the whole line, so no entry is ever added half filled.
            try {
                BkEntry e = new BkEntry();
                e.name = f[0];
                e.distance = Integer.parseInt(f[1]);
                e.bearing = Integer.parseInt(f[2]);
                e.latE6 = Integer.parseInt(f[3]);
                e.lonE6 = Integer.parseInt(f[4]);
                list.add(e);
            } catch (NumberFormatException ignored) {
            }
        }
        set.entries = list;
        return list;
    }
}
