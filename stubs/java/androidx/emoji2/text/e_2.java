package androidx.emoji2.text;

import android.text.TextPaint;

/**
 * Stand-in for the state of AndroidX emoji2's default glyph checker under its shrunk name (the
 * library keeps it private): a = the paint an emoji is measured with, b = one reusable
 * StringBuilder per thread.
 */
public final class e_2 {
    public static final ThreadLocal<StringBuilder> b = new ThreadLocal<>();
    public final TextPaint a = new TextPaint();

    public e_2() {
        a.setTextSize(10);
    }
}
