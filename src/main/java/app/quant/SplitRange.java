/*
 * Passes start and end to the zxing DataCharacter constructor, and adds the ColorCut it belongs to
 * and a mutable count.
 */
package app.quant;

import com.google.zxing.oned.rss.DataCharacter;

public final class SplitRange extends DataCharacter {
    public final ColorCut split;
    public int count;

    public SplitRange(int start, int end, ColorCut split) {
        super(start, end);
        this.split = split;
    }
}
