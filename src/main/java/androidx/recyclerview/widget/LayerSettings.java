/*
 * A plain holder for one layer's settings. It starts hidden, with no keys, and fully opaque (alpha
 * 255).
 */
package androidx.recyclerview.widget;

import java.util.Collections;
import java.util.List;

/**
 * Settings of the signal-coverage layer that DenpaMapUtil loads from and saves to its "DMU"
 * preferences: shown or not, the carrier keys, the selected category, the filter and the alpha.
 */
public final class LayerSettings {
    public final int kind;
    public boolean enabled;
    /**
     * Starts as the shared immutable empty list, so assign a new list rather than adding to this
     * one.
     */
    public List keyList = Collections.EMPTY_LIST;
    public int selection;
    public boolean filterEnabled;
    public int alpha = 255;

    public LayerSettings(int kind) {
        this.kind = kind;
    }
}
