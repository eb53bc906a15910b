package androidx.emoji2.text;

import core.Table;

/**
 * Stand-in for the emoji metadata entry of AndroidX emoji2 under its shrunk name (the library's
 * EmojiMetadata keeps these members private): c caches whether the glyph draws (0 not checked, 1
 * no, 2 yes), b() is the entry's flatbuffer table.
 */
public final class q_2 {
    public int c;
    private final Table item;

    public q_2(Table item) {
        this.item = item;
    }

    public Table b() {
        return item;
    }
}
