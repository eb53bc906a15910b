/*
 * Holds a map capacity type code, with an optional time range and flag, and turns the code into a
 * display label.
 */
package app.ui;

import android.content.Context;

import com.selrovio.chizroid.R;

public final class MapCapacityType {
    public final int capacityType;
    public long startTime;
    public long endTime;
    public boolean hasRange;
    public boolean flagged;

    public MapCapacityType(int i) {
        this.capacityType = i;
    }

    /**
     * The range constructor marks hasRange; the single-argument one leaves start, end and both
     * flags at their defaults of 0 and false.
     */
    public MapCapacityType(int i, long j, long j2, boolean z) {
        this.capacityType = i;
        this.startTime = j;
        this.endTime = j2;
        this.hasRange = true;
        this.flagged = z;
    }

    /**
     * Codes 1 to 8 each map to one string resource; any other code, such as 0 or 9, throws
     * IllegalArgumentException naming the code.
     */
    public final String getCapacityLabel(Context context) {
        int mapCapacityType = this.capacityType;
        if (mapCapacityType == 1) {
            return context.getString(R.string.msxml_2a);
        }
        if (mapCapacityType == 2) {
            return context.getString(R.string.czx_mode_y);
        }
        if (mapCapacityType == 3) {
            return context.getString(R.string.msxml_2g);
        }
        if (mapCapacityType == 4) {
            return context.getString(R.string.mnx_wmtmap);
        }
        if (mapCapacityType == 5) {
            return context.getString(R.string.iccu_custommap);
        }
        if (mapCapacityType == 6) {
            return context.getString(R.string.iccu_altdata);
        }
        if (mapCapacityType == 7) {
            return context.getString(R.string.iccu_chimei);
        }
        if (mapCapacityType == 8) {
            return context.getString(R.string.mnmx_gsivec_t);
        }
        throw new IllegalArgumentException("mapCapacityType=" + mapCapacityType);
    }
}
