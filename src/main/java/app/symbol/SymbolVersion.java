/*
 * Holds a fixed table of 30 symbol versions and, for each, derives the total codeword count once
 * at construction from its error-correction block groups. VERSIONS is filled during class
 * initialization, so every entry's totalCodewords is ready before any code reads the table, and
 * each entry's fields are final afterwards. Entries appear in order 1 to 30, so version n sits at
 * VERSIONS[n - 1].
 */
package app.symbol;

import dispatch.DownloadState;

import androidx.recyclerview.widget.b0_2;

/** Symbol size and error-correction block layout for each version. */
public final class SymbolVersion {
    /**
     * Runs 1 to 30 across VERSIONS and is the only value toString reports.
     */
    public final int versionNumber;
    public final int width;
    public final int height;
    public final int dataWidth;
    public final int dataHeight;
    /**
     * Holds the block groups and the shared ecPerBlock that the constructor sums into
     * totalCodewords.
     */
    public final DownloadState ecBlocks;
    public final int totalCodewords;

    public SymbolVersion(int number, int width, int height,
            int dataWidth, int dataHeight, DownloadState ecBlocks) {
        this.versionNumber = number;
        this.width = width;
        this.height = height;
        this.dataWidth = dataWidth;
        this.dataHeight = dataHeight;
        this.ecBlocks = ecBlocks;

        // The groups must be a b0_2 array or this cast throws during construction, which here
        // means during class initialization.
        b0_2[] blocks = (b0_2[]) ecBlocks.groups;
        int totalCodewords = 0;
        for (b0_2 group : blocks) {
            // Each group adds its b multiplied by the sum of its c and the shared ecPerBlock; with
            // hypothetical c = 10, b = 2 and ecPerBlock 4, a group adds (10 + 4) × 2 = 28, and the
            // groups' contributions are summed.
            totalCodewords += (group.c + ecBlocks.ecPerBlock) * group.b;
        }
        this.totalCodewords = totalCodewords;
    }

    /**
     * Entries 1 to 24 are square, while 25 to 30 have a width and height that differ. Version 24
     * is the only entry with two groups, whose contributions add together.
     */
    public static final SymbolVersion[] VERSIONS = {
        new SymbolVersion(1, 10, 10, 8, 8, new DownloadState(5, new b0_2(1, 3, 5))),
        new SymbolVersion(2, 12, 12, 10, 10, new DownloadState(7, new b0_2(1, 5, 5))),
        new SymbolVersion(3, 14, 14, 12, 12, new DownloadState(10, new b0_2(1, 8, 5))),
        new SymbolVersion(4, 16, 16, 14, 14, new DownloadState(12, new b0_2(1, 12, 5))),
        new SymbolVersion(5, 18, 18, 16, 16, new DownloadState(14, new b0_2(1, 18, 5))),
        new SymbolVersion(6, 20, 20, 18, 18, new DownloadState(18, new b0_2(1, 22, 5))),
        new SymbolVersion(7, 22, 22, 20, 20, new DownloadState(20, new b0_2(1, 30, 5))),
        new SymbolVersion(8, 24, 24, 22, 22, new DownloadState(24, new b0_2(1, 36, 5))),
        new SymbolVersion(9, 26, 26, 24, 24, new DownloadState(28, new b0_2(1, 44, 5))),
        new SymbolVersion(10, 32, 32, 14, 14, new DownloadState(36, new b0_2(1, 62, 5))),
        new SymbolVersion(11, 36, 36, 16, 16, new DownloadState(42, new b0_2(1, 86, 5))),
        new SymbolVersion(12, 40, 40, 18, 18, new DownloadState(48, new b0_2(1, 114, 5))),
        new SymbolVersion(13, 44, 44, 20, 20, new DownloadState(56, new b0_2(1, 144, 5))),
        new SymbolVersion(14, 48, 48, 22, 22, new DownloadState(68, new b0_2(1, 174, 5))),
        new SymbolVersion(15, 52, 52, 24, 24, new DownloadState(42, new b0_2(2, 102, 5))),
        new SymbolVersion(16, 64, 64, 14, 14, new DownloadState(56, new b0_2(2, 140, 5))),
        new SymbolVersion(17, 72, 72, 16, 16, new DownloadState(36, new b0_2(4, 92, 5))),
        new SymbolVersion(18, 80, 80, 18, 18, new DownloadState(48, new b0_2(4, 114, 5))),
        new SymbolVersion(19, 88, 88, 20, 20, new DownloadState(56, new b0_2(4, 144, 5))),
        new SymbolVersion(20, 96, 96, 22, 22, new DownloadState(68, new b0_2(4, 174, 5))),
        new SymbolVersion(21, 104, 104, 24, 24, new DownloadState(56, new b0_2(6, 136, 5))),
        new SymbolVersion(22, 120, 120, 18, 18, new DownloadState(68, new b0_2(6, 175, 5))),
        new SymbolVersion(23, 132, 132, 20, 20, new DownloadState(62, new b0_2(8, 163, 5))),
        new SymbolVersion(24, 144, 144, 22, 22, new DownloadState(62, new b0_2(8, 156, 5), new b0_2(2, 155, 5))),
        new SymbolVersion(25, 8, 18, 6, 16, new DownloadState(7, new b0_2(1, 5, 5))),
        new SymbolVersion(26, 8, 32, 6, 14, new DownloadState(11, new b0_2(1, 10, 5))),
        new SymbolVersion(27, 12, 26, 10, 24, new DownloadState(14, new b0_2(1, 16, 5))),
        new SymbolVersion(28, 12, 36, 10, 16, new DownloadState(18, new b0_2(1, 22, 5))),
        new SymbolVersion(29, 16, 36, 14, 16, new DownloadState(24, new b0_2(1, 32, 5))),
        new SymbolVersion(30, 16, 48, 14, 22, new DownloadState(28, new b0_2(1, 49, 5)))
    };

    @Override
    public String toString() {
        // Prints only the number, so version 7 gives "7".
        return String.valueOf(versionNumber);
    }
}
