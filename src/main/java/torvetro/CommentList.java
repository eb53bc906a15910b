/*
 * Holds either a comment list or a colour table; for the table, toBytes writes each int as four
 * bytes and setData reads them back.
 */
package torvetro;

/**
 * The comments of one record (getCommentlist), sorted by TorvetroApi.getComments; also a BMP
 * colour table (app.bmp): colors holds one 0xRRGGBB int per entry, stored on disk as four bytes
 * each (blue, green, red, zero).
 */
public final class CommentList {
    public Object comments;

    /**
     * Leaves both fields null; total and kind are not kept.
     */
    public CommentList(int total, byte kind) {
    }

    public Object colors;

    /**
     * Every entry starts at 0, which is black.
     */
    public CommentList(int count) {
        colors = new int[count];
    }

    public byte[] toBytes() {
        // colors must hold an int array here, or the cast throws ClassCastException.
        int[] c = (int[]) colors;
        // Each entry becomes four bytes, low byte first: 0x0A0B0C gives 0C 0B 0A 00; bits above 24
        // are dropped and the fourth byte stays 0.
        byte[] buf = new byte[c.length * 4];
        for (int i = 0; i < c.length; i++) {
            buf[i * 4] = (byte) c[i];
            buf[i * 4 + 1] = (byte) (c[i] >> 8);
            buf[i * 4 + 2] = (byte) (c[i] >> 16);
        }
        return buf;
    }

    /** Replaces the table with the entries held in data, as toBytes writes them. */
    public void setData(byte[] data) {
        // Leftover bytes short of a whole entry are ignored and the fourth byte of each entry is
        // never read; & 0xFF stops sign extension, so byte 0x80 adds 0x80 rather than a negative
        // value.
        int[] c = new int[data.length / 4];
        for (int i = 0; i < c.length; i++) {
            c[i] = (data[i * 4] & 0xFF) | (data[i * 4 + 1] & 0xFF) << 8 | (data[i * 4 + 2] & 0xFF) << 16;
        }
        colors = c;
    }
}
