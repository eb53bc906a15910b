/*
 * Plain holder for six integer import counts, one per category.
 */
package app.ui;

public final class ImportCounts {
    public int bookmarkCount;
    public int mediaCount;
    public int trackCount;
    public int batchAreaCount;
    public int mapCount;
    public int alarmCount;
}
