package androidx.recyclerview.widget;

/**
 * Stand-in for ZXing's PDF417 codeword (package-private in com.google.zxing:core), under a shrunk
 * name: e is the codeword value and f the row it was read on (-1 unknown).
 */
public final class s0_2 {
    public final int e;
    public int f;

    /**
     * Lacks ZXing's column span and bucket.
     */
    public s0_2(int value, int rowNumber) {
        this.e = value;
        this.f = rowNumber;
    }
}
