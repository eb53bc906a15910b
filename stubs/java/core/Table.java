package core;

import java.nio.ByteBuffer;

/**
 * Stand-in for the flatbuffer table that AndroidX emoji2 reads its emoji metadata from (the
 * library's copy is not public): a table at position in buffer, found through its vtable.
 */
public final class Table {
    public final ByteBuffer buffer;
    public final int position;

    public Table(ByteBuffer buffer, int position) {
        this.buffer = buffer;
        this.position = position;
    }

    /** Where field vtableOffset lies, relative to position; 0 when the table doesn't hold it. */
    public int offsetOf(int vtableOffset) {
        int vtable = position - buffer.getInt(position);
        return vtableOffset < buffer.getShort(vtable) ? buffer.getShort(vtable + vtableOffset) : 0;
    }
}
