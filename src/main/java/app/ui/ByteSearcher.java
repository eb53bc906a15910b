/*
 * Wraps a byte array for a plain pattern search: indexOf tries every start offset and asks
 * matchesAt to compare byte by byte, and substringRange turns a found span back into text.
 */
package app.ui;

import java.nio.charset.StandardCharsets;

/**
 * Searches byte patterns in a byte array, so GPX files are scanned without decoding them whole.
 */
public class ByteSearcher {
    public final byte[] data;

    public ByteSearcher(byte[] data) {
        this.data = data;
    }

    /** First offset at or after from where pattern starts, or -1. */
    public final int indexOf(byte[] pattern, int from) {
        return indexOf(pattern, from, data.length);
    }

    /** First offset at or after from where pattern lies wholly before to, or -1. */
    public final int indexOf(byte[] pattern, int from, int to) {
        // end is the last start at which the pattern still fits before to. For 10 bytes of data,
        // to 8 and a 3-byte pattern, end is 5. A negative from is raised to 0, and a pattern
        // longer than the range gives -1 without looping.
        int end = Math.min(to, data.length) - pattern.length;
        for (int i = Math.max(from, 0); i <= end; i++) {
            if (matchesAt(pattern, i)) return i;
        }
        return -1;
    }

    public final boolean matchesAt(byte[] pattern, int pos) {
        // Positions out of range give false instead of an index exception.
        if (pos < 0 || pos + pattern.length > data.length) return false;
        for (int j = 0; j < pattern.length; j++) {
            if (data[pos + j] != pattern[j]) return false;
        }
        return true;
    }

    /** The bytes from start to end, decoded as UTF-8. */
    public final String substringRange(int start, int end) {
        return new String(data, start, end - start, StandardCharsets.UTF_8);
    }
}
