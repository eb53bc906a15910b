/*
 * Helpers for little-endian record layouts; the int writer is built from two short writes.
 */
package binary;

/**
 * Base of fixed-layout file records written low byte first. Each helper writes one value at
 * offset and returns the offset after it; a null buffer only advances the offset, so a record can
 * measure its own length before it fills an array.
 */
public abstract class BinaryRecord {

    public static int writeShort(byte[] buf, int offset, short value) {
        if (buf != null) {
            // Low byte first: 0x1234 is stored as 0x34 then 0x12, and the call returns offset + 2,
            // for example 6 for offset 4.
            buf[offset] = (byte) value;
            buf[offset + 1] = (byte) (value >> 8);
        }
        return offset + 2;
    }

    public static int writeInt(byte[] buf, int offset, int value) {
        if (buf != null) {
            writeShort(buf, offset, (short) value);
            writeShort(buf, offset + 2, (short) (value >> 16));
        }
        return offset + 4;
    }
}
