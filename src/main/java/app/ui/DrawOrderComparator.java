/*
 * Comparator that orders items by a level looked up in orderById; sortKind sets the item type and
 * key. The constructor taking a BookmarkAct fills the map from a custom map file and always uses
 * sortKind 0, where waypoints are keyed by the hash code of their name.
 */
package app.ui;

import android.text.TextUtils;
import android.util.Log;

import com.selrovio.chizroid.BookmarkAct;

import java.util.Comparator;
import java.util.HashMap;

public final class DrawOrderComparator implements Comparator {
    public final int sortKind;
    public final HashMap orderById;

    public DrawOrderComparator(HashMap orderById, int sortKind) {
        this.sortKind = sortKind;
        this.orderById = orderById;
    }

    public int compare(Object o, Object obj) {
        switch (this.sortKind) {
            case 0:
                Waypoint waypointObj = (Waypoint) o;
                Waypoint waypointObj2 = (Waypoint) obj;
                // Waypoints with no level get 100000, so in this ascending order they follow every
                // listed one.
                Integer level1 = (Integer) orderById.get(waypointObj.name.hashCode());
                if (level1 == null) {
                    level1 = 100000;
                }
                Integer level2 = (Integer) orderById.get(waypointObj2.name.hashCode());
                if (level2 == null) {
                    level2 = 100000;
                }
                return level1.compareTo(level2);
            case 1:
                // Reverse order: higher levels first
                Integer levelA = (Integer) orderById.get((Integer) obj);
                // Missing keys get −1, so in this descending order they come last.
                if (levelA == null) {
                    levelA = -1;
                }
                Integer levelB = (Integer) orderById.get((Integer) o);
                if (levelB == null) {
                    levelB = -1;
                }
                return levelA.compareTo(levelB);
            default:
                PaintConfig itemO = (PaintConfig) o;
                PaintConfig itemOb = (PaintConfig) obj;
                // PaintConfig items sort ascending by level; one without a level gets −1 and so
                // comes before every listed item.
                Integer levelO = (Integer) orderById.get(itemO.id);
                if (levelO == null) {
                    levelO = -1;
                }
                Integer levelOb = (Integer) orderById.get(itemOb.id);
                if (levelOb == null) {
                    levelOb = -1;
                }
                return levelO.compareTo(levelOb);
        }
    }

    public DrawOrderComparator(BookmarkAct act, final int idx) {
        int keyId;
        int valueLevel;
        this.sortKind = 0;
        String msg = "new CustomComparator:" + idx;
        if (BookmarkAct.debugMode) {
            Log.d("**chiz DrawOrderComparator", msg);
        }

        orderById = new HashMap();
        try {
            // A file holding "12,3\t15,1" gives {12→3, 15→1}; a later duplicate id replaces the
            // earlier level.
            String allLevels = BookmarkStorage.readFileString(AppUtil.getCustomMapFile(act, idx, false));

            // Entries are "id,level" pairs separated by tabs
            for (String line : allLevels.split("\t")) {
                if (!TextUtils.isEmpty(line)) {
                    String[] keyValue = line.split(",");
                    keyId = Integer.parseInt(keyValue[0]);
                    valueLevel = Integer.parseInt(keyValue[1]);
                    orderById.put(keyId, valueLevel);
                }
            }
        } catch (Exception e) {
            if (BookmarkAct.debugMode) {
                throw e;
            }
        }
    }
}
