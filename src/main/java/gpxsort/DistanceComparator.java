/*
 * Sorts TimeRecords by positions read once from the group's custom-order file in the constructor.
 * Each record is looked up in attribMap by its offsetMs, and the hash of attribute 6 finds its
 * position. Records without a position get 100000 and sort after the numbered ones.
 */
package gpxsort;

import android.text.TextUtils;

import app.ui.AppUtils;
import app.ui.BookmarkStorage;
import app.ui.TimeRecord;

import com.selrovio.chizroid.GpxManageAct;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Comparator;

/**
 * The custom order of a track group: AppUtils.getGpxCustomFile holds "key,position" pairs
 * separated by tabs, the key being the hash of a track's attribute 6. TimeRecords are sorted by
 * that position; tracks with no entry come last.
 */
public final class DistanceComparator implements Comparator {
    public final LinkedHashMap attribMap;
    public final HashMap orderById = new HashMap();

    public DistanceComparator(GpxManageAct act, LinkedHashMap attribMap, int groupId) {
        this.attribMap = attribMap;
        try {
            String all = BookmarkStorage.readFileString(AppUtils.getGpxCustomFile(act, groupId));
            // "12345,1\t-678,2" fills the map with 12345→1 and -678→2; empty pieces between tabs
            // are skipped.
            for (String entry : all.split("\t")) {
                if (!TextUtils.isEmpty(entry)) {
                    String[] keyValue = entry.split(",");
                    // Keys are boxed as Integer, so the Integer lookup of hashCode() in level
                    // finds them.
                    orderById.put(Integer.parseInt(keyValue[0]), Integer.parseInt(keyValue[1]));
                }
            }
        } catch (Exception e) {
            // an unreadable file keeps the pairs read so far
        }
    }

    private Integer level(Object o) {
        String[] attrib = (String[]) attribMap.get(((TimeRecord) o).offsetMs);
        // No attributes, a null attribute 6 or no stored position all fall through to the default
        // below.
        Integer level = attrib == null || attrib[6] == null ? null : (Integer) orderById.get(attrib[6].hashCode());
        return level == null ? Integer.valueOf(100000) : level;
    }

    @Override
    public int compare(Object o1, Object o2) {
        // Positions compare ascending, so a record at position 1 comes before one at 2, and equal
        // positions compare as 0.
        return level(o1).compareTo(level(o2));
    }
}
