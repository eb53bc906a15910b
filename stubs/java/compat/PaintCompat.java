package compat;

import android.graphics.Rect;

import androidx.core.util.Pair;

/**
 * Stand-in for the per-thread pair of bounds that AndroidX core's PaintCompat.hasGlyph measures
 * text into (private in the library), reused so each check allocates nothing.
 */
public final class PaintCompat {
    public static final ThreadLocal<Pair<Rect, Rect>> rectPairs = new ThreadLocal<>();
}
